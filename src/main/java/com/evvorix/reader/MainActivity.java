package com.evvorix.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** 阅读器入口：顶部一排控件，下面是 .jed 文档或 .jedp 乐谱包的阅读视图。 */
public class MainActivity extends Activity {
    private static final int REQUEST_OPEN = 1;

    ScoreView scoreView;
    JedpView jedpView;
    private Metrics metrics;
    private Button orientationButton;
    private int orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout bar = new LinearLayout(this);
        Button open = new Button(this);
        open.setText("打开");
        open.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_OPEN));
        bar.addView(open);
        orientationButton = new Button(this);
        orientationButton.setOnClickListener(v -> setOrientation((orientation + 1) % 3));
        bar.addView(orientationButton);

        scoreView = new ScoreView(this, null);
        metrics = Metrics.load(getAssets());
        scoreView.attach(metrics, Typeface.createFromAsset(getAssets(), "EvvoRix.ttf"));
        jedpView = new JedpView(this, null);
        jedpView.setVisibility(View.GONE);
        FrameLayout reader = new FrameLayout(this);
        reader.addView(scoreView);
        reader.addView(jedpView);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(reader, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        orientation = ViewPref.load(this);
        applyOrientation();
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            open(intent.getData());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OPEN && resultCode == RESULT_OK && data != null && data.getData() != null) {
            open(data.getData());
        }
    }

    /** 按内容区分：zip（"PK" 开头）为 .jedp 乐谱包，其余按 .jed 文档解压解析。 */
    void open(Uri uri) {
        try {
            byte[] bytes;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                bytes = bo.toByteArray();
            }
            if (bytes.length >= 2 && bytes[0] == 'P' && bytes[1] == 'K') {
                JedpScore score = JedpScore.load(new ByteArrayInputStream(bytes));
                jedpView.setScore(score);
                setTitle(score.title);
                show(jedpView, scoreView);
            } else {
                JedDoc doc = JedFormat.parse(new Lzari(bytes).decompress());
                LayoutResult layout = LayoutEngine.layout(doc, metrics, 0);
                scoreView.setDocument(doc, layout, doc.contentWidth());
                show(scoreView, jedpView);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage() != null ? e.getMessage() : e.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void show(View shown, View hidden) {
        shown.setVisibility(View.VISIBLE);
        hidden.setVisibility(View.GONE);
    }

    private void setOrientation(int o) {
        orientation = o;
        ViewPref.save(this, o);
        applyOrientation();
    }

    private void applyOrientation() {
        orientationButton.setText("方向：" + ViewPref.label(orientation));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        setRequestedOrientation(ViewPref.toActivityOrientation(
                ViewPref.resolve(orientation, dm.widthPixels, dm.heightPixels)));
    }
}
