/*
 * Handles one tap on an on-screen letter key during a copy round. It compares the tapped character
 * with the next expected character of the activity's target signal, recolours the matching key,
 * records progress, and then either advances the count or ends the answer. All the state it reads
 * and changes lives on the shared activity.
 */
package app.morse;

import android.widget.Button;
import android.widget.LinearLayout;

import sk.calvivik.pocketmorse.MainActivity;

public final class CharTapRunnable implements Runnable {
    public final char character;
    public final MainActivity activity;

    public CharTapRunnable(MainActivity activity, char character) {
        this.activity = activity;
        this.character = character;
    }

    public final void run() {
        // The tap is ignored unless a session is active, not paused or transitioning, input is
        // awaited and characters remain. The last check also keeps charAt inside the signal.
        if (activity.session != null
                && activity.sessionActive
                && !activity.paused
                && !activity.transitioning
                && activity.awaitingInput
                && activity.typedCount < activity.targetSignal.length()) {
            char want = activity.targetSignal.charAt(activity.typedCount);
            boolean correct = character == want;
            // Clearing every key's colour first leaves only the latest tap highlighted.
            activity.resetKeyColors();

            for (int i = 0; i < activity.keyboard.getChildCount(); i++) {
                LinearLayout row = (LinearLayout) activity.keyboard.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) instanceof Button) {
                        Button key = (Button) row.getChildAt(j);
                        // Keys are matched by their Character tag; the ripple style is 1 for a
                        // correct tap and 2 for a wrong one.
                        if ((Character) key.getTag() == character) {
                            key.setBackground(activity.createKeyRipple(correct ? 1 : 2));
                        }
                    }
                }
            }

            if (correct) {
                activity.progressStore.putValue("char_" + character, Boolean.TRUE);
                activity.typedCount++;
                // Example: with a three-character target, two correct taps show "Copied 1 / 3" and
                // then "Copied 2 / 3", and the third calls onAnswerFinished(true).
                if (activity.typedCount < activity.targetSignal.length()) {
                    activity.statusText.setText(
                            "Copied " + activity.typedCount + " / " + activity.targetSignal.length()
                    );
                } else {
                    activity.onAnswerFinished(true);
                }
            } else {
                // One wrong character ends the answer at once as failed.
                activity.onAnswerFinished(false);
            }
        }
    }
}
