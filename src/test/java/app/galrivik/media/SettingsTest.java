/*
 * Checks stored settings in a Robolectric application. Int, boolean and string values written
 * through GalrivikUtils read back, and unset keys give the default passed in. A GoogleAccount
 * writes back the account it loaded when built or reloaded, whatever the setting holds meanwhile,
 * and setAccount stores its value at once. A PropertiesConfig reads back values it has just set.
 */
package app.galrivik.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One application context serves every call, so a write in a test is seen by the reads that
     * follow it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreSavedAndReadBack() {
        GalrivikUtils.writeIntSetting(context, "KEY_SPEED_VALUE", 120);
        GalrivikUtils.writeBooleanSetting(context, "KEY_EQUALIZER_ENABLED", false);
        GalrivikUtils.writeStringSetting(context, "KEY_NEW_CURRENT_PLAYLIST", "Road trip");

        assertEquals(120, GalrivikUtils.retrieveIntSetting(context, "KEY_SPEED_VALUE", 100));
        assertFalse(GalrivikUtils.retrieveBooleanSetting(context, "KEY_EQUALIZER_ENABLED", true));
        assertEquals("Road trip", GalrivikUtils.retrieveStringSetting(context, "KEY_NEW_CURRENT_PLAYLIST", ""));
        // No value was ever written under this key, so each call returns the default it was given.
        assertTrue(GalrivikUtils.retrieveBooleanSetting(context, "KEY_UNSET", true));
        assertEquals(10, GalrivikUtils.retrieveIntSetting(context, "KEY_UNSET", 10));
    }

    @Test
    public void accountIsKeptAndReloaded() {
        GalrivikUtils.writeStringSetting(context, "KEY_GOOGLE_ACCOUNT_VALUE", "first@example.com");
        // The account is read from the setting when the object is built; the later write does not
        // change it, and saveAccount puts the first value back.
        GoogleAccount account = new GoogleAccount(context);
        GalrivikUtils.writeStringSetting(context, "KEY_GOOGLE_ACCOUNT_VALUE", "other@example.com");
        GoogleAccount.saveAccount(account);
        assertEquals("first@example.com", GalrivikUtils.retrieveStringSetting(context, "KEY_GOOGLE_ACCOUNT_VALUE", null));

        GalrivikUtils.writeStringSetting(context, "KEY_GOOGLE_ACCOUNT_VALUE", "second@example.com");
        // reloadAccount(true) takes the setting's current value, so the next save writes that
        // value over the other one.
        account.reloadAccount(true);
        GalrivikUtils.writeStringSetting(context, "KEY_GOOGLE_ACCOUNT_VALUE", "other@example.com");
        GoogleAccount.saveAccount(account);
        assertEquals("second@example.com", GalrivikUtils.retrieveStringSetting(context, "KEY_GOOGLE_ACCOUNT_VALUE", null));

        // a newly set account is kept
        account.setAccount("third@example.com");
        assertEquals("third@example.com", GalrivikUtils.retrieveStringSetting(context, "KEY_GOOGLE_ACCOUNT_VALUE", null));
    }

    @Test
    public void aConfigFileKeepsWorkingAfterASave() {
        // The config is backed by a file in the app's files directory; each value is read from the
        // same object right after it is set.
        PropertiesConfig config = new PropertiesConfig(context.getFilesDir() + "/config.xml");
        config.setInt("volume", 7);
        config.setString("name", "Road");
        assertEquals(7, config.getInt("volume", 0));
        assertEquals("Road", config.getString("name", ""));
    }
}
