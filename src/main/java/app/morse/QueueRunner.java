package app.morse;

import java.util.ArrayDeque;

import sk.calvivik.pocketmorse.MainActivity;

/**
 * Runs exactly one queued action, after first appending at most one follow-up: the mastery card or
 * the level-up card. Mastery wins when both flags are set.
 */
public final class QueueRunner implements Runnable {
    public final MainActivity activity;
    public final boolean lessonMastered;
    public final boolean levelGain;

    public QueueRunner(MainActivity activity, boolean lessonMastered, boolean levelGain) {
        this.activity = activity;
        this.lessonMastered = lessonMastered;
        this.levelGain = levelGain;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ArrayDeque<Runnable> queue = activity.actionQueue;
        if (this.lessonMastered) {
            queue.add(new DelayedAction(activity, 11));
        } else if (this.levelGain) {
            queue.add(new DelayedAction(activity, 12));
        }
        // When the queue is empty, the next prompt is scheduled instead.
        if (!queue.isEmpty()) {
            queue.remove().run();
        } else {
            activity.scheduleNextPrompt();
        }
    }
}
