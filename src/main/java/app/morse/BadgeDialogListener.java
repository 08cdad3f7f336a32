package app.morse;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;

import sk.calvivik.pocketmorse.MainActivity;

/**
 * Shows a dialog for one badge with its art, name, locked state and goal text.
 */
public final class BadgeDialogListener implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONObject badge;

    public BadgeDialogListener(MainActivity activity, JSONObject badge) {
        this.activity = activity;
        this.badge = badge;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Dialog dialog = new Dialog(activity);
        LinearLayout row = activity.createColumn();
        // 17 is Gravity.CENTER.
        row.setGravity(17);
        row.setBackgroundColor(activity.bgColor);
        activity.setPaddingDp(row, 26, 8);
        row.addView(activity.createCenteredText("━━━━", 16, activity.borderColor, true));
        JSONObject badge = this.badge;
        // The art is looked up by "Badge_" plus the badge id and shown at 94dp square.
        ImageView imageView = activity.loadArtImage("Badge_" + badge.optString("id"), 94);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(imageView, new LinearLayout.LayoutParams(activity.dp(94.0f), activity.dp(94.0f)));
        activity.addVerticalSpacer(row, 14);
        row.addView(activity.createCenteredText(badge.optString("name"), 19, -1, true));
        activity.addVerticalSpacer(row, 10);
        // The lock state is read from the progress store each time the dialog opens, so it
        // reflects current progress.
        row.addView(activity.createCenteredText(activity.progressStore.isAchievementUnlocked(badge.optString("id")) ? "UNLOCKED" : "LOCKED", 10, activity.mutedColor, true));
        activity.addVerticalSpacer(row, 10);
        row.addView(activity.createCenteredText(badge.optString("goal"), 13, activity.mutedColor, false));
        dialog.setContentView(row);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(17170445);
            // -1 is MATCH_PARENT, so the dialog is full width and 280dp tall. Gravity 80 is
            // BOTTOM, which anchors it to the screen edge.
            window.setLayout(-1, activity.dp(280.0f));
            window.setGravity(80);
        }
        dialog.show();
        // The size is set again after show(), because showing the dialog can apply its theme's
        // window size over the earlier value.
        if (window != null) {
            window.setLayout(-1, activity.dp(280.0f));
        }
    }
}
