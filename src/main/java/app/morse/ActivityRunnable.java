package app.morse;

import sk.calvivik.pocketmorse.MainActivity;

/**
 * Deferred finishRound call that holds the round outcome. Mode 0 passes onDone as a plain
 * Runnable. Other modes cast it to TokenRunnable, which selects the other overload and throws if
 * onDone is another type.
 */
public final class ActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean passed;
    public final boolean perfect;
    public final boolean newBest;
    public final Runnable onDone;

    public ActivityRunnable(MainActivity activity, boolean passed, boolean perfect, boolean newBest, Runnable onDone, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.passed = passed;
        this.perfect = perfect;
        this.newBest = newBest;
        this.onDone = onDone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.finishRound(passed, perfect, newBest, onDone);
                return;
            default:
                activity.finishRound(passed, perfect, newBest, (TokenRunnable) onDone);
                return;
        }
    }
}
