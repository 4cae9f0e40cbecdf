/*
 * Supplies glyph sizes, font TM heights and average character widths for Sym font descriptions.
 * load fills three maps once from the metrics.json asset, keyed by GlyphMetrics.key of face,
 * height, weight, italic and charset. Each lookup tries those maps first. On a miss, heights are
 * estimated from |height| times a ratio. Missing glyphs are measured with a shared Paint and
 * cached per font key and string. Instances come from load, which also sets the symbol typeface
 * that measurement relies on.
 */
package com.evvorix.reader;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** 字形度量表实现: 字形几何 + 字体 TM 度量。 */
 final class Metrics implements GlyphMetrics {
    private static final String TAG = "JedMetrics";

    /** 非符号字体: Paint 字号 = |height| / 该比例。 */
    static final float TEXT_TM_RATIO = 1.1171875f;

    /** key -> (int codepoint -> {宽, 高}) 字形几何 */
    private final HashMap<String, HashMap<Integer, int[]>> glyphs = new HashMap<>();
    /** key -> tm_height */
    private final HashMap<String, Integer> tmHeight = new HashMap<>();
    /** key -> 平均字符格宽度 */
    private final HashMap<String, Integer> aveWidth = new HashMap<>();

    // 度量表未命中时估算 tm_height 用的比例
    static final float WYSIWYG_SYMBOL_RATIO = 1.25f;
    /**
     * Used only to estimate tm_height, unlike TEXT_TM_RATIO, which sets Paint size. Example:
     * height -32 estimates tm_height 33.
     */
    private static final float WYSIWYG_TEXT_RATIO   = 33f / 32f;

    // 未命中度量表时的兜底测量与缓存
    private final Paint probe = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Grows by one entry per distinct font key and string measured, and entries are never removed.
     */
    private final HashMap<String, int[]> fallbackCache = new HashMap<>();
    private Typeface symbolTypeface;

    /** 从 assets 加载 metrics.json, 始终返回非空对象。 */
    static Metrics load(AssetManager am) {
        Metrics m = new Metrics();
        // Set before the JSON parsing, so it is assigned even when the later try block fails.
        m.symbolTypeface = Typeface.createFromAsset(am, "EvvoRix.ttf");
        try {
            byte[] b = readAll(am.open("metrics.json"));
            JSONObject root = new JSONObject(new String(b, "UTF-8"));
            JSONArray fonts = root.getJSONArray("fonts");
            for (int i = 0; i < fonts.length(); i++) {
                JSONObject f = fonts.getJSONObject(i);
                String face = f.getString("face");
                int height = f.getInt("height");
                // Missing weight and italic default to 0 and charset to 1, and the key must be
                // built the same way the lookups build it.
                String k = GlyphMetrics.key(face, height,
                        f.optInt("weight"), f.optInt("italic"), f.optInt("charset", 1));
                HashMap<Integer, int[]> gMap = new HashMap<>();
                JSONObject gs = f.getJSONObject("glyphs");
                Iterator<String> it = gs.keys();
                while (it.hasNext()) {
                    String code = it.next();
                    JSONArray xy = gs.getJSONArray(code);
                    // Glyph keys are hex code strings, so "41" is stored as 65.
                    gMap.put(Integer.parseInt(code, 16), new int[]{xy.getInt(0), xy.getInt(1)});
                }
                m.glyphs.put(k, gMap);
                JSONObject tm = f.getJSONObject("tm");
                m.tmHeight.put(k, tm.getInt("height"));
                // Without aveCharWidth, the average width is half the tm height, e.g. 32 gives 16.
                m.aveWidth.put(k, tm.optInt("aveCharWidth", tm.getInt("height") / 2));
            }
            Log.i(TAG, "度量表加载完成: " + m.glyphs.size() + " 个字体组合");
        } catch (Exception e) {
            Log.w(TAG, "metrics.json 读取失败, 全部走兜底度量", e);
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    public int tmHeightOf(Sym s) {
        String k = GlyphMetrics.key(s.face, s.height, s.weight, s.italic, s.charset);
        Integer h = tmHeight.get(k);
        if (h != null) return h;
        // 未命中度量表: 按字号和比例估算 tm_height
        boolean symbol = isSymbolFace(s.face);
        float ratio = symbol ? WYSIWYG_SYMBOL_RATIO : WYSIWYG_TEXT_RATIO;
        // Example: text face height -20 gives round(20.625) = 21, a symbol face gives 25, and
        // height 0 is raised to 1.
        return Math.max(1, Math.round(Math.abs(s.height) * ratio));
    }

    @Override
    public int aveCharWidthOf(Sym s) {
        String k = GlyphMetrics.key(s.face, s.height, s.weight, s.italic, s.charset);
        Integer w = aveWidth.get(k);
        if (w != null) return w;
        // Both values may be estimates here, since tmHeightOf can itself fall back to a ratio.
        return tmHeightOf(s) / 2;   // 回落兜底(未命中度量表 无字宽数据)
    }

    /** 符号字体(EvvoRix.ttf)的识别: 字体名为空, 或以 evvorix 开头(不区分大小写)。 */
    static boolean isSymbolFace(String face) {
        // Null or blank names count as the symbol face, and the lower-casing uses the default
        // locale.
        return face == null || face.trim().isEmpty()
                || face.toLowerCase().startsWith("evvorix");
    }

    /** 只查度量表的原始字形几何, 无兜底; 未命中返回 null。 */
    int[] rawGlyph(Sym s, String ch) {
        // Only single UTF-16 units can match, so a surrogate pair returns null.
        if (ch == null || ch.length() != 1) return null;
        HashMap<Integer, int[]> gm = glyphs.get(GlyphMetrics.key(s.face, s.height, s.weight, s.italic, s.charset));
        return gm == null ? null : gm.get((int) ch.charAt(0));
    }

    @Override
    public int[] get(Sym s, String ch) {
        String k = GlyphMetrics.key(s.face, s.height, s.weight, s.italic, s.charset);
        // 单码点 查度量表
        if (ch.length() == 1) {
            HashMap<Integer, int[]> gm = glyphs.get(k);
            if (gm != null) {
                int[] g = gm.get((int) ch.charAt(0));
                if (g != null) return g;
            }
        }
        // 兜底: 按 Sym 的字号实测宽度并缓存
        String ck = k + "#" + ch;
        int[] c = fallbackCache.get(ck);
        if (c == null) {
            c = measureFallback(s, ch);
            fallbackCache.put(ck, c);
        }
        return c;
    }

    /** 度量表中没有的字符: 用 measureText 量宽, 高取 tm_height; 宽为 0 时取字号一半。 */
    private int[] measureFallback(Sym s, String ch) {
        int th = tmHeightOf(s);
        float ts = textSizeFor(s);                   // 换算成 Paint 用的字号
        boolean symbol = isSymbolFace(s.face);       // 符号字体走 EvvoRix.ttf, 其余走系统字体
        probe.setTypeface(symbol ? symbolTypeface : Typeface.DEFAULT);
        probe.setTextSize(ts);
        // An empty string yields {0, tm_height}, and that result is cached too.
        int cw = ch.isEmpty() ? 0 : Math.round(probe.measureText(ch));
        // Example: size 20 with zero measured width gives width 10.
        if (cw <= 0 && !ch.isEmpty()) cw = Math.max(1, Math.round(probe.getTextSize() * 0.5f));
        return new int[]{cw, th};
    }

    /** Sym → Paint 字号(像素): |height| 除以对应比例, 最小为 1。 */
    float textSizeFor(Sym s) {
        boolean symbol = isSymbolFace(s.face);
        float ratio = symbol ? WYSIWYG_SYMBOL_RATIO : TEXT_TM_RATIO;
        float sz = Math.abs(s.height) / ratio;
        // Very small or zero heights are clamped so setTextSize never receives less than 1.
        return sz < 1f ? 1f : sz;
    }
}
