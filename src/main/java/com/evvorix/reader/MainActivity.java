/*
 * Builds a reader screen with three rows of controls above a frame that stacks two reader views,
 * of which only one is visible at a time. open() reads the chosen file into memory and checks its
 * first bytes: a zip goes to JedpScore and jedpView, and anything else goes through Lzari,
 * JedFormat and LayoutEngine into scoreView. Playback and the seek bar are shared by both views
 * through one listener. For a score package, a JedAudioPlayer built from the bundled sound font
 * drives the view's clock, and a non-null player is the sign that sound is playing. Speed,
 * transpose and seek changes made while sound plays stop the player and build a new one from the
 * current position.
 */
package com.evvorix.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 阅读器入口：顶部几排控件，下面是 .jed 文档或 .jedp 乐谱包的阅读视图。 */
public class MainActivity extends Activity {
    /**
     * Sent with the file picker and checked in onActivityResult, so other results are ignored.
     */
    private static final int REQUEST_OPEN = 1;

    /**
     * Package-visible, so tests in the same package read these two views directly.
     */
    ScoreView scoreView;
    JedpView jedpView;
    /**
     * Loaded once in onCreate and reused by every layout in open().
     */
    private Metrics metrics;
    private Button orientationButton, playButton;
    private TextView pageLabel, toneLabel;
    SeekBar seekBar;
    /**
     * One of three view modes, cycled 0, 1, 2, 0 by the orientation button and saved through
     * ViewPref.
     */
    private int orientation;
    /**
     * Stays null when piano.sf2 fails to load; playJedp then plays the score view without sound.
     */
    private Sf2Font font;
    /**
     * Non-null only while synthesized sound plays; onPause, the seek bar and changeWhileSounding
     * test this to tell whether sound is on.
     */
    JedAudioPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout bar = new LinearLayout(this);
        // The chosen file comes back in onActivityResult under REQUEST_OPEN.
        button(bar, "打开", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_OPEN));
        // Wraps round: from mode 2, (2 + 1) % 3 gives 0.
        orientationButton = button(bar, "", v -> setOrientation((orientation + 1) % 3));
        playButton = button(bar, "播放", v -> togglePlay());
        button(bar, "上页", v -> turnPage(-1));
        button(bar, "下页", v -> turnPage(1));
        LinearLayout tone = new LinearLayout(this);
        // Speed moves in steps of 0.25 and transpose in steps of 1; each button passes zero for
        // the other value.
        button(tone, "慢", v -> changeTone(-0.25f, 0));
        button(tone, "快", v -> changeTone(0.25f, 0));
        button(tone, "降调", v -> changeTone(0, -1));
        button(tone, "升调", v -> changeTone(0, 1));
        toneLabel = new TextView(this);
        tone.addView(toneLabel);
        LinearLayout position = new LinearLayout(this);
        pageLabel = new TextView(this);
        position.addView(pageLabel);
        seekBar = new SeekBar(this);
        // Width 0 with weight 1 makes the seek bar fill the row space left beside the page label.
        position.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int ms, boolean fromUser) {
                // fromUser keeps the tick listener's own setProgress from seeking back. Without
                // sound the view follows the thumb at once; with sound the seek waits for release,
                // so the player is not rebuilt on every step of a drag.
                if (fromUser && player == null) jedpView.seekTo(ms);
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            // While sound plays, it goes on from where the thumb is let go.
            @Override public void onStopTrackingTouch(SeekBar b) {
                if (player != null) changeWhileSounding(() -> jedpView.seekTo(b.getProgress()));
            }
        });

        scoreView = new ScoreView(this, null);
        metrics = Metrics.load(getAssets());
        // The same metrics are used later by LayoutEngine, so drawn glyphs and laid-out positions
        // agree.
        scoreView.attach(metrics, Typeface.createFromAsset(getAssets(), "EvvoRix.ttf"));
        jedpView = new JedpView(this, null);
        jedpView.setVisibility(View.GONE);
        // One listener serves both views: each tick moves the seek bar, in milliseconds, and
        // refreshes the page label.
        JedpView.OnPlaybackListener playback = new JedpView.OnPlaybackListener() {
            @Override public void onPlaybackTick(long positionMs) {
                seekBar.setProgress((int) positionMs);
                showPage();
            }
            @Override public void onPlaybackEnd() {
                // Dropping the player at the end keeps later speed or seek changes from starting
                // sound again.
                stopSound();
                showPlaying(false);
            }
        };
        jedpView.setOnPlaybackListener(playback);
        scoreView.setOnPlaybackListener(playback);
        try (InputStream in = getAssets().open("piano.sf2")) {
            font = Sf2Font.load(in);
        } catch (IOException e) {
            Log.w("MainActivity", "piano.sf2 读取失败, 乐谱包无声播放", e);
        }
        // Both views sit in one FrameLayout; which one is visible decides what jedpOpen() and the
        // play button act on.
        FrameLayout reader = new FrameLayout(this);
        reader.addView(scoreView);
        reader.addView(jedpView);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(tone);
        root.addView(position);
        // Height 0 with weight 1 gives the reader all the height left below the three control
        // rows.
        root.addView(reader, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // The saved mode is restored before applyOrientation sets the button label and the
        // requested orientation.
        orientation = ViewPref.load(this);
        applyOrientation();
        showTone();
        Intent intent = getIntent();
        // Launched to view a file, the activity opens it at once; other launches start empty.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            open(intent.getData());
        }
    }

    private Button button(LinearLayout row, String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        // Both minimum widths are cleared so each button shrinks to its text and a whole row fits.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setOnClickListener(l);
        row.addView(b);
        return b;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only synthesized sound is stopped here; the check on player skips this when nothing is
        // sounding.
        if (player != null) {
            pauseJedp();
            showPlaying(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without data leave the open document as it is.
        if (requestCode == REQUEST_OPEN && resultCode == RESULT_OK && data != null && data.getData() != null) {
            open(data.getData());
        }
    }

    /** 按内容区分：zip（"PK" 开头）为 .jedp 乐谱包，其余按 .jed 文档解压解析。 */
    void open(Uri uri) {
        try {
            // The whole file is read into memory because the zip check and both decoders work on
            // the full byte array.
            byte[] bytes = Metrics.readAll(getContentResolver().openInputStream(uri));
            // A file starting with 'P','K' is taken as a zip package; a file shorter than two
            // bytes falls to the .jed branch, whose decoder refuses it.
            if (bytes.length >= 2 && bytes[0] == 'P' && bytes[1] == 'K') {
                // Loading happens before stopPlaying and before any view changes, so a failed load
                // leaves the current document and playback untouched.
                JedpScore score = JedpScore.load(new ByteArrayInputStream(bytes));
                stopPlaying();
                jedpView.setScore(score);
                setTitle(score.title);
                // The seek bar range is the score's length in milliseconds, so progress values are
                // positions in milliseconds.
                seekBar.setMax(score.totalMs);
                seekBar.setProgress(0);
                show(jedpView, scoreView);
            } else {
                JedDoc doc = JedFormat.parse(new Lzari(bytes).decompress());
                LayoutResult layout = LayoutEngine.layout(doc, metrics, 0);
                stopPlaying();
                scoreView.setDocument(doc, layout, doc.contentWidth());
                // The title goes back to the app's label, replacing a title left by an earlier
                // score package.
                setTitle(getApplicationInfo().loadLabel(getPackageManager()));
                show(scoreView, jedpView);
            }
            // After a .jed opens, this clears the page label, because showPage shows pages only
            // for a package.
            showPage();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage() != null ? e.getMessage() : e.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void show(View shown, View hidden) {
        shown.setVisibility(View.VISIBLE);
        hidden.setVisibility(View.GONE);
    }

    private boolean jedpOpen() {
        // Visibility is the only record of which kind of document is open.
        return jedpView.getVisibility() == View.VISIBLE;
    }

    private void togglePlay() {
        if (jedpOpen()) {
            if (jedpView.isPlaying()) pauseJedp(); else playJedp();
            // The label is set from the state after the toggle, so it stays right even when play
            // did not start.
            showPlaying(jedpView.isPlaying());
        } else {
            if (scoreView.isPlaying()) scoreView.pause(); else scoreView.play();
            showPlaying(scoreView.isPlaying());
        }
    }

    private void showPlaying(boolean playing) {
        playButton.setText(playing ? "暂停" : "播放");
    }

    /** 有音色库时按当前位置、速度和移调合成出声，由播放器的时钟带动视图；否则视图无声播放。 */
    private void playJedp() {
        if (font == null) {
            jedpView.play();
            return;
        }
        // The synth takes speed and transpose when it is built, so changing either means building
        // a new synth.
        PianoSynth synth = new PianoSynth(font, jedpView.getScore(), jedpView.getTranspose(), jedpView.getSpeed());
        // Sound starts from the view's current position, so resuming or seeking goes on from
        // there.
        player = new JedAudioPlayer(synth, jedpView.positionMs());
        player.start();
        // The view moves with the player's clock, which keeps the highlighting in step with the
        // sound.
        jedpView.playWithClock(player);
    }

    private void pauseJedp() {
        // The view is paused first, then the player is stopped and cleared.
        jedpView.pause();
        stopSound();
    }

    private void stopSound() {
        // Does nothing when no player exists, so it can be called whatever state playback is in.
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    private void stopPlaying() {
        // Stops both views before a new document replaces the old one.
        pauseJedp();
        scoreView.pause();
        showPlaying(false);
    }

    /** 出声时先停下，改完再从当前位置接着出声。 */
    private void changeWhileSounding(Runnable change) {
        // Read before pausing, because pauseJedp sets player to null.
        boolean sounding = player != null;
        if (sounding) pauseJedp();
        change.run();
        // playJedp builds a new synth, so the changed speed or transpose is heard from the current
        // position.
        if (sounding) playJedp();
    }

    private void changeTone(float speedStep, int transposeStep) {
        changeWhileSounding(() -> {
            jedpView.setSpeed(jedpView.getSpeed() + speedStep);
            jedpView.setTranspose(jedpView.getTranspose() + transposeStep);
        });
        showTone();
    }

    private void showTone() {
        // For speed 1.25 and transpose -1 the label reads "速度 1.25  移调 -1"; %+d shows a plus sign
        // on positive values.
        toneLabel.setText(String.format("速度 %.2f  移调 %+d", jedpView.getSpeed(), jedpView.getTranspose()));
    }

    private void turnPage(int step) {
        // Page bounds are left to gotoPage, which clamps the number to the score's pages.
        jedpView.gotoPage(jedpView.currentPage() + step);
        showPage();
    }

    private void showPage() {
        JedpScore score = jedpView.getScore();
        // Shows e.g. "2/3" while a package is open, and empty text for a .jed or when no score has
        // been loaded.
        pageLabel.setText(jedpOpen() && score != null ? jedpView.currentPage() + "/" + score.pages : "");
    }

    private void setOrientation(int o) {
        orientation = o;
        // Saved at once, so the next launch starts in the same mode.
        ViewPref.save(this, o);
        applyOrientation();
    }

    private void applyOrientation() {
        orientationButton.setText("方向：" + ViewPref.label(orientation));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For the automatic mode, resolve picks a fixed orientation from the screen's width and
        // height.
        setRequestedOrientation(ViewPref.toActivityOrientation(
                ViewPref.resolve(orientation, dm.widthPixels, dm.heightPixels)));
    }
}
