package app.morse;

/**
 * Immutable per-key values; no range is enforced on ratio here.
 */
public final class LetterKey {
    public final double ratio;
    public final char symbol;
    public final boolean unlocked;
    public final boolean finished;

    public LetterKey(double ratio, char symbol, boolean unlocked, boolean finished) {
        this.ratio = ratio;
        this.symbol = symbol;
        this.unlocked = unlocked;
        this.finished = finished;
    }
}
