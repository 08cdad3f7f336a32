package app.morse;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import sk.calvivik.pocketmorse.MainActivity;

/**
 * Backdrop of two full-size radial glows, with their gradients rebuilt on every draw.
 */
public final class GlowView extends View {
    public final MainActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public GlowView(MainActivity activity, MainActivity context) {
        super(context);
        this.activity = activity;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        MainActivity owner = this.activity;
        int dp = owner.dp(420.0f);
        // This keeps the accent's RGB and sets alpha to 0x2E (771751936 = 0x2E000000), about 18%
        // opacity, fading to transparent.
        int[] iArr = {owner.accentColor & 16777215 | 771751936, 0};
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        // The first glow is centred at the top-right corner with a 420dp radius. The second glow
        // is at the bottom-left with 390dp.
        this.paint.setShader(new RadialGradient(width, 0.0f, dp, iArr, null, tileMode));
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), this.paint);
        MainActivity activity = this.activity;
        float dp2 = activity.dp(390.0f);
        this.paint.setShader(new RadialGradient(0.0f, getHeight(), dp2, new int[]{703422342, 0}, null, tileMode));
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), this.paint);
    }
}
