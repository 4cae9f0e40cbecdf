package com.evvorix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class Sf2FontTest {
    private static Sf2Font.Zone zone(int keyLo, int keyHi, int velLo, int velHi) {
        Sf2Font.Zone z = new Sf2Font.Zone();
        z.keyLo = keyLo; z.keyHi = keyHi; z.velLo = velLo; z.velHi = velHi;
        z.sampleIndex = 0;
        return z;
    }

    @Test
    public void theZoneIsPickedByKeyAndVelocity() {
        Sf2Font f = new Sf2Font();
        Sf2Font.Zone low = zone(0, 59, 0, 127), soft = zone(60, 127, 0, 127), loud = zone(60, 127, 90, 127);
        f.zones = new Sf2Font.Zone[] {low, soft, loud};
        assertSame(low, f.pick(40, 100));
        assertSame(loud, f.pick(70, 100));
        assertSame(soft, f.pick(70, 50));
        Sf2Font.Zone unplayable = zone(0, 127, 0, 127);
        unplayable.sampleIndex = -1;
        f.zones = new Sf2Font.Zone[] {unplayable};
        assertNull(f.pick(60, 100));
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
        assertThrows(IOException.class, () -> Sf2Font.load(new ByteArrayInputStream("RIFX0000sfbk".getBytes())));
        byte[] empty = {'R', 'I', 'F', 'F', 4, 0, 0, 0, 's', 'f', 'b', 'k'};
        IOException e = assertThrows(IOException.class, () -> Sf2Font.load(new ByteArrayInputStream(empty)));
        assertEquals("SF2 缺少必要 chunk", e.getMessage());
    }
}
