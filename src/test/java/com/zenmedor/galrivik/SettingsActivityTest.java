/*
 * Opens the settings screen from the main activity's menu and checks that its preferences change
 * what GalrivikUtils reads back. A click on the dynamic-background row turns that setting from on
 * to off. Choosing the first fade entry moves the fade duration from 1500 to 500 ms.
 */
package com.zenmedor.galrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.galrivik.media.GalrivikUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsMenuOpensThePreferencesThePlayerReads() throws Exception {
        RunningService.start();
        GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // The settings activity is built from the very intent the menu click produced.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertTrue(GalrivikUtils.isDynamicBackground(settings));
        // The preference list's rows follow preference order, so the order value serves as the row
        // to click.
        int row = settings.findPreference("dynamic_background_value_bool").getOrder();
        settings.getListView().performItemClick(null, row, row);
        assertFalse(GalrivikUtils.isDynamicBackground(settings));

        // 1500 is the duration read before any fade choice is made.
        assertEquals(1500, GalrivikUtils.getFadeDuration(settings));
        ((ListPreference) settings.findPreference("fade_list")).setValueIndex(0);
        assertEquals(500, GalrivikUtils.getFadeDuration(settings));
    }
}
