/*
 * Controls the player through a MediaControllerCompat bound to the service's session token,
 * checking pause, seek, play, skip and search. It then calls the audio focus listener from the
 * last focus request to check that losing focus pauses, gaining it resumes, and a pause abandons
 * focus.
 */
package com.zenmedor.galrivik.service;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionHelperTest {
    @Test
    public void transportControlsAndAudioFocusChangePlayback() throws Exception {
        PlayerHarness h = new PlayerHarness();
        List<MediaDescriptionCompat> items = h.playMix(2, 30);
        MediaControllerCompat controller = new MediaControllerCompat(h.app, h.service.getSessionToken());
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();

        controls.pause();
        waitFor(() -> h.client.getAudioState() == 3);
        // seekTo takes milliseconds while the client reports seconds, so 2000 ms reads back as
        // position 2.
        controls.seekTo(2000);
        waitFor(() -> h.client.getSongPosition() == 2);
        // A seek while paused stays paused, and the session says so.
        waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(3, h.client.getAudioState());
        controls.play();
        waitFor(() -> h.client.getAudioState() == 1);
        controls.skipToNext();
        h.waitPlaying(items.get(1));
        controls.skipToPrevious();
        h.waitPlaying(items.get(0));
        // The search text T1 must lead to the second item.
        h.client.playFromSearch("T1");
        h.waitPlaying(items.get(1));

        // Losing audio focus pauses; getting it back resumes.
        AudioManager audioManager = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener of the most recent focus request so that focus changes can be
        // simulated directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        h.pauseWith(() -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> h.client.getAudioState() == 1);
        // A pause gives the focus back.
        controls.pause();
        // Compares by identity: the listener abandoned after the pause must be the same one that
        // requested focus.
        waitFor(() -> focus == shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }
}
