package app.morse;

import sk.calvivik.pocketmorse.MainActivity;

public final class NoOpRunnable implements Runnable {
    public NoOpRunnable() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        String[] praiseMessages = MainActivity.PRAISE_MESSAGES;
    }
}
