package com.evvorix.reader;

import java.util.Arrays;

/**
 * Renders the score's notes with an SF2 font: each note picks a zone, is
 * pitch-shifted from the zone's root key and has the zone's attenuation
 * applied. Rendered on demand in short sample windows.
 */
class PianoSynth {
    static final int SR = 22050;

    // Envelope: short linear attack, exponential (-5.0) release after the note ends.
    static final int RELEASE_MS = 200;
    static final float ATTACK_MS = 4f;
    private static final float MASTER = 0.20f;

    private final Sf2Font font;
    final String[] dbgInfo = new String[12];
    int dbgVoices;
    private final float speed;
    private final int transpose, count, totalSamples, releaseSamples, attackSamples;
    private final int[] t, dur, pitch;

    PianoSynth(Sf2Font font, JedpScore s, int transpose, float speed) {
        this.font = font;
        // A zero or negative speed is treated as 1 so the divisions by speed stay finite and
        // positive.
        this.speed = speed <= 0f ? 1f : speed;
        this.transpose = transpose;
        count = s.noteCount();
        t = s.noteT; dur = s.noteD; pitch = s.noteP;
        releaseSamples = SR * RELEASE_MS / 1000;
        // The attack length is cast to int before scaling, giving 22050 * 4 / 1000 = 88 samples.
        // The minimum of 1 keeps the attack division in render from dividing by zero.
        attackSamples = Math.max(1, SR * (int) ATTACK_MS / 1000);
        long endMax = 0;
        for (int i = 0; i < count; i++) {
            long e = (long) (t[i] / this.speed) + (long) (dur[i] / this.speed);
            if (e > endMax) endMax = e;
        }
        // This is the last note's end plus the 4410-sample release and a quarter-second
        // (5512-sample) tail.
        totalSamples = (int) (endMax * SR / 1000) + releaseSamples + SR / 4;
    }

    int totalSamples() { return totalSamples; }

    /** Output sample offset corresponding to a score time (ms). */
    long scoreMsToSamples(long ms) { return (long) (ms / speed * SR / 1000.0); }

    /** Score time (ms) corresponding to an absolute output sample offset. */
    long samplesToScoreMs(long samples) { return (long) (samples * 1000.0 / SR * speed); }

    /** Mixes every note audible in [winStart, winStart + frames) into out. */
    void render(long winStart, short[] out, int frames) {
        Arrays.fill(out, 0, frames, (short) 0);
        // Voices are summed in floats so the sum cannot overflow short before the soft clip.
        float[] mix = new float[frames];
        dbgVoices = 0;
        for (int i = 0; i < count; i++) {
            int p = pitch[i] + transpose;
            if (p < 0) p = 0; else if (p > 127) p = 127;
            long onS = (long) ((double) t[i] / speed * SR / 1000.0);
            long offS = onS + (long) ((double) dur[i] / speed * SR / 1000);
            long end = offS + releaseSamples;
            // A note counts if its on-to-release-end span overlaps the window at all.
            if (end <= winStart || onS >= winStart + frames) continue;
            dbgVoices++;
            Sf2Font.Zone z = font.pick(p, 100);
            if (z == null) continue;
            Sf2Font.Sample s = font.samples[z.sampleIndex];
            int len = s.end - s.start;
            if (len <= 1) continue;
            double cents = z.tuneCents + s.pitchCorrection;
            double ratio = Math.pow(2.0, (p - z.rootKey + cents / 100.0) / 12.0) * s.sampleRate / SR;
            // Attenuation is in centibels, so 200 cb gives a gain of 0.1.
            float gain = (float) Math.pow(10.0, -z.attenuationCb / 200.0);
            // Only the first 12 overlapping notes are recorded, and a filled slot is kept across
            // calls.
            if (dbgVoices <= dbgInfo.length && dbgInfo[dbgVoices - 1] == null) {
                dbgInfo[dbgVoices - 1] = "p=" + p + " t=" + t[i] + " d=" + dur[i]
                        + " samp=" + z.sampleIndex + " root=" + z.rootKey + " att=" + z.attenuationCb
                        + " gain=" + String.format("%.3f", gain) + " ratio=" + String.format("%.3f", ratio);
            }
            int i0 = (int) (Math.max(winStart, onS) - winStart);
            int i1 = (int) Math.min(frames, end - winStart);
            short[] pcm = font.pcm;
            int st = s.start;
            for (int frame = i0; frame < i1; frame++) {
                long rel = frame + winStart - onS;                   // offset within sounding note
                double sp = rel * ratio;
                int k = (int) sp;
                // Interpolation reads sample k + 1, and the note stops once the sample data runs
                // out.
                if (k >= len - 1) break;
                float samp = pcm[st + k] + ((pcm[st + k + 1] - pcm[st + k]) * (float) (sp - k));
                if (rel < attackSamples) samp *= (float) rel / attackSamples;
                if (rel > offS - onS) {                              // release past note end
                    long rs = rel - (offS - onS);
                    if (rs > releaseSamples) break;
                    samp *= (float) Math.exp(-5.0 * rs / releaseSamples);
                }
                mix[frame] += samp * gain * MASTER;
            }
        }
        for (int i = 0; i < frames; i++) {
            float v = mix[i];
            // Only values beyond ±24000 are reshaped by tanh, and quieter values pass unchanged.
            // The curve leaves ±24000 at slope 1 and bends toward full scale (24000 + 8767), so
            // the output has no jump.
            if (v > 24000f || v < -24000f) {
                float knee = v > 0 ? 24000f : -24000f;
                v = knee + (float) Math.tanh((v - knee) / 8767.0) * 8767f;
                if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
                else if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
            }
            out[i] = (short) v;
        }
    }
}
