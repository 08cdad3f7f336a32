/*
 * Plays a clip of 16-bit samples through an AudioTrack and posts progress back to the main thread.
 * play writes the whole clip and starts it, then polls the playback head every 8 ms. Each time the
 * head reaches a boundary it posts a StateRunnable, and it posts an AudioStartRunnable with 0 when
 * the first letter's gap ends, 1 on completion and 2 on failure. A shared generation counter acts
 * as a cancel token: play continues only while its token matches, pause bumps it, and every posted
 * action carries the token inside a TokenRunnable. close sets closed, pauses and shuts the
 * executor down.
 */
package app.morse;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AudioPlayer implements AutoCloseable {
  public volatile ActivityHolder currentTrack;
  public volatile boolean closed;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Only pause increments this. play compares its token with it before writing, before starting
   * and on every poll, so any later pause ends older playback.
   */
  public final AtomicInteger generation = new AtomicInteger();

  public AudioPlayer() {
  }

  public void play(
      short[] samples,
      List<LetterKey> boundaries,
      int token,
      ActivityHolder callback,
      Runnable onDone) {
    ActivityHolder track = null;
    try {
      // If the token is already stale, a pause came after the caller read the generation, so
      // nothing is played.
      if (closed || generation.get() != token) {
        return;
      }
      // An empty clip creates no track, but onDone is still posted so whatever waits on it carries
      // on.
      if (samples.length == 0) {
        if (onDone != null) {
          runOnMain(token, onDone);
        }
        return;
      }
      // The buffer size is in bytes, two per sample, so 44100 samples need 88200 bytes.
      track = new ActivityHolder(samples.length * Short.BYTES);
      if (track.audio.getState() == AudioTrack.STATE_UNINITIALIZED) {
        throw new IllegalStateException("Audio unavailable");
      }
      int written = track.audio.write(samples, 0, samples.length);
      if (written != samples.length) {
        throw new IllegalStateException("Incomplete audio write");
      }
      if (track.audio.getState() != AudioTrack.STATE_INITIALIZED) {
        throw new IllegalStateException("Audio data did not initialize");
      }
      // This re-check is needed because pause may run during setup; currentTrack is not set yet,
      // so that pause could not have paused this track.
      if (generation.get() != token) {
        return;
      }
      currentTrack = track;
      track.audio.play();
      // sample is the start position, in samples, of the boundary at boundaryIndex.
      int boundaryIndex = 0;
      int sample = 0;
      boolean gapFinished = false;
      // Give up if playback has not finished within the clip length plus five seconds.
      long deadline =
          System.nanoTime() + (long) ((samples.length / 44100.0 + 5.0) * 1_000_000_000L);
      while (!closed && generation.get() == token) {
        int playedSamples = track.audio.getPlaybackHeadPosition();
        // Report every boundary whose start position the playback head has reached.
        while (callback != null
            && boundaryIndex < boundaries.size()
            && playedSamples >= sample) {
          // When the previous boundary ends the first letter, status 0 is posted once, before the
          // next boundary's state; gapFinished stops it from repeating.
          if (boundaryIndex > 0
              && boundaries.get(boundaryIndex - 1).endsFirstLetter
              && !gapFinished) {
            runOnMain(token, new AudioStartRunnable(callback, 0));
            gapFinished = true;
          }
          LetterKey boundary = boundaries.get(boundaryIndex++);
          runOnMain(token, new StateRunnable(callback, boundary, 1));
          // Duration is in seconds at 44100 Hz, so 0.5 moves the next start 22050 samples on.
          sample += (int) (boundary.duration * 44100.0);
        }
        // Once the head passes the last sample, completion status 1 is posted before onDone, and
        // the loop exits.
        if (playedSamples >= samples.length) {
          if (callback != null) {
            runOnMain(token, new AudioStartRunnable(callback, 1));
          }
          if (onDone != null) {
            runOnMain(token, onDone);
          }
          break;
        }
        // The timeout throws so that the catch below reports it as status 2, like any other
        // failure.
        if (System.nanoTime() > deadline) {
          throw new IllegalStateException("Audio playback stalled");
        }
        Thread.sleep(8);
      }
    } catch (Exception error) {
      // Interruption of the sleep also lands here, so every failure path still posts status 2 and
      // runs onDone.
      Log.e("PocketMorseAudio", "Playback failed", error);
      if (callback != null) {
        runOnMain(token, new AudioStartRunnable(callback, 2));
      }
      if (onDone != null) {
        runOnMain(token, onDone);
      }
    } finally {
      // currentTrack is cleared only if it still holds this track, because a later play may
      // already have replaced it.
      if (currentTrack == track) {
        currentTrack = null;
      }
      if (track != null) {
        try {
          // stop can throw on a track that never initialized; ignoring that lets release always
          // run.
          track.audio.stop();
        } catch (IllegalStateException ignored) {
        }
        track.audio.release();
      }
    }
  }

  public void runOnMain(int token, Runnable action) {
    mainHandler.post(new TokenRunnable(this, token, action, 1));
  }

  public void pause() {
    // The generation is bumped before pausing, so the polling loop exits on its next check while
    // the paused head stops moving.
    generation.incrementAndGet();
    ActivityHolder track = currentTrack;
    if (track != null) {
      try {
        track.audio.pause();
      } catch (IllegalStateException ignored) {
      }
    }
  }

  @Override
  public void close() {
    closed = true;
    pause();
    executor.shutdownNow();
  }
}
