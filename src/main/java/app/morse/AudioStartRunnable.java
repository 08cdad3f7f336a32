/*
 * Runs one of three UI updates on the activity reached through the holder, chosen by the action
 * code. Action 0 opens input when a session exists and is not paused. Action 1 does the same and
 * also stops the wave view's pulse and shows the repeat prompt. Any other code pauses the lesson
 * and shows the audio failure message.
 */
package app.morse;

import sk.calvivik.pocketmorse.MainActivity;

public final class AudioStartRunnable implements Runnable {
    public final int action;
    public final ActivityHolder holder;

    public AudioStartRunnable(ActivityHolder holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void run() {
        MainActivity activity = holder.activity;
        switch (action) {
            case 0 -> {
                if (activity.session != null && !activity.paused) {
                    activity.awaitingInput = true;
                    activity.refreshHud();
                }
            }
            case 1 -> {
                if (activity.session != null && !activity.paused) {
                    // Clearing both flags ends the view's redraw loop; invalidate draws one last
                    // frame without rings.
                    activity.waveView.pending = false;
                    activity.waveView.animating = false;
                    activity.waveView.invalidate();
                    activity.statusText.setText("●  REPEAT THE SIGNAL IN ORDER");
                    activity.awaitingInput = true;
                    activity.refreshHud();
                }
            }
            // This branch checks only that a session exists, not the paused flag.
            default -> {
                if (activity.session != null) {
                    activity.pauseLesson();
                    activity.feedbackText.setText(
                            "Audio could not start. Check media volume and tap Resume.");
                }
            }
        }
    }
}
