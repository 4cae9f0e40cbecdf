/*
 * Checks ViewPref's orientation setting in Robolectric's shared preferences. Stored or saved
 * values outside the known range load as AUTO, although saving still counts as a user choice. AUTO
 * resolves to landscape or portrait from a width and height.
 */
package com.evvorix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPrefTest {
    @Test
    public void storedValuesOutOfRangeFallBackToAuto() {
        Context c = RuntimeEnvironment.getApplication();
        // Each test starts with empty preferences, so no choice is recorded yet.
        assertFalse(ViewPref.hasUserChoice(c));
        c.getSharedPreferences("view", Context.MODE_PRIVATE).edit().putInt("orientation", 7).apply();
        assertEquals(ViewPref.AUTO, ViewPref.load(c));
        // An out-of-range value is still saved and marks a choice, but it loads as AUTO.
        ViewPref.save(c, 9);
        assertEquals(ViewPref.AUTO, ViewPref.load(c));
        assertTrue(ViewPref.hasUserChoice(c));
    }

    @Test
    public void autoResolvesByWidthAndHeight() {
        assertEquals(ViewPref.LANDSCAPE, ViewPref.resolve(ViewPref.AUTO, 800, 600));
        // A square size gives portrait, as does a zero height.
        assertEquals(ViewPref.PORTRAIT, ViewPref.resolve(ViewPref.AUTO, 600, 600));
        assertEquals(ViewPref.PORTRAIT, ViewPref.resolve(ViewPref.AUTO, 800, 0));
        // An explicit choice is kept whatever the size.
        assertEquals(ViewPref.PORTRAIT, ViewPref.resolve(ViewPref.PORTRAIT, 800, 600));
    }
}
