/*
 * Checks Metrics loaded from the app's assets. A listed face and height give widths and heights
 * from the table, while faces or sizes missing from it give estimates that tmHeightOf and get
 * agree on.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    private static Sym sym(String face, int height) {
        Sym s = new Sym();
        s.face = face;
        s.height = height;
        s.weight = 400;
        return s;
    }

    @Test
    public void glyphsFoundInTheTableComeFromIt() {
        Metrics m = Metrics.load(RuntimeEnvironment.getApplication().getAssets());
        Sym s = sym("EvvoRix", -32);
        // The "5" glyph of EvvoRix at height -32 is 16 wide and 40 high in the table, the same
        // height that tmHeightOf reports.
        assertArrayEquals(new int[] {16, 40}, m.get(s, "5"));
        assertEquals(40, m.tmHeightOf(s));
        assertEquals(13, m.aveCharWidthOf(s));
    }

    @Test
    public void fontsMissingFromTheTableAreEstimated() {
        Metrics m = Metrics.load(RuntimeEnvironment.getApplication().getAssets());
        // EvvoRix at -48 is not in the table; the estimate gives height 60 and average width 30.
        assertEquals(60, m.tmHeightOf(sym("EvvoRix", -48)));
        assertEquals(30, m.aveCharWidthOf(sym("EvvoRix", -48)));
        assertEquals(33, m.tmHeightOf(sym("SimSun", -32)));
        // get() gives the same estimated height, 60, as tmHeightOf for the size missing from the
        // table.
        assertEquals(60, m.get(sym("EvvoRix", -48), "5")[1]);
    }
}
