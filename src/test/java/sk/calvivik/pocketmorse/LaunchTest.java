/*
 * Launches MainActivity with no stored progress and checks the home screen it opens on.
 */
package sk.calvivik.pocketmorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsHomeScreen() {
        MainActivity activity = Screens.launch();
        assertEquals(0, activity.screenMode);
        assertTrue(Screens.hasText(activity, "SIGNAL QUEST"));
        assertTrue(Screens.hasText(activity, "0 / 35"));
        assertTrue(Screens.hasText(activity, "LESSON 1 \u00b7 PELAGIA"));
        assertTrue(Screens.hasText(activity, "\u25b6 PLAY"));
        assertTrue(Screens.hasText(activity, "YOU ARE HERE"));
        // The home route must show a tile for each of the 12 lessons.
        for (int lesson = 1; lesson <= 12; lesson++)
            assertTrue(Screens.findByDescription(activity, "Lesson " + lesson + ", ") != null);
    }
}
