/*
 * Builds score packages in memory as zips and checks JedpScore.load. It covers refusal without
 * score.json or with a wrong format, page numbering from entry names, and reading of notes, rects
 * and spans. zip and load are reused by JedpViewTest and MainActivityTest to make their packages.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JedpScoreTest {
    /** A score package: score.json (left out when json is null) and entries holding their names. */
    static byte[] zip(String json, String... entries) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            if (json != null) {
                z.putNextEntry(new ZipEntry("score.json"));
                z.write(json.getBytes(StandardCharsets.UTF_8));
            }
            for (String name : entries) {
                z.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name, so page() can tell which entry landed on which
                // page.
                z.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bo.toByteArray();
    }

    static JedpScore load(String json, String... entries) throws Exception {
        return JedpScore.load(new ByteArrayInputStream(zip(json, entries)));
    }

    private static String page(JedpScore s, int page) {
        // Page numbers start at 1 while the array starts at 0; a page with no entry gives null.
        byte[] png = s.pagePng[page - 1];
        return png == null ? null : new String(png, StandardCharsets.UTF_8);
    }

    @Test
    public void missingScoreJsonOrWrongFormatIsRefused() throws Exception {
        try {
            // The message must name the missing entry, and MainActivityTest relies on it in a
            // toast.
            load(null, "p1.png");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("score.json"));
        }
        try {
            load("{\"format\":\"other\"}");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("other"));
        }
    }

    @Test
    public void pagesAreNumberedByNameAndSizedByTheLargest() throws Exception {
        // The highest page number in the names, 12, overrides "pages":1. p003 counts as page 3,
        // while px.png, q2.png and p2.jpg do not match, which leaves page 2 empty.
        JedpScore s = load("{\"format\":\"jedp-score\",\"pages\":1}",
                "p1.png", "p003.png", "p12.png", "px.png", "q2.png", "p2.jpg");
        assertEquals(12, s.pages);
        assertEquals("p1.png", page(s, 1));
        assertNull(page(s, 2));
        assertEquals("p003.png", page(s, 3));
        assertEquals("p12.png", page(s, 12));
    }

    @Test
    public void notesRectsAndSpansAreRead() throws Exception {
        JedpScore s = load("{\"format\":\"jedp-score\",\"title\":\"T\",\"totalMs\":900,"
                + "\"notes\":[{\"t\":100,\"d\":200,\"p\":60,\"c\":1},{\"t\":300,\"d\":50,\"p\":62,\"i\":0}],"
                + "\"rects\":[[1,2,3,4,5]],\"spans\":[[0,10,20]]}");
        assertEquals(2, s.noteCount());
        // A note without "i" gets -1 for its rect index.
        assertEquals(-1, s.noteI[0]);
        assertEquals(62, s.noteP[1]);
        // A rect is five numbers and height is the fifth; a span is three and its end is the
        // third.
        assertEquals(5, s.rectH[0]);
        assertEquals(20, s.spanE[0]);
        // With no pages in the json and no page entries, the score still has one page.
        assertEquals(1, s.pages);
    }
}
