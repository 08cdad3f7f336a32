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
        // Every change other than a gain, including ducking and transient loss, pauses a running
        // lesson. Regaining focus does not resume it.
        if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
            if (activity.session != null) {
                activity.pauseLesson();
            }
        }
    }
}
