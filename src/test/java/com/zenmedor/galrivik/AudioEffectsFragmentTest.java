/*
 * Walks the audio-effects screen while a radio stream plays. The reverb and speed bars, an
 * equalizer band, the equalizer switch, the preset dialog with its cancel button, and the reset
 * button each leave their value in the settings, and the screen shows its pages again after being
 * closed and reopened. page waits for a child fragment of the effects screen, and openEffects
 * reaches that screen through the now-playing menu.
 */
package com.zenmedor.galrivik;

import static com.zenmedor.galrivik.YoutubePageFragmentTest.playRadioStream;
import static com.zenmedor.galrivik.YoutubePageFragmentTest.radioStreams;
import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import app.equalizer.BasicEffectsFragment;
import app.equalizer.EqualizerFragment;
import app.equalizer.NowPlayingFragment;
import app.galrivik.media.GalrivikUtils;
import app.playerclient.PlayerClient;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectsFragmentTest {

    private static <T extends Fragment> T page(GalrivikMainActivity main, Class<T> type) throws InterruptedException {
        // The pages are children of the fragment tagged Galrivik_AudioEffects, so they are looked
        // up in that fragment's child manager.
        FragmentManager pages = main.getSupportFragmentManager().findFragmentByTag("Galrivik_AudioEffects").getChildFragmentManager();
        // Pages may be attached after the screen appears, so this waits until one of the requested
        // type exists, then returns the first match.
        waitFor(() -> pages.getFragments().stream().anyMatch(type::isInstance));
        return pages.getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    /** "audio effects" from the now-playing screen's menu. */
    private static void openEffects(GalrivikMainActivity main) {
        View screen = main.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG).getView();
        screen.findViewById(R.id.moreButton).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 3, 3);
        waitFor(() -> main.hasFragment("Galrivik_AudioEffects"));
    }

    @Test
    public void barsEqualizerSwitchPresetsAndResetSaveTheirValuesAndReachThePlayer() throws Exception {
        HttpServer radio = radioStreams();
        try {
            RunningService.start();
            GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class).setup().get();
            // Starts the first stream served by radioStreams, so the effects have a player to
            // reach.
            PlayerClient client = playRadioStream(main, 0);

            // Tapping the song info opens the now-playing screen, whose menu leads to the effects.
            main.findViewById(R.id.songInfoHolder).performClick();
            waitFor(() -> main.hasFragment(NowPlayingFragment.TAG));
            openEffects(main);

            BasicEffectsFragment basic = page(main, BasicEffectsFragment.class);
            SeekBar reverb = main.findViewById(R.id.seekBarReverb);
            // The fragment's progress handler is called directly with fromUser true, as a drag by
            // the user would call it, and it stores the value under the setting key.
            basic.onProgressChanged(reverb, 40, true);
            SeekBar speed = main.findViewById(R.id.seekBarSpeed);
            basic.onProgressChanged(speed, 150, true);
            assertEquals(40, GalrivikUtils.retrieveIntSetting(main, "KEY_REVERB_VALUE", 0));
            assertEquals(150, GalrivikUtils.retrieveIntSetting(main, "KEY_SPEED_VALUE", 100));

            EqualizerFragment equalizer = page(main, EqualizerFragment.class);
            SeekBar band80 = main.findViewById(R.id.eqSlider1);
            // The bar is moved first, so its progress matches the value then passed to the
            // handler.
            band80.setProgress(3);
            equalizer.onProgressChanged(band80, 3, true);
            // The default of 10 is also the level every band returns to after reset, checked
            // further down.
            assertEquals(3, GalrivikUtils.retrieveIntSetting(main, "KEY_80HZ_VALUE", 10));

            // the switch reaches the player, which stores its equalizer state
            ((Switch) main.findViewById(R.id.switch1)).setChecked(false);
            // The stored flag changes asynchronously, so the test waits for it instead of
            // asserting at once.
            waitFor(() -> !GalrivikUtils.retrieveBooleanSetting(main, "KEY_EQUALIZER_ENABLED", true));

            main.findViewById(R.id.spinnerLayout).performClick();
            AlertDialog presets = (AlertDialog) ShadowDialog.getLatestDialog();
            // Preset 1 sets fixed levels; two of its bands, 17 at 80 Hz and 16 at 12 kHz, are
            // checked.
            presets.getListView().performItemClick(null, 1, 1);
            assertEquals(17, GalrivikUtils.retrieveIntSetting(main, "KEY_80HZ_VALUE", 10));
            assertEquals(16, GalrivikUtils.retrieveIntSetting(main, "KEY_12KHZ_VALUE", 10));
            // Cancel brings back the custom levels the dialog was opened with
            presets.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Once the looper has run, the setting and the bar are back at 3, the level set by
            // hand before the dialog opened.
            assertEquals(3, GalrivikUtils.retrieveIntSetting(main, "KEY_80HZ_VALUE", 10));
            assertEquals(3, band80.getProgress());

            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
            // The reset button sits in the effects screen's own view; afterwards both checked
            // bands and the bar read 10.
            main.getSupportFragmentManager().findFragmentByTag("Galrivik_AudioEffects").getView().findViewById(R.id.resetBtn).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(10, GalrivikUtils.retrieveIntSetting(main, "KEY_80HZ_VALUE", 10));
            assertEquals(10, GalrivikUtils.retrieveIntSetting(main, "KEY_12KHZ_VALUE", 10));
            assertEquals(10, band80.getProgress());

            // closed and opened again, the screen shows its two pages
            main.onBackPressed();
            // Back removes the effects fragment; reopening it has to build its pages again, shown
            // by the reverb bar becoming visible.
            waitFor(() -> !main.hasFragment("Galrivik_AudioEffects"));
            openEffects(main);
            waitFor(() -> main.findViewById(R.id.seekBarReverb) != null && main.findViewById(R.id.seekBarReverb).isShown());
        } finally {
            radio.stop(0);
        }
    }
}
