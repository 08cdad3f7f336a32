/*
 * Paints a soft glow behind content in two passes. The first is a radial gradient from the
 * top-right corner in the accent color, and the second comes from the bottom-left corner in a
 * fixed translucent color. Each fades to transparent.
 */
package app.morse;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import sk.calvivik.pocketmorse.MainActivity;

public final class GlowView extends View {
    public final MainActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public GlowView(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        // This keeps the accent's RGB and sets alpha to 0x2E, about 18% opacity, fading to
        // transparent.
        int[] colors = {activity.accentColor & 0xFFFFFF | 0x2E000000, 0};
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        // A new gradient is built on every draw, so size and accent changes appear on the next
        // invalidate. This one is centered at (width, 0), the top-right corner, with a 420dp
        // radius.
        paint.setShader(new RadialGradient(getWidth(), 0.0f, activity.dp(420.0f), colors, null, tileMode));
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), paint);
        // The second pass draws over the first with a 390dp gradient centered at the bottom-left
        // corner. Where the two overlap, their colors blend.
        paint.setShader(new RadialGradient(0.0f, getHeight(), activity.dp(390.0f), new int[]{0x29ED5F86, 0}, null, tileMode));
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), paint);
    }
}
