/*
 * On each measure pass this walks the whole tree below it. It recomputes sizes from values
 * recorded the first time each view is seen, so repeated passes do not compound the scale. The
 * layout's own params are not touched.
 */
package app.morse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.IdentityHashMap;

import sk.calvivik.pocketmorse.MainActivity;

/**
 * Root container that scales its descendants' fixed heights, vertical margins and
 * vertical paddings in proportion to the available height.
 */
public final class ScalingLayout extends LinearLayout {
    public final MainActivity activity;
    /**
     * Keyed by view identity, each entry holds height, top margin, bottom margin, top padding and
     * bottom padding as first recorded.
     */
    public final IdentityHashMap<View, int[]> originalSizes = new IdentityHashMap<View, int[]>();

    public ScalingLayout(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float height = MeasureSpec.getSize(heightMeasureSpec),
            target = activity.dp(810f),
            scale = Math.max(0.58f, Math.min(1.35f, height / target));
        for (int i = 0; i < getChildCount(); i++) scaleView(getChildAt(i), scale);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void scaleView(View view, float scale) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int[] base = originalSizes.get(view);
        // Base values are recorded only once, so later outside changes to a view's height, margins
        // or vertical padding are overwritten by scaled originals. Views removed from the tree
        // stay in the map.
        if (base == null) {
            int top = 0,
                bottom = 0;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                top = margins.topMargin;
                bottom = margins.bottomMargin;
            }
            base = new int[] { params.height, top, bottom, view.getPaddingTop(),
                view.getPaddingBottom() };
            originalSizes.put(view, base);
        }
        // Only positive heights are scaled; MATCH_PARENT and WRAP_CONTENT are negative and 0 stays
        // 0. A scaled height is never below 1 pixel.
        if (base[0] > 0) params.height = Math.max(1, Math.round(base[0] * scale));
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.topMargin = Math.round(base[1] * scale);
            margins.bottomMargin = Math.round(base[2] * scale);
        }
        // Horizontal padding keeps whatever value the view has now.
        view.setPadding(view.getPaddingLeft(), Math.round(base[3] * scale),
            view.getPaddingRight(), Math.round(base[4] * scale));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) scaleView(group.getChildAt(i), scale);
        }
    }
}
