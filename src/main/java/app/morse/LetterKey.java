package app.morse;

/**
 * Immutable per-key values; no range is enforced on duration here.
 */
public final class LetterKey {
    public final double duration;
    public final char symbol;
    public final boolean startsLetter;
    public final boolean endsFirstLetter;

    public LetterKey(double duration, char symbol, boolean startsLetter, boolean endsFirstLetter) {
        this.duration = duration;
        this.symbol = symbol;
        this.startsLetter = startsLetter;
        this.endsFirstLetter = endsFirstLetter;
    }
}
