/*
 * Limits the first child to at most 760dp wide by rewriting its layout width before each
 * FrameLayout measure. Other children are left alone, and a zero available width leaves the width
 * param unchanged.
 */
package app.morse;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import sk.calvivik.pocketmorse.MainActivity;

public final class MaxWidthLayout extends FrameLayout {
    public final MainActivity activity;

    public MaxWidthLayout(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec),
            actualWidth = Math.min(Math.max(0, availableWidth), activity.dp(760f)),
            childCount = getChildCount();
        if (childCount > 0) {
            ViewGroup.LayoutParams params = getChildAt( 0).getLayoutParams();
            if (actualWidth > 0) params.width = actualWidth;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
