/*
 * On every measure pass this rewrites each row's height and each button's height and bottom
 * margin, then passes the capped spec on to LinearLayout for the real measurement.
 */
package app.morse;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import sk.calvivik.pocketmorse.MainActivity;

/**
 * Lays out the answer button rows over at most 360dp of height, with a capped gap
 * between rows and none after the last one.
 */
public final class ButtonRowLayout extends LinearLayout {
    public final MainActivity activity;

    public ButtonRowLayout(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rowCount = getChildCount(),
            height = Math.min(MeasureSpec.getSize(heightMeasureSpec),
                activity.dp(360f));
        // The cap keeps the parent's measure mode, so the sizing below runs only under EXACTLY;
        // under any other mode the rows keep their current params.
        int heightSpec = MeasureSpec.makeMeasureSpec(height,
            MeasureSpec.getMode(heightMeasureSpec));
        if (rowCount > 0 && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
            int lesson = activity.currentLesson;
            // Lessons whose key row has more than six characters get smaller minimum buttons and
            // gaps; a negative currentLesson counts as narrow.
            boolean wide = lesson >= 0 && MorseData.keyRows[lesson].length() > 6;
            // In dp terms, 360 height, 4 rows, narrow: gap = min(28, (360 - 176) / 3 = 61) = 28,
            // buttonHeight = (360 - 84) / 4 = 69. If the rows cannot reach the minimum, gap clamps
            // to 0 and buttons shrink below it.
            int minButton = activity.dp(wide ? 32f : 44f),
                maxGap = activity.dp(wide ? 16f : 28f),
                gap = rowCount == 1 ? 0 : Math.max(0,
                    Math.min(maxGap, (height - minButton * rowCount) / (rowCount - 1))),
                buttonHeight = (height - gap * (rowCount - 1)) / rowCount;
            for (int i = 0; i < rowCount; i++) {
               // Every row must be a LinearLayout whose children use LinearLayout.LayoutParams;
               // the gap is added to each row's height except the last.
               LinearLayout row = (LinearLayout) getChildAt(i);
                LayoutParams rowParams = (LayoutParams) row.getLayoutParams();
                rowParams.height = buttonHeight + (i == rowCount - 1 ?
                    0 : gap);
                // Zero weight stops the row from being stretched beyond the computed height.
                rowParams.weight = 0f;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View child = row.getChildAt(j);
                    LayoutParams childParams = (LayoutParams) child.getLayoutParams();
                    if (child instanceof Button) {
                        childParams.gravity = Gravity.TOP;
                        childParams.topMargin = 0;
                        childParams.bottomMargin = i == rowCount - 1 ?
                            0 : gap;
                        // A button is at least 1 pixel tall even when the division leaves zero or
                        // less.
                        childParams.height = Math.max(1, buttonHeight);
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
