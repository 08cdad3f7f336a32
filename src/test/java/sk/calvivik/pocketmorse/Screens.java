/*
 * Gives the tests one way to launch MainActivity, seed its saved state, find views by text or
 * content description, and tap them only when enabled and shown. It also runs the main looper and
 * audio work until a condition holds. Tests call launch or startLessonOne first, since the other
 * helpers read controller and the activity's fields.
 */
package sk.calvivik.pocketmorse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Finds and taps views on MainActivity's screens the way a user would. */
final class Screens {
    private Screens() {
    }

    /** The controller of the activity launched last, for lifecycle and configuration changes. */
    static ActivityController<MainActivity> controller;

    static MainActivity launch() {
        // setup() takes the activity through create, start and resume. The controller is kept for
        // later lifecycle and configuration calls.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Stores progress as an earlier run of the app would have left it. */
    static void seed(String stateJson) {
        // The file name and key must match what the app reads on launch. commit writes
        // synchronously, so the data is in place before the next launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("pocket_morse_v2", 0).edit()
                .putString("state", stateJson).commit();
    }

    /**
     * Breadth-first walk: the list grows while it is read, so each group's children are added
     * behind it, and the root comes first.
     */
    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++)
            if (views.get(i) instanceof ViewGroup group)
                for (int j = 0; j < group.getChildCount(); j++)
                    views.add(group.getChildAt(j));
        return views;
    }

    static TextView findText(MainActivity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Matches the whole text exactly and returns the first hit in walk order, or null when nothing
     * matches.
     */
    static TextView findText(View root, String text) {
        for (View view : all(root))
            if (view instanceof TextView textView && textView.getText().toString().equals(text))
                return textView;
        return null;
    }

    static boolean hasText(MainActivity activity, String text) {
        return findText(activity, text) != null;
    }

    /**
     * Matches only the start of the description, so callers can pass "Lesson 2, " without the
     * state text that follows.
     */
    static View findByDescription(MainActivity activity, String prefix) {
        for (View view : all(activity.getWindow().getDecorView()))
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(prefix))
                return view;
        return null;
    }

    static void tap(MainActivity activity, String text) {
        TextView view = findText(activity, text);
        // A hidden or disabled view fails the test instead of being clicked, as a user could not
        // tap it.
        if (view == null || !view.isEnabled() || !view.isShown())
            throw new AssertionError("No enabled view shows " + text);
        view.performClick();
        idle();
    }

    /** Lets AudioPlayer's executor finish its work, then runs what it posted to the main looper. */
    static void settle(MainActivity activity) {
        try {
            // get() blocks until this empty task has run on the signal engine's executor.
            // Interruption and execution errors become test failures.
            activity.signalEngine.executor.submit(() -> { }).get();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the clock in small steps, letting audio finish after each, until the condition holds. */
    static void waitFor(MainActivity activity, String what, BooleanSupplier condition) {
        // At most 300 steps of 100 ms, about 30 seconds of looper time, before a final settle and
        // check.
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            settle(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle(activity);
        if (!condition.getAsBoolean())
            throw new AssertionError("Never happened: " + what);
    }

    static void waitForInput(MainActivity activity) {
        // awaitingInput alone is not enough; the status line must also show the repeat prompt.
        waitFor(activity, "input opens", () -> activity.awaitingInput
                && activity.statusText.getText().toString().endsWith("REPEAT THE SIGNAL IN ORDER"));
    }

    /** Opens lesson 1 from home with PLAY and starts decoding; input is open on return. */
    static MainActivity startLessonOne() {
        MainActivity activity = launch();
        tap(activity, "\u25b6 PLAY");
        tap(activity, "START DECODING");
        waitForInput(activity);
        return activity;
    }

    static void tapKey(MainActivity activity, char letter) {
        View key = findByDescription(activity, "Answer " + letter);
        if (key == null || !key.isEnabled())
            throw new AssertionError("Key " + letter + " is not enabled");
        key.performClick();
        idle();
    }

    static void tapSignal(MainActivity activity) {
        for (char letter : activity.targetSignal.toCharArray())
            tapKey(activity, letter);
    }

    /** Taps the letters of the current signal, then waits until the next one can be answered. */
    static void answerRight(MainActivity activity) {
        tapSignal(activity);
        waitForInput(activity);
    }

    /** Answers right until the lesson's progress reaches the given value; the rewards that follow are left to the caller. */
    static void answerUntil(MainActivity activity, double progress) {
        // Progress is checked before each answer, so the loop ends right after the answer that
        // reaches the target, without waiting for what it triggers.
        while (activity.session.progress < progress) {
            waitForInput(activity);
            tapSignal(activity);
        }
    }
}
