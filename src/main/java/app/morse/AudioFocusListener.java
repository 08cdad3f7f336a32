package app.morse;

import android.media.AudioManager;

import sk.calvivik.pocketmorse.MainActivity;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final MainActivity activity;

    public AudioFocusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int focusChange) {
        MainActivity activity = this.activity;
        // 1 is AUDIOFOCUS_GAIN. Every other change, including ducking and transient loss, pauses a
        // running lesson. Regaining focus does not resume it.
        if (focusChange != 1) {
            if (activity.session != null) {
                activity.pauseLesson();
            }
        }
    }
}
