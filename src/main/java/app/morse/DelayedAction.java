/*
 * Runs one activity action chosen by the integer code passed at construction, so one Runnable type
 * can serve as a posted callback, a button handler or the continuation of another step. Codes
 * chain into each other: code 3 hands a new code 8 to finishRound, code 11 offers code 13 as the
 * card's action, and code 12 offers code 16. Code 16, like any code without its own case, reaches
 * the default branch and calls scheduleNextPrompt.
 */
package app.morse;

import android.app.AlertDialog;

import sk.calvivik.pocketmorse.MainActivity;

public final class DelayedAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    public DelayedAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void run() {
        switch (action) {
            case 0:
                activity.exitLesson();
                break;
            case 1:
                activity.confirmExit();
                break;
            case 2:
                // One code toggles both ways: it resumes a paused lesson and pauses a running one.
                if (activity.paused) {
                    activity.resumeFlow();
                } else {
                    activity.pauseLesson();
                }
                break;
            case 3:
                // A replay needs a live session that is not paused or transitioning and has a
                // signal; otherwise the action does nothing.
                if (activity.session != null
                        && !activity.paused
                        && !activity.transitioning
                        && !activity.targetSignal.isEmpty()) {
                    // Pending handler callbacks are dropped and playback is paused first, so no
                    // earlier scheduled step fires during the replay.
                    activity.mainHandler.removeCallbacksAndMessages(null);
                    activity.signalEngine.pause();
                    activity.awaitingInput = false;
                    // A replay flags the session and zeroes its streak; the replay counter is
                    // saved before badges are collected.
                    activity.session.replayed = true;
                    activity.session.streak = 0;
                    activity.progressStore.incrementCounter("replays");
                    activity.progressStore.save();
                    activity.collectEarnedBadges();
                    // The round ends with all three flags false, and code 8 as the continuation,
                    // which restarts transmission of the same signal.
                    activity.finishRound(false, false, false, new DelayedAction(activity, 8));
                }
                break;
            case 4:
                // The reset dialog appears only while all lessons are unlocked; Accept runs
                // DialogClickListener action 2.
                if (activity.progressStore.isAllLessonsUnlocked()) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Switch to Gamified View?")
                            .setMessage(
                                    "All lesson progress, badges and streak stats will be reset, and every lesson will re-lock starting from Lesson 1. This can't be undone."
                            )
                            .setNegativeButton("Decline", null)
                            .setPositiveButton("Accept", new DialogClickListener(activity, 2))
                            .show();
                }
                break;
            case 5:
                activity.progressStore.setUnlockAll(true);
                activity.showSettingsScreen();
                break;
            case 6:
                activity.showHomeScreen();
                break;
            case 7:
                activity.generateSignal();
                break;
            case 8:
                activity.startTransmission();
                break;
            case 9:
                activity.proMastered = false;
                activity.showLessonScreen();
                activity.generateSignal();
                break;
            case 10:
                // A new signal is generated when there is none yet or the last one has finished;
                // otherwise the current one is transmitted again.
                if (activity.targetSignal.isEmpty() || activity.signalFinished) {
                    activity.generateSignal();
                } else {
                    activity.startTransmission();
                }
                break;
            case 11:
                activity.showOverlayCard(
                        "Lesson mastered!",
                        "Pro status is permanent. Practice with manual speed from 18 to 40 WPM.",
                        "Practice",
                        new DelayedAction(activity, 13)
                );
                break;
            case 12:
                // Example: at session level 4 the card reads "Level 3 complete!" and names the
                // rank for 30 XP. Math.max keeps the title at Level 1 when the session level is 1.
                activity.showOverlayCard(
                        "Level " + Math.max(1, activity.session.level - 1) + " complete!",
                        "Your progress is saved. Continue to Level " + activity.session.level
                                + " \u00b7 " + MorseData.rankNameFor((activity.session.level - 1) * 10)
                                + ", or take a break and resume here later.",
                        "Continue to Level " + activity.session.level,
                        new DelayedAction(activity, 16)
                );
                break;
            case 13:
                activity.proMastered = false;
                // Unlike code 9, this also zeroes the round counters before practice resumes.
                activity.session.roundsPlayed = 0;
                activity.session.roundsCorrect = 0;
                activity.showLessonScreen();
                activity.generateSignal();
                break;
            case 14:
                // The hint flag is cleared before the next signal is made.
                activity.hintUsed = false;
                activity.generateSignal();
                break;
            case 15:
                // Only acts when the meter exists: it ends the sparkle and refreshes the HUD.
                if (activity.signalMeter != null) {
                    activity.signalMeter.sparkling = false;
                    activity.refreshHud();
                }
                break;
            default:
                activity.scheduleNextPrompt();
                break;
        }
    }
}
