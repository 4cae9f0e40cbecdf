/*
 * Renders PCM with PianoSynth and the bundled piano.sf2 from small scores built in place. It
 * measures pitch by counting zero crossings and level by the peak sample, which checks pitch and
 * transpose, how speed scales note length and total length, limiting of a loud mix, and silence
 * before a note.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class PianoSynthTest {
    static Sf2Font font() throws Exception {
        // The path is relative to the working directory, which here is the module root.
        try (InputStream in = new FileInputStream("src/main/assets/piano.sf2")) {
            return Sf2Font.load(in);
        }
    }

    static short[] render(JedpScore s, int transpose, float speed, int fromMs, int ms) throws Exception {
        // Milliseconds become samples at SR: 500 ms gives SR / 2 samples.
        short[] out = new short[PianoSynth.SR * ms / 1000];
        // Rendering starts at the sample matching fromMs, so a window in the middle of the score
        // can be checked.
        new PianoSynth(font(), s, transpose, speed).render(PianoSynth.SR * fromMs / 1000, out, out.length);
        return out;
    }

    static JedpScore note(int t, int d, int pitch) {
        JedpScore s = new JedpScore();
        s.noteT = new int[] {t};
        s.noteD = new int[] {d};
        s.noteP = new int[] {pitch};
        return s;
    }

    static int peak(short[] pcm) {
        int p = 0;
        for (short v : pcm) p = Math.max(p, Math.abs(v));
        return p;
    }

    static int peak(byte[] littleEndian) {
        short[] pcm = new short[littleEndian.length / 2];
        for (int i = 0; i < pcm.length; i++) {
            // Little-endian 16-bit: the low byte is masked to 0..255 and the high byte, shifted by
            // 8, keeps the sign.
            pcm[i] = (short) ((littleEndian[2 * i] & 0xff) | (littleEndian[2 * i + 1] << 8));
        }
        return peak(pcm);
    }

    /** Rising zero crossings a second. */
    static int frequency(short[] pcm) {
        int n = 0;
        for (int i = 1; i < pcm.length; i++) if (pcm[i - 1] < 0 && pcm[i] >= 0) n++;
        // Scales the count to one second: 220 rising crossings in a 500 ms buffer give 440.
        return n * PianoSynth.SR / pcm.length;
    }

    @Test
    public void aNoteSoundsAtItsPitchAndTransposeMovesIt() throws Exception {
        // Notes 69 and 60 sound at 440 and about 262 Hz, and a transpose of 12 doubles 262 to
        // about 523, each within 4.
        assertEquals(440, frequency(render(note(0, 1000, 69), 0, 1f, 0, 500)), 4);
        assertEquals(262, frequency(render(note(0, 1000, 60), 0, 1f, 0, 500)), 4);
        assertEquals(523, frequency(render(note(0, 1000, 60), 12, 1f, 0, 500)), 4);
    }

    @Test
    public void speedScalesTheLength() throws Exception {
        JedpScore s = note(0, 1000, 69);
        // At speed 1 the note lasts to 1000 ms, so 800 to 900 ms still sounds.
        assertTrue(peak(render(s, 0, 1f, 800, 100)) > 100);
        // At speed 2 the note ends at 500 ms and its 200 ms release ends at 700, so 800 to 900 ms
        // is silent.
        assertEquals(0, peak(render(s, 0, 2f, 800, 100)));
        int release = PianoSynth.SR / 5, tail = PianoSynth.SR / 4;
        // Total length is the note, then a release of SR / 5 (200 ms), then a tail of SR / 4 (250
        // ms).
        assertEquals(PianoSynth.SR + release + tail, new PianoSynth(font(), s, 0, 1f).totalSamples());
        assertEquals(PianoSynth.SR / 2 + release + tail, new PianoSynth(font(), s, 0, 2f).totalSamples());
    }

    @Test
    public void aLoudMixBendsPastTheKneeWithoutFallingBack() throws Exception {
        JedpScore s = new JedpScore();
        // Eleven notes all start at 0, at pitch 69, each lasting 1000 ms.
        s.noteT = new int[11];
        s.noteD = new int[11];
        s.noteP = new int[11];
        java.util.Arrays.fill(s.noteD, 1000);
        java.util.Arrays.fill(s.noteP, 69);
        // Eleven voices in unison reach about 26400 before the curve, which keeps them above 24000.
        assertTrue(peak(render(s, 0, 1f, 0, 100)) > 24000);
    }

    @Test
    public void silenceWhereNoNoteSounds() throws Exception {
        short[] pcm = render(note(1000, 500, 69), 0, 1f, 0, 1500);
        // The note starts at 1000 ms, so the first SR samples, one second, must be exactly zero.
        assertEquals(0, peak(java.util.Arrays.copyOfRange(pcm, 0, PianoSynth.SR)));
        assertTrue(peak(pcm) > 1000);
    }
}
