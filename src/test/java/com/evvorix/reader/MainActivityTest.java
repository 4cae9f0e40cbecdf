/*
 * Starts MainActivity under Robolectric, either plainly or with a VIEW intent on a file, and
 * drives it through buttons and open(). Helpers find buttons by text, resolve classpath resources,
 * and write score packages to temporary files. Tests cover the picker round trip, the layout of a
 * .jed, showing a package, error toasts that keep the current document, and orientation modes kept
 * across launches.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static MainActivity start(File file) {
        // Without a file the activity starts with a MAIN intent and opens nothing.
        Intent intent = file == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static TextView button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches on contained text, ignoring case, so "方向" finds the button
        // labelled "方向：自动"; the first match is returned.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    static File resource(String name) throws Exception {
        // Names are looked up from the root of the test classpath.
        return new File(MainActivityTest.class.getResource("/" + name).toURI());
    }

    File jedp(String json, String... pages) throws Exception {
        File f = tmp.newFile();
        // The package bytes come from JedpScoreTest.zip, so page entries hold their names rather
        // than real images.
        Files.write(f.toPath(), JedpScoreTest.zip(json, pages));
        return f;
    }

    @Test
    public void openButtonPicksAFileAndOpensIt() throws Exception {
        MainActivity activity = start(null);
        assertEquals(View.VISIBLE, activity.scoreView.getVisibility());
        assertNull(activity.scoreView.getDocument());
        button(activity, "打开").performClick();
        // The picker intent is captured, and the next line returns score.jed as if the user had
        // chosen it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(resource("score.jed"))));
        // The document is only set once the result has gone through onActivityResult and open().
        assertEquals(21, activity.scoreView.getDocument().syms.size());
    }

    @Test
    public void viewIntentShowsJedDocumentLaidOut() throws Exception {
        MainActivity activity = start(resource("score.jed"));
        JedDoc doc = activity.scoreView.getDocument();
        assertEquals("小星星", doc.boxes.get(0).text);
        // The content width, 600, is what the document reports through contentWidth().
        assertEquals(600, activity.scoreView.getContentWidth());
        Sym first = doc.syms.get(0), nextRow = doc.syms.get(9);
        assertEquals(20, first.rect[0]);
        // The first symbol sits at x 20 with a width taken from metrics.json.
        assertEquals(16, first.cx);  // metrics.json's width for the digits
        assertEquals(2, nextRow.row);
        // Symbol 10 starts row 2, one row of 40 below the first.
        assertEquals(first.rect[1] + 40, nextRow.rect[1]);
        assertEquals(View.GONE, activity.jedpView.getVisibility());
    }

    @Test
    public void viewIntentShowsScorePackageAndItsTitle() throws Exception {
        MainActivity activity = start(jedp("{\"format\":\"jedp-score\",\"title\":\"Scale\",\"pages\":2,"
                + "\"pageW\":600,\"pageH\":800,\"totalMs\":1000}", "p1.png", "p2.png"));
        assertEquals("Scale", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.jedpView.getVisibility());
        assertEquals(View.GONE, activity.scoreView.getVisibility());
        JedpScore score = activity.jedpView.getScore();
        assertEquals(2, score.pages);
        assertNotNull(score.pagePng[0]);
        assertNotNull(score.pagePng[1]);
    }

    @Test
    public void brokenFilesShowTheirMessageAndKeepWhatWasOpen() throws Exception {
        MainActivity activity = start(resource("score.jed"));
        JedDoc doc = activity.scoreView.getDocument();
        File tooShort = tmp.newFile();
        Files.write(tooShort.toPath(), new byte[] {1, 2});
        // Two bytes that are not "PK" go down the .jed path, and the decoder's message reaches the
        // toast.
        activity.open(Uri.fromFile(tooShort));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("文件太短"));
        // A zip without score.json goes down the package path and fails in JedpScore.load.
        activity.open(Uri.fromFile(jedp(null, "p1.png")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("score.json"));
        // Neither failure replaced or hid the document opened at launch.
        assertSame(doc, activity.scoreView.getDocument());
        assertEquals(View.VISIBLE, activity.scoreView.getVisibility());
    }

    @Test
    public void orientationButtonCyclesSavesAndApplies() {
        MainActivity activity = start(null);
        TextView b = button(activity, "方向");
        assertEquals("方向：自动", b.getText().toString());
        b.performClick();
        assertEquals("方向：横向", b.getText().toString());
        // Mode 1 asks for landscape from the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        b.performClick();
        assertEquals("方向：纵向", b.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // A fresh launch reads the mode saved by the last click.
        MainActivity restarted = start(null);
        assertEquals("方向：纵向", button(restarted, "方向").getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, restarted.getRequestedOrientation());
        // The third click wraps from mode 2 back to the automatic mode.
        b.performClick();
        assertEquals("方向：自动", b.getText().toString());
        // AUTO resolves by the screen's sides: the default screen is taller than wide.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }
}
