/*
 * Runs one of two deferred state changes, selected by mode. Mode 0 closes the modal overlay,
 * clears the transitioning and paused flags, redraws the HUD and then runs the argument as a
 * follow-up. Other modes handle one keyed Morse element. They start or stop the pulse animation
 * and append a dot or dash to the typed text.
 */
package app.morse;

import android.os.SystemClock;

import sk.calvivik.pocketmorse.MainActivity;

public final class StateRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;

    public StateRunnable(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                activity.rootLayout.removeView(activity.modalOverlay);
                activity.modalOverlay = null;
                activity.transitioning = false;
                activity.paused = false;
                // The flags are cleared and the HUD redrawn before the argument runs, so the
                // follow-up starts from an unpaused, non-transitioning state.
                activity.refreshHud();
                ((Runnable) argument).run();
                return;
            }
            default:
                LetterKey letterKey = (LetterKey) argument;
                char symbol = letterKey.symbol;
                MainActivity activity = ((ActivityHolder) target).activity;
                // Input that arrives with no session or while paused is dropped entirely,
                // including the pulse update.
                if (activity.session != null && !activity.paused) {
                    PulseView pulseView = activity.waveView;
                    boolean active = true;
                    // A zero symbol stops the pulse. Any other symbol restarts it from the current
                    // uptime.
                    if (symbol == 0) {
                        active = false;
                    }
                    pulseView.animating = active;
                    if (active) {
                        pulseView.startTime = SystemClock.uptimeMillis();
                    }
                    pulseView.invalidate();
                    if (symbol != 0) {
                        // An element that starts a letter starts a new group, separated by two
                        // spaces unless the text is still empty.
                        if (letterKey.startsLetter && !activity.typedText.isEmpty()) {
                            activity.typedText += "  ";
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(activity.typedText);
                        // A '.' becomes a middle dot, and every other symbol becomes a minus sign.
                        // For example, '.' followed by a letter-starting '-' gives "·  −".
                        sb.append(symbol == '.' ? "·" : "−");
                        activity.typedText = sb.toString();
                        // The counter shows the typed text only below level 4. At level 4 and
                        // above the text still accumulates but is not displayed.
                        if (activity.session.level < 4) {
                            activity.counterText.setTextSize(38.0f);
                            activity.counterText.setTextColor(0xFFFF7A0A);
                            activity.counterText.setText(activity.typedText);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
