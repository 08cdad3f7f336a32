/*
 * Defers a call to the activity's round-finishing method, carrying the round's three outcome flags
 * and a completion callback. The mode chooses which overload of that method receives the callback.
 */
package app.morse;

import sk.calvivik.pocketmorse.MainActivity;

public final class ActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean chainCompleted;
    public final boolean levelGain;
    public final boolean lessonMastered;
    public final Runnable onDone;

    public ActivityRunnable(MainActivity activity, boolean chainCompleted, boolean levelGain, boolean lessonMastered, Runnable onDone, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.chainCompleted = chainCompleted;
        this.levelGain = levelGain;
        this.lessonMastered = lessonMastered;
        this.onDone = onDone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Mode 0 passes the callback as a plain Runnable. Any other mode casts it to
        // TokenRunnable, so a callback of another type would throw ClassCastException here.
        switch (this.mode) {
            case 0:
                activity.finishRound(chainCompleted, levelGain, lessonMastered, onDone);
                return;
            default:
                activity.finishRound(chainCompleted, levelGain, lessonMastered, (TokenRunnable) onDone);
                return;
        }
    }
}
