/*
 * Draws a parsed score's symbols and text boxes onto a white canvas at a user-set zoom and scroll
 * offset, and steps a highlight through the symbols as playback time advances. attach supplies the
 * metrics and symbol typeface, and setDocument supplies the document and layout; until all three
 * are present only the background is drawn. setDocument also gives each symbol a start time and
 * length. play and pause drive a clock based on system uptime, and each frame of onDraw reads that
 * clock, moves the highlight and asks for the next frame. Pinch and drag gestures change zoom and
 * scroll, and every change goes through clampScroll.
 */
package com.evvorix.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/** The score rendering / playback view with pan and pinch-zoom. */
class ScoreView extends View {
    /**
     * Set together by setDocument; contentHeight and onDraw treat either being null as an empty
     * view.
     */
    private JedDoc doc;
    private LayoutResult layout;
    /**
     * Written only by attach; while metrics is null, onDraw stops after painting the background.
     */
    private Metrics metrics;
    private Typeface symbolTypeface;

    /**
     * Unzoomed content px; clampScroll multiplies it by zoom to get the horizontal scroll limit.
     */
    private int contentWidth = 851;
    /**
     * Only written by setZoom, which clamps it to 0.4–6.
     */
    private float zoom = 1f;
    private float scrollX, scrollY; // content px offset

    // paints allocated once
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint hlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint();

    /**
     * Sum of every timed symbol's duration; once the clock reaches it, onDraw ends playback.
     */
    private long totalMs;
    private boolean playing;
    private long playStartOffsetMs; // playback start offset within the piece
    /**
     * Uptime at the last play(); currentMs adds the time elapsed since then to the saved offset.
     */
    private long playStartUptime;
    private JedpView.OnPlaybackListener listener;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    ScoreView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        bgPaint.setColor(0xFFFFFFFF);
        hlPaint.setColor(0x33FF3B30);
        textPaint.setColor(0xFF000000); // 符号一律纯黑
        boxPaint.setColor(0xFF000000);
        setFocusable(true);

        scaleDetector = new ScaleGestureDetector(ctx,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // The scale factor is relative to the previous gesture event, so it
                        // multiplies the current zoom instead of replacing it.
                        setZoom(zoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(ctx,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float dx, float dy) {
                        scrollX += dx; // 双向滚动：左右 + 上下
                        scrollY += dy;
                        // dx and dy are the finger's movement since the previous event in screen
                        // px, so adding them moves the content opposite to the finger.
                        clampScroll();
                        invalidate();
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true here is what makes the detector go on to report onScroll
                        // for the rest of the gesture.
                        return true;
                    }
                });
    }

    void attach(Metrics m, Typeface sym) {
        metrics = m;
        symbolTypeface = sym;
    }

    void setDocument(JedDoc d, LayoutResult lr, int contentWidth) {
        doc = d;
        layout = lr;
        this.contentWidth = contentWidth;
        // The old offsets may lie outside the new content's limits, so they are reset instead of
        // kept.
        scrollX = scrollY = 0;
        highlightedSym = null;
        buildTimeline();
        invalidate();
    }

    int getContentWidth() { return contentWidth; }

    JedDoc getDocument() { return doc; }

    void setOnPlaybackListener(JedpView.OnPlaybackListener l) { this.listener = l; }

    /**
     * Lays the symbols end to end in document order: each one lasts one beat at its own tempo,
     * while line breaks are skipped and get no time. Example: speeds 0, 60, 240 give 500, 1000 and
     * 250 ms, so starts of 0, 500 and 1500 and a totalMs of 1750.
     */
    private void buildTimeline() {
        if (doc == null) return;
        long t = 0;
        for (Sym s : doc.syms) {
            if (s.isEnter() || s.isEnterExt()) continue;
            // Zero or negative speed falls back to 120 bpm, which also keeps the division below
            // from dividing by zero.
            int bpm = s.speed > 0 ? s.speed : 120;
            long dur = 60000L / bpm;
            s.startMs = t;
            s.durMs = dur;
            t += dur;
        }
        totalMs = t;
    }

    // ---- playback ----
    void play() {
        if (doc == null) return;
        // Playback resumes from the saved offset only while a note is highlighted; otherwise it
        // restarts at 0. The offset is read before playing is set, while currentMs still returns it.
        playStartOffsetMs = highlightedSym != null ? currentMs() : 0;
        playing = true;
        playStartUptime = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    /**
     * Saving the position lets a later play() resume from here, as long as a highlight is showing.
     */
    void pause() {
        if (playing) playStartOffsetMs = currentMs();
        playing = false;
        invalidate();
    }

    boolean isPlaying() {
        return playing;
    }

    private long currentMs() {
        // When stopped, the clock stays frozen at the saved offset.
        if (!playing) return playStartOffsetMs;
        return playStartOffsetMs + (SystemClock.uptimeMillis() - playStartUptime);
    }

    /**
     * The focus point (fx, fy) is in screen px; the scroll is adjusted so the content under it
     * stays put. Example: zoom 1→2, scrollX 100, fx 50: the content point at 150 goes to 300, so
     * scrollX becomes 250 and it stays 50 px from the left edge.
     */
    void setZoom(float z, float fx, float fy) {
        float old = zoom;
        zoom = Math.max(0.4f, Math.min(6f, z));
        if (old != zoom) {
            // keep focal point stable
            scrollX = (scrollX + fx) * (zoom / old) - fx;
            scrollY = (scrollY + fy) * (zoom / old) - fy;
            clampScroll();
            invalidate();
        }
    }

    private float contentHeight() {
        if (doc == null || layout == null) return 0;
        // Example: a page height of 1000, 3 pages and zoom 1.5 give 4500 px.
        int p = Math.max(1, layout.pages);
        int pgH = doc.sbEnd[1] - doc.sbOrg[1] + doc.sbMargin[3] + doc.sbMargin[1];
        // 页高 × 页数，至少一页
        int h = Math.max(pgH, p * pgH);
        return h * zoom;
    }

    private void clampScroll() {
        // Zoomed content minus view size; content smaller than the view gives a limit of 0, which
        // pins it to the top-left.
        float maxX = Math.max(0, contentWidth * zoom - getWidth());
        float maxY = Math.max(0, contentHeight() - getHeight());
        scrollX = Math.max(0, Math.min(maxX, scrollX));
        scrollY = Math.max(0, Math.min(maxY, scrollY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // A new view size changes both limits, so the current offsets are clamped again.
        clampScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors receive every event, so a two-finger gesture can zoom and pan at the same
        // time.
        scaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Painted before the transform, so it fills the screen regardless of scroll and zoom.
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        if (doc == null || layout == null || metrics == null) return;

        // keep animating while playing
        if (playing) {
            long now = currentMs();
            // At the end, playback stops and rewinds to 0, and the host hears of it. The last
            // highlight is left in place.
            if (now >= totalMs) {
                playing = false;
                playStartOffsetMs = 0;
                if (listener != null) listener.onPlaybackEnd();
            } else {
                highlightAt(now);
                postInvalidateOnAnimation();
            }
        }

        canvas.save();
        // Translate first, then scale, so a content point p lands on screen at p*zoom - scroll,
        // the same mapping used by setZoom and clampScroll.
        canvas.translate(-scrollX, -scrollY);
        canvas.scale(zoom, zoom);

        // The visible window in unzoomed content px, used to skip symbols and boxes that lie
        // entirely off screen.
        float viewTop = scrollY / zoom, viewBot = (scrollY + getHeight()) / zoom;
        float viewLeft = scrollX / zoom, viewRight = (scrollX + getWidth()) / zoom;

        for (Sym s : doc.syms) {
            // A zero or negative glyph width is skipped here, which also keeps the stretch factor
            // below from dividing by zero.
            if (s.isEnter() || s.isEnterExt() || s.cx <= 0) continue;
            if (s.drawRect[3] < viewTop || s.drawRect[1] > viewBot
                    || s.drawRect[2] < viewLeft || s.drawRect[0] > viewRight) continue;
            if (s.text == null || s.text.isEmpty()) continue;

            if (s == highlightedSym) {
                canvas.drawRect(s.drawRect[0], s.drawRect[1], s.drawRect[2], s.drawRect[3], hlPaint);
            }

            boolean sym = Metrics.isSymbolFace(s.face);
            textPaint.setTypeface(sym ? symbolTypeface : Typeface.DEFAULT);
            textPaint.setTextSize(metrics.textSizeFor(s));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The glyph sits on the rect's bottom edge with its descent above it.
            float baseline = s.drawRect[3] - fm.descent;
            // 容器比字形宽时，以基线左端为锚点横向拉伸(scaleY=1)
            int rectW = s.drawRect[2] - s.drawRect[0];
            if (rectW > s.cx) {
                canvas.save();
                // Example: a 40 px wide rect holding a glyph with cx 20 gives sx 2.
                float sx = (float) rectW / s.cx;
                canvas.scale(sx, 1f, s.drawRect[0], baseline);
                canvas.drawText(s.text, s.drawRect[0], baseline, textPaint);
                canvas.restore();
            } else {
                canvas.drawText(s.text, s.drawRect[0], baseline, textPaint);
            }
        }

        // 文本框(<Box>)：按框原位居中渲染，字号由框字高推得
        for (Box b : doc.boxes) {
            if (b.text == null || b.text.isEmpty()) continue;
            int bl = b.rect[0], bt = b.rect[1], br = b.rect[2], bb = b.rect[3];
            if (br <= bl || bb <= bt) continue;
            if (bb < viewTop || bt > viewBot || br < viewLeft || bl > viewRight) continue;
            boolean sym = Metrics.isSymbolFace(b.face);
            boxPaint.setTypeface(sym ? symbolTypeface : Typeface.DEFAULT);
            // The box's character height is converted to a text size through the metrics ratio for
            // its kind of face; the floor of 1 keeps a zero height drawable.
            float ts = Math.abs(b.height) / (sym ? Metrics.WYSIWYG_SYMBOL_RATIO : Metrics.TEXT_TM_RATIO);
            boxPaint.setTextSize(Math.max(1f, ts));
            float bw = boxPaint.measureText(b.text);
            // Centers the measured text width inside the box horizontally.
            float x = (bl + br) / 2f - bw / 2f;
            // Ascent is negative, so this puts the middle of the ascent–descent band on the box's
            // vertical center.
            float mbase = (bt + bb) / 2f - (boxPaint.ascent() + boxPaint.descent()) / 2f;
            float boxH = bb - bt;
            // 单个符号字形且框明显高于字号：按 ascent→descent 纵向拉伸到框高
            if (b.text.length() == 1 && sym && boxH > ts * 1.15f) {
                float glyphH = boxPaint.descent() - boxPaint.ascent();
                canvas.save();
                // Pivot at the box top, with the ascent there, so a scale of boxH/glyphH maps
                // ascent→descent onto the box height.
                canvas.scale(1f, boxH / glyphH, x, bt);
                canvas.drawText(b.text, x, bt - boxPaint.ascent(), boxPaint);
                canvas.restore();
            } else {
                canvas.drawText(b.text, x, mbase, boxPaint);
            }
        }

        canvas.restore();

        // auto-scroll during playback
        if (playing && highlightedSym != null) {
            // Runs after restore, so y is in screen px; the comparison is with the highlight's top
            // edge.
            float y = highlightedSym.drawRect[1] * zoom - scrollY;
            if (y < 0 || y > getHeight() - 80) {
                // Example: with a 1000 px tall view, the highlighted symbol is brought to 350 px
                // from the top.
                scrollY = Math.max(0, highlightedSym.drawRect[1] * zoom - getHeight() * 0.35f);
                clampScroll();
                invalidate();
            }
        }
    }

    /**
     * Set by highlightAt during playback and kept after playback stops; a new document clears it.
     */
    private Sym highlightedSym;

    /**
     * A linear scan that takes the first symbol whose half-open interval [startMs, startMs+durMs)
     * holds ms, and redraws only when the result differs.
     */
    private void highlightAt(long ms) {
        Sym found = null;
        for (Sym s : doc.syms) {
            // Symbols that never got a time keep startMs at -1 and are excluded.
            if (s.startMs >= 0 && ms >= s.startMs && ms < s.startMs + s.durMs) {
                found = s;
                break;
            }
        }
        if (found != highlightedSym) {
            highlightedSym = found;
            invalidate();
        }
    }
}
