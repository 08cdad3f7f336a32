/*
 * Turns text into a list of timed tone and silence segments and renders them into one PCM array at
 * 44100 samples per second. It then passes both to the player with the token and the holder.
 */
package app.morse;

import java.util.ArrayList;

public final class MorseSoundTask implements Runnable {
    public final AudioPlayer player;
    public final ActivityHolder callback;
    public final String text;
    public final double wpm;
    public final int token;

    public MorseSoundTask(AudioPlayer player, String text, double wpm, int token, ActivityHolder callback) {
        this.player = player;
        this.text = text;
        this.wpm = wpm;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ArrayList<LetterKey> letters = morse(text, wpm);
        player.play(render(letters), letters, token, callback, null);
    }

    private short[] render(ArrayList<LetterKey> letters) {
        int rate = 44100,
            n = 0;
        // The length sums each segment's truncated sample count, the same truncation used below,
        // so the write offset stays inside the array.
        for (LetterKey letter : letters) n += (int) (letter.duration * rate);
        short[] pcm = new short[n];
        // angular frequency of the 600 Hz tone
        double angular = 3769.9111843077517;
        int at = 0;
        for (LetterKey letter : letters) {
            int part = (int) (letter.duration * rate);
            // Segments with a zero symbol are gaps and stay silent because a new array is
            // zero-filled.
            if (letter. symbol != 0) {
                // Ramps of up to 3 ms (132 samples), never more than half the segment, shape both
                // ends to avoid clicks. The gain is the smaller ramp. A 0.06 s dot is 2646
                // samples, with 132-sample edges.
                int edge = Math.min(rate * 3 / 1000, part / 2);
                for (int i = 0; i < part; i++) {
                    double attack = Math.min(1.0, i / (double) Math.max(1, edge)),
                        release = Math.min(1.0, (part - i) / (double) Math.max(1, edge)),
                        g = attack < release ? attack : release;
                    pcm[at + i] = (short) (Math.sin(angular * i / rate) * 0.30 * g * Short.MAX_VALUE);
                }
            }
            at += part;
        }
        return pcm;
    }

    private ArrayList<LetterKey> morse(String text, double wpm) {
        ArrayList<LetterKey> keys = new ArrayList<LetterKey>();
        // Element speed never drops below 20 WPM, but the letter gap follows the requested wpm. At
        // 15: dot 0.06 s, word = (4 - 1.86) / 19 ≈ 0.113, gap 0.225 s. At 30: dot 0.04 s, word
        // 0.04, pressure 0.5, gap 2 × 0.052 = 0.104 s.
        double speed = Math.max(20.0, wpm),
            dot = 1.2 / speed,
            cap = Math.min(wpm, speed),
            word = (60.0 / Math.max(1.0, cap) - 37.2 / speed) / 19.0,
            pressure = Math.min(Math.max((wpm - 20.0) / 20.0, 0.0), 1.0),
            characterSpace = word * (1.0 + 0.60 * pressure);
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toUpperCase(text.charAt(i));
            // Characters outside A–Z and 0–9, spaces included, get an empty pattern and add only
            // the trailing gap.
            int at = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(c);
            String pattern = at < 0 ? "" : MorseData.morseCodes[at];
            for (int j = 0; j < pattern.length(); j++) {
                char symbol = pattern.charAt(j);
                // The third flag marks each letter's first element; the fourth is set only on the
                // last element of the text's first character.
                keys.add(new LetterKey(dot * (symbol == '.' ? 1.0 : 3.0), symbol, j == 0,
                     i == 0 && j == pattern.length() - 1));
                // One-dot gaps go between elements only; the letter gap below follows the last
                // one.
                if (j < pattern.length() - 1)
                    keys.add(new LetterKey(dot, '\0', false, false));
            }
            keys.add(new LetterKey(characterSpace * 2.0, '\0', false, false));
        }
        return keys;
    }
}
