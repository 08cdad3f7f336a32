/*
 * Moves an EffectView's progress between two values by the animator's fraction, clamps it to
 * 0..100 and requests a redraw.
 */
package app.morse;

import android.animation.ValueAnimator;

public final class MeterUpdater implements ValueAnimator.AnimatorUpdateListener {
  public final EffectView view;
  public final double from;
  public final double to;

  public MeterUpdater(EffectView view, double from, double to) {
    this.view = view;
    this.from = from;
    this.to = to;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // Going from 20 to 80 at a fraction of 0.5 gives 50; overshooting fractions are clamped.
    view.progress =
        Math.max(
            0,
            Math.min(
                100, from + (to - from) * ((Float) animation.getAnimatedValue()).floatValue()));
    view.invalidate();
  }
}
