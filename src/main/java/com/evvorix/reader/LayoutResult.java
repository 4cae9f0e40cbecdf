/*
 * Carries layout output: row heights by row number, final row counter and page count.
 */
package com.evvorix.reader;

class LayoutResult {
    int[] heights;
    int rows;
    int pages;
}
