/*
 * Tests Sf2Font's zone selection and SoundFont 2 loading. Some tests fill zones by hand, and
 * others build a minimal RIFF "sfbk" file in memory. chunk wraps bytes in a RIFF chunk, le16 packs
 * 16-bit values, and font assembles a preset, instrument records, bags and generators around one
 * sample, then loads it. The tests cover global zones, a root key of -1, the shipped font, and
 * malformed input.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class Sf2FontTest {
    private static Sf2Font.Zone zone(int keyLo, int keyHi, int velLo, int velHi) {
        Sf2Font.Zone z = new Sf2Font.Zone();
        z.keyLo = keyLo; z.keyHi = keyHi; z.velLo = velLo; z.velHi = velHi;
        // Sample 0 makes the zone playable; the test sets -1 to make one unplayable.
        z.sampleIndex = 0;
        return z;
    }

    @Test
    public void theZoneIsPickedByKeyAndVelocity() {
        Sf2Font f = new Sf2Font();
        Sf2Font.Zone low = zone(0, 59, 0, 127), soft = zone(60, 127, 0, 127), loud = zone(60, 127, 90, 127);
        f.zones = new Sf2Font.Zone[] {low, soft, loud};
        assertSame(low, f.pick(40, 100));
        // Key 70 at velocity 100 lies in both the soft and the loud ranges, and the loud zone is
        // expected. At velocity 50 only the soft range holds.
        assertSame(loud, f.pick(70, 100));
        assertSame(soft, f.pick(70, 50));
        Sf2Font.Zone unplayable = zone(0, 127, 0, 127);
        unplayable.sampleIndex = -1;
        f.zones = new Sf2Font.Zone[] {unplayable};
        // A zone without a sample is not returned, even when its key and velocity match.
        assertNull(f.pick(60, 100));
    }

    private static byte[] le16(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putShort((short) v);
        return b.array();
    }

    /**
     * The header is the 4-byte ASCII id and the little-endian body length, then the body: 8 + n
     * bytes.
     */
    private static byte[] chunk(String id, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        return ByteBuffer.allocate(8 + body.size()).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.size()).put(body.toByteArray()).array();
    }

    /** One preset over instruments 0 and 1, each a list of zones of (generator, amount) pairs, on one sample at key 69. */
    private static Sf2Font font(int[][]... instruments) throws IOException {
        // Instrument records are 11 shorts (a 20-byte name, then a bag index), so each record's
        // bag index is written at short 10.
        int[] phdr = new int[38], inst = new int[33], shdr = new int[46];
        phdr[31] = 2;
        List<Integer> ibag = new ArrayList<>(), igen = new ArrayList<>();
        // The third pass writes a closing instrument record with one empty zone, so the last real
        // instrument's bags have an end.
        for (int i = 0; i <= 2; i++) {
            // Each bag is two shorts, so ibag.size() / 2 is the index of the bag this instrument
            // starts at.
            inst[i * 11 + 10] = ibag.size() / 2;
            for (int[] zone : i < 2 ? instruments[i] : new int[][] {{0, 0}}) {
                // Each bag records where its generators start, in (operator, amount) pairs, and 0
                // for modulators.
                ibag.add(igen.size() / 2);
                ibag.add(0);
                for (int g : zone) igen.add(g);
            }
        }
        shdr[12] = 10;
        shdr[18] = 22050;
        shdr[20] = 69;
        byte[] riff = chunk("RIFF", "sfbk".getBytes(StandardCharsets.US_ASCII),
                chunk("LIST", "sdta".getBytes(StandardCharsets.US_ASCII), chunk("smpl", new byte[20])),
                chunk("LIST", "pdta".getBytes(StandardCharsets.US_ASCII), chunk("phdr", le16(phdr)),
                        chunk("pbag", le16(0, 0, 1, 0, 2, 0)), chunk("pgen", le16(41, 0, 41, 1, 0, 0)),
                        chunk("inst", le16(inst)), chunk("ibag", le16(ibag.stream().mapToInt(v -> v).toArray())),
                        chunk("igen", le16(igen.stream().mapToInt(v -> v).toArray())), chunk("shdr", le16(shdr))));
        return Sf2Font.load(new ByteArrayInputStream(riff));
    }

    @Test
    public void aGlobalZoneHoldsForItsOwnInstrumentAndRootKeyMinusOneKeepsTheSamplePitch() throws Exception {
        // Instrument 0: a global zone of 100 cB and +2 semitones, then keys 0-59; instrument 1:
        // keys 60-127 with root key -1.
        Sf2Font f = font(new int[][] {{48, 100, 51, 2}, {43, 59 << 8, 53, 0}},
                new int[][] {{43, 60 | 127 << 8, 58, 0xFFFF, 53, 0}});
        Sf2Font.Zone low = f.pick(40, 100), high = f.pick(70, 100);
        // The global zone's values apply to instrument 0's key zone and are not carried into
        // instrument 1.
        assertEquals(100, low.attenuationCb);
        assertEquals(200, low.tuneCents);
        assertEquals(0, high.attenuationCb);
        assertEquals(0, high.tuneCents);
        // With root key -1, the zone takes the sample's own key.
        assertEquals(69, high.rootKey);
    }

    @Test
    public void theShippedFontHasOneZoneOverEveryKey() throws Exception {
        Sf2Font f = PianoSynthTest.font();
        assertEquals(1, f.zoneCount());
        assertEquals(69, f.pick(0, 100).rootKey);
        assertEquals(22050, f.samples[0].sampleRate);
    }

    @Test
    public void notRiffOrAMissingChunkIsRefused() {
        // A header other than RIFF is refused.
        assertThrows(IOException.class, () -> Sf2Font.load(new ByteArrayInputStream("RIFX0000sfbk".getBytes())));
        // A well-formed RIFF header whose 4-byte body is only the form type, so no chunks follow.
        byte[] empty = {'R', 'I', 'F', 'F', 4, 0, 0, 0, 's', 'f', 'b', 'k'};
        IOException e = assertThrows(IOException.class, () -> Sf2Font.load(new ByteArrayInputStream(empty)));
        assertEquals("SF2 缺少必要 chunk", e.getMessage());
    }
}
