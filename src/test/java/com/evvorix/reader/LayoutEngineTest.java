/*
 * Checks LayoutEngine placement with fake glyph metrics on a 100 × 50 page, using symbols whose
 * widths come from their ids. It covers wrapping at the right edge, rows ended by enters, moving a
 * row to the next page after the margins, and spreading free space on a line ended by an extended
 * enter.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LayoutEngineTest {
    /** Each symbol is as wide as its id says and 20 high. */
    private static final GlyphMetrics METRICS = new GlyphMetrics() {
        // Used as a symbol's width when its own width is zero.
        @Override public int aveCharWidthOf(Sym s) { return 7; }
        @Override public int tmHeightOf(Sym s) { return 20; }
        // The width is the symbol's id, which is how doc() sets widths.
        @Override public int[] get(Sym s, String text) { return new int[] {s.id, 20}; }
    };

    /** A page from (0,0) to (100,50) with margins 10 above and below; codes and widths alternate. */
    private static JedDoc doc(int... codesAndWidths) {
        JedDoc d = new JedDoc();
        d.sbEnd = new int[] {100, 50};
        d.sbMargin = new int[] {0, 10, 0, 10};
        for (int i = 0; i < codesAndWidths.length; i += 2) {
            Sym s = new Sym();
            s.uni = codesAndWidths[i];
            s.id = codesAndWidths[i + 1];
            d.syms.add(s);
        }
        return d;
    }

    @Test
    public void symbolsWrapAtTheRightEdge() {
        // Eleven '1' symbols of width 10 add up to 110, past 100, so the eleventh wraps; a '\r'
        // ends the list.
        int[] codes = new int[24];
        for (int i = 0; i < 22; i += 2) { codes[i] = '1'; codes[i + 1] = 10; }
        codes[22] = '\r';
        JedDoc d = doc(codes);
        LayoutEngine.layout(d, METRICS, 0);
        // The tenth symbol ends exactly at the right edge, 100, and stays on row 1.
        assertEquals(100, d.syms.get(9).rect[2]);
        assertEquals(1, d.syms.get(9).row);
        assertEquals(2, d.syms.get(10).row);
        assertEquals(0, d.syms.get(10).rect[0]);
        // The wrapped symbol starts row 2 at x 0, one row height of 20 lower.
        assertEquals(20, d.syms.get(10).rect[1]);
    }

    @Test
    public void entersEndRows() {
        JedDoc d = doc('1', 10, '2', 30, '\r', 0, '3', 10, '\r', 0);
        LayoutResult r = LayoutEngine.layout(d, METRICS, 0);
        assertEquals(3, r.rows);
        assertEquals(7, d.syms.get(2).cx);   // a zero width falls back to the average width
        Sym three = d.syms.get(3);
        assertEquals(2, three.row);
        assertEquals(0, three.rect[0]);
        assertEquals(20, three.rect[1]);
        // The bottom is the top, 20, plus the height of 20.
        assertEquals(40, three.rect[3]);
        // A last row that no enter ends is placed too.
        JedDoc open = doc('1', 10, '\r', 0, '2', 10);
        LayoutEngine.layout(open, METRICS, 0);
        assertEquals(20, open.syms.get(2).rect[1]);
    }

    @Test
    public void aRowPastThePageBottomStartsTheNextPageAfterTheMargins() {
        // Rows of 20 sit at 0 and 20; a third would end at 60, past 50, so it moves to page 2.
        JedDoc d = doc('1', 10, '\r', 0, '2', 10, '\r', 0, '3', 10, '\r', 0, '4', 10, '\r', 0);
        LayoutResult r = LayoutEngine.layout(d, METRICS, 0);
        assertEquals(2, r.pages);
        assertEquals(1, d.syms.get(2).page);
        assertEquals(20, d.syms.get(2).rect[1]);
        Sym three = d.syms.get(4), four = d.syms.get(6);
        assertEquals(2, three.page);
        // Page 2 starts at 70: the page end at 50, plus 10 of bottom margin, plus 10 of top
        // margin.
        assertEquals(70, three.rect[1]);
        assertEquals(90, four.rect[1]);
    }

    @Test
    public void aLineEndedByAnExtendedEnterSpreadsItsFreeSpace() {
        JedDoc d = doc('1', 10, '2', 20, '3', 10, '\n', 5);
        LayoutEngine.layout(d, METRICS, 0);
        // The free space is 55, that is 100 − (10 + 20 + 10 + 5). It goes to the first two symbols
        // in the ratio of their widths, 1 : 2, and the third symbol gets none.
        assertEquals(18.33f, d.syms.get(0).autoWidth, 0.01f);
        assertEquals(36.67f, d.syms.get(1).autoWidth, 0.01f);
        assertEquals(0f, d.syms.get(2).autoWidth, 0f);
        // Right edges include the spread: 29 for the first symbol and 85 for the second.
        assertEquals(29, d.syms.get(0).rect[2]);
        assertEquals(85, d.syms.get(1).rect[2]);
        // A plain enter drops the line, so nothing is spread.
        JedDoc plain = doc('1', 10, '2', 20, '3', 10, '\r', 5);
        LayoutEngine.layout(plain, METRICS, 0);
        assertEquals(0f, plain.syms.get(0).autoWidth, 0f);
    }
}
