/*
 * Checks ScoreView's timing and drawing on hand-built documents. The first test gives each symbol
 * a tempo and checks the start times and lengths that setDocument gives them. The second draws one
 * glyph box with the shipped font and measures where the dark pixels fall.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ScoreViewTest {
    @Test
    public void eachSymbolLastsOneBeatAtItsTempo() throws Exception {
        JedDoc d = new JedDoc();
        // 60000 / 120 = 500 ms and 60000 / 90 = 666 ms by integer division. The '\r' symbol is a
        // line break and gets no time.
        int[][] codesAndSpeeds = {{'1', 120}, {'2', 90}, {'\r', 60}, {'3', 0}};
        for (int[] cs : codesAndSpeeds) {
            Sym s = new Sym();
            s.uni = cs[0];
            s.speed = cs[1];
            d.syms.add(s);
        }
        ScoreView v = new ScoreView(RuntimeEnvironment.getApplication(), null);
        v.setDocument(d, new LayoutResult(), 600);
        assertEquals(500, d.syms.get(0).durMs);
        assertEquals(500, d.syms.get(1).startMs);
        assertEquals(666, d.syms.get(1).durMs);
        // A start of -1 marks the line break as not played.
        assertEquals(-1, d.syms.get(2).startMs);
        // 500 + 666 = 1166: the line break adds nothing. A speed of 0 is expected to give 500 ms,
        // not a division by zero.
        assertEquals(1166, d.syms.get(3).startMs);
        assertEquals(500, d.syms.get(3).durMs);
        // 1166 + 500; the field is a long, so it is compared as a boxed Long.
        assertEquals(1666L, PlaybackTest.field(v, "totalMs"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTallOneSymbolBoxIsStretchedWithinTheBox() throws Exception {
        JedDoc d = new JedDoc();
        Box b = new Box();
        // The box spans rows 100 to 200, 100 pixels tall and 40 wide.
        b.rect = new int[] {20, 100, 60, 200};
        b.face = "EvvoRix";
        b.height = -28;
        b.text = "5";
        d.boxes.add(b);
        Application app = RuntimeEnvironment.getApplication();
        ScoreView v = new ScoreView(app, null);
        v.attach(Metrics.load(app.getAssets()), Typeface.createFromAsset(app.getAssets(), "EvvoRix.ttf"));
        v.setDocument(d, new LayoutResult(), 600);
        v.layout(0, 0, 320, 400);
        Bitmap shot = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        int top = -1, bottom = -1;
        // Scans every pixel, counting one with red below 128 as dark ink, and keeps the first and
        // last rows that hold any.
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 320; x++) {
                if (Color.red(shot.getPixel(x, y)) < 128) { if (top < 0) top = y; bottom = y; }
            }
        }
        // The ink must stay within the box rows and span more than half the box height, so the
        // glyph was stretched toward the box.
        assertTrue(top >= 100 && bottom <= 200 && bottom - top > 50);
    }
}
