/*
 * Wraps either the MainActivity that playback callbacks report to, or one static-mode AudioTrack
 * built with the shared attributes below. Each constructor fills one field and sets the other to
 * null, so a holder never carries both. Callers must check which field is set before use.
 */
package app.morse;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import sk.calvivik.pocketmorse.MainActivity;

/**
 * Holds either the activity that playback callbacks report to, or one static audio track.
 */
public final class ActivityHolder {
    /**
     * Shared by the tracks and MainActivity's audio focus request.
     */
    public static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

    public final MainActivity activity;
    public final AudioTrack audio;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
        this.audio = null;
    }

    /**
     * A 44.1 kHz mono 16-bit track in static mode, sized in bytes for the whole clip.
     */
    public ActivityHolder(int bufferSizeInBytes) {
        this.activity = null;
        // In static mode the buffer must hold the whole clip before playback. At 16-bit mono each
        // sample takes 2 bytes, so one second at 44100 Hz needs 88200 bytes.
        this.audio = new AudioTrack.Builder()
                .setAudioAttributes(ATTRIBUTES)
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(44100)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(bufferSizeInBytes)
                .build();
    }
}
