/*
 * Checks JedFormat.parse on uncompressed fixtures named by format version. It covers the fields
 * each version carries, font inheritance between symbols, the three string encodings read by
 * Reader.cstring, and the refusal of cut-off input.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Raw documents made by ../shared/tools/make_jed.py OUT VERSION --raw. */
public class JedFormatTest {
    /**
     * Loads "v<version>.jed" from the test classpath through MainActivityTest.resource.
     */
    static byte[] raw(int version) throws Exception {
        return Files.readAllBytes(MainActivityTest.resource("v" + version + ".jed").toPath());
    }

    /**
     * Takes ints so bytes such as 0xFF can be written without casts, then reads exactly one string
     * from them.
     */
    private static String string(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new JedFormat.Reader(b).cstring();
    }

    @Test
    public void currentVersionReadsFontFlagsMusicFieldsAndBoxLink() throws Exception {
        // Version 20261106 is the newest fixture and is reused by the inheritance and truncation
        // tests.
        JedDoc d = JedFormat.parse(raw(20261106));
        assertArrayEquals(new int[] {851, 1200}, d.docSize);
        assertArrayEquals(new int[] {600, 400}, d.sbEnd);
        assertEquals(21, d.syms.size());
        // Indices 0, 8 and 20 are the first symbol, the ninth and the last of the 21.
        Sym first = d.syms.get(0), ninth = d.syms.get(8), last = d.syms.get(20);
        assertEquals("1", first.text);
        assertEquals(90, first.speed);
        assertEquals(-1, first.yAlignStyle);
        // The ninth symbol is a carriage return, the code that ends a row in layout.
        assertEquals('\r', ninth.uni);
        assertEquals(120, ninth.speed);
        assertEquals(21, last.tag);
        Box box = d.boxes.get(0);
        assertEquals("小星星", box.text);
        assertEquals("SimSun", box.face);
        // Heights stay negative, as stored in the file; Metrics uses the same signed values.
        assertEquals(-28, box.height);
        assertEquals(700, box.weight);
    }

    @Test
    public void symbolsWithoutAFontInheritThePreviousOne() throws Exception {
        // The second symbol has no font record of its own, so it takes the face, height and weight
        // before it.
        Sym second = JedFormat.parse(raw(20261106)).syms.get(1);
        assertEquals("EvvoRix", second.face);
        assertEquals(-32, second.height);
        assertEquals(400, second.weight);
    }

    @Test
    public void olderVersionsReadTheirOwnFields() throws Exception {
        JedDoc oldest = JedFormat.parse(raw(20080101));
        // The oldest version stores a document height of 0.
        assertArrayEquals(new int[] {851, 0}, oldest.docSize);
        Sym s = oldest.syms.get(3);
        assertEquals(120, s.speed);
        // In the oldest version a symbol's vertical alignment style comes from the document's
        // rowCellType.
        assertEquals(oldest.rowCellType, s.yAlignStyle);
        assertEquals(5, s.yAlignValue);
        assertEquals("小星星", oldest.boxes.get(0).text);
        // 20111001 carries the 100 MIDI events of each symbol.
        JedDoc midi = JedFormat.parse(raw(20111001));
        assertEquals(90, midi.syms.get(0).speed);
        assertEquals(-1, midi.syms.get(0).yAlignStyle);
        assertEquals("3", midi.syms.get(16).text);
        assertEquals("小星星", midi.boxes.get(0).text);
    }

    @Test
    public void stringsComeInThreeForms() throws Exception {
        // A one-byte length, here 3, followed by that many bytes, which decode to the two
        // characters asserted.
        assertEquals("中a", string(3, 0xD6, 0xD0, 'a'));
        // After the marker 0xFF 0xFE 0xFF, a one-byte count of two-byte little-endian characters:
        // 2 gives 'h', 0, 'i', 0.
        assertEquals("hi", string(0xFF, 0xFE, 0xFF, 2, 'h', 0, 'i', 0));
        // A count byte of 0xFF escapes to a two-byte count, here 1, 0, meaning one character.
        assertEquals("x", string(0xFF, 0xFE, 0xFF, 0xFF, 1, 0, 'x', 0));
        // A single 0xFF followed by a two-byte count, 3, 0, gives three one-byte characters.
        assertEquals("abc", string(0xFF, 3, 0, 'a', 'b', 'c'));
    }

    @Test
    public void truncatedInputIsRefused() throws Exception {
        byte[] whole = raw(20261106);
        // Cutting off the last three bytes must raise JedException rather than any other
        // exception.
        assertThrows(JedException.class, () -> JedFormat.parse(Arrays.copyOf(whole, whole.length - 3)));
        // The count promises two characters, but only one follows.
        assertThrows(JedException.class, () -> string(0xFF, 0xFE, 0xFF, 2, 'h', 0));
    }
}
