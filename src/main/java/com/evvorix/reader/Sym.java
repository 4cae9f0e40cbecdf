package com.evvorix.reader;

/** One parsed symbol (glyph run). */
class Sym {
    String text = "";
    String face = "EvvoRix";
    int uni;
    int row;
    int line;
    int height = -32;   // face height in device units (negative)
    int tag;
    int charset = 1;
    int id;
    int speed;
    int instrument;
    int volume;
    int channel;

    // outline rect (content px) relative to layout origin
    final int[] rect = new int[4];      // left, top, right, bottom
    final int[] drawRect = new int[4];
    int page = 1;

    // advanced placement
    int weight, italic, outline, diao, cx, cy = 32;
    float autoWidth;
    int xAlignStyle, xAlignValue, yAlignStyle, yAlignValue;
    boolean autoSize;

    // playback timing (ms)
    long startMs = -1;
    long durMs;

    boolean isEnter() { return uni == '\r'; }
    boolean isEnterExt() { return uni == '\n'; }
    boolean isSpaceExt() { return uni == 0x8EFF; } // 后辍空格
}
