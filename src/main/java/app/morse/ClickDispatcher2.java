/*
 * One click listener serves three kinds of buttons, chosen by mode. Mode 0 starts the lesson at
 * index. Mode 1 stores index as the pending lesson and returns to the home screen. Any other mode
 * treats index as a menu entry.
 */
package app.morse;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import sk.calvivik.pocketmorse.MainActivity;

public final class ClickDispatcher2 implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final int index;

    public ClickDispatcher2(MainActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.startLesson(index);
                return;
            case 1:
                activity.pendingLessonIndex = index;
                activity.showHomeScreen();
                return;
            // Menu entries: 4 opens settings, 1 opens badges, and 2 and 3 both open the same web
            // page in a viewing app. Any other index does nothing.
            default: {
                if (index != 4) {
                    if (index != 1) {
                        if (index == 2 || index == 3) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example")));
                            return;
                        }
                        return;
                    } else {
                        activity.showBadgesScreen();
                        return;
                    }
                }
                activity.showSettingsScreen();
                return;
            }
        }
    }
}
