/*
 * Parses a .jed byte array into a JedDoc: version, an optional font table, document size, margins,
 * layout range, symbols, then boxes. Reader walks the bytes with one cursor, decoding
 * little-endian integers and length-prefixed strings, and throws JedException before any read past
 * the end. Fields present only in some versions are read or skipped by comparing the version with
 * the V_ constants. Every read, including discarded ones, must match the file layout exactly, or
 * all later fields shift.
 */
package com.evvorix.reader;

import java.nio.charset.Charset;

/**
 * .jed 二进制解析器（纯逻辑，无 Android 依赖）。
 *
 * <p>按 {@code verNum} 条件读取各版本新增字段。
 * 整数均为小端；字符串为 UTF-16LE 或 GBK 的「长度+内容」。</p>
 */
final class JedFormat {
    // 版本号（int32）
    static final int V_20090501 = 20090501;
    static final int V_20101001 = 20101001;
    static final int V_20101007 = 20101007;
    static final int V_20101016 = 20101016;
    static final int V_20111001 = 20111001;
    static final int V_20120601 = 20120601;
    static final int V_20120801 = 20120801;
    static final int V_20130101 = 20130101;
    static final int V_20261105 = 20261105;
    static final int V_20261106 = 20261106;

    /**
     * Counts of u32 values skipped per symbol for the blocks that only some versions carry.
     */
    private static final int SB_MIDEVENT_CNT = 100;
    private static final int SB_PLAYMARK_RESERVED = 5;

    private static final int SB_BEND_RESERVED = 4;
    private static final int DEFF_FONT_TAG = 223;

    // Unicode 字串为 UTF-16LE；ANSI 字串按 GBK 解码
    private static final Charset UTF16LE = Charset.forName("UTF-16LE");
    private static final Charset GBK = Charset.forName("GBK");

    private JedFormat() {}

    static JedDoc parse(byte[] bytes) throws JedException {
        Reader r = new Reader(bytes);
        JedDoc d = new JedDoc();
        int ver;
        // Read first because every later branch depends on it.
        d.verNum = ver = r.i32();

        if (ver >= V_20090501) {
            // 8 条字体记录：i32 + i16 + u8 + 字串
            for (int i = 0; i < 8; i++) {
                r.i32();
                r.i16();
                r.u8();
                r.cstring();
            }
            // Three i16 values discarded before the document size.
            r.i16();
            r.i16();
            r.i16();
            d.docSize = r.size();
        } else {
            // 旧版：仅有一个 i32
            d.docSize = new int[] { r.i32(), 0 };
        }

        d.margin = r.rect();
        // Only the newest version has an extra i32 between the margins and the symbol count.
        if (ver >= V_20261106) {
            r.i32();
        }
        // The symbol count comes before the layout range, but the symbols themselves follow the
        // row-cell fields.
        int symCount = r.i32();

        d.sbOrg = r.point();
        d.sbEnd = r.point();
        r.i32();
        d.sbMargin = r.rect();

        if (ver >= V_20090501) {
            d.rowCellNum = r.i32();
            d.rowCellType = r.i32();
        } else {
            // Same defaults JedDoc starts with.
            d.rowCellNum = 5;
            d.rowCellType = 0;
        }

        Sym last = null;
        for (int i = 0; i < symCount; i++) {
            Sym s = readSymbol(r, ver, i + 1);
            // A null face means no font was stored for this symbol, so it copies all font fields
            // from the previous symbol; the first symbol gets only the fixed default face.
            if (s.face == null) {
                // 继承上一个符号的字体
                if (last != null) {
                    s.face = last.face;
                    s.height = last.height;
                    s.weight = last.weight;
                    s.italic = last.italic;
                    s.charset = last.charset;
                } else {
                    s.face = "EvvoRix";
                }
            }
            d.syms.add(s);
            // last is updated even for inheriting symbols, so a font carries along a run: A, none,
            // none gives A, A, A.
            last = s;
        }

        // 旧版（version < V_20101001）：逐符号填行槽类型/数量
        if (ver < V_20101001) {
            for (Sym s : d.syms) {
                s.yAlignStyle = d.rowCellType;
                s.yAlignValue = d.rowCellNum;
            }
        }

        // Boxes follow the last symbol directly.
        int boxCount = r.i32();
        for (int i = 0; i < boxCount; i++) d.boxes.add(readBox(r, ver));
        return d;
    }

    /** 符号：含 logfont、对齐、记谱属性（按版本分支）。 */
    private static Sym readSymbol(Reader r, int ver, int tag) throws JedException {
        Sym s = new Sym();
        s.id = (int) r.u32();
        // Keeps the low 16 bits of the id: 0x00014E2D gives 0x4E2D.
        s.uni = s.id & 0xFFFF;
        s.tag = tag;
        s.face = null; // 为 null 时由调用方继承上一个符号字体

        // Before V_20130101 every symbol stores a LOGFONT. Later, a marker byte is always
        // consumed, and only DEFF_FONT_TAG means one follows; otherwise face stays null for
        // inheritance.
        if (ver < V_20130101) {
            r.logfont(s); // 老版本：直接写 LOGFONT
        } else {
            if (r.u8() == DEFF_FONT_TAG) r.logfont(s); // 带标记时才有新字体
        }

        s.text = r.cstring();

        // Two u32 values discarded.
        r.u32();
        r.u32();

        if (ver >= V_20101001) {
            s.xAlignStyle = r.i32();
            s.yAlignStyle = r.i32();
            s.xAlignValue = r.i32();
            s.yAlignValue = r.i32();
        }

        if (ver >= V_20101007) {
            r.u32(); // 丢弃
        }
        if (ver >= V_20101016) {
            s.outline = r.i32();
        }
        if (ver >= V_20111001) {
            // Playback fields. diao is a u8 cast to byte, so 200 becomes -56.
            s.channel = r.u8();
            s.instrument = r.u8();
            s.volume = r.u16();
            s.speed = r.u8();
            s.diao = (byte) r.u8();
            // Versions after V_20120801 and before V_20261105 skip nothing here.
            if (ver <= V_20120801) {
                // 跳过 SB_MIDEVENT_CNT 个 u32（=100 个）
                for (int i = 0; i < SB_MIDEVENT_CNT; i++) r.u32();
            } else if (ver >= V_20261105) {
                // 跳过 SB_PLAYMARK_RESERVED 个 u32（=5 个）
                for (int i = 0; i < SB_PLAYMARK_RESERVED; i++) r.u32();
            }
            // Read after the playmark block, so a V_20261106 file skips 5 and then 4 u32 values.
            if (ver >= V_20261106) {
                // 跳过 SB_BEND_RESERVED 个 u32（=4 个）
                for (int i = 0; i < SB_BEND_RESERVED; i++) r.u32();
            }
        }
        // A speed of 0 or less becomes 120.
        if (s.speed <= 0) s.speed = 120;
        return s;
    }

    /** 方框：矩形 + 画笔/文字颜色 + 字体 + 文字，按版本加字段。 */
    private static Box readBox(Reader r, int ver) throws JedException {
        // Box layout is fixed apart from linkType. The font is stored inline, and the face is read
        // with faceOnly, which keeps an empty name empty.
        Box b = new Box();
        b.rect = r.rect();
        b.style = r.i32();
        b.crPen = (int) r.u32();
        b.crText = (int) r.u32();
        b.areaRect = r.rect();
        b.id = r.i32();
        b.height = r.i32(); // lfHeight
        r.i32(); // lfWidth
        r.i32(); // lfEscapement
        r.i32(); // lfOrientation
        b.weight = r.i32(); // lfWeight
        b.italic = r.u8();
        r.u8(); // lfUnderline
        r.u8(); // lfStrikeOut
        b.charset = r.u8();
        r.u8(); // lfOutPrecision
        r.u8(); // lfClipPrecision
        r.u8(); // lfQuality
        r.u8(); // lfPitchAndFamily
        b.face = r.faceOnly(); // ＜64＞
        // Trailing rectangle discarded.
        r.rect();
        b.text = r.cstring();
        // Two i32 values discarded.
        r.i32();
        r.i32();
        if (ver >= V_20101007) {
            b.linkType = r.i32();
        }
        return b;
    }

    // ───────────────────────── 小端字节读取器 ─────────────────────────
    static final class Reader {
        /**
         * pos is the only cursor; cstring also peeks at b[pos] directly.
         */
        private final byte[] b;
        int pos;

        Reader(byte[] b) { this.b = b; }

        /**
         * Checks before reading, so a failing read leaves pos unchanged.
         */
        private void need(int n) throws JedException {
            if (pos + n > b.length) {
                throw new JedException("越界读取: 需要 " + n + " 字节, 位置 " + pos + ", 总长 " + b.length);
            }
        }

        int u8() throws JedException {
            need(1);
            return b[pos++] & 0xFF;
        }

        int u16() throws JedException {
            need(2);
            // Little-endian: bytes 0x34 0x12 give 0x1234.
            int v = (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8);
            pos += 2;
            return v;
        }

        int i16() throws JedException {
            // Sign-extends: 0xFFFF becomes -1.
            return (short) u16();
        }

        long u32() throws JedException {
            need(4);
            // Built in a long so the top bit cannot make it negative; i32 casts back, so
            // 0xFFFFFFFF reads as 4294967295 here and -1 from i32.
            long v = (b[pos] & 0xFFL)
                    | ((b[pos + 1] & 0xFFL) << 8)
                    | ((b[pos + 2] & 0xFFL) << 16)
                    | ((b[pos + 3] & 0xFFL) << 24);
            pos += 4;
            return v;
        }

        int i32() throws JedException {
            return (int) u32();
        }

        byte[] raw(int n) throws JedException {
            need(n);
            byte[] out = new byte[n];
            System.arraycopy(b, pos, out, 0, n);
            pos += n;
            return out;
        }

        /** @return int[4] = {left, top, right, bottom} */
        int[] rect() throws JedException {
            int[] r = new int[4];
            for (int i = 0; i < 4; i++) r[i] = i32();
            return r;
        }

        /** @return int[2] = {x, y} */
        int[] point() throws JedException {
            return new int[] { i32(), i32() };
        }

        /** @return int[2] = {width, height} */
        int[] size() throws JedException {
            return new int[] { i32(), i32() };
        }

        /**
         * 字串结构：
         *   首字节 = 0xFF
         *     + 后跟 0xFE 0xFF：UNICODE 串，长度 u8（0xFF 时改读 u16，再为 0xFFFF 时读 u32），内容为 长度×2 字节
         *     + 否则：ANSI 串，长度 u16 + 内容
         *   其他首字节 = ANSI 串字节数 + 内容
         */
        String cstring() throws JedException {
            int key = u8();
            // Any first byte other than 0xFF is a GBK byte count: 3 then three bytes; 0 yields an
            // empty string.
            if (key != 0xFF) return new String(raw(key), GBK);

            // Peeks without moving the cursor; without the FE FF marker those bytes are read as
            // the u16 length.
            if (pos + 1 < b.length && (b[pos] & 0xFF) == 0xFE && (b[pos + 1] & 0xFF) == 0xFF) {
                // 明确为 UNICODE 串
                pos += 2;
                int m = u8();
                int n;
                // Length escalates: u8 0xFF leads to a u16, and u16 0xFFFF to a u32. 300 chars is
                // stored as FF, then 300 as u16.
                if (m == 0xFF) {
                    m = u16();
                    n = (m == 0xFFFF) ? (int) u32() : m;
                } else {
                    n = m;
                }
                // n counts UTF-16 units, so 2n bytes are consumed.
                return new String(raw(n * 2), UTF16LE);
            } else {
                // ANSI 串：长度(u16) + 内容
                int n = u16();
                return new String(raw(n), GBK);
            }
        }

        /** ＜64＞ Unicode 字体名（剥离空尾）。 */
        String faceOnly() throws JedException {
            // Always consumes exactly 64 bytes (32 UTF-16 units), cut at the first NUL and
            // trimmed.
            String s = new String(raw(64), UTF16LE);
            int z = s.indexOf('\0');
            return (z >= 0 ? s.substring(0, z) : s).trim();
        }

        /** 读 LOGFONT 并覆写到 Sym。 */
        void logfont(Sym s) throws JedException {
            // Field order follows the LOGFONT layout; only height, weight, italic, charset and
            // face are kept.
            s.height = i32();   // lfHeight
            i32();              // lfWidth
            i32();              // lfEscapement
            i32();              // lfOrientation
            s.weight = i32();   // lfWeight
            s.italic = u8();
            u8(); // underline
            u8(); // strikeout
            s.charset = u8();
            u8(); // outprecision
            u8(); // clipprecision
            u8(); // quality
            u8(); // pitchfamily
            String name = new String(raw(64), UTF16LE); // Unicode 字体名
            int z = name.indexOf('\0');
            s.face = (z >= 0 ? name.substring(0, z) : name).trim();
            // An empty name becomes the fixed default face, so face is never null or empty after a
            // LOGFONT.
            if (s.face.isEmpty()) s.face = "EvvoRix";
        }
    }
}
