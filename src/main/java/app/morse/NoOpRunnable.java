/*
 * A callback that does nothing, for calls that require a Runnable.
 */
package app.morse;

public final class NoOpRunnable implements Runnable {
    public NoOpRunnable() {
    }

    @Override // java.lang.Runnable
    public final void run() {
    }
}
