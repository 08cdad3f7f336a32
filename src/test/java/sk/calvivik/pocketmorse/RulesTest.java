/*
 * Checks ProgressStore's rules directly on the store of a launched activity, and MorseData's
 * level, rank and speed-range tables.
 */
package sk.calvivik.pocketmorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.morse.MorseData;
import app.morse.ProgressStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void lessonsUnlockAtSeventyOnThePreviousLesson() {
        ProgressStore store = Screens.launch().progressStore;
        assertTrue(store.isLessonUnlocked(0));
        // 69.9 is just under the 70 needed on lesson 1, so lesson 2 stays locked until a score of
        // exactly 70.
        store.setLessonScore(0, 69.9);
        assertFalse(store.isLessonUnlocked(1));
        store.setLessonScore(0, 70);
        assertTrue(store.isLessonUnlocked(1));
        assertFalse(store.isLessonUnlocked(2));
        // Unlock-all opens every lesson, including the last one (index 11), whatever the scores.
        store.setUnlockAll(true);
        assertTrue(store.isLessonUnlocked(11));
    }

    @Test
    public void lessonScoreIsClampedAndNeverLowered() {
        ProgressStore store = Screens.launch().progressStore;
        // Scores are clamped to 0–100, and a lower score never replaces a higher one: 80 stays
        // after 50.
        store.setLessonScore(3, -5);
        assertEquals(0, store.getLessonScore(3), 0);
        store.setLessonScore(3, 80);
        store.setLessonScore(3, 50);
        assertEquals(80, store.getLessonScore(3), 0);
        store.setLessonScore(3, 120);
        assertEquals(100, store.getLessonScore(3), 0);
        assertEquals(0, store.getLessonScore(4), 0);
    }

    @Test
    public void achievementsFollowTheStoredState() {
        ProgressStore store = Screens.launch().progressStore;
        assertFalse(store.isAchievementUnlocked("first_contact"));
        assertFalse(store.isAchievementUnlocked("no_such_badge"));
        // century_club needs 500 correct answers, so 499 plus one increment crosses the line.
        store.putValue("correct", 499);
        assertFalse(store.isAchievementUnlocked("century_club"));
        store.incrementCounter("correct");
        assertTrue(store.isAchievementUnlocked("century_club"));
        // raiseCounter keeps the larger value, so maxDaily stays 7 after 3. That meets the
        // one-week badge but not the two-week one.
        store.raiseCounter("maxDaily", 7);
        store.raiseCounter("maxDaily", 3);
        assertTrue(store.isAchievementUnlocked("one_week_in"));
        assertFalse(store.isAchievementUnlocked("two_weeks_strong"));
        // digit_collector needs all ten digits, so 0 to 8 are not enough until 9 is added.
        for (char digit : "012345678".toCharArray())
            store.putValue("char_" + digit, true);
        assertFalse(store.isAchievementUnlocked("digit_collector"));
        store.putValue("char_9", true);
        assertTrue(store.isAchievementUnlocked("digit_collector"));
        // Badges follow lesson scores: 40 on lesson 1 gives cadet_operator. 100 on lesson 1 and 70
        // on lesson 2 give frequency_found and orbit_established.
        store.setLessonScore(0, 40);
        assertTrue(store.isAchievementUnlocked("cadet_operator"));
        assertFalse(store.isAchievementUnlocked("eligible_operator"));
        store.setLessonScore(0, 100);
        store.setLessonScore(1, 70);
        assertTrue(store.isAchievementUnlocked("frequency_found"));
        assertTrue(store.isAchievementUnlocked("orbit_established"));
        assertFalse(store.isAchievementUnlocked("five_by_five"));
        assertFalse(store.isAchievementUnlocked("solar_cartographer"));
    }

    @Test
    public void levelsRanksAndSpeedRanges() {
        // Each level spans 10 progress points (9.9 gives level 1, 10 gives level 2), and 100 still
        // gives level 10.
        assertEquals(1, MorseData.levelFor(9.9));
        assertEquals(2, MorseData.levelFor(10));
        assertEquals(10, MorseData.levelFor(100));
        assertEquals("Newbie", MorseData.rankNameFor(0));
        assertEquals("Novice", MorseData.rankNameFor(25));
        assertEquals("Eligible", MorseData.rankNameFor(70));
        assertEquals("Pro", MorseData.rankNameFor(100));
        // Speeds are rounded before ranges are picked: 19.5 rounds into 20-24 and 39.4 stays in
        // 35-39. Exactly 40 has its own label, while 19.4 and 40.5 fall outside every range.
        assertNull(MorseData.wpmRangeLabel(19.4));
        assertEquals("20-24", MorseData.wpmRangeLabel(19.5));
        assertEquals("25-29", MorseData.wpmRangeLabel(25));
        assertEquals("35-39", MorseData.wpmRangeLabel(39.4));
        assertEquals("40", MorseData.wpmRangeLabel(40));
        assertNull(MorseData.wpmRangeLabel(40.5));
    }
}
