package app.morse.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output under Robolectric, which takes only byte writes. It
 * accepts 16-bit sample writes and reports every written sample as played, so AudioPlayer's
 * playback loop runs to its end.
 */
@Implements(AudioTrack.class)
public class ShadowStaticAudioTrack extends ShadowAudioTrack {
    private int samplesWritten;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        samplesWritten += sizeInShorts;
        return sizeInShorts;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        // Counts every written sample as played at once; a real track advances while playing.
        return samplesWritten;
    }
}
