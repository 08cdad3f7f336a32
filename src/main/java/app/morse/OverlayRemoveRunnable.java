/*
 * Ends a badge card's display if no newer generation has started. It removes the card, clears the
 * pending badge and card references, and then shows the badge reveal. If the lesson is paused or
 * the activity is not resumed, it stores the reveal as the pending action instead.
 */
package app.morse;

import android.widget.LinearLayout;

import sk.calvivik.pocketmorse.MainActivity;

public final class OverlayRemoveRunnable implements Runnable {
    public final MainActivity activity;
    public final int token;
    public final LinearLayout card;
    public final boolean chainCompleted;
    public final boolean levelGain;
    public final boolean lessonMastered;
    public final TokenRunnable onDone;

    public OverlayRemoveRunnable(MainActivity activity, int token, LinearLayout card, boolean chainCompleted, boolean levelGain, boolean lessonMastered, TokenRunnable onDone) {
        this.activity = activity;
        this.token = token;
        this.card = card;
        this.chainCompleted = chainCompleted;
        this.levelGain = levelGain;
        this.lessonMastered = lessonMastered;
        this.onDone = onDone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A changed generation means this card's round was superseded, so the whole run is skipped
        // and the card itself is left in place.
        if (token == activity.generation) {
            activity.rootLayout.removeView(card);
            activity.pendingBadge = null;
            activity.badgeCard = null;
            if (activity.session != null) {
                if (!activity.paused && activity.resumed) {
                    activity.showBadgeReveal(chainCompleted, levelGain, lessonMastered, token, onDone);
                } else {
                    // Mode 1 makes the stored action pass onDone to the TokenRunnable overload of
                    // finishRound once it runs.
                    activity.pendingAction = new ActivityRunnable(activity, chainCompleted, levelGain, lessonMastered, onDone, 1);
                }
            }
        }
    }
}
