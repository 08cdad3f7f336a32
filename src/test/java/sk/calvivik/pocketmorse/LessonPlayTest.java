/*
 * Plays lessons through MainActivity's UI under Robolectric, using Screens to tap keys and to wait
 * for signal transmission and its delayed callbacks. It checks how progress, streaks, chains,
 * levels, mastery and badges respond to answers, and how replay, pausing, exit and audio failure
 * behave. Lesson 1 uses the keys K, M, R and S.
 */
package sk.calvivik.pocketmorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class LessonPlayTest {
    @Test
    public void playOpensLessonOneAndLockedLessonTwoOffersOnlyBack() {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, "\u25b6 PLAY");
        assertEquals(1, activity.screenMode);
        assertTrue(Screens.hasText(activity, "START DECODING"));
        for (char key : "KMRS".toCharArray())
            assertFalse(Screens.findByDescription(activity, "Answer " + key).isEnabled());

        // With nothing seeded lesson 2 is locked, so its info screen offers only BACK, which
        // returns to home.
        activity = Screens.launch();
        Screens.findByDescription(activity, "Lesson 2, ").performClick();
        Screens.tap(activity, "\u24d8 INFO");
        assertTrue(Screens.hasText(activity, "\u25a3 LOCKED"));
        assertFalse(Screens.hasText(activity, "START DECODING"));
        Screens.tap(activity, "BACK");
        assertEquals(0, activity.screenMode);
    }

    @Test
    public void startDecodingTransmitsASignalAndOpensInput() {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, "\u25b6 PLAY");
        Screens.tap(activity, "START DECODING");
        // targetSignal stays empty while the signal is still being sent, and is set only once
        // input opens.
        assertTrue(activity.targetSignal.isEmpty());
        Screens.waitForInput(activity);
        assertEquals(1, activity.targetSignal.length());
        assertTrue("KMRS".contains(activity.targetSignal));
        assertTrue(activity.counterText.getText().toString().matches("[\u00b7\u2212]+"));
        assertTrue(Screens.findByDescription(activity, "Answer K").isEnabled());
        assertEquals("\u25cf  REPEAT THE SIGNAL IN ORDER", activity.statusText.getText().toString());
    }

    @Test
    public void rightAnswersRaiseProgressAndAWrongKeyCostsIt() {
        MainActivity activity = Screens.startLessonOne();
        char letter = activity.targetSignal.charAt(0);
        Screens.answerRight(activity);
        // Each right answer adds 0.6 progress and saves it as the lesson score at once. It also
        // records the letter under char_<letter> and counts one toward daily.
        assertEquals(0.6, activity.session.progress, 1e-9);
        assertEquals(1, activity.session.streak);
        assertTrue(activity.progressStore.state.optBoolean("char_" + letter));
        assertEquals(1, activity.progressStore.state.optInt("daily"));
        assertEquals(0.6, activity.progressStore.getLessonScore(0), 1e-9);
        Screens.answerRight(activity);
        Screens.answerRight(activity);
        assertEquals(1.8, activity.session.progress, 1e-9);

        // Removing the target letter from KMRS and taking the first remaining letter always gives
        // a key that is wrong.
        char wrong = "KMRS".replace(activity.targetSignal.substring(0, 1), "").charAt(0);
        Screens.tapKey(activity, wrong);
        assertFalse(activity.awaitingInput);
        // A wrong key costs 1.2, taking 1.8 down to 0.6, and resets the streak; input reopens only
        // after a delay.
        assertEquals(0.6, activity.session.progress, 1e-9);
        assertEquals(0, activity.session.streak);
        Screens.waitForInput(activity);
    }

    @Test
    public void firstRightAnswerRevealsABadgeThenGoesOn() {
        MainActivity activity = Screens.startLessonOne();
        // The first right answer raises the First Contact badge card, which clears before the next
        // prompt opens.
        Screens.tapSignal(activity);
        assertTrue(Screens.hasText(activity, "ACHIEVEMENT UNLOCKED"));
        assertTrue(Screens.hasText(activity, "Well done! You've earned First Contact badge!"));
        Screens.waitForInput(activity);
        assertFalse(Screens.hasText(activity, "ACHIEVEMENT UNLOCKED"));
    }

    @Test
    public void tenInARowCompleteAChain() {
        MainActivity activity = Screens.startLessonOne();
        // Nine answers are completed in full. The tenth is only tapped, so the chain reward can be
        // checked before the next prompt.
        for (int answer = 0; answer < 9; answer++)
            Screens.answerRight(activity);
        Screens.tapSignal(activity);
        assertTrue(activity.feedbackText.getText().toString().contains("Bonus XP"));
        assertEquals(1, activity.progressStore.state.optInt("chains"));
        // Ten answers give 6.0 and the chain bonus adds 1.8, making 7.8.
        assertEquals(7.8, activity.session.progress, 1e-9);
        Screens.waitFor(activity, "chain meter", () -> activity.signalMeter.sparkling);
        assertEquals("10/10", activity.repeatCountText.getText().toString());
        // The next prompt waits for the reward sound to finish playing.
        Screens.waitForInput(activity);
        assertEquals(0, activity.session.streak);
    }

    @Test
    public void levelUpCardContinuesToTheNextLevel() {
        MainActivity activity = Screens.startLessonOne();
        // Progress 10 completes level 1, and continuing starts level 2 within the same lesson
        // screen.
        Screens.answerUntil(activity, 10);
        Screens.waitFor(activity, "level card", () -> Screens.hasText(activity, "Level 1 complete!"));
        Screens.tap(activity, "Continue to Level 2");
        Screens.waitForInput(activity);
        assertEquals(2, activity.session.level);
        assertEquals(1, activity.screenMode);
    }

    @Test
    public void levelUpCardSavesAndTakesABreak() {
        // The seeded score of 10 lets progress run on to 20, which completes level 2. Save & Take
        // a Break ends the session and returns home with the score kept.
        Screens.seed("{\"lesson_01\": 10}");
        MainActivity activity = Screens.startLessonOne();
        Screens.answerUntil(activity, 20);
        Screens.waitFor(activity, "level card", () -> Screens.hasText(activity, "Level 2 complete!"));
        Screens.tap(activity, "Save & Take a Break");
        assertEquals(0, activity.screenMode);
        assertNull(activity.session);
        assertTrue(activity.progressStore.getLessonScore(0) >= 20);
    }

    @Test
    public void masteryOpensProPracticeWithAdjustableSpeed() {
        // Starting at 95, reaching 100 masters the lesson; Practice then switches to pro mode with
        // speed set at 25 WPM.
        Screens.seed("{\"lesson_01\": 95}");
        MainActivity activity = Screens.startLessonOne();
        Screens.answerUntil(activity, 100);
        Screens.waitFor(activity, "mastery card", () -> Screens.hasText(activity, "Lesson mastered!"));
        Screens.tap(activity, "Practice");
        assertTrue(Screens.hasText(activity, "Pro level reached!"));
        assertEquals("25", activity.wpmText.getText().toString());

        SeekBar slider = (SeekBar) Screens.all(activity.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof SeekBar).findFirst().get();
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        // The touch start, change and stop calls are made by hand so the listener sees a drag; the
        // new speed is saved as speed_0 and the session score resets.
        listener.onStartTrackingTouch(slider);
        slider.setProgress(12);
        listener.onProgressChanged(slider, 12, true);
        listener.onStopTrackingTouch(slider);
        assertEquals("30", activity.wpmText.getText().toString());
        assertTrue(Screens.hasText(activity, "30 WPM"));
        assertEquals(30.0, activity.progressStore.state.optDouble("speed_0"), 0);
        assertEquals(0, activity.session.score);

        Screens.waitForInput(activity);
        Screens.answerRight(activity);
        // Pro scores are kept per speed range; 30 WPM falls in 30-34, so the first right answer
        // sets that range's high score to 1.
        assertEquals(1, activity.progressStore.state.optInt("score_0_30-34"));
        assertEquals("Score: 1    High score (30-34): 1", activity.scoreDetailText.getText().toString());
    }

    @Test
    public void replaySendsTheSameSignalAgain() {
        // Replay counts toward replays, breaks the streak and sends the same signal again, marking
        // the session as replayed.
        MainActivity activity = Screens.startLessonOne();
        Screens.answerRight(activity);
        String signal = activity.targetSignal;
        Screens.tap(activity, "\u21bb  REPLAY LAST SIGNAL");
        assertEquals(1, activity.progressStore.state.optInt("replays"));
        assertEquals(0, activity.session.streak);
        assertFalse(activity.awaitingInput);
        Screens.waitForInput(activity);
        assertEquals(signal, activity.targetSignal);
        assertTrue(activity.session.replayed);
    }

    @Test
    public void pauseButtonLeavingTheAppAndLostAudioFocusPause() {
        // Three routes pause the lesson: the pause button, leaving the app through the lifecycle,
        // and losing audio focus.
        MainActivity activity = Screens.startLessonOne();
        activity.pauseButton.performClick();
        assertTrue(activity.paused);
        assertTrue(Screens.hasText(activity, "Paused"));
        Screens.tap(activity, "RESUME DECODING");
        assertFalse(activity.paused);
        Screens.waitForInput(activity);

        Screens.controller.pause().stop().restart().start().resume();
        assertTrue(activity.paused);
        Screens.tap(activity, "RESUME DECODING");
        Screens.waitForInput(activity);

        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(activity.paused);
        assertTrue(Screens.hasText(activity, "RESUME DECODING"));
    }

    @Test
    public void exitAsksFirstAndBackOnHomeLeaves() {
        // Exit asks first; declining resumes the lesson. Back during a lesson shows the same
        // dialog, and confirming it returns home with the 0.6 already saved. Back on home then
        // finishes the activity.
        MainActivity activity = Screens.startLessonOne();
        Screens.answerRight(activity);
        Screens.tap(activity, "\u00d7");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Finish this session?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(activity.paused);
        Screens.waitForInput(activity);

        activity.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(0, activity.screenMode);
        assertEquals(0.6, activity.progressStore.getLessonScore(0), 1e-9);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fiveFastAnswersShowPraise() {
        MainActivity activity = Screens.startLessonOne();
        // Four answers run to completion and the fifth is only tapped, so its praise text is still
        // showing when checked; it also counts one toward fast.
        for (int answer = 0; answer < 4; answer++)
            Screens.answerRight(activity);
        Screens.tapSignal(activity);
        assertTrue(java.util.Arrays.asList(MainActivity.PRAISE_MESSAGES)
                .contains(activity.feedbackText.getText().toString()));
        assertEquals(1, activity.progressStore.state.optInt("fast"));
    }

    @Test
    public void audioThatCannotStartPausesTheLesson() {
        // Making AudioTrack.play throw tests that the lesson catches the failure, pauses and tells
        // the user to check media volume.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        MainActivity activity = Screens.launch();
        Screens.tap(activity, "\u25b6 PLAY");
        Screens.tap(activity, "START DECODING");
        Screens.waitFor(activity, "pause", () -> activity.paused);
        assertEquals("Audio could not start. Check media volume and tap Resume.",
                activity.feedbackText.getText().toString());
        assertTrue(Screens.hasText(activity, "RESUME DECODING"));
    }
}
