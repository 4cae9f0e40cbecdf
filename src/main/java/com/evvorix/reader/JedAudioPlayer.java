/*
 * Plays score audio by streaming PCM that PianoSynth renders in one-second chunks on a background
 * thread into a streaming AudioTrack. It also reports the score time for the sound now playing.
 * The constructor fixes the start sample and creates the track. start launches the writer, and
 * positionMs maps the track's playback head back to score time. stop ends the writer, silences the
 * track and releases it, after which the object cannot be restarted.
 */
package com.evvorix.reader;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * 渲染乐谱音符 PCM 并用 {@link AudioTrack} 播放。
 *
 * <p>后台线程用 {@link PianoSynth} 分块合成 PCM 并写入 AudioTrack；
 * 按 AudioTrack 播放头换算出「源乐谱时间」。</p>
 */
class JedAudioPlayer implements JedpView.Clock {
    private static final String TAG = "JedAudio";

    private final PianoSynth synth;
    private final int totalSamples;
    private final long startSample;

    private final AudioTrack track;
    private Thread writer;
    private volatile boolean running;
    private volatile boolean finished;

    @SuppressWarnings("deprecation")
    JedAudioPlayer(PianoSynth synth, long startMs) {
        this.synth = synth;
        this.totalSamples = synth.totalSamples();
        // Clamped to [0, totalSamples], so a startMs past the end makes the writer loop exit at
        // once.
        this.startSample = Math.max(0, Math.min(synth.scoreMsToSamples(startMs), totalSamples));
        int minBuf = AudioTrack.getMinBufferSize(PianoSynth.SR, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // At least twice the platform minimum and never below 44100 bytes; if getMinBufferSize
        // returns a negative error code, 44100 is used.
        int bufBytes = Math.max(minBuf * 2, 44100);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, PianoSynth.SR,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufBytes, AudioTrack.MODE_STREAM);
        Log.i(TAG, "AudioTrack state=" + track.getState() + " buf=" + bufBytes + " start=" + startMs
                + " total=" + totalSamples / (float) PianoSynth.SR + "s");
    }

    /** 启动合成与写入线程并开始出声。 */
    void start() {
        // Without an initialized track, nothing is started and no writer thread exists.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack 初始化失败");
            return;
        }
        running = true;
        finished = false;
        track.play();

        writer = new Thread(() -> {
            // Mono at PianoSynth.SR samples per second, so one chunk holds one second.
            short[] chunk = new short[PianoSynth.SR]; // 1 秒一块
            long s = startSample;
            try {
                while (running && s < totalSamples) {
                    // The last chunk is shorter: 2.5 s remaining yields chunks of SR, SR, then
                    // SR/2 samples.
                    int want = (int) Math.min(chunk.length, totalSamples - s);
                    synth.render(s, chunk, want);
                    // 阻塞写入，直到写完或停止
                    int off = 0;
                    while (off < want && running) {
                        int w = track.write(chunk, off, want - off);
                        // In stream mode write blocks and may accept only part of the data; a
                        // non-positive result (error, or the track paused and flushed by stop)
                        // abandons this chunk.
                        if (w <= 0) break;
                        off += w;
                    }
                    // Advances by the full chunk even if writing broke off early.
                    s += want;
                }
            } catch (Exception e) {
                Log.e(TAG, "合成/写入失败", e);
            }
            // Set on normal end, on stop and after an exception alike.
            finished = true;
        }, "jed-synth");
        writer.start();
    }

    /** 当前源乐谱时间 ms（由 AudioTrack 播放头换算）。 */
    @Override
    public long positionMs() {
        if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) return 0;
        // Counts frames played since play(); mono makes frames equal samples, and the track only
        // ever received samples from startSample on.
        int head = track.getPlaybackHeadPosition();
        if (head < 0) head = 0;
        long samples = startSample + head;
        return synth.samplesToScoreMs(samples);
    }

    /**
     * running is cleared only by stop, so this becomes true only after stop and once rendering has
     * ended.
     */
    boolean isFinished() { return finished && !running; }

    /** 渲染线程已写完（缓冲尾巴仍可能在播）。 */
    boolean isRenderDone() { return finished; }

    void stop() {
        running = false;
        // 暂停 + 清掉队列里未播的尾巴，停顿立即静音
        try {
            // AudioTrack.flush discards queued data only while paused or stopped, hence pause
            // first.
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.pause();
                track.flush();
            }
        } catch (Exception ignored) {}
        // 等写入线程退出（join 限时）
        if (writer != null) {
            // Waits at most 800 ms; the track is stopped and released afterwards even if the
            // writer is still running.
            try { writer.join(800); } catch (InterruptedException ignored) {}
            writer = null;
        }
        try {
            track.stop();
            track.release();
        } catch (Exception ignored) {}
    }
}
