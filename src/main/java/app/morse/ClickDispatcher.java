/*
 * Routes a view click by the kind fixed at construction: kind 0 casts the target to the activity
 * and opens the badges screen, and any other kind runs the target as a Runnable.
 */
package app.morse;

import android.view.View;

import sk.calvivik.pocketmorse.MainActivity;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((MainActivity) target).showBadgesScreen();
                break;
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
