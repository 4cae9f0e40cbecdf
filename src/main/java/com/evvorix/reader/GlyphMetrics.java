/*
 * Font measurement interface per symbol; key joins face, height, weight, italic and charset with
 * '|' into one string.
 */
package com.evvorix.reader;

/** 字符度量接口。 */
interface GlyphMetrics {
    /** 由字体属性拼出的缓存键。 */
    static String key(String face, int height, int weight, int italic, int charset) {
        return face + "|" + height + "|" + weight + "|" + italic + "|" + charset;
    }
    int aveCharWidthOf(Sym s);
    int tmHeightOf(Sym s);

    int[] get(Sym s, String text);
}
