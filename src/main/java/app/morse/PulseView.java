/*
 * Draws three expanding, fading rings around a fixed point of a 1200×800 design area fitted into
 * the view. It keeps redrawing about every 33 ms while either flag is set and the activity is not
 * destroyed.
 */
package app.morse;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import sk.calvivik.pocketmorse.MainActivity;

public final class PulseView extends View {
    public final MainActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public boolean animating, pending;
    public long startTime;

    public PulseView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas c) {
        // u fits the 1200×800 design inside the view, and left and top center it. A 600×800 view
        // gives u = 0.5, left 0 and top 200.
        float w = getWidth(),
            h = getHeight(),
            u = Math.min(w / 1200f, h / 800f),
            left = (w - 1200f * u) / 2f,
            top = (h - 800f * u) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (animating) {
            float duration = 1800f,
                phase = (SystemClock.uptimeMillis() - startTime) / duration;
            int n = 3;
            for (int i = 0; i < n; i++) {
                float x = (phase + i / (float) n) % 1f;
                paint.setColor(activity.accentColor);
                paint.setAlpha((int) ((1f - x) * 255));
                paint.setStrokeWidth(activity.dp(2f));
                c.drawCircle(left + 235f * u, top + 70f * u,
                    u * 90f * (0.25f + 1.15f * x), paint);
            }
            paint.setAlpha(255);
        }
        // With only pending set, the loop keeps running without drawing any rings.
        if ((pending || animating) && !activity.destroyed) postInvalidateDelayed(33);
    }
}
