/*
 * Lays out a document's symbols into rows and pages, writing each symbol's box. layout measures
 * each symbol and resets its box. autoInsert then widens cells on lines ended by an extended
 * enter. xCoordAdjust places symbols across rows and collects row heights, and yCoordAdjust stacks
 * the rows down pages. Each pass reads the cx, autoWidth, row and height values the previous pass
 * wrote on the shared Sym objects, so the order is fixed.
 */
package com.evvorix.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LayoutEngine {
    private LayoutEngine() {
    }

    static LayoutResult layout(JedDoc doc, GlyphMetrics metrics, int termScrOffsetXMax) {
        List<Sym> syms = doc.syms;
        int[] sbOrg = new int[]{doc.sbOrg[0], doc.sbOrg[1]};
        // A positive termScrOffsetXMax replaces only the right edge used for wrapping.
        int[] sbEnd = new int[]{termScrOffsetXMax > 0 ? termScrOffsetXMax : doc.sbEnd[0], doc.sbEnd[1]};
        for (Sym sym : syms) {
            sym.text = textOf(sym);
            int[] wh = metrics.get(sym, sym.text);
            int cx = wh[0];
            int cy = wh[1];
            // A zero width falls back to the average character width, at least 1, so each symbol
            // advances the column.
            if (cx == 0) {
                cx = Math.max(1, metrics.aveCharWidthOf(sym));
            }
            if (sym.uni == 0x19) {
                sym.text = " ";
                cx = 1;
            }
            sym.cx = cx;
            sym.cy = cy;
            // x and y are filled in by later passes; autoWidth and autoSize are cleared so values
            // from an earlier layout never carry over.
            sym.rect[0] = 0;
            sym.rect[1] = 0;
            sym.rect[2] = cx;
            sym.rect[3] = cy;
            System.arraycopy(sym.rect, 0, sym.drawRect, 0, 4);
            sym.autoWidth = 0f;
            sym.autoSize = false;
        }
        autoInsert(syms, sbOrg, sbEnd);
        // adjusted[0] holds row heights indexed from 1; adjusted[1][0] is the final row counter,
        // which is one past the last row when the text ends with an enter.
        int[][] adjusted = xCoordAdjust(syms, sbOrg, sbEnd);
        int[] rowHeights = adjusted[0];
        int finalRow = adjusted[1][0];
        LayoutResult result = new LayoutResult();
        result.heights = rowHeights;
        result.rows = finalRow;
        result.pages = yCoordAdjust(syms, rowHeights, finalRow, sbOrg, sbEnd,
                doc.sbMargin, doc.rowCellType, doc.rowCellNum);
        return result;
    }

    /**
     * Non-empty text wins; otherwise code 0 becomes a space and any other code becomes a single
     * char.
     */
    static String textOf(Sym s) {
        return s.text != null && !s.text.isEmpty() ? s.text : (s.uni == 0 ? " " : String.valueOf((char) s.uni));
    }

    // Spreads the free space of a line ended by an extended enter over its cells.
    private static void autoInsert(List<Sym> syms, int[] sbOrg, int[] sbEnd) {
        int startX = sbOrg[0];
        int endX = sbEnd[0];
        // group holds the symbols since the last enter; a plain enter drops it, so only lines
        // ended by an extended enter are stretched.
        List<Sym> group = new ArrayList<Sym>();
        for (Sym sym : syms) {
            if (sym.isEnter()) {
                group.clear();
                continue;
            }
            if (sym.isEnterExt()) {
                group.add(sym);
                float total = 0;
                for (Sym in : group) {
                    total += in.cx;
                }
                // Only members before the last two share the free space, in proportion to width.
                // Example: startX 0, endX 100, widths 10, 20, 10 and the enter's 5 total 45,
                // leaving 55; the first two get autoWidth 18.33 and 36.67.
                if (startX + total < endX && group.size() > 2) {
                    float insertWidth = endX - startX - total;
                    int totalCx = 0;
                    for (int i = 0; i < group.size() - 2; i++) {
                        totalCx += group.get(i).cx;
                    }
                    if (totalCx > 0) {
                        for (int i = 0; i < group.size() - 2; i++) {
                            Sym in = group.get(i);
                            in.autoWidth = insertWidth * in.cx / totalCx;
                            in.autoSize = true;
                        }
                    }
                }
                group.clear();
                continue;
            }
            group.add(sym);
        }
    }

    /**
     * Gives each symbol its x extent, cell number (line) and row, and returns row heights. col is
     * a float so fractional autoWidth accumulates. rowsPosx[k] is the right edge of cell k and
     * rowsPosx[0] the left margin. It is never cleared between rows, so xAlignStyle 1 symbols snap
     * to edges that earlier rows left, forming columns. cellCxs and cellAutos keep each cell's
     * content width and auto-widened flag.
     */
    private static int[][] xCoordAdjust(List<Sym> syms, int[] sbOrg, int[] sbEnd) {
        int posCol = sbOrg[0];
        int maxCol = sbEnd[0];
        float col = posCol;
        int line = 1;
        int row = 1;
        int[] rowHeights = new int[8];
        int[] rowsPosx = new int[8];
        int[] cellCxs = new int[8];
        boolean[] cellAutos = new boolean[8];
        rowsPosx[0] = posCol;
        for (Sym sym : syms) {
            // rect covers the whole cell, while drawRect's x may be shifted to centre the glyph
            // inside it.
            System.arraycopy(sym.rect, 0, sym.drawRect, 0, 4);
            int capacity = Math.max(line, row) + 4;
            if (rowHeights.length < capacity) {
                capacity = Math.max(capacity, rowHeights.length * 2);
                rowHeights = Arrays.copyOf(rowHeights, capacity);
                rowsPosx = Arrays.copyOf(rowsPosx, capacity);
                cellCxs = Arrays.copyOf(cellCxs, capacity);
                cellAutos = Arrays.copyOf(cellAutos, capacity);
            }
            // The first symbol of a row sets the row's height; later symbols can only raise it.
            if (rowHeights[row] == 0) {
                rowHeights[row] = sym.cy;
            }
            // Either kind of enter ends the row: it gets a box, then col, line and row move to the
            // start of the next row.
            if (sym.isEnter() || sym.isEnterExt()) {
                if (sym.xAlignStyle == 1 && rowsPosx[line] != 0) {
                    int off = (cellCxs[line] - sym.cx) / 2;
                    sym.drawRect[0] = rowsPosx[line - 1] + off;
                    sym.drawRect[2] = sym.drawRect[0] + sym.cx;
                    sym.rect[0] = rowsPosx[line - 1];
                    sym.rect[2] = rowsPosx[line];
                } else if (sym.xAlignStyle == 2 && sym.xAlignValue > 0) {
                    // The cell is four times xAlignValue wide with the glyph centred: value 10 and
                    // cx 16 give a 40-unit cell and an offset of 12.
                    int cellW = sym.xAlignValue * 4;
                    int off = (cellW - sym.cx) / 2;
                    sym.drawRect[0] = off + (int) col;
                    sym.drawRect[2] = sym.drawRect[0] + sym.cx;
                    sym.rect[0] = (int) col;
                    sym.rect[2] = (int) col + cellW;
                    rowsPosx[line] = sym.rect[2];
                    cellCxs[line] = sym.cx;
                    cellAutos[line] = false;
                } else {
                    sym.rect[0] = (int) col;
                    sym.rect[2] = (int) (col + sym.cx + sym.autoWidth);
                    sym.drawRect[0] = sym.rect[0];
                    sym.drawRect[2] = sym.rect[2];
                }
                sym.line = line;
                sym.row = row;
                col = posCol;
                line = 1;
                row++;
                continue;
            }
            // Column-aligned placement applies only once cell line has a recorded edge; before
            // that, the symbol falls through to the plain branches.
            if (sym.xAlignStyle == 1 && rowsPosx[line] != 0) {
                // This wrap test uses col alone, so a symbol starting before maxCol stays on the
                // row even if it overhangs.
                if (col > maxCol) {
                    col = sbOrg[0];
                    line = 1;
                    int next = row + 1;
                    rowHeights = ensure(rowHeights, row + 5);
                    rowHeights[next] = sym.cy;
                    row = next;
                }
                // Centring uses the stored content width for an auto-widened cell and the cell
                // span otherwise: edges 40 and 80 with cx 16 draw from 52.
                int off = cellAutos[line] ? (cellCxs[line] - sym.cx) / 2 : (rowsPosx[line] - rowsPosx[line - 1] - sym.cx) / 2;
                sym.drawRect[0] = rowsPosx[line - 1] + off;
                sym.drawRect[2] = sym.drawRect[0] + sym.cx;
                sym.rect[0] = rowsPosx[line - 1];
                sym.rect[2] = rowsPosx[line];
                sym.line = line;
                sym.row = row;
                col = rowsPosx[line];
                if (!sym.isSpaceExt()) {
                    rowHeights[row] = Math.max(rowHeights[row], sym.cy);
                }
                line++;
            } else if (sym.xAlignStyle == 2 && sym.xAlignValue > 0) {
                if (col > maxCol) {
                    col = sbOrg[0];
                    line = 1;
                    int next = row + 1;
                    rowHeights = ensure(rowHeights, row + 5);
                    rowHeights[next] = sym.cy;
                    row = next;
                }
                int cellW = sym.xAlignValue * 4;
                int off = (cellW - sym.cx) / 2;
                sym.drawRect[0] = off + (int) col;
                sym.drawRect[2] = sym.drawRect[0] + sym.cx;
                sym.rect[0] = (int) col;
                sym.rect[2] = (int) col + cellW;
                sym.line = line;
                sym.row = row;
                col = sym.rect[2];
                if (!sym.isSpaceExt()) {
                    rowHeights[row] = Math.max(rowHeights[row], sym.cy);
                }
                int need = line + 4;
                rowsPosx = ensure(rowsPosx, need);
                cellCxs = ensure(cellCxs, need);
                cellAutos = ensure(cellAutos, need);
                rowsPosx[line] = sym.rect[2];
                cellCxs[line] = sym.cx;
                cellAutos[line] = false;
                line++;
            } else if (col + sym.cx > maxCol) {
                // Wrap: the symbol starts a new row as its first cell.
                col = posCol;
                line = 1;
                int next = row + 1;
                rowHeights = ensure(rowHeights, row + 5);
                rowHeights[next] = sym.cy;
                sym.rect[0] = (int) col;
                col = col + sym.cx + sym.autoWidth;
                sym.rect[2] = (int) col;
                sym.line = line;
                sym.row = next;
                row = next;
                line++;
                rowsPosx = ensure(rowsPosx, 5);
                cellCxs = ensure(cellCxs, 5);
                cellAutos = ensure(cellAutos, 5);
                rowsPosx[line - 1] = sym.rect[2];
                cellCxs[line - 1] = sym.cx;
                cellAutos[line - 1] = sym.autoSize;
                sym.drawRect[0] = sym.rect[0];
                sym.drawRect[2] = sym.rect[2];
            } else {
                if (!sym.isSpaceExt()) {
                    rowHeights[row] = Math.max(rowHeights[row], sym.cy);
                }
                // Rounding both ends up keeps neighbours touching: col 10, cx 10 and autoWidth
                // 18.33 give rect 10 to 39 and col 38.33, whose ceiling 39 starts the next box.
                sym.rect[0] = (int) Math.ceil(col);
                col = col + sym.cx + sym.autoWidth;
                sym.rect[2] = (int) Math.ceil(col);
                sym.line = line;
                sym.row = row;
                int need = line + 4;
                rowsPosx = ensure(rowsPosx, need);
                cellCxs = ensure(cellCxs, need);
                cellAutos = ensure(cellAutos, need);
                cellCxs[line] = sym.cx;
                rowsPosx[line] = sym.rect[2];
                cellAutos[line] = sym.autoSize;
                line++;
                sym.drawRect[0] = sym.rect[0];
                sym.drawRect[2] = sym.rect[2];
            }
        }
        return new int[][]{rowHeights, {row}};
    }

    // Grows the array to at least the given length, at least doubling it.
    private static int[] ensure(int[] array, int length) {
        return array.length < length ? Arrays.copyOf(array, Math.max(length, array.length * 2)) : array;
    }

    private static boolean[] ensure(boolean[] array, int length) {
        return array.length < length ? Arrays.copyOf(array, Math.max(length, array.length * 2)) : array;
    }

    // Row advance for a vertical spacing style; -1 falls back to the document default.
    private static int nextHeight(int style, int value, int baseCy, int defaultStyle, int defaultValue) {
        if (style == -1) {
            style = defaultStyle;
            value = defaultValue;
        }
        // Scaling uses integer division: base 20 gives 20, 24, 30 and 40 for styles 0 to 3.
        // Unknown styles add nothing, so the next row starts at this row's top.
        return switch (style) {
            case 0 -> baseCy;
            case 1 -> baseCy * 6 / 5;
            case 2 -> baseCy * 3 / 2;
            case 3 -> baseCy * 2;
            case 4 -> value * 4;
            default -> 0;
        };
    }

    /**
     * Sets each symbol's page and vertical extent row by row and returns the page count. posRow is
     * the current row's top and maxRow the page bottom. index carries across rows, which relies on
     * syms being in non-decreasing row order, as xCoordAdjust assigns them.
     */
    private static int yCoordAdjust(List<Sym> syms, int[] rowHeights, int finalRow,
                                    int[] sbOrg, int[] sbEnd, int[] sbMargin,
                                    int rowCellType, int rowCellNum) {
        int posRow = sbOrg[1];
        int maxRow = sbEnd[1];
        int page = 1;
        int row = 1;
        int index = 0;
        // The final row counter is a row of its own when no enter ends the text; the empty row
        // after a last enter has no symbols left and is not visited.
        while (row <= finalRow && index < syms.size() && row + 1 < rowHeights.length) {
            // A row that overflows moves to the next page, and each page steps by its height plus
            // margins 1 and 3: origin 0, end 100 and margins 10 and 10 put page 2 from 120 to 220.
            if (rowHeights[row] + posRow > maxRow) {
                posRow = sbOrg[1] + (sbEnd[1] - sbOrg[1] + sbMargin[3] + sbMargin[1]) * page;
                maxRow = sbEnd[1] + (sbEnd[1] - sbOrg[1] + sbMargin[3] + sbMargin[1]) * page;
                page++;
            }
            for (; index < syms.size(); index++) {
                Sym sym = syms.get(index);
                // The next row's first symbol ends this row: its vertical style, applied to this
                // row's height, sets the gap, and it stays unconsumed for the next row.
                if (sym.row != row) {
                    posRow += nextHeight(sym.yAlignStyle, sym.yAlignValue,
                            rowHeights[row], rowCellType, rowCellNum);
                    break;
                }
                sym.page = page;
                sym.rect[1] = posRow;
                sym.rect[3] = rowHeights[row] + posRow;
                sym.drawRect[1] = sym.rect[1];
                sym.drawRect[3] = sym.rect[3];
            }
            row++;
        }
        return page;
    }
}
