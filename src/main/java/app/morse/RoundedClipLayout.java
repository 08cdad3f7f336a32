/*
 * Clips everything the children draw to a rounded rectangle the size of the layout. The path is
 * rebuilt on each draw, so size changes are picked up. The radius is given in dp and converted
 * through the activity.
 */
package app.morse;

import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.FrameLayout;

import sk.calvivik.pocketmorse.MainActivity;

public final class RoundedClipLayout extends FrameLayout {
    public final MainActivity activity;
    public final int cornerRadius;
    public final Path clipPath = new Path();

    public RoundedClipLayout(MainActivity activity, int cornerRadiusDp) {
        super(activity);
        this.activity = activity;
        cornerRadius = cornerRadiusDp;
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        Path path = clipPath;
        path.reset();
        float w = getWidth(),
            h = getHeight(),
            pxr = activity.dp(cornerRadius);
        path.addRoundRect( 0f, 0f, w, h, pxr, pxr, Path.Direction.CW);
        // Save and restore confine the clip to the children's drawing.
        canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
