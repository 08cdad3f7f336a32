/*
 * Guards an action behind a token, so the action runs only if nothing newer has superseded it.
 */
package app.morse;

import sk.calvivik.pocketmorse.MainActivity;

public final class TokenRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int token;
    public final Runnable action;

    public TokenRunnable(Object target, int token, Runnable action, int mode) {
        this.mode = mode;
        this.target = target;
        this.token = token;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // In mode 0 the token must equal the activity's generation. A match clears any
                // pending action. When a session exists, it also ends the transition and refreshes
                // the HUD before running the action.
                MainActivity activity = (MainActivity) target;
                if (token == activity.generation) {
                    activity.pendingAction = null;
                    if (activity.session != null) {
                        activity.transitioning = false;
                        activity.refreshHud();
                        action.run();
                        return;
                    }
                    return;
                }
                return;
            default:
                // Other modes check an audio player instead. A closed player, or a generation
                // counter that no longer equals the token, skips the action.
                AudioPlayer audioPlayer = (AudioPlayer) target;
                if (audioPlayer.closed) {
                    return;
                }
                if (audioPlayer.generation.get() == token) {
                    action.run();
                    return;
                }
                return;
        }
    }
}
