/*
 * Runs small deferred view operations chosen by mode. Mode 0 detaches an effect view from its
 * parent, mode 1 redraws it, and any other mode blanks a text view.
 */
package app.morse;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class ViewRunnable implements Runnable {
    public final int mode;
    public final View view;

    public ViewRunnable(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0: {
                EffectView effectView = (EffectView) view;
                // Removal is skipped when the view has no ViewGroup parent, so running this twice,
                // or after the parent is gone, does nothing.
                if (effectView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) effectView.getParent()).removeView(effectView);
                    return;
                }
                return;
            }
            case 1:
                ((EffectView) view).invalidate();
                return;
            default: {
                TextView textView = (TextView) view;
                // Text, compound drawables and background are all cleared, leaving the view empty
                // and transparent.
                textView.setText("");
                textView.setCompoundDrawables(null, null, null, null);
                textView.setBackgroundColor(Color.TRANSPARENT);
                return;
            }
        }
    }
}
