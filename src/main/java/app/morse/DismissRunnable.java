/*
 * Removes the overlay from the root layout and clears its reference. It then either resumes the
 * interrupted flow or restarts the session.
 */
package app.morse;

import sk.calvivik.pocketmorse.MainActivity;

public final class DismissRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean resumeAfterDismiss;

    public DismissRunnable(MainActivity activity, boolean resumeAfterDismiss) {
        this.activity = activity;
        this.resumeAfterDismiss = resumeAfterDismiss;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.rootLayout.removeView(activity.overlayLayout);
        activity.overlayLayout = null;
        if (this.resumeAfterDismiss) {
            activity.resumeFlow();
            return;
        }
        // When not resuming, the session is marked active and unpaused, the HUD is redrawn, and
        // delayed action mode 7 is posted to run one second later.
        activity.sessionActive = true;
        activity.paused = false;
        activity.refreshHud();
        activity.mainHandler.postDelayed(new DelayedAction(activity, 7), 1000L);
    }
}
