/*
 * Drives JedpView with a three-page score built through JedpScoreTest.load, drawing it once before
 * checking private state read by reflection. It checks which rects are active at a time, by notes
 * or by spans, clamping of seeks and pages, scrolling to the sounding notes, fitting pages to the
 * width, and keeping decoded pages across frames.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JedpViewTest {
    /** Three pages of 600 x 800; notes 0-2 at 0, 500 and 1000 ms, each 600 ms long, on rects 0-2. */
    private static JedpView view(String spans) throws Exception {
        JedpView v = new JedpView(RuntimeEnvironment.getApplication(), null);
        v.setScore(JedpScoreTest.load("{\"format\":\"jedp-score\",\"pages\":3,\"pageW\":600,\"pageH\":800,"
                + "\"totalMs\":2000,\"notes\":[{\"t\":0,\"d\":600,\"p\":60,\"i\":0},"
                + "{\"t\":500,\"d\":600,\"p\":62,\"i\":1},{\"t\":1000,\"d\":600,\"p\":64,\"i\":2}],"
                + "\"rects\":[[1,10,10,50,50],[2,10,10,50,50],[3,10,10,50,50]]" + spans + "}"));
        // Drawn once before the tests read zoom, scroll or the page cache.
        PlaybackTest.draw(v);
        return v;
    }

    private static int[] activeAt(JedpView v, long ms) throws Exception {
        v.seekTo(ms);
        // activeRects is private, so it is read through PlaybackTest.field after the seek.
        return (int[]) PlaybackTest.field(v, "activeRects");
    }

    @Test
    public void notesSoundingAreFoundByNoteOrBySpan() throws Exception {
        JedpView byNote = view("");
        // At 550 ms note 0 (0 to 600) and note 1 (500 to 1100) both sound, so rects 1 and 0 are
        // active.
        assertArrayEquals(new int[] {1, 0}, activeAt(byNote, 550));
        // Note 2 runs from 1000 to 1600 ms, so at 1600 it has ended and nothing is active.
        assertArrayEquals(new int[] {}, activeAt(byNote, 1600));
        // Each span is a rect with a start and an end. When spans are given they decide alone: at
        // 550 only rect 0 is active, though two notes sound.
        JedpView bySpan = view(",\"spans\":[[2,0,100],[0,200,900]]");
        assertArrayEquals(new int[] {2}, activeAt(bySpan, 50));
        assertArrayEquals(new int[] {0}, activeAt(bySpan, 550));
        // 150 ms falls between the two spans, so nothing is active.
        assertArrayEquals(new int[] {}, activeAt(bySpan, 150));
    }

    @Test
    public void seekIsClampedToTheScoreAndScrollsToTheNotes() throws Exception {
        JedpView v = view("");
        v.seekTo(-50);
        assertEquals(0, v.positionMs());
        v.seekTo(9000);
        assertEquals(2000, v.positionMs());
        // The third note, on page 3 at zoom 0.52, is brought to 40% of the view's height.
        v.seekTo(1100);
        // The note's center is page 3 at 1600, plus rect top 10, plus half of height 50, giving
        // 1635; 1635 × 0.52 = 850.2, minus 160 for 40% of a 400-high view, gives 690.2.
        assertEquals((2 * 800 + 10 + 25) * 0.52f - 400 * 0.4f, (float) PlaybackTest.field(v, "scrollY"), 0.5f);
    }

    @Test
    public void pagesAreFittedToTheWidth() throws Exception {
        // (320 - 8) / 600
        assertEquals(0.52f, (float) PlaybackTest.field(view(""), "zoom"), 0.001f);
    }

    @Test
    public void everyPageShownInOneFrameStaysDecoded() throws Exception {
        // decodePage is overridden, so pages come as tiny bitmaps with no PNG data.
        JedpScore s = new JedpScore() {
            @Override Bitmap decodePage(int page) { return Bitmap.createBitmap(6, 1, Bitmap.Config.RGB_565); }
        };
        s.pages = 5;
        s.pageW = 600;
        s.pageH = 100;
        JedpView v = new JedpView(RuntimeEnvironment.getApplication(), null);
        v.setScore(s);
        PlaybackTest.draw(v);   // at zoom 0.52 all five pages are in view
        @SuppressWarnings("unchecked")
        Map<Integer, Bitmap> cache = (Map<Integer, Bitmap>) PlaybackTest.field(v, "pageCache");
        List<Bitmap> drawn = new ArrayList<>(cache.values());
        // The second draw must reuse the five bitmaps from the first: each one is still cached and
        // none has been recycled.
        PlaybackTest.draw(v);
        assertEquals(5, cache.size());
        for (Bitmap b : drawn) assertTrue(!b.isRecycled() && cache.containsValue(b));
    }

    @Test
    public void gotoPageIsClampedAndCurrentPageFollowsIt() throws Exception {
        JedpView v = view("");
        // gotoPage keeps pages within 1 to 3: 7 becomes 3 and 0 becomes 1.
        v.gotoPage(2);
        assertEquals(2, v.currentPage());
        v.gotoPage(7);
        assertEquals(3, v.currentPage());
        v.gotoPage(0);
        assertEquals(1, v.currentPage());
    }
}
