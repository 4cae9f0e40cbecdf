package com.evvorix.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/** A custom-drawn score reader: pages are bitmaps, the notation currently sounding is
 *  highlighted in time, and pinch-zoom / pan are supported. */
class JedpView extends View {

    // Translucent fill + saturated outline so the staff stays readable through the highlight.
    private final Paint bgPaint = new Paint();
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint hlFill = new Paint();
    private final Paint hlStroke = new Paint();

    private JedpScore score;
    private float zoom = 1f;
    private float scrollX, scrollY;            // in zoomed content pixels
    private float speed = 1f;
    private int transpose = 0;                 // semitones -12..12
    private boolean playing;
    private long playAnchorMs;                 // position when play started / last paused
    private long playAnchorUptime;
    private int[] activeRects = new int[0];

    // Auto-follow state.
    private long lastUserScrollMs;             // uptime of last manual pan/zoom (pauses auto-follow)
    private long lastDiagMs;                   // throttle for rect-placement diagnostics
    private static final long USER_GRACE_MS = 1200;
    private boolean userPanned;                // user has manually panned this play (don't auto-center)
    private boolean zoomedToFit;               // initial fit-to-width done

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /** Optional precise time source. When set, playback position comes from it
     *  instead of the wall-clock anchor. */
    interface Clock { long positionMs(); }
    private Clock clock;

    /** Host callbacks for playback. */
    interface OnPlaybackListener { void onPlaybackTick(long positionMs); void onPlaybackEnd(); }
    interface OnUserTouchListener { void onUserTouch(); }

    private OnPlaybackListener listener;
    private OnUserTouchListener touchListener;

    // Keep decoded pages for only a few neighbours so large scores never hold every page at once.
    private static final int MAX_CACHED_PAGES = 3;
    /** Pages kept: three, or as many as one frame shows, so no page drawn this frame is evicted. */
    private int cachedPages = MAX_CACHED_PAGES;
    /**
     * Access-ordered map, so every get() counts as a use. A put beyond cachedPages entries evicts
     * the least recently drawn page and recycles its bitmap. A bitmap handed out earlier must not
     * be drawn after a later page has evicted it.
     */
    private final LinkedHashMap<Integer, Bitmap> pageCache =
            new LinkedHashMap<Integer, Bitmap>(4, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> e) {
                    if (size() > cachedPages) {
                        Bitmap old = e.getValue();
                        if (old != null && !old.isRecycled()) old.recycle();
                        return true;
                    }
                    return false;
                }
            };

    JedpView(Context c, AttributeSet a) {
        super(c, a);
        bgPaint.setColor(0xFFF2F2F2);          // light gray behind the pages
        hlFill.setColor(0x40FFC71F); hlFill.setStyle(Paint.Style.FILL); hlFill.setAntiAlias(true);
        hlStroke.setColor(0xFFFF3B30); hlStroke.setStyle(Paint.Style.STROKE); hlStroke.setAntiAlias(true); hlStroke.setStrokeJoin(Paint.Join.ROUND);
        setFocusable(true);

        scaleDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                applyZoom(zoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            // Returning true here is what lets the detector deliver the scroll events that follow.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) { return false; }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Multi-pointer moves are left to the scale detector so pinch and pan don't both
                // move the view.
                if (e2.getPointerCount() > 1) return true;          // two-finger gesture = pinch
                // A manual pan pauses auto-follow briefly and hands the view to the user.
                lastUserScrollMs = SystemClock.uptimeMillis();
                userPanned = true;
                scrollX += dx; scrollY += dy;
                clampScroll(); invalidate(); return true;
            }
        });
    }

    void setScore(JedpScore s) {
        score = s;
        zoomedToFit = false;
        userPanned = false;
        scrollX = 0;
        scrollY = 0;
        playing = false;
        playAnchorMs = 0;
        activeRects = new int[0];
        pageCache.clear();
        // Zoom resets only for a non-null score; the fit then runs again at the next layout or
        // draw.
        if (s != null) zoom = 1f;
        requestLayout(); invalidate();
    }

    JedpScore getScore() { return score; }
    void setOnPlaybackListener(OnPlaybackListener l) { this.listener = l; }
    void setOnUserTouchListener(OnUserTouchListener l) { this.touchListener = l; }

    private float contentW() { return score == null ? 0 : score.pageW; }
    private float contentH() { return score == null ? 0 : (float) score.pageH * score.pages; }

    /** Once per width, fit the page width to the view (capped at 100%). */
    private void fitToWidthIfNeeded() {
        if (zoomedToFit || score == null || getWidth() <= 0) return;
        // Set before fitting, so later draws keep any user zoom until the width changes or a new
        // score arrives.
        zoomedToFit = true;

        // Fits the width less 8 px, clamped to 0.2..1. Example: view 1080, pageW 2000 gives 0.536.
        // A pageW of 0 gives infinity, which clamps to 1.
        zoom = Math.min(1f, Math.max(0.2f, (getWidth() - 8f) / contentW()));
        clampScroll();
    }

    /** Max zoom factor. */
    private static final float MAX_ZOOM = 4f;

    /** Anchor (focus) is in VIEW pixels; content doesn't drift under the fingers. */
    private void applyZoom(float nz, float anchorX, float anchorY) {
        float old = zoom;
        zoom = Math.max(0.2f, Math.min(MAX_ZOOM, nz));
        // A zoom already at its limit returns here, so it neither takes manual control nor moves
        // the scroll.
        if (zoom == old) return;
        lastUserScrollMs = SystemClock.uptimeMillis();
        userPanned = true;  // zooming also takes manual control
        float f = zoom / old;
        // This keeps the content point under the anchor fixed. Example: scroll 100, anchor 200,
        // zoom 1 to 2 gives (100+200)*2-200 = 400. Content x 300 is still at screen x 200, since
        // (400+200)/2 = 300.
        scrollX = (scrollX + anchorX) * f - anchorX;
        scrollY = (scrollY + anchorY) * f - anchorY;
        clampScroll();
        invalidate();
        Log.i("JedpView", "zoom " + trim(old) + " -> " + trim(zoom)
                + " focus=" + (int) anchorX + "," + (int) anchorY
                + " scroll=" + (int) scrollX + "," + (int) scrollY);
    }

    /** Deterministic zoom hook: runs the pinch code path without a second finger. */
    void setZoomForTest(float z) {
        // Before layout there is no centre to anchor on, so only the clamp is applied.
        if (getWidth() <= 0 || getHeight() <= 0) {
            zoom = Math.max(0.2f, Math.min(MAX_ZOOM, z));
            clampScroll();
            invalidate();
            return;
        }
        applyZoom(z, getWidth() * 0.5f, getHeight() * 0.5f);
        // Refresh the active rectangles and log their screen placement after the zoom.
        activeRects = findActiveRects(playAnchorMs);
        logHighlightPlacement("zoomTest");
    }

    private static String trim(float value) {
        return String.valueOf(Math.round(value * 100f) / 100f);
    }

    private void clampScroll() {
        // The maximum is 0 when the content is narrower or shorter than the view; letterboxX then
        // centres it horizontally.
        float maxX = Math.max(0, contentW() * zoom - getWidth());
        float maxY = Math.max(0, contentH() * zoom - getHeight());
        scrollX = Math.max(0, Math.min(maxX, scrollX));
        scrollY = Math.max(0, Math.min(maxY, scrollY));
    }

    /** The same horizontal dead space used by onDraw's translate(), so the
     *  diagnostic mapping matches what is drawn. */
    private float letterboxX() {
        float contentWidthPx = contentW() * zoom;
        // Example: view 1080 with scaled content 800 gives 140 px on each side.
        return contentWidthPx < getWidth() ? (getWidth() - contentWidthPx) * 0.5f : 0f;
    }

    private void logHighlightPlacement(String label) {
        if (score == null || getWidth() <= 0 || activeRects.length == 0) return;
        StringBuilder sb = new StringBuilder(label)
                .append(" view=").append(getWidth()).append('x').append(getHeight())
                .append(" zoom=").append(trim(zoom))
                .append(" scroll=").append((int) scrollX).append(',').append((int) scrollY)
                .append(" offX=").append((int) letterboxX());
        for (int i = 0; i < Math.min(4, activeRects.length); i++) {
            int ri = activeRects[i];
            int pg = score.rectPage[ri];
            float sx = score.rectX[ri] * zoom - scrollX + letterboxX();
            // Pages are 1-based and stacked vertically; rect coordinates are relative to their own
            // page.
            float sy = ((float) (pg - 1) * score.pageH + score.rectY[ri]) * zoom - scrollY;
            sb.append(" | ").append(ri)
              .append(" screen=").append((int) sx).append(',').append((int) sy)
              .append(' ').append(Math.round(score.rectW[ri] * zoom))
              .append('x').append(Math.round(score.rectH[ri] * zoom));
        }
        Log.i("JedpView", sb.toString());
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change re-runs the fit-to-width.
        if (w != oldw) zoomedToFit = false;
        fitToWidthIfNeeded();
        clampScroll();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastUserScrollMs = SystemClock.uptimeMillis();
            // A touch-down alone restarts the grace window, even with no movement.
            if (touchListener != null) touchListener.onUserTouch();
        }
        scaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);
        // Always true, so ACTION_DOWN is consumed and later pointers keep arriving here.
        return true;   // keep receiving the stream so pinch isn't stolen
    }

    // ---- rendering ----

    private Bitmap pageBitmap(int pageNum) {
        Bitmap b = pageCache.get(pageNum);
        // A recycled cached bitmap counts as a miss and is decoded again.
        if (b != null && !b.isRecycled()) return b;     // LRU hit
        if (score == null) return null;
        Bitmap decoded = score.decodePage(pageNum);
        if (decoded != null) pageCache.put(pageNum, decoded);   // LRU-evicting store
        return decoded;
    }

    // ---- playback ----

    boolean isPlaying() { return playing; }

    /** Start playback from the beginning, following the given clock. */
    void playWithClock(Clock c) {
        if (score == null) return;
        clock = c;
        playing = true;
        userPanned = false;
        lastUserScrollMs = 0;
        // Unlike play(), this always restarts at 0.
        playAnchorMs = 0;
        playAnchorUptime = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    void play() {
        if (score == null) return;
        clock = null;
        // Play resumes from the anchor, but restarts from 0 when already at or past the end.
        if (playAnchorMs >= score.totalMs) playAnchorMs = 0;
        playing = true;
        userPanned = false;
        lastUserScrollMs = 0;  // begin follow immediately when playback starts
        playAnchorUptime = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    void pause() {
        // The position is read while playing is still true. currentMs returns the stale anchor
        // once playing is false, so these two steps cannot be swapped.
        if (playing) playAnchorMs = currentMs();
        playing = false;
        clock = null;
        invalidate();
    }

    void seekTo(long ms) {
        long max = score == null ? 0 : score.totalMs;
        // Clamped to 0..totalMs. Re-anchoring lets wall-clock playback continue from the new
        // position.
        playAnchorMs = Math.max(0, Math.min(max, ms));
        playAnchorUptime = SystemClock.uptimeMillis();
        if (!playing && score != null) {
            activeRects = findActiveRects(playAnchorMs);
            userPanned = false;  // a seek re-engages following until the user pans again
            Log.i("JedpView", "seekTo " + playAnchorMs + "ms rects=" + activeRects.length
                    + " scrollBefore=" + (int) scrollX + "," + (int) scrollY);
            scrollHighlightIntoView(false);
            logHighlightPlacement("seek->" + playAnchorMs);
        }
        invalidate();
    }

    private void scrollHighlightIntoView(boolean animate) {
        if (score == null) return;
        float vw = getWidth(), vh = getHeight();
        if (activeRects.length == 0 || vw <= 0 || vh <= 0) return;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < activeRects.length; i++) {
            int ri = activeRects[i];
            int pg = score.rectPage[ri];
            if (pg < 1) continue;
            float x0 = score.rectX[ri] * zoom;
            float x1 = (score.rectX[ri] + score.rectW[ri]) * zoom;
            float y0 = ((float) (pg - 1) * score.pageH + score.rectY[ri]) * zoom;
            float y1 = y0 + score.rectH[ri] * zoom;
            if (x0 < minX) minX = x0;
            if (x1 > maxX) maxX = x1;
            if (y0 < minY) minY = y0;
            if (y1 > maxY) maxY = y1;
        }
        // Every active rect had no page, so there is no box to show.
        if (minX > maxX || minY > maxY) return;
        // The highlight is kept between 12% and 55% of the view width, and between 22% and 78% of
        // its height.
        float leftMargin = 0.12f * vw, rightMargin = 0.55f * vw;
        float topMargin = 0.22f * vh, bottomMargin = 0.78f * vh;
        boolean contentVisible = minX >= scrollX && maxX <= scrollX + vw
                && minY >= scrollY && maxY <= scrollY + vh;
        float targetX, targetY;
        if (!animate) {
            // Jump (seek): centre the highlight horizontally, slightly above centre vertically.
            targetY = (minY + maxY) * 0.5f - vh * 0.4f;
            targetX = (minX + maxX) * 0.5f - vw * 0.5f;
        } else {
            // Auto-follow stands down for 1200 ms after any touch-down, pan or zoom.
            if (SystemClock.uptimeMillis() - lastUserScrollMs < USER_GRACE_MS) return;
            // After a manual pan, follow playback only if the highlight left the viewport.
            if (userPanned && contentVisible) return;
            targetX = scrollX;
            targetY = scrollY;
            if (maxX - minX >= vw) {
                targetX = minX;   // wider than the viewport: show its left part
            } else if (minX < scrollX + leftMargin) targetX = minX - leftMargin;
            else if (maxX > scrollX + rightMargin) targetX = maxX - rightMargin;
            if (maxY - minY >= vh) {
                targetY = minY;   // taller than the viewport: show its top
            } else if (minY < scrollY + topMargin) targetY = minY - topMargin;
            else if (maxY > scrollY + bottomMargin) targetY = maxY - bottomMargin;
        }
        float maxScrollY = Math.max(0, contentH() * zoom - vh);
        float maxScrollX = Math.max(0, contentW() * zoom - vw);
        targetY = Math.max(0, Math.min(maxScrollY, targetY));
        targetX = Math.max(0, Math.min(maxScrollX, targetX));
        // Easing happens only while the whole highlight is on screen; otherwise the view snaps
        // straight to the target. Each frame moves 30% of the gap, or 50% when the gap exceeds a
        // full viewport.
        if (animate && contentVisible) {
            // Ease toward the target while the highlight is still on screen.
            float deltaY = targetY - scrollY;
            float deltaX = targetX - scrollX;
            // Below half a pixel the view settles exactly, so easing cannot go on forever in
            // sub-pixel steps.
            if (Math.abs(deltaY) < 0.5f && Math.abs(deltaX) < 0.5f) {
                scrollX = targetX;
                scrollY = targetY;
                return;
            }
            float factorY = Math.abs(deltaY) > vh ? 0.5f : 0.3f;
            float factorX = Math.abs(deltaX) > vw ? 0.5f : 0.3f;
            scrollY += deltaY * factorY;
            scrollX += deltaX * factorX;
            if (Math.abs(targetY - scrollY) < 1f) scrollY = targetY;
            if (Math.abs(targetX - scrollX) < 1f) scrollX = targetX;
            clampScroll();
            return;
        }
        scrollX = targetX;
        scrollY = targetY;
        clampScroll();
    }

    /** Current playback position in ms. */
    long positionMs() { return currentMs(); }

    private long currentMs() {
        // When paused, the anchor wins even if a clock is still set.
        if (!playing) return playAnchorMs;
        // Prefer the precise clock when one is driving playback.
        if (clock != null) return clock.positionMs();
        return playAnchorMs + (long) ((SystemClock.uptimeMillis() - playAnchorUptime) * speed);
    }

    void setSpeed(float s) {
        // Freeze at current position, change rate going forward.
        long now = currentMs();
        // The rate is clamped to 0.25..2 and scales elapsed uptime only.
        speed = Math.max(0.25f, Math.min(2f, s));
        if (playing) { playAnchorMs = now; playAnchorUptime = SystemClock.uptimeMillis(); }
    }
    float getSpeed() { return speed; }

    /** Transpose by semitones, clamped to -12..12. */
    void setTranspose(int semitones) {
        transpose = Math.max(-12, Math.min(12, semitones));
    }
    int getTranspose() { return transpose; }

    /** Resolve the rects to highlight at time {@code ms}: by span coverage when the
     *  score has spans, otherwise by per-note timing. */
    private int[] findActiveRects(long ms) {
        // Assumes a non-null score. Span coverage takes priority whenever any span exists.
        if (score.spanCount() > 0) return findActiveBySpan(ms);
        return findActiveByNote(ms);
    }

    // Every span covering ms yields its rect.
    private int[] findActiveBySpan(long ms) {
        int n = score.spanCount();
        // binary search: last span with t <= ms
        int lo = 0, hi = n - 1, best = -1;
        // Requires spanT sorted ascending. best stays -1 when ms is before the first span.
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (score.spanT[mid] <= ms) { best = mid; lo = mid + 1; } else hi = mid - 1;
        }
        if (best < 0) return EMPTY;
        // rects whose span covers ms; walk back over a 20 s lookback window
        int[] found = new int[64];
        int fc = 0;
        // Walks back from the last started span and collects at most 64 rects. The first span
        // starting more than 20 s before ms is still checked, then the walk stops, so a longer
        // span that began earlier is not found.
        for (int i = best; i >= 0 && fc < 64; i--) {
            long t = score.spanT[i];
            if (ms >= t && ms < score.spanE[i]) {
                int ri = score.spanIdx[i];
                // Out-of-range rect indices are skipped.
                if (ri >= 0 && ri < score.rectCount()) { found[fc++] = ri; }
            }
            if (ms - t > 20000) break;
        }
        if (fc == 0) return EMPTY;
        int[] out = new int[fc]; System.arraycopy(found, 0, out, 0, fc); return out;
    }

    // Per-note map for scores without span coverage.
    private int[] findActiveByNote(long ms) {
        int n = score.noteCount();
        if (n == 0) return EMPTY;
        int lo = 0, hi = n - 1, best = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (score.noteT[mid] <= ms) { best = mid; lo = mid + 1; } else hi = mid - 1;
        }
        if (best < 0) return EMPTY;
        int[] found = new int[32];
        int fc = 0;
        // Relies on noteT being ascending. The walk stops at a note that ended more than 4 s
        // before ms, and at 32 results.
        for (int i = best; i >= 0 && fc < 32; i--) {
            // Widened to long so a large start plus duration cannot overflow int.
            long end = (long) score.noteT[i] + score.noteD[i];
            if (end <= ms) {
                if (ms - end > 4000) break;
                continue;
            }
            int ri = score.noteI[i];
            if (ri < 0 || ri >= score.rectCount()) continue;
            found[fc++] = ri;
        }
        if (fc == 0) return EMPTY;
        int[] out = new int[fc]; System.arraycopy(found, 0, out, 0, fc); return out;
    }

    private static final int[] EMPTY = new int[0];

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        if (score == null) return;

        fitToWidthIfNeeded();          // fit once the width is known

        // advance playback
        if (playing) {
            long ms = currentMs();
            // At the end, position returns to 0 and the highlight clears; the extra invalidate
            // redraws that idle state.
            if (ms >= score.totalMs) {
                playing = false;
                playAnchorMs = 0;
                activeRects = EMPTY;
                // Back at the start for replay.
                if (listener != null) { listener.onPlaybackEnd(); }
                invalidate();
            } else {
                // Rects are refreshed before following, so the scroll targets this tick's notes
                // before anything is drawn.
                activeRects = findActiveRects(ms);
                followHighlight();         // keep the active notes in view each tick
                diagLog(ms);               // periodic placement diagnostic
                if (listener != null) listener.onPlaybackTick(ms);
                postInvalidateOnAnimation();
            }
        } else {
            // While paused, the highlight still tracks the anchor, so seeks and score changes show
            // up on the next draw.
            activeRects = findActiveRects(playAnchorMs);
        }

        canvas.save();
        // Translate comes before scale, so scroll and letterbox stay in screen pixels.
        canvas.translate(-scrollX + letterboxX(), -scrollY);
        canvas.scale(zoom, zoom);

        // page window for culling
        float topPx = scrollY / zoom, botPx = (scrollY + getHeight()) / zoom;
        int p0 = 1 + (int) (topPx / score.pageH);
        int p1 = 1 + (int) (botPx / score.pageH);
        int first = Math.max(1, Math.min(score.pages, p0));
        int last = Math.max(1, Math.min(score.pages, p1));
        cachedPages = Math.max(MAX_CACHED_PAGES, last - first + 1);
        for (int p = first; p <= last; p++) {
            Bitmap b = pageBitmap(p);
            if (b != null) canvas.drawBitmap(b, 0, (float) (p - 1) * score.pageH, bmpPaint);
        }

        // highlight the rects currently sounding
        for (int i = 0; i < activeRects.length; i++) {
            int ri = activeRects[i];
            int pg = score.rectPage[ri];
            if (pg < 1) continue;
            float y = (float) (pg - 1) * score.pageH;
            RectF r = new RectF(score.rectX[ri], y + score.rectY[ri],
                                score.rectX[ri] + score.rectW[ri],
                                y + score.rectY[ri] + score.rectH[ri]);
            canvas.drawRect(r, hlFill);
            // The canvas is scaled, so the width is divided by zoom. At zoom 2 the outline is 1.1
            // content px, which is still 2.2 screen px.
            hlStroke.setStrokeWidth(2.2f / zoom); // keep outline width constant at any zoom
            canvas.drawRect(r, hlStroke);
        }
        canvas.restore();
    }

    /** Once-per-second diagnostic of the highlight's screen placement during playback. */
    private void diagLog(long ms) {
        // Throttled in playback time, not wall time; a jump back logs at once.
        if (ms >= lastDiagMs && ms - lastDiagMs < 1000) return;
        lastDiagMs = ms;
        logHighlightPlacement("t=" + ms);
    }

    /** Eased scroll toward the sounding notes, standing down while the user pans/zooms. */
    private void followHighlight() { scrollHighlightIntoView(true); }

    void gotoPage(int page) {
        if (score == null) return;
        page = Math.max(1, Math.min(score.pages, page));
        // Scroll is in zoomed pixels, so the page offset is multiplied by zoom.
        scrollY = (float) (page - 1) * score.pageH * zoom;
        scrollX = 0;
        clampScroll();
        invalidate();
    }

    int currentPage() {
        if (score == null || score.pageH <= 0 || zoom <= 0) return 1;
        // The page is taken from the view's top edge and clamped to 1..pages.
        return Math.max(1, Math.min(score.pages,
                1 + (int) (scrollY / zoom / score.pageH)));
    }
}
