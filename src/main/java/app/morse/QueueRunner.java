package app.morse;

import java.util.ArrayDeque;

import sk.calvivik.pocketmorse.MainActivity;

/**
 * Runs exactly one queued action, after first appending at most one follow-up. Primary wins when
 * both flags are set.
 */
public final class QueueRunner implements Runnable {
    public final MainActivity activity;
    public final boolean addPrimaryFollowUp;
    public final boolean addSecondaryFollowUp;

    public QueueRunner(MainActivity activity, boolean addPrimaryFollowUp, boolean addSecondaryFollowUp) {
        this.activity = activity;
        this.addPrimaryFollowUp = addPrimaryFollowUp;
        this.addSecondaryFollowUp = addSecondaryFollowUp;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ArrayDeque<Runnable> queue = activity.actionQueue;
        if (this.addPrimaryFollowUp) {
            queue.add(new DelayedAction(activity, 11));
        } else if (this.addSecondaryFollowUp) {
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
