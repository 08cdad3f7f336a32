package app.morse;

import android.widget.LinearLayout;

import sk.calvivik.pocketmorse.MainActivity;

/**
 * Removes the badge card after a delay and then continues to the badge reveal.
 */
public final class OverlayRemoveRunnable implements Runnable {
    public final MainActivity activity;
    public final int token;
    public final LinearLayout card;
    public final boolean passed;
    public final boolean perfect;
    public final boolean newBest;
    public final TokenRunnable onDone;

    public OverlayRemoveRunnable(MainActivity activity, int token, LinearLayout card, boolean passed, boolean perfect, boolean newBest, TokenRunnable onDone) {
        this.activity = activity;
        this.token = token;
        this.card = card;
        this.passed = passed;
        this.perfect = perfect;
        this.newBest = newBest;
        this.onDone = onDone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Does nothing at all if the generation moved on since this was scheduled.
        if (token == activity.generation) {
            activity.rootLayout.removeView(card);
            activity.pendingBadge = null;
            activity.badgeCard = null;
            if (activity.session != null) {
                // If the activity is paused or not resumed, the reveal is stored as pendingAction
                // instead. Mode 1 keeps onDone's TokenRunnable type for that overload.
                if (!activity.paused && activity.resumed) {
                    activity.showBadgeReveal(passed, perfect, newBest, token, onDone);
                } else {
                    activity.pendingAction = new ActivityRunnable(activity, passed, perfect, newBest, onDone, 1);
                }
            }
        }
    }
}
