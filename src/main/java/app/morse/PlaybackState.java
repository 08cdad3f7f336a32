/*
 * Holds the counters, flags and speed of one lesson session as public fields with no behaviour;
 * callers read and write them directly.
 */
package app.morse;

/**
 * Plain mutable state of one lesson session; MainActivity.startLesson creates it.
 */
public final class PlaybackState {
    public boolean mastered, hinted, recoveryArmed, replayed, speedAdjustable;
    public double progress, wpm, comebackMeter;
    public int level, score, streak, flawless, unbroken, speedRounds, roundsPlayed, roundsCorrect;
}
