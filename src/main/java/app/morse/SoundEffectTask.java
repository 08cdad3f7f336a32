/*
 * Synthesizes each enabled effect into its own sample array, always in the order bell, chord,
 * thunder, fanfare. The arrays are joined end to end and played with the token, no letter timings
 * and the completion callback. With no flag set, an empty array is played.
 */
package app.morse;

import java.util.ArrayList;
import java.util.Collections;

public final class SoundEffectTask implements Runnable {
    public final AudioPlayer player;
    public final boolean bell, chord, thunder, fanfare;
    public final int token;
    public final Runnable completion;

    public SoundEffectTask(AudioPlayer player, boolean bell, boolean chord, boolean thunder, boolean fanfare, int token, Runnable completion) {
        this.player = player;
        this.bell = bell;
        this.chord = chord;
        this.thunder = thunder;
        this.fanfare = fanfare;
        this.token = token;
        this.completion = completion;
    }

    @Override
    public final void run() {
        ArrayList<short[]> parts = new ArrayList<short[]>();
        int sr = 44100;
        if (bell) {
            // 27342 samples is 0.62 s at 44100 Hz. The three sines have angular frequencies in a
            // 1:2:3 ratio, with an 8 ms attack and exp(-5.2 t) decay.
            short[] x = new short[27342];
            for (int s = 0; s < x.length; s++) {
                double y = s / (double) sr,
                    tone = Math.sin(1382.300767579509 * y);
                tone = Math.sin(2764.601535159018 * y) * 0.38 + tone;
                tone = Math.sin(4146.9023027385265 * y) * 0.12 + tone;
                double attacked = Math.min(y / 0.008, 1.0) * tone;
                x[s] = (short) (Math.exp(y * -5.2) * attacked * 0.34 * Short.MAX_VALUE);
            }
            parts.add(x);
        }
        if (chord) {
            // 79380 samples is 1.8 s, exactly where the tail gain reaches zero after its linear
            // 0.25 s fade.
            short[] x = new short[79380];
            // frequency, amplitude and decay rate of each partial
            double[][] voice = {
                    { 196.0, 0.22, 1.7 },
                    { 293.0, 0.15, 2.0 },
                    { 437.0, 0.11, 2.5 },
                    { 631.0, 0.07, 3.2 },
                    { 1013.0, 0.04, 5.0 }
            };
            for (int s = 0; s < x.length; s++) {
                double y = s / (double) sr,
                    sum = 0.0;
                // Every partial is phase-modulated by one shared slow sine of depth 0.16 and
                // decays at its own rate, so the higher partials die out sooner.
                for (double[] d : voice) {
                    double phase = d[0] * 6.283185307179586 * y,
                        partial = Math.sin(Math.sin(20.106192982974676 * y) * 0.16 + phase) * d[1];
                    sum = Math.exp(-d[2] * y) * partial + sum;
                }
                double attacked = Math.min(y / 0.012, 1.0) * sum,
                    tail = Math.max(0.0, Math.min((1.8 - y) / 0.25, 1.0));
                x[s] = (short) (tail * attacked * Short.MAX_VALUE);
            }
            parts.add(x);
        }
        if (thunder) {
            // 59094 samples is 1.34 s, where the closing 90 ms fade reaches zero.
            short[] x = new short[59094];
            // times and widths of the individual cracks
            double[] impacts = { 0.025, 0.072, 0.150, 0.290, 0.470, 0.760, 1.030 };
            double[] widths = { 0.004, 0.009, 0.014, 0.011, 0.020, 0.026, 0.035 };
            // 64-bit linear congruential generator for the noise
            long seed = -7046029254386353131L;
            double previous = 0.0,
                rumble = 0.0;
            for (int s = 0; s < x.length; s++) {
                double y = s / (double) sr;
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                // raw spans about -1 to 1. noise subtracts 0.68 of the previous raw value, tilting
                // it toward high frequencies, and rumble is a one-pole low-pass of the same
                // sequence. The fixed seed makes every thunder identical.
                double raw = seed / (double) Long.MAX_VALUE,
                    noise = raw - previous * 0.68;
                rumble = 0.013 * raw + rumble * 0.987;
                double rise = Math.min(Math.max((y - 0.1) / 0.16, 0.0), 1.0),
                    swell = Math.exp(-Math.max(y - 0.23, 0.0) * 1.48) * rise,
                    body = Math.sin(270.1769682087222 * y) * 0.04 + 1.55 * rumble;
                body = Math.sin(420.97341558103227 * y + 0.8) * 0.024 + body;
                double impact = 0.0;
                for (int j = 0; j < impacts.length; j++)
                    impact += Math.exp(-Math.abs(y - impacts[j]) / widths[j] * 3.1);
                double crackle = Math.sin((Math.sin(31.0 * y) * 430.0 + 1200.0) * 6.283185307179586 * y) * 0.035 * impact,
                    mix = body * swell * 0.32 + Math.min(impact, 1.5) * noise * 0.27 + crackle,
                    fadeIn = Math.min(y / 0.012, 1.0),
                    fade = Math.min((1.34 - y) / 0.09, 1.0) * fadeIn;
                // tanh keeps the mix within -1 to 1, so the cast to short cannot wrap. fade is
                // clamped at zero so it never inverts the signal.
                x[s] = (short) (Math.max(fade, 0.0) * Math.tanh(mix) * Short.MAX_VALUE);
                previous = raw;
            }
            parts.add(x);
        }
        if (fanfare) {
            for (double freq : new double[] { 523.25, 659.25, 783.99, 1046.5 }) {
                // Four notes of 6174 samples (0.14 s) each play in sequence, and each note's
                // amplitude falls linearly from 0.25 to 0.15.
                short[] x = new short[6174];
                for (int s = 0; s < x.length; s++) {
                    double y = s / (double) sr;
                    x[s] = (short) (Math.sin(freq * 6.283185307179586 * y) * ((1.0 - y / 0.14 * 0.4) * 0.25)
                            * Short.MAX_VALUE);
                }
                parts.add(x);
            }
        }
        // The total length is summed first so every part can be copied into one array.
        int total = 0;
        for (short[] part : parts)
            total += part.length;
        short[] pcm = new short[total];
        int at = 0;
        for (short[] part : parts) {
            System.arraycopy(part, 0, pcm, at, part.length);
            at += part.length;
        }
        player.play(pcm, Collections.<LetterKey>emptyList(), token, null, completion);
    }
}
