/*
 * Drives the running player with the system broadcasts it listens for: headset plug and unplug,
 * Bluetooth A2DP connect and disconnect, and media keys. Each disconnect is the action handed to
 * the harness's pauseWith, and the matching connect must bring audio state back to 1. A pause made
 * by hand must survive a later plug-in.
 */
package com.zenmedor.galrivik.service;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalrivikReceiverTest {
    /**
     * Builds a key-down media-button intent; key-up would bring no player action.
     */
    private static Intent key(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void headsetBluetoothAndMediaButtonsChangePlayback() throws Exception {
        PlayerHarness h = new PlayerHarness();
        List<MediaDescriptionCompat> items = h.playMix(2, 30);

        h.pauseWith(() -> h.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)));
        h.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitFor(() -> h.client.getAudioState() == 1);
        // A pause made by hand after that stays when the headset is plugged in again.
        h.pauseWith(() -> h.client.setPlayerState(3));
        h.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // There is no state change to wait for here, so the test lets a full second pass by the
        // clock before checking that state 3, the paused state, was kept.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(3, h.client.getAudioState());
        // Player state 2 resumes by hand, which shows as audio state 1.
        h.client.setPlayerState(2);
        waitFor(() -> h.client.getAudioState() == 1);

        h.pauseWith(() -> h.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)));
        h.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        waitFor(() -> h.client.getAudioState() == 1);

        h.pauseWith(() -> h.app.sendBroadcast(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // Next, sent while paused, must start the second item.
        h.app.sendBroadcast(key(KeyEvent.KEYCODE_MEDIA_NEXT));
        h.waitPlaying(items.get(1));
    }
}
