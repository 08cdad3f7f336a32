/*
 * Draws one of six decorations, picked by the mode given at construction: pulsing rings (0), a
 * waveform that fills and can sparkle (1), an arc gauge with a needle (2), a confetti burst (3), a
 * dashed winding path (4) and a segmented progress bar (5). The activity sets public fields such
 * as progress, stepCount, sparkling and ghostProgress, and onDraw reads them on every frame. Modes
 * 0 and 3, and mode 1 while sparkling, post their own redraws every 33 ms while attached and
 * running. The confetti clears running once it ends.
 */
package app.morse;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

import sk.calvivik.pocketmorse.MainActivity;

public final class EffectView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path path = new Path();
    public final long startTime = SystemClock.uptimeMillis();
    public final int mode;
    public final int color;
    public final float density;
    /**
     * Per particle: x as a fraction of width, start delay of 0 to 0.4 s, fall time of 1.6 to 2.6
     * s, start angle in degrees, and size of 6 to 12 dp.
     */
    public final float[][] particles = new float[60][5];
    public ValueAnimator animator;
    public double targetProgress = -1;
    public boolean running = true;
    /**
     * Tenths of the mode-1 waveform width that are revealed; 10 reveals it all.
     */
    public int stepCount;
    /**
     * Percentage from 0 to 100, read by modes 2 and 5.
     */
    public double progress;
    public double ghostProgress;
    /**
     * Uptime in milliseconds until which mode 5 highlights the span from ghostProgress to
     * progress.
     */
    public long ghostUntil;
    /**
     * In mode 1 this reveals the whole waveform, widens its glow, adds sparks and keeps redrawing.
     */
    public boolean sparkling;

    public EffectView(MainActivity activity, int mode, int color) {
        super(activity);
        this.mode = mode;
        this.color = color;
        density = getResources().getDisplayMetrics().density;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        Random random = new Random();
        for (float[] p : particles) {
            p[0] = random.nextFloat();
            p[1] = random.nextFloat() * 0.4f;
            p[2] = 1.6f + random.nextFloat();
            p[3] = random.nextFloat() * 360;
            p[4] = 6 + random.nextFloat() * 6;
        }
    }

    // Pseudo-random value in [0, 1) derived from the input.
    public static float noise(double v) {
        // The fractional part of a sine scaled by a large factor varies quickly but is
        // deterministic, so the same input gives the same spark on every frame; abs keeps it
        // non-negative.
        v = Math.abs(Math.sin(v * 12.9898) * 43758.5453);
        return (float) (v % 1);
    }

    @Override public final void onDetachedFromWindow() {
        // Stops the animator once the view leaves the window.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        double time = SystemClock.uptimeMillis() / 1000.0;
        // The single Paint keeps its settings across modes and frames, so shader, path effect and
        // style are reset before each draw.
        paint.setShader(null);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (mode) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    // Three rings are a third of a cycle apart, and each cycle lasts 1.8 s. At
                    // phase 0 a ring is 0.25 of half the smaller side and fully opaque; at phase 1
                    // it is 1.4 of it and fully faded.
                    float phase = (float) ((i / 3.0 + time / 1.8) % 1);
                    paint.setColor(color);
                    paint.setAlpha((int) (255 * (1 - phase)));
                    paint.setStrokeWidth(2f * density);
                    canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f * (0.25f + phase * 1.15f), paint);
                }
                break;
            case 1: {
                path.reset();
                // Each of three equal segments has a flat lead-in, a zigzag between amp and near
                // the bottom, and a return to the middle line at 0.66 of the segment.
                float y = h / 2f;
                float amp = 4f * density;
                float y2 = h - amp;
                float step = w / 3f;
                path.moveTo(0, y);
                for (int i = 0; i < 3; i++) {
                    float o = i * step;
                    path.lineTo(o + step * 0.10f, y);
                    path.lineTo(o + step * 0.18f, amp);
                    path.lineTo(o + step * 0.30f, y2);
                    path.lineTo(o + step * 0.42f, amp * 2);
                    path.lineTo(o + step * 0.54f, y2 - amp);
                    path.lineTo(o + step * 0.66f, y);
                    path.lineTo(o + step, y);
                }
                // The full waveform is drawn first as a faint track, and the gradient copy is then
                // clipped to the revealed part.
                paint.setColor(0x3d7a9ec7);
                paint.setStrokeWidth(7f * density);
                canvas.drawPath(path, paint);
                canvas.save();
                // Example: stepCount 4 reveals the left 40 percent. save and restore limit the
                // clip to the gradient strokes.
                canvas.clipRect(0, 0, w * (sparkling ? 1f : stepCount / 10f), h);
                paint.setShader(new LinearGradient(0, 0, w, 0, new int[]{0xffffffff, 0xff1f80ff, 0xff9429e6, 0xffff1a1f}, null, Shader.TileMode.CLAMP));
                // The gradient path is stroked twice: a wide translucent glow, then a narrower
                // opaque line on top.
                paint.setStrokeWidth((sparkling ? 13f : 8f) * density);
                paint.setAlpha(sparkling ? 180 : 90);
                canvas.drawPath(path, paint);
                paint.setAlpha(255);
                paint.setStrokeWidth(5.5f * density);
                canvas.drawPath(path, paint);
                canvas.restore();
                paint.setShader(null);
                if (sparkling) {
                    for (int i = 0; i < 34; i++) {
                        double offset = i * 17.137;
                        // Each of 34 sparks cycles 5.2 times a second from its own offset. It
                        // shows only in the first 68 percent of its cycle and fades linearly over
                        // that span.
                        double local = (time * 5.2 + offset) % 1;
                        if (local >= 0.68) continue;
                        float sparkX = noise(offset * 1.7) * w;
                        // X, size and angle depend only on the index, so they stay put. Y is
                        // re-rolled each time floor(time * 5.2) steps up.
                        float sparkY = noise(Math.floor(time * 5.2) + offset * 2.9) * h;
                        float size = (3f + noise(offset * 4.1) * 8f) * density;
                        double angle = noise(offset * 5.3) * Math.PI * 2;
                        path.reset();
                        path.moveTo(sparkX, sparkY);
                        // The middle point is nudged 2 dp up or down by index parity, which bends
                        // each streak.
                        path.lineTo(sparkX + (float) Math.cos(angle) * size * 0.45f, sparkY + (float) Math.sin(angle) * size * 0.45f + (i % 2 == 0 ? -2 : 2) * density);
                        path.lineTo(sparkX + (float) Math.cos(angle) * size, sparkY + (float) Math.sin(angle) * size);
                        paint.setColor(0xffb8e6ff);
                        paint.setAlpha((int) (255 * Math.max(0, 1 - local / 0.68)));
                        paint.setStrokeWidth((i % 3 == 0 ? 1.5f : 0.8f) * density);
                        canvas.drawPath(path, paint);
                    }
                }
                break;
            }
            case 2: {
                float cx = w / 2f;
                float cy = h * 0.84f;
                // The arc runs 130 degrees, from 205 to 335, across the top of a circle centred
                // near the bottom. The radius is capped so the arc fits both width and height.
                float radius = Math.min(w * 0.34f, h * 0.78f);
                RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(cx, cy - radius, cx, cy, 0xffffebad, 0xffe0b057, Shader.TileMode.CLAMP));
                path.reset();
                path.moveTo(cx, cy);
                path.arcTo(oval, 205, 130);
                path.close();
                canvas.drawPath(path, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xb8000000);
                paint.setStrokeWidth(2f * density);
                canvas.drawArc(oval, 205, 130, false, paint);
                // Eleven ticks sit 13 degrees apart, longer and thicker at 0, 5 and 10. Ticks with
                // i up to progress / 10 are lit, so progress 45 lights ticks 0 to 4.
                for (int i = 0; i <= 10; i++) {
                    double a = Math.toRadians(205 + i * 13);
                    float inner = radius - (i % 5 == 0 ? 12f : 7f) * density;
                    paint.setColor(i <= progress / 10 ? 0xffeb400d : 0x94000000);
                    paint.setStrokeWidth((i % 5 == 0 ? 2f : 1f) * density);
                    canvas.drawLine(cx + (float) Math.cos(a) * inner, cy + (float) Math.sin(a) * inner, cx + (float) Math.cos(a) * radius, cy + (float) Math.sin(a) * radius, paint);
                }
                // Maps progress 0 to 100 linearly onto the arc; progress 50 gives 270 degrees,
                // pointing straight up.
                double na = Math.toRadians(205 + progress * 130 / 100);
                paint.setColor(0xffff4714);
                paint.setStrokeWidth(4f * density);
                canvas.drawLine(cx, cy, cx + (float) Math.cos(na) * (radius - 9f * density), cy + (float) Math.sin(na) * (radius - 9f * density), paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff000000);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(18f * density);
                canvas.drawText("XP", cx, cy - 20f * density, paint);
                paint.setShader(new RadialGradient(cx - 3f * density, cy - 3f * density, 12f * density, 0xffffa31f, 0xff000000, Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, 8.5f * density, paint);
                paint.setShader(null);
                break;
            }
            case 3:
                // Confetti time counts from construction, not from when the view was attached.
                float elapsed = (SystemClock.uptimeMillis() - startTime) / 1000f;
                int[] colors = {0xfff2a93b, 0xff4ade80, 0xfff5d547, 0xffe14b4b};
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < particles.length; i++) {
                    float[] p = particles[i];
                    // local is the particle's progress from 0 to 1 after its delay; outside that
                    // range the particle is skipped.
                    float local = (elapsed - p[1]) / p[2];
                    if (local < 0 || local > 1) continue;
                    float x = p[0] * w;
                    // Y grows with local squared, so each piece starts 20 dp above the top and
                    // speeds up until it is 40 dp below the bottom.
                    float y = (h + 60f * density) * local * local - 20f * density;
                    canvas.save();
                    canvas.translate(x, y);
                    // Each piece turns once fully during its fall.
                    canvas.rotate(p[3] + local * 360);
                    paint.setColor(colors[i % colors.length]);
                    float ps = p[4] * density;
                    canvas.drawRect(-ps / 2f, -ps / 4f, ps / 2f, ps / 4f, paint);
                    canvas.restore();
                }
                // The latest a piece can finish is 0.4 + 2.6 = 3 s, so after 3 s the self-posted
                // redraws stop.
                if (elapsed > 3) running = false;
                break;
            case 4: {
                // The path snakes down three rows 130 dp apart. Each row is a cubic from half a
                // cell to 3.5 cells, and between rows a curve swings past the right edge back to
                // the left start of the next row.
                float cell = w / 4f;
                path.reset();
                path.moveTo(cell * 0.5f, 58f * density);
                for (int row = 0; row < 3; row++) {
                    float y = (58 + row * 130) * density;
                    float lift = 25f * density;
                    path.cubicTo(cell * 1.3f, y + lift, cell * 2.7f, y - lift, cell * 3.5f, y);
                    if (row < 2) {
                        float sweep = 28f * density;
                        path.cubicTo(w + sweep, y + sweep, w + 18f * density, y + 106f * density, cell * 0.5f, y + 130f * density);
                    }
                }
                paint.setColor(color);
                paint.setAlpha(140);
                paint.setStrokeWidth(2f * density);
                // Dashes are 4 dp long with 6 dp gaps.
                paint.setPathEffect(new DashPathEffect(new float[]{4f * density, 6f * density}, 0));
                canvas.drawPath(path, paint);
                paint.setPathEffect(null);
                break;
            }
            case 5: {
                // The bar is inset 3 dp from the top and from the bottom.
                float y = 3f * density;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff0c2034);
                canvas.drawRoundRect(0, y, w, y + (h - 6f * density), 7f * density, 7f * density, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f * density);
                paint.setColor(0xff285570);
                canvas.drawRoundRect(0, y, w, y + (h - 6f * density), 7f * density, 7f * density, paint);
                paint.setStyle(Paint.Style.FILL);
                // The fill colour steps at 25, 50 and 70; for example, progress 60 takes the third
                // colour.
                paint.setColor(progress < 25 ? 0xffe14b4b : (progress < 50 ? 0xfff2a93b : (progress < 70 ? 0xfff5d547 : 0xff4ade80)));
                // The fill spans progress percent of the width; nothing is drawn at 0.
                if (progress > 0) {
                    canvas.drawRoundRect(0, y, (float) (w * progress / 100), y + (h - 6f * density), 7f * density, 7f * density, paint);
                }
                // Until ghostUntil passes, and only if progress rose, the span from ghostProgress
                // to progress is overdrawn to show the recent gain.
                if (SystemClock.uptimeMillis() < ghostUntil && progress > ghostProgress) {
                    paint.setColor(0xff4ade80);
                    canvas.drawRect((float) (w * ghostProgress / 100), y, (float) (w * progress / 100), y + (h - 6f * density), paint);
                }
                paint.setColor(0x38000000);
                // Nine thin dividers mark every 10 percent.
                for (int i = 1; i < 10; i++) {
                    float x = w * i / 10f;
                    canvas.drawRect(x - 0.5f * density, y + 2f * density, x + 0.5f * density, y + (h - 6f * density) - 2f * density, paint);
                }
                paint.setColor(0xe64ade80);
                // A full-height marker stands at 70 percent, the last colour threshold.
                float x = w * 0.7f;
                canvas.drawRect(x - density, 0, x + density, h, paint);
                break;
            }
            default:
                break;
        }
        // Restores full alpha so the next draw does not inherit a fade.
        paint.setAlpha(255);
        // Only the animated modes schedule another frame, and only while attached and running.
        if (isAttachedToWindow() && running && (mode == 0 || mode == 3 || (mode == 1 && sparkling))) {
            postInvalidateDelayed(33);
        }
    }
}
