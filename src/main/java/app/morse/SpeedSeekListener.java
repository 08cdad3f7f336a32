/*
 * Maps slider progress to words per minute by adding 18. It updates the label while the user drags
 * and applies and saves the speed only when the drag ends.
 */
package app.morse;

import android.widget.SeekBar;
import android.widget.TextView;

import sk.calvivik.pocketmorse.MainActivity;

public final class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final TextView label;

    public SpeedSeekListener(MainActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes made from code leave the label unchanged.
        if (!fromUser) return;
        label.setText((progress + 18) + " WPM");
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        double speed = seekBar.getProgress() + 18;
        // The slider value only applies when the session allows it, and it is clamped to 18–40.
        // Any change resets the session score and round counters.
        if (activity.session.speedAdjustable) {
            activity.session.wpm = Math.max(18.0, Math.min(40.0, speed));
            activity.session.score = 0;
            activity.session.speedRounds = 0;
        }
        // This runs even when speed is not adjustable, storing the session's unchanged wpm under a
        // per-lesson key. session must be non-null whenever a drag ends.
        activity.progressStore.putValue("speed_" + activity.currentLesson, activity.session.wpm);
        activity.progressStore.save();
        activity.refreshHud();
    }
}
