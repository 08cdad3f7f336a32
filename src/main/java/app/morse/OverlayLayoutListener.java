/*
 * On every layout change, places the overlay effect view over one fixed point of the backdrop
 * artwork, so the overlay follows the picture when it resizes or moves. The math assumes the
 * artwork is scaled to fit inside the image view and centred in it.
 */
package app.morse;

import android.view.View;
import android.widget.ImageView;

import sk.calvivik.pocketmorse.MainActivity;

public final class OverlayLayoutListener implements View.OnLayoutChangeListener {
    public final ImageView backdrop;
    public final EffectView overlay;
    public final MainActivity activity;

    public OverlayLayoutListener(MainActivity activity, ImageView backdrop, EffectView overlay) {
        this.activity = activity;
        this.backdrop = backdrop;
        this.overlay = overlay;
    }

    public final void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        ImageView img = backdrop;
        // Map a point of the 760x900 backdrop artwork into view coordinates.
        float scale = Math.min(img.getWidth() / 760f, img.getHeight() / 900f);
        // Example: a 380 x 900 image view gives a scale of min(0.5, 1.0) = 0.5, so the artwork
        // spans 380 x 450 and art x 490 lands 245 px in from its left edge.
        float imgLeft = img.getLeft()
                + (img.getWidth() - 760f * scale) / 2f
                + 490f * scale;
        // Places the overlay's origin 36 dp left of the point.
        overlay.setTranslationX(imgLeft - activity.dp(36f));
        // translationY is included so the overlay also follows the backdrop when it is shifted
        // vertically.
        float imgTop = img.getTop() + img.getTranslationY()
                + (img.getHeight() - 900f * scale) / 2f
                + 75f * scale;
        overlay.setTranslationY(imgTop - activity.dp(36f));
    }
}
