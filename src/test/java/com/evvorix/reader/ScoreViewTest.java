package com.evvorix.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreViewTest {
    @Test
    public void eachSymbolLastsOneBeatAtItsTempo() throws Exception {
        JedDoc d = new JedDoc();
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
        assertEquals(-1, d.syms.get(2).startMs);
        assertEquals(1166, d.syms.get(3).startMs);
        assertEquals(500, d.syms.get(3).durMs);
        assertEquals(1666L, PlaybackTest.field(v, "totalMs"));
    }
}
