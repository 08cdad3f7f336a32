/*
 * Holds static tables and small conversions for lessons, speeds, levels and ranks. levelFor and
 * rankNameFor both divide XP by 10 and clamp the result, so below 100 XP level n pairs with
 * rankNames[n - 1].
 */
package app.morse;

import java.util.Locale;

public abstract class MorseData {

    public static String wpmRangeLabel(double wpm) {
        int r = (int) Math.round(wpm);
        // Only rounded speeds from 20 to 40 get a label; any other speed returns null. Example:
        // 23.6 rounds to 24 and gives "20-24", while 40 gives "40".
        if (r < 20 || r > 40) return null;
        if (r == 40) return "40";
        int start = (r / 5) * 5;
        return start + "-" + (start + 4);
    }

    public static String lessonPlanetId(int lesson) {
        // The lesson index is zero-based, so 0 gives "LessonPlanet01".
        return String.format(Locale.ROOT, "LessonPlanet%02d", lesson + 1);
    }

    // Levels step up every 10 XP, capped at 10.
    public static int levelFor(double xp) { return Math.min(10, Math.max(1, (int) (xp / 10) + 1)); }

    public static String rankNameFor(double xp) {
        // The index is clamped to 0 through 10 to match the 11 rank names. For example, 35 XP
        // gives "Learner", and negative XP gives the first name.
        return rankNames[Math.min(10, Math.max(0, (int) (xp / 10)))];
    }

    public static final String[] rankNames = {"Newbie", "Beginner", "Novice", "Learner", "Intermediate", "Skilled", "Advanced", "Eligible", "Experienced", "Expert", "Pro"};
    public static final String[] planetNames = {"Pelagia", "Viridara", "Vulcaris", "Cryon", "Aurelia", "Rosara", "Ferradune", "Vespera", "Maris", "Ferrum", "Rubicor", "Solara"};
    public static final int[] levelSignalLengths = {1, 1, 2, 2, 2, 3, 3, 3, 4, 5};
    public static final int[] levelSpeeds = {5, 5, 5, 5, 10, 8, 10, 15, 15, 15};
    public static final String[] lessonTitles = {"Lesson 1", "Lesson 2", "Lesson 3", "Lesson 4", "Lesson 5", "Lesson 6", "Lesson 7 \u00b7 Review", "Lesson 8 \u00b7 Review A\u2013M", "Lesson 9 \u00b7 Review N\u2013Z", "Lesson 10", "Lesson 11", "Lesson 12 \u00b7 All Letters"};
    /**
     * Both arrays have 12 entries and match by index; for example, the A–M review title pairs with
     * ABCDEFGHIJKLM.
     */
    public static final String[] keyRows = {"KMRS", "UAPT", "LOWI", "NJEF", "VGYQZ", "HBCDX", "KMUASRNEIT", "ABCDEFGHIJKLM", "NOPQRSTUVWXYZ", "01234", "56789", "ABCDEFGHIJKLMNOPQRSTUVWXYZ"};
    /**
     * Standard Morse codes for A to Z, followed by the digits 0 to 9.
     */
    public static final String[] morseCodes = {".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..", "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----."};
}
