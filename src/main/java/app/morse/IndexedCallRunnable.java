/*
 * When run, starts the lesson at the index fixed at construction, so it can be posted or used as a
 * click action.
 */
package app.morse;

import sk.calvivik.pocketmorse.MainActivity;

public final class IndexedCallRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;

    public IndexedCallRunnable(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    public final void run() {
        activity.startLesson(index);
    }
}
