/*
 * Drives MainActivity under Robolectric to check score playback, both the timed highlight of a
 * .jed score and the synthesized sound of a .jedp score. A shared audio listener collects the PCM
 * each AudioTrack writes, one buffer per track in the order the tracks first write. While hold is
 * set, it stalls the writing thread after its first chunk, so each test sees exactly one second of
 * sound per player. activeAfterChunk waits for a given number of tracks and then draws the view,
 * so the highlight is read at a known playback position.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** Each track's PCM; while hold is set, a writer stops after its first one-second chunk. */
    private final List<AudioTrack> tracks = new ArrayList<>();
    /**
     * Kept index-aligned with tracks: the buffer at index i holds the bytes of tracks.get(i).
     */
    private final List<ByteArrayOutputStream> pcm = new ArrayList<>();
    /**
     * Volatile because the test thread clears it while audio threads spin on it in the listener.
     */
    private volatile boolean hold = true;
    /**
     * Runs on the audio writing thread, so the lock guards the lists against activeAfterChunk
     * polling them from the test thread.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
        synchronized (pcm) {
            if (!tracks.contains(track)) { tracks.add(track); pcm.add(new ByteArrayOutputStream()); }
            pcm.get(tracks.indexOf(track)).write(bytes, 0, bytes.length);
        }
        // The 3 s cap lets a held writer return on its own even if a test never clears hold.
        long deadline = System.currentTimeMillis() + 3000;
        while (hold && System.currentTimeMillis() < deadline) Thread.yield();
    };

    @Before public void listen() { ShadowAudioTrack.addAudioDataListener(listener); }
    /**
     * Clearing hold releases any writer still spinning, and removing the listener keeps later
     * tests from recording into these lists.
     */
    @After public void release() { hold = false; ShadowAudioTrack.removeAudioDataListener(listener); }

    /**
     * Looks only at fields declared on the object's runtime class, not on its superclasses;
     * ScoreViewTest uses it too.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Exact 320x400 measure and layout, then a draw into a bitmap, so the view's drawing code runs
     * and updates its highlight state.
     */
    static void draw(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 320, 400);
        v.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
    }

    /** Waits for the n-th track's first chunk, then draws the view at the player's position. */
    private int[] activeAfterChunk(MainActivity a, int n) throws Exception {
        // Polls every 5 ms for up to 5 s; on timeout it still draws, and the assertion then fails
        // on the state found. n counts tracks, not chunks, so n = 2 waits for a second player.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (pcm) { if (pcm.size() >= n) break; }
            Thread.sleep(5);
        }
        draw(a.jedpView);
        return (int[]) field(a.jedpView, "activeRects");
    }

    private MainActivity scale() throws Exception {
        return MainActivityTest.start(MainActivityTest.resource("scale.jedp"));
    }

    @Test
    public void jedPlayHighlightsInTurnAndResumesWhereItPaused() throws Exception {
        // The .jed score is timed by the main looper, so idling the looper advances it without
        // real sound.
        MainActivity a = MainActivityTest.start(MainActivityTest.resource("score.jed"));
        List<Sym> syms = a.scoreView.getDocument().syms;
        MainActivityTest.button(a, "播放").performClick();
        assertTrue(a.scoreView.isPlaying());
        // 60000 / 90 = 666 ms per beat, so 700 ms is past the first symbol's beat and within the
        // second's.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);   // one beat at 90 bpm is 666 ms
        draw(a.scoreView);
        assertSame(syms.get(1), field(a.scoreView, "highlightedSym"));
        MainActivityTest.button(a, "暂停").performClick();
        // Two idle seconds while paused must not move playback, so after resuming, another 700 ms
        // lands on the third symbol.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        MainActivityTest.button(a, "播放").performClick();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        draw(a.scoreView);
        assertSame(syms.get(2), field(a.scoreView, "highlightedSym"));
        // Played to the end, the button reads 播放 again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        draw(a.scoreView);
        assertTrue(!a.scoreView.isPlaying());
        MainActivityTest.button(a, "播放");
    }

    @Test
    public void jedpPlaysSoundAndTheHighlightFollowsThePlayer() throws Exception {
        MainActivity a = scale();
        MainActivityTest.button(a, "播放").performClick();
        assertTrue(a.jedpView.isPlaying());
        // One second of sound is written: the notes sounding then are the third note's.
        assertArrayEquals(new int[] {2}, activeAfterChunk(a, 1));
        // The seek bar counts milliseconds: one written second puts it at 1000.
        assertEquals(1000, a.seekBar.getProgress());
        // The stalled writer has put out only its first chunk, so this buffer holds that one
        // chunk.
        assertEquals(44100, pcm.get(0).size());
        // A peak above 1000 shows the chunk holds audible sound, not silence.
        assertTrue(PianoSynthTest.peak(pcm.get(0).toByteArray()) > 1000);
        // Released before pausing so the stalled writer can return and the player can be torn
        // down.
        hold = false;
        MainActivityTest.button(a, "暂停").performClick();
        assertNull(a.player);
        assertTrue(!a.jedpView.isPlaying());
        // Played to the end, the button reads 播放 again.
        MainActivityTest.button(a, "播放").performClick();
        while (!a.player.isRenderDone()) Thread.sleep(5);
        draw(a.jedpView);
        assertNull(a.player);
        MainActivityTest.button(a, "播放");
    }

    @Test
    public void soundStopsWhenTheActivityPauses() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(MainActivityTest.resource("scale.jedp")))).setup();
        // hold is released right after play, so pausing does not wait on a stalled writer.
        MainActivityTest.button(c.get(), "播放").performClick();
        hold = false;
        c.pause();
        assertNull(c.get().player);
        assertTrue(!c.get().jedpView.isPlaying());
        MainActivityTest.button(c.get(), "播放");
    }

    @Test
    public void seekWhileSoundingGoesOnFromTheNewPlace() throws Exception {
        MainActivity a = scale();
        MainActivityTest.button(a, "播放").performClick();
        activeAfterChunk(a, 1);
        // Setting progress from code does not call the touch callbacks, so onStopTrackingTouch is
        // invoked by hand to make the seek happen.
        a.seekBar.setProgress(2000);
        shadowOf(a.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(a.seekBar);
        // From 2000 ms one more second is written: at 3000 ms the seventh note sounds.
        assertArrayEquals(new int[] {6}, activeAfterChunk(a, 2));
        assertTrue(a.jedpView.isPlaying());
    }

    @Test
    public void tempoAndTransposeGoOnWithTheNewValues() throws Exception {
        MainActivity a = scale();
        // Pressed before play, so the first player already runs at the faster tempo.
        MainActivityTest.button(a, "快").performClick();
        MainActivityTest.button(a, "播放").performClick();
        // A second of sound at 1.25 times the speed reaches 1250 ms: the third note.
        assertArrayEquals(new int[] {2}, activeAfterChunk(a, 1));
        JedAudioPlayer first = a.player;
        MainActivityTest.button(a, "升调").performClick();
        // Transposing replaces the running player with a new one, which is why the next chunk is
        // awaited as the second track.
        assertNotSame(first, a.player);
        assertEquals(1, a.jedpView.getTranspose());
        // The label now shows both the tempo and the transpose.
        MainActivityTest.button(a, "速度 1.25  移调 +1");
        // The new sound goes on from 1250 ms: a second later it is at 2500 ms, the sixth note.
        assertArrayEquals(new int[] {5}, activeAfterChunk(a, 2));
    }

    @Test
    public void pageButtonsTurnPages() throws Exception {
        MainActivity a = scale();
        // The page label reads current/total, here page 1 of 2, and changes with the page buttons.
        MainActivityTest.button(a, "1/2");
        MainActivityTest.button(a, "下页").performClick();
        assertEquals(2, a.jedpView.currentPage());
        MainActivityTest.button(a, "2/2");
        MainActivityTest.button(a, "上页").performClick();
        assertEquals(1, a.jedpView.currentPage());
    }
}
