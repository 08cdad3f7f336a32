/*
 * Drives MainActivity's home, badges and settings screens through Robolectric, as a user taps
 * them, using Screens to seed stored progress, find views and run the main looper. It checks that
 * the screens match the stored state, and that this state persists across restarts and survives a
 * corrupt save. It also checks that each screen rebuilds after rotation. Each test starts from a
 * fresh launch, so only what seed wrote carries in.
 */
package sk.calvivik.pocketmorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import app.morse.IconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * The trailing comma and space keep "Lesson 1" from also matching the tiles "Lesson 10" to
     * "Lesson 12", because findByDescription returns the first prefix match.
     */
    private static View tile(MainActivity activity, int lesson) {
        return Screens.findByDescription(activity, "Lesson " + lesson + ", ");
    }

    /**
     * A view counts as locked when it or any view below it is an IconView; all() includes the root
     * itself.
     */
    private static boolean locked(View view) {
        return Screens.all(view).stream().anyMatch(child -> child instanceof IconView);
    }

    @Test
    public void pickingARouteTileFeaturesThatLesson() {
        // Scores of 80 and 75 clear the 70 needed on each previous lesson, so lessons 2 and 3 open
        // and tile 3 can be picked.
        Screens.seed("{\"lesson_01\": 80, \"lesson_02\": 75}");
        MainActivity activity = Screens.launch();
        tile(activity, 3).performClick();
        Screens.idle();
        assertNotNull(Screens.findText(tile(activity, 3), "YOU ARE HERE"));
        assertNull(Screens.findText(tile(activity, 1), "YOU ARE HERE"));
        assertTrue(Screens.hasText(activity, "LESSON 3 \u00b7 VULCARIS"));
        Screens.tap(activity, "\u25b6 PLAY");
        // currentLesson is zero-based, so the third tile gives 2.
        assertEquals(2, activity.currentLesson);
        assertTrue(Screens.hasText(activity, "START DECODING"));
    }

    @Test
    public void badgesScreenListsBadgesAndOpensTheirDialog() {
        Screens.seed("{\"lesson_01\": 100, \"replays\": 1}");
        MainActivity activity = Screens.launch();
        ((View) Screens.findText(activity, "6 / 35").getParent().getParent()).performClick();
        assertEquals(3, activity.screenMode);
        assertTrue(Screens.hasText(activity, "6 / 35 EARNED"));
        View earned = Screens.findByDescription(activity, "Replay Rookie, ");
        View open = Screens.findByDescription(activity, "Chain Reaction, ");
        assertEquals("Replay Rookie, unlocked", earned.getContentDescription().toString());
        assertFalse(locked(earned));
        assertTrue(locked(open));
        ImageView greyArt = (ImageView) Screens.all(open).stream().filter(v -> v instanceof ImageView).findFirst().get();
        assertNotNull(greyArt.getColorFilter());
        // Every badge view ends its description with ", locked" or ", unlocked", and the pattern
        // matches both. So this counts exactly one view per badge, 35 in all.
        assertEquals(35, Screens.all(activity.getWindow().getDecorView()).stream()
                .filter(v -> v.getContentDescription() != null && v.getContentDescription().toString().matches(".*, (un)?locked")).count());

        // A locked badge's dialog shows its name, the LOCKED state and its requirement; an earned
        // one shows UNLOCKED instead.
        open.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertNotNull(Screens.findText(content, "Chain Reaction"));
        assertNotNull(Screens.findText(content, "LOCKED"));
        assertNotNull(Screens.findText(content, "Complete a signal chain of 10 correct answers in a row."));
        dialog.dismiss();
        earned.performClick();
        assertNotNull(Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "UNLOCKED"));
        ShadowDialog.getLatestDialog().dismiss();

        // Close returns to home (mode 0), and the footer BADGES tab reopens the badges screen.
        Screens.tap(activity, "Close");
        assertEquals(0, activity.screenMode);
        Screens.findByDescription(activity, "BADGES").performClick();
        assertEquals(3, activity.screenMode);
    }

    @Test
    public void settingsUnlockAllThenGamifiedViewResets() {
        Screens.seed("{\"lesson_03\": 50, \"daily\": 4, \"lastDay\": \"2026-12-15\", \"chains\": 2}");
        MainActivity activity = Screens.launch();
        // Lesson 2 stays locked even though lesson 3 has a score, because unlocking follows lesson
        // 1's score, which is absent here.
        assertTrue(locked(tile(activity, 2)));
        Screens.findByDescription(activity, "SETTINGS").performClick();
        assertEquals(2, activity.screenMode);
        Screens.tap(activity, "UNLOCK ALL LESSONS");
        Screens.tap(activity, "Done");
        for (int lesson = 1; lesson <= 12; lesson++)
            assertFalse(locked(tile(activity, lesson)));

        Screens.findByDescription(activity, "SETTINGS").performClick();
        Screens.tap(activity, "GAMIFIED VIEW");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Switch to Gamified View?", shadowOf(dialog).getTitle().toString());
        // Declining the reset leaves the unlock-all flag and the stored scores as they were.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertTrue(activity.progressStore.isAllLessonsUnlocked());
        assertEquals(50, activity.progressStore.getLessonScore(2), 0);

        Screens.tap(activity, "GAMIFIED VIEW");
        // Confirming clears lesson scores, the unlock-all flag and chains, but keeps the daily
        // count, so "4 DAY" still shows afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(activity.progressStore.isAllLessonsUnlocked());
        assertEquals(0, activity.progressStore.getLessonScore(2), 0);
        assertEquals(0, activity.progressStore.state.optInt("chains"));
        assertEquals(4, activity.progressStore.state.optInt("daily"));
        Screens.tap(activity, "Done");
        // Lesson 1 is always open; every later lesson is locked again because the scores are now
        // zero.
        assertFalse(locked(tile(activity, 1)));
        for (int lesson = 2; lesson <= 12; lesson++)
            assertTrue(locked(tile(activity, lesson)));
        assertTrue(Screens.hasText(activity, "4 DAY"));
    }

    @Test
    public void footerLinksOpenTheWebPage() {
        MainActivity activity = Screens.launch();
        Screens.findByDescription(activity, "HOME").performClick();
        assertEquals(0, activity.screenMode);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Both the footer tab and the website link must start an ACTION_VIEW intent over https,
        // while HOME starts nothing.
        for (String tab : new String[] {"DEVELOPER", "Quillfern developer website"}) {
            Screens.findByDescription(activity, tab).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https", intent.getData().getScheme());
        }
    }

    @Test
    public void progressPersistsAcrossRestarts() {
        Screens.seed("{\"lesson_01\": 70}");
        // Seeded 70 plus three right answers of 0.6 each gives 71.8.
        MainActivity activity = Screens.startLessonOne();
        Screens.answerRight(activity);
        Screens.answerRight(activity);
        Screens.answerRight(activity);
        // Destroying the activity makes the next launch rely only on what was saved to
        // preferences.
        Screens.controller.pause().stop().destroy();

        activity = Screens.launch();
        assertEquals(71.8, activity.progressStore.getLessonScore(0), 1e-9);
        assertEquals(3, activity.progressStore.state.optInt("correct"));
        assertTrue(Screens.hasText(activity, "LEVEL 1"));
        assertTrue(Screens.hasText(activity, "59 / 500 XP"));
        assertTrue(Screens.hasText(activity, "1 DAY"));
        assertTrue(Screens.hasText(activity, "1 / 12 SECURED"));
        assertNotNull(Screens.findText(tile(activity, 1), "\u2605\u2605\u2606"));
        assertNotNull(Screens.findText(tile(activity, 2), "\u2606\u2606\u2606"));

        // The JSON lacks its closing brace; launch still succeeds and every lesson score reads as
        // 0.
        Screens.seed("{\"lesson_01\": 70");
        activity = Screens.launch();
        assertEquals(0, activity.progressStore.getLessonScore(0), 0);
        assertTrue(Screens.hasText(activity, "0 / 12 SECURED"));
    }

    @Test
    public void rotationRebuildsTheCurrentScreen() {
        MainActivity activity = Screens.launch();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        View home = activity.rootLayout;
        Screens.controller.configurationChange(landscape);
        assertTrue(activity.rootLayout != home);
        assertTrue(Screens.hasText(activity, "YOUR SIGNAL ROUTE"));

        Screens.findByDescription(activity, "SETTINGS").performClick();
        Screens.controller.configurationChange(new Configuration(landscape));
        assertEquals(2, activity.screenMode);
        assertTrue(Screens.hasText(activity, "LESSON UNLOCKING"));

        Screens.tap(activity, "Done");
        Screens.findByDescription(activity, "BADGES").performClick();
        Screens.controller.configurationChange(new Configuration(landscape));
        assertTrue(Screens.hasText(activity, "0 / 35 EARNED"));

        Screens.tap(activity, "Close");
        Screens.tap(activity, "\u25b6 PLAY");
        Screens.tap(activity, "START DECODING");
        Screens.waitForInput(activity);
        // Rotating while input is open pauses the lesson and shows the resume card, rather than
        // going on with the signal.
        Screens.controller.configurationChange(new Configuration(landscape));
        assertTrue(activity.paused);
        assertEquals(1, activity.screenMode);
        assertTrue(Screens.hasText(activity, "RESUME DECODING"));

        // A card shown when rotating moves to the new screen and still leads on.
        Screens.tap(activity, "RESUME DECODING");
        // Progress 10 ends level 1 (levelFor(10) is 2). The level card raised by that answer must
        // survive the rotation that follows.
        Screens.answerUntil(activity, 10);
        Screens.waitFor(activity, "level card", () -> Screens.hasText(activity, "Level 1 complete!"));
        Screens.controller.configurationChange(new Configuration(landscape));
        Screens.tap(activity, "Continue to Level 2");
        Screens.waitForInput(activity);
        assertEquals(2, activity.session.level);
    }
}
