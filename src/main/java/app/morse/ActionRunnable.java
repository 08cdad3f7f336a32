/*
 * Defers one call that shows an overlay card. It captures the activity, the card's title, message
 * and button label, and a completion callback, so the call can be posted or queued and run later.
 */
package app.morse;

import sk.calvivik.pocketmorse.MainActivity;

public final class ActionRunnable implements Runnable {
    public final MainActivity activity;
    public final String title;
    public final String message;
    public final String buttonLabel;
    public final Runnable onDone;

    public ActionRunnable(MainActivity activity, String title, String message, String buttonLabel, Runnable onDone) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.buttonLabel = buttonLabel;
        this.onDone = onDone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.showOverlayCard(this.title, this.message, this.buttonLabel, this.onDone);
    }
}
