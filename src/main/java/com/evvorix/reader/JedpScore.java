/*
 * Loads a zipped score package in one pass, keeping score.json and the page images named
 * p<number>.png. It then checks the format tag and fills parallel int arrays for notes, rectangles
 * and spans from the JSON. Page PNG bytes are stored raw and decoded only when decodePage asks.
 * The count methods return 0 for arrays never filled.
 */
package com.evvorix.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 乐谱数据包：一个 .zip，含
 *   <ul>
 *     <li>score.json：时序音符（t/d/p/i/c）+ 矩形（rects）+ spans</li>
 *     <li>p{1..N}.png：各页图片</li>
 *   </ul>
 */
class JedpScore {
    String title = "";
    int pages;
    int pageW, pageH;
    int totalMs;

    /** 时序音符 parallel arrays。 */
    int[] noteT, noteD, noteP, noteI, noteC;
    /** 矩形 parallel arrays：第几页/x/y/宽/高。 */
    int[] rectPage, rectX, rectY, rectW, rectH;
    int[] spanIdx, spanT, spanE;

    /** 各页图片 PNG 字节（可能为 null）。 */
    byte[][] pagePng;

    /**
     * Null arrays mean nothing was loaded or the JSON had no such section.
     */
    int noteCount() { return noteT == null ? 0 : noteT.length; }
    int rectCount() { return rectPage == null ? 0 : rectPage.length; }
    int spanCount() { return spanT == null ? 0 : spanT.length; }

    /**
     * page is 1-based. Missing slots return null, and RGB_565 drops alpha to use 2 bytes per
     * pixel.
     */
    Bitmap decodePage(int page) {
        if (pagePng == null || page < 1 || page > pagePng.length) return null;
        byte[] png = pagePng[page - 1];
        if (png == null) return null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(png, 0, png.length, opt);
    }

    static JedpScore load(InputStream in) throws Exception {
        JedpScore s = new JedpScore();
        // Sorted, so lastKey is the highest page number.
        TreeMap<Integer, byte[]> pngs = new TreeMap<>();   // 页号 → PNG 字节
        byte[] json = null;

        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry e;
        byte[] buf = new byte[1 << 14];
        try {
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName();
                // Names are compared as full entry paths, so score.json inside a folder does not
                // match.
                if (e.isDirectory()) continue;
                if ("score.json".equals(name)) {
                    json = readAll(zis, buf);
                } else if (name.length() >= 6 && name.charAt(0) == 'p' && name.endsWith(".png")) {
                    int num = -1;
                    try { num = Integer.parseInt(name.substring(1, name.length() - 4)); }
                    catch (NumberFormatException ignore) {}
                    // A later duplicate page number replaces the earlier bytes.
                    if (num > 0) pngs.put(num, readAll(zis, buf));
                }
            }
        } finally {
            // Closing the zip stream also closes the InputStream passed in.
            zis.close();
        }
        // Checked only after the whole archive has been read.
        if (json == null) throw new IllegalStateException("包里没有 score.json，不是手机数据包");

        JSONObject j = new JSONObject(new String(json, "UTF-8"));
        String fmt = j.optString("format", "");
        if (!"jedp-score".equals(fmt)) {
            throw new IllegalStateException("不认识的数据包格式: " + fmt);
        }
        s.title = j.optString("title", "");
        s.pages = j.optInt("pages", 1);
        s.pageW = j.optInt("pageW", 1);
        s.pageH = j.optInt("pageH", 1);
        s.totalMs = j.optInt("totalMs", 0);

        JSONArray an = j.optJSONArray("notes");
        int n = an == null ? 0 : an.length();
        s.noteT = new int[n]; s.noteD = new int[n]; s.noteP = new int[n];
        s.noteI = new int[n]; s.noteC = new int[n];
        for (int i = 0; i < n; i++) {
            JSONObject o = an.getJSONObject(i);
            s.noteT[i] = o.optInt("t");
            s.noteD[i] = o.optInt("d");
            s.noteP[i] = o.optInt("p");
            // A missing instrument defaults to -1; other missing note fields become 0.
            s.noteI[i] = o.optInt("i", -1);
            s.noteC[i] = o.optInt("c");
        }
        JSONArray ar = j.optJSONArray("rects");
        int r = ar == null ? 0 : ar.length();
        s.rectPage = new int[r]; s.rectX = new int[r]; s.rectY = new int[r];
        s.rectW = new int[r]; s.rectH = new int[r];
        for (int i = 0; i < r; i++) {
            // Each rect is a five-element array; a shorter one makes getInt throw and aborts the
            // load.
            JSONArray o = ar.getJSONArray(i);
            s.rectPage[i] = o.getInt(0);
            s.rectX[i] = o.getInt(1);
            s.rectY[i] = o.getInt(2);
            s.rectW[i] = o.getInt(3);
            s.rectH[i] = o.getInt(4);
        }

        // 页图：数组长度取声明页数与最大页号中的较大者
        int top = Math.max(s.pages, pngs.isEmpty() ? 0 : pngs.lastKey());
        s.pagePng = new byte[top][];
        for (Map.Entry<Integer, byte[]> kv : pngs.entrySet()) {
            if (kv.getKey() >= 1 && kv.getKey() <= s.pagePng.length) {
                s.pagePng[kv.getKey() - 1] = kv.getValue();
            }
        }
        // pages now follows the array length but is at least 1; with no pages and no images it is
        // 1 while decodePage returns null.
        s.pages = Math.max(1, s.pagePng.length);

        JSONArray as = j.optJSONArray("spans");
        int m = as == null ? 0 : as.length();
        // With no spans the arrays stay null and spanCount is 0.
        if (m > 0) {
            s.spanIdx = new int[m]; s.spanT = new int[m]; s.spanE = new int[m];
            for (int i = 0; i < m; i++) {
                JSONArray o = as.getJSONArray(i);
                s.spanIdx[i] = o.getInt(0);
                s.spanT[i] = o.getInt(1);
                s.spanE[i] = o.getInt(2);
            }
        }
        return s;
    }

    private static byte[] readAll(InputStream zis, byte[] buf) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int n;
        while ((n = zis.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }
}
