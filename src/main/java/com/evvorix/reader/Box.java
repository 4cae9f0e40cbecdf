/*
 * Plain holder for one parsed frame: outer and area rectangles, pen and text colours, font
 * attributes, text.
 */
package com.evvorix.reader;

/** 方框：矩形 + 画笔/文字颜色 + 字体 + 文字。 */
class Box {
    int[] rect = new int[4];
    int style;
    int crPen, crText;
    int[] areaRect = new int[4];
    int id;
    String face = "";
    int height = -32, weight, italic, charset = 1;
    int linkType;
    String text = "";
}
