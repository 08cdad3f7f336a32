/*
 * Opens a dialog at the bottom of the screen that describes one badge when its view is clicked.
 * The click builds a centered column holding a divider, the badge art, its name, a locked or
 * unlocked label and its goal text. The label comes from the progress store and the rest from the
 * badge's JSON fields. The column is then shown in a window with a transparent background.
 */
package app.morse;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;

import sk.calvivik.pocketmorse.MainActivity;

public final class BadgeDialogListener implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONObject badge;

    public BadgeDialogListener(MainActivity activity, JSONObject badge) {
        this.activity = activity;
        this.badge = badge;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Dialog dialog = new Dialog(activity);
        LinearLayout column = activity.createColumn();
        column.setGravity(Gravity.CENTER);
        column.setBackgroundColor(activity.bgColor);
        activity.setPaddingDp(column, 26, 8);
        column.addView(activity.createCenteredText("━━━━", 16, activity.borderColor, true));
        // The image is looked up by the badge's id field, and the 94 passed here matches the 94dp
        // square layout on the next line.
        ImageView imageView = activity.loadArtImage("Badge_" + badge.optString("id"), 94);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        column.addView(imageView, new LinearLayout.LayoutParams(activity.dp(94.0f), activity.dp(94.0f)));
        activity.addVerticalSpacer(column, 14);
        column.addView(activity.createCenteredText(badge.optString("name"), 19, Color.WHITE, true));
        activity.addVerticalSpacer(column, 10);
        // Lock state is read from the progress store on every click, so reopening the dialog after
        // a badge unlocks shows the new state.
        column.addView(activity.createCenteredText(activity.progressStore.isAchievementUnlocked(badge.optString("id")) ? "UNLOCKED" : "LOCKED", 10, activity.mutedColor, true));
        activity.addVerticalSpacer(column, 10);
        column.addView(activity.createCenteredText(badge.optString("goal"), 13, activity.mutedColor, false));
        dialog.setContentView(column);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The dialog is full width and 280dp tall, anchored to the bottom edge of the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(280.0f));
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
        // The same full-width, 280dp size is applied again after show(), so the size holds once
        // the dialog is on screen.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(280.0f));
        }
    }
}
