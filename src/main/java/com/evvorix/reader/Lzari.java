/*
 * Decompresses a buffer holding a 4-byte little-endian output length followed by an
 * arithmetic-coded stream of LZ symbols. decompress reads the length, primes the range with
 * startDecode and builds the models with startModel before decoding. Codes below 256 are literal
 * bytes; higher codes give a match length followed by a position into a 4096-byte ring buffer.
 * decodeChar and decodePosition share the low, high and value state and the bit reader, and only
 * the symbol model adapts.
 */
package com.evvorix.reader;

final class Lzari {
    private static final int N = 4096;
    private static final int F = 60;
    private static final int THRESHOLD = 2;
    /**
     * There are 314 symbols: 256 literals plus 58 match lengths. Code c gives length c - 253, so
     * 256 means 3 bytes and 313 means F, 60.
     */
    private static final int N_CHAR = 256 - THRESHOLD + F;
    private static final int MAX_CUM = 0x7fff;
    private static final int MAX_OUT = 0x4000000;

    /**
     * These are quarters of a 17-bit coding range: Q4 is 2^17, matching the 17 bits read by
     * startDecode.
     */
    private static final int Q1 = 0x8000;
    private static final long Q4 = 0x20000L;
    private static final int Q2 = 2 * Q1;
    private static final int Q3 = 3 * Q1;

    private static final long U32 = 0xffffffffL;

    private final byte[] data;
    private int pos;
    private int bufferGetbit;
    private int maskGetbit;
    private long overrun;

    private long low;
    private long high = Q4;
    private long value;

    /**
     * Symbol slots stay sorted by descending frequency, with slot 1 the most frequent. symCum[k]
     * sums the frequencies above k, so symCum[0] is the total; symToChar and charToSym map between
     * slots and codes.
     */
    private final int[] symCum = new int[N_CHAR + 1];
    private final int[] symFreq = new int[N_CHAR + 1];
    private final int[] symToChar = new int[N_CHAR + 1];
    private final int[] charToSym = new int[N_CHAR];
    private final int[] posCum = new int[N + 1];

    Lzari(byte[] d) {
        this.data = d;
    }

    private int getbit() {
        maskGetbit >>= 1;
        if (maskGetbit == 0) {
            // Past the end of the data, zero bits are returned and overrun counts each missing
            // byte; decoding still ends because every symbol adds output.
            if (pos >= data.length) {
                overrun++;
                bufferGetbit = 0;
            } else {
                bufferGetbit = data[pos++] & 0xff;
            }
            maskGetbit = 0x80;
        }
        return ((bufferGetbit & maskGetbit) == 0) ? 0 : 1;
    }

    private void startModel() {
        symCum[N_CHAR] = 0;
        for (int sym = N_CHAR; sym > 0; sym--) {
            int ch = sym - 1;
            charToSym[ch] = sym;
            symToChar[sym] = ch;
            symFreq[sym] = 1;
            symCum[sym - 1] = symCum[sym] + symFreq[sym];
        }
        symFreq[0] = 0;
        posCum[N] = 0;
        for (int sym = N; sym > 0; sym--) {
            // Position weights fall as the position grows, so near matches get wider slices of the
            // range; posCum[0] is their total.
            posCum[sym - 1] = posCum[sym] + 10000 / (sym + 200);
        }
    }

    private void updateModel(int sym) {
        // Halve all frequencies once the total gets too large.
        if (symCum[0] >= MAX_CUM) {
            int c = 0;
            for (int k = N_CHAR; k > 0; k--) {
                symCum[k] = c;
                // Rounding up keeps every frequency at least 1, so no symbol becomes undecodable.
                c += symFreq[k] = (symFreq[k] + 1) >> 1;
            }
            symCum[0] = c;
        }
        int i;
        // Finds the first slot sharing this frequency and swaps the symbol there, so the increment
        // keeps the order descending.
        for (i = sym; i > 0; i--) {
            if (symFreq[i] != symFreq[i - 1]) break;
        }
        if (i < sym) {
            int ch = symToChar[i];
            int ci = symToChar[sym];
            symToChar[i] = ci;
            symToChar[sym] = ch;
            charToSym[ch] = sym;
            charToSym[ci] = i;
        }
        symFreq[i]++;
        while (--i >= 0) symCum[i]++;
    }

    private void startDecode() {
        for (int k = 0; k < 17; k++) {
            value = (value * 2 + getbit()) & U32;
        }
    }

    private int searchSym(long x) {
        int i = 1;
        int j = N_CHAR;
        while (i < j) {
            int k = (i + j) >>> 1;
            // symCum falls as k rises, so this finds the smallest slot whose cumulative count is
            // at most x.
            if (symCum[k] > x) i = k + 1; else j = k;
        }
        return i;
    }

    private int searchPos(long x) {
        int i = 1;
        int j = N;
        while (i < j) {
            int k = (i + j) >>> 1;
            if (posCum[k] > x) i = k + 1; else j = k;
        }
        return i - 1;
    }

    private void renorm() {
        while (true) {
            if (low >= Q2) {
                value -= Q2;
                low -= Q2;
                high -= Q2;
            } else if (low >= Q1 && high <= Q3) {
                value -= Q1;
                low -= Q1;
                high -= Q1;
            } else if (high > Q2) {
                return;
            }
            low = low + low & U32;
            high = high + high & U32;
            value = (value * 2 + getbit()) & U32;
        }
    }

    private int decodeChar() throws JedException {
        long r = (high - low) & U32;
        if (r == 0) {
            throw new JedException("range \u4e3a 0, \u538b\u7f29\u6d41\u53ef\u80fd\u5df2\u635f\u574f");
        }
        long cum = ((value - low + 1) * symCum[0] - 1) & U32;
        cum /= r;
        int sym = searchSym(cum);
        high = (low + (r * symCum[sym - 1]) / symCum[0]) & U32;
        low = (low + (r * symCum[sym]) / symCum[0]) & U32;
        renorm();
        // The code must be read before updateModel, which can swap this slot with another.
        int ch = symToChar[sym];
        updateModel(sym);
        return ch;
    }

    private int decodePosition() {
        long r = (high - low) & U32;
        long cum = ((value - low + 1) * posCum[0] - 1) & U32;
        cum /= r;
        int p = searchPos(cum);
        high = (low + (r * posCum[p]) / posCum[0]) & U32;
        low = (low + (r * posCum[p + 1]) / posCum[0]) & U32;
        renorm();
        return p;
    }

    byte[] decompress() throws JedException {
        if (data.length < 4) {
            throw new JedException("\u6587\u4ef6\u592a\u77ed, \u8fde\u89e3\u538b\u957f\u5ea6\u90fd\u653e\u4e0d\u4e0b");
        }
        // Little-endian uncompressed length header.
        long outLength = (data[0] & 0xffL) | ((data[1] & 0xffL) << 8)
                | ((data[2] & 0xffL) << 16) | ((data[3] & 0xffL) << 24);
        pos = 4;
        if (outLength == 0) return new byte[0];
        if (outLength > MAX_OUT) {
            throw new JedException("\u89e3\u538b\u957f\u5ea6\u5f02\u5e38: " + outLength + " \u5b57\u8282");
        }

        startDecode();
        startModel();
        // Only the first N bytes are addressed, since every index is masked with N - 1. The region
        // before r starts filled with 0x20, so early matches can copy from it.
        byte[] buffer = new byte[N + F - 1];
        int r = N - F;
        for (int i = 0; i < N - F; i++) {
            buffer[i] = 0x20;
        }

        byte[] out = new byte[(int) outLength];
        int outPos = 0;
        long count = 0;
        while (count < outLength) {
            int c = decodeChar();
            if (c < 256) {
                // The guard stops a match that runs past the declared length from writing beyond
                // out; count then exceeds outLength and the loop stops.
                if (outPos < out.length) out[outPos++] = (byte) c;
                buffer[r++] = (byte) c;
                count++;
                r &= (N - 1);
            } else {
                int p = decodePosition();
                // p counts back from the last written byte: with r at 100, p 0 copies from 99.
                int src = (r - p - 1) & (N - 1);
                int length = c - 255 + THRESHOLD;
                for (int k = 0; k < length; k++) {
                    byte b = buffer[(src + k) & (N - 1)];
                    if (outPos < out.length) out[outPos++] = b;
                    buffer[r++] = b;
                    r &= (N - 1);
                    count++;
                }
            }
        }
        if (outPos != out.length) {
            byte[] trimmed = new byte[outPos];
            System.arraycopy(out, 0, trimmed, 0, outPos);
            return trimmed;
        }
        return out;
    }
}
