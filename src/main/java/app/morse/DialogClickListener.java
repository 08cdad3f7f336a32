/*
 * Handles a dialog button using the action code fixed at construction. Code 0 leaves the lesson.
 * Code 1 drops the activity's dialog reference and resumes. Any other code turns unlock-all off,
 * clears the earned ids and reopens settings.
 */
package app.morse;

import android.content.DialogInterface;

import sk.calvivik.pocketmorse.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                activity.exitLesson();
                break;
            case 1:
                activity.dialog = null;
                activity.resumeFlow();
                break;
            default:
                activity.progressStore.setUnlockAll(false);
                activity.earnedIds.clear();
                activity.showSettingsScreen();
                break;
        }
    }
}
