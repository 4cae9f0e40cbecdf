/*
 * Checks Lzari.decompress on a fixture of literals and a back-reference, on a four-byte input of
 * zeros that gives empty output, and on input too short for the length it carries, which must
 * raise JedException.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LzariTest {
    @Test
    public void decodesLiteralsAndMatches() throws Exception {
        // Made by ../shared/tools/lzari.py: 60 bytes, the second line a match of the first.
        byte[] packed = Files.readAllBytes(MainActivityTest.resource("lzari.bin").toPath());
        assertEquals("do re mi do re mi fa sol la, do re mi do re mi fa sol la!",
                new String(new Lzari(packed).decompress(), StandardCharsets.US_ASCII));
        assertEquals(0, new Lzari(new byte[4]).decompress().length);
    }

    @Test
    public void inputShorterThanItsLengthIsRefused() {
        assertThrows(JedException.class, () -> new Lzari(new byte[] {1, 0, 0}).decompress());
    }
}
