/*
 * Keeps content clear of system bars and cutouts. On each insets change it pads the screen layout
 * by the insets. It also sets the content width to the space left between the side insets, capped
 * at 760dp, and reapplies the layout params.
 */
package app.morse;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import sk.calvivik.pocketmorse.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final FrameLayout.LayoutParams layoutParams;

    public InsetsListener(MainActivity activity, FrameLayout.LayoutParams layoutParams) {
        this.activity = activity;
        this.layoutParams = layoutParams;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int left;
        int right;
        int top;
        int bottom;
        // API 30 and later read system-bar and cutout insets together. Older versions fall back to
        // the system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            left = insets.left;
            right = insets.right;
            top = insets.top;
            bottom = insets.bottom;
        } else {
            left = windowInsets.getSystemWindowInsetLeft();
            right = windowInsets.getSystemWindowInsetRight();
            top = windowInsets.getSystemWindowInsetTop();
            bottom = windowInsets.getSystemWindowInsetBottom();
        }
        activity.screenLayout.setPadding(left, top, right, bottom);
        // For example, a 1080px-wide screen at density 3 with no side insets gives min(1080, 2280)
        // = 1080px. On a wide tablet the 760dp cap wins instead.
        layoutParams.width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - left - right, activity.dp(760.0f));
        activity.contentLayout.setLayoutParams(layoutParams);
        return windowInsets;
    }
}
