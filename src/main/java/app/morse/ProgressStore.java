/*
 * Keeps all learner progress in one JSONObject, stored as a string under "state" in private
 * preferences. Reads use opt defaults, so missing keys count as zero, false or empty. Writes go
 * through putValue and reach storage only when save runs. Unlocks and achievements are worked out
 * from this state on every call, not stored.
 */
package app.morse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sk.calvivik.pocketmorse.MainActivity;

public final class ProgressStore {
  public final SharedPreferences prefs;
  public JSONObject state;

  public ProgressStore(MainActivity activity) {
    prefs = activity.getSharedPreferences("pocket_morse_v2", Context.MODE_PRIVATE);
    try {
      // Unparseable stored JSON starts an empty state instead of failing.
      state = new JSONObject(prefs.getString("state", "{}"));
    } catch (JSONException error) {
      state = new JSONObject();
    }
  }

  public void save() {
    // apply writes in the background. setLessonScore, incrementCounter and raiseCounter leave
    // saving to the caller; setUnlockAll saves itself.
    prefs.edit().putString("state", state.toString()).apply();
  }

  public void setLessonScore(int lesson, double score) {
    // Keys are one-based and zero-padded, so lesson 0 uses "lesson_01". Scores are clamped to
    // 0..100 and only ever raised: with 80 stored, 120 becomes 100 and 50 keeps 80.
    putValue(String.format(Locale.ROOT, "lesson_%02d", lesson + 1), Math.max(getLessonScore(lesson), 
        Math.min(100.0, Math.max(0.0, score))));
  }

  public double getLessonScore(int lesson) {
    return state.optDouble(String.format(Locale.ROOT, "lesson_%02d", lesson + 1), 0.0);
  }

  public boolean isLessonUnlocked(int lesson) {
    // Apart from lesson 0 and the unlock-all flag, a lesson opens once the one before it scores at
    // least 70.
    return isAllLessonsUnlocked() || lesson == 0 || getLessonScore(lesson - 1) >= 70.0;
  }

  public boolean isAllLessonsUnlocked() {
    return state.optBoolean("unlockAllLessons");
  }

  public void setUnlockAll(boolean unlocked) {
    // Setting the current value again neither changes nor saves anything.
    if (unlocked == isAllLessonsUnlocked()) {
      return;
    }
    if (!unlocked) {
      // Turning the unlock off resets progress but keeps the daily streak.
      int daily = state.optInt("daily");
      String lastDay = state.optString("lastDay", "");
      // Every score, counter and char_ flag is dropped here; only daily and lastDay carry over,
      // and ham is written as false.
      state = new JSONObject();
      putValue("ham", false);
      putValue("daily", daily);
      putValue("lastDay", lastDay);
    }
    putValue("unlockAllLessons", unlocked);
    save();
  }

  public void incrementCounter(String key) {
    putValue(key, state.optInt(key) + 1);
  }

  public void raiseCounter(String key, int value) {
    // Only raises the stored value, so it suits record counters such as maxDaily.
    putValue(key, Math.max(state.optInt(key), value));
  }

  public boolean isAchievementUnlocked(String key) {
    // Each achievement is checked against the current state, and an unknown key gives false. Some
    // keys share a counter at rising thresholds, such as chains at 1, 10 and 50.
    switch (key) {
      case "first_contact" -> {
        return getLessonScore(0) > 0.0;
      }
      case "chain_reaction" -> {
        return state.optInt("chains") >= 1;
      }
      case "letter_perfect" -> {
        return getLessonScore(11) >= 100.0;
      }
      case "dust_yourself_off" -> {
        return state.optBoolean("recovery");
      }
      case "century_club" -> {
        return state.optInt("correct") >= 500;
      }
      case "quick_copy" -> {
        return state.optInt("fast") >= 1;
      }
      case "replay_rookie" -> {
        return state.optInt("replays") >= 1;
      }
      case "static_burst" -> {
        return state.optInt("chains") >= 10;
      }
      case "one_week_in" -> {
        return state.optInt("maxDaily") >= 7;
      }
      case "chain_smoker" -> {
        return state.optInt("chains") >= 50;
      }
      case "deep_space_legend" -> {
        // This one needs all twelve lessons at 100 plus a 30-day record.
        return countMasteredLessons() == 12 && state.optInt("maxDaily") >= 30;
      }
      case "thirty_days_of_dits" -> {
        return state.optInt("maxDaily") >= 30;
      }
      case "digit_collector" -> {
        return countLearnedChars("0123456789") == 10;
      }
      case "cadet_operator" -> {
        for (int lesson = 0; lesson < 12; lesson++) {
          if (MorseData.levelFor(getLessonScore(lesson)) >= 5) return true;
        }
        return false;
      }
      case "eligible_operator" -> {
        for (int lesson = 0; lesson < 12; lesson++) {
          if (getLessonScore(lesson) >= 70.0) return true;
        }
        return false;
      }
      case "crackle_collector" -> {
        int signals = 0;
        for (int lesson = 0; lesson < 12; lesson++) {
          // Counts the twelve per-lesson chain_ flags; all of them must be set.
          if (state.optBoolean("chain_" + lesson)) signals++;
        }
        return signals == 12;
      }
      case "full_throttle" -> {
        for (int lesson = 0; lesson < 12; lesson++) {
          if (MorseData.levelFor(getLessonScore(lesson)) >= 10) return true;
        }
        return false;
      }
      case "numbers_station" -> {
        return getLessonScore(9) >= 100.0 && getLessonScore(10) >= 100.0;
      }
      case "orbit_established" -> {
        int unlocked = 0;
        for (int lesson = 0; lesson < 12; lesson++) {
          if (isLessonUnlocked(lesson)) unlocked++;
        }
        // With lessons 0 and 1 at 70 or more, lessons 0 to 2 are open, which makes 3; turning on
        // unlock-all opens all 12 at once.
        return unlocked >= 3;
      }
      case "solar_cartographer" -> {
        int unlocked = 0;
        for (int lesson = 0; lesson < 12; lesson++) {
          if (isLessonUnlocked(lesson)) unlocked++;
        }
        return unlocked == 12;
      }
      case "constellation_complete" -> {
        return countMasteredLessons() == 12;
      }
      case "thousand_signals" -> {
        return state.optInt("correct") >= 1000;
      }
      case "marathon_copy" -> {
        return state.optInt("maxSession") >= 100;
      }
      case "second_listen" -> {
        return state.optInt("replays") >= 25;
      }
      case "frequency_found" -> {
        return countMasteredLessons() >= 1;
      }
      case "five_by_five" -> {
        return countMasteredLessons() >= 5;
      }
      case "full_alphabet" -> {
        return countLearnedChars("ABCDEFGHIJKLMNOPQRSTUVWXYZ") == 26;
      }
      case "all_signals_heard" -> {
        return countLearnedChars("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789") == 36;
      }
      case "century_streak" -> {
        return state.optInt("maxDaily") >= 100;
      }
      case "two_weeks_strong" -> {
        return state.optInt("maxDaily") >= 14;
      }
      case "two_days_running" -> {
        return state.optInt("maxDaily") >= 2;
      }
      case "unbroken" -> {
        return state.optBoolean("unbroken");
      }
      case "lightning_ears" -> {
        return state.optInt("fast") >= 25;
      }
      case "comeback_signal" -> {
        return state.optBoolean("comeback");
      }
      case "flawless_operator" -> {
        return state.optInt("flawless") >= 100;
      }
      default -> {
        return false;
      }
    }
  }

  public int countLearnedChars(String letters) {
    int learned = 0;
    for (char letter : letters.toCharArray()) {
      // Each char_ flag counts once per occurrence of its letter in the given string.
      if (state.optBoolean("char_" + letter)) {
        learned++;
      }
    }
    return learned;
  }

  public int countMasteredLessons() {
    int mastered = 0;
    for (int lesson = 0; lesson < 12; lesson++) {
      // A lesson counts as mastered only at 100, the cap that setLessonScore enforces.
      if (getLessonScore(lesson) >= 100.0) {
        mastered++;
      }
    }
    return mastered;
  }

  public void putValue(String key, Object value) {
    try {
      state.put(key, value);
    } catch (JSONException error) {
      // The error is rethrown as unchecked, so callers need no try block.
      throw new IllegalArgumentException(error);
    }
  }
}
