package com.zenmedor.galrivik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaDescriptionCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Test
    public void localWavPlaysControlsActAndRepeatShuffleChooseWhatComesNext() throws Exception {
        PlayerHarness h = new PlayerHarness();
        List<MediaDescriptionCompat> items = h.playMix(8, 4);
        MediaDescriptionCompat a = items.get(0), b = items.get(1);
        assertTrue(h.client.isSongCreated());
        assertEquals(4, h.client.getSongDuration());

        h.client.setPlayerState(3);
        PlayerHarness.waitFor(() -> h.client.getAudioState() == 3);
        h.client.setSongPosition(2);
        PlayerHarness.waitFor(() -> h.client.getSongPosition() == 2);
        h.client.setPlayerState(2);
        PlayerHarness.waitFor(() -> h.client.getAudioState() == 1);

        h.client.setPlayerState(0);
        h.waitPlaying(b);
        h.client.setPlayerState(1);
        h.waitPlaying(a);

        // Repeat keeps a track that ends on itself.
        int playedBefore = h.played.size();
        PlayerHarness.waitFor(() -> h.client.getSongPosition() >= 3);
        PlayerHarness.waitFor(() -> h.client.getSongPosition() < 2);
        assertEquals(playedBefore, h.played.size());

        // Without repeat the end of a track plays the next one.
        h.client.setRepeatMode(false);
        h.waitPlaying(b);

        // Shuffle goes through the list in another order.
        h.client.setRepeatMode(true);
        h.client.setShuffleMode(true);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            int count = h.played.size();
            h.client.setPlayerState(0);
            PlayerHarness.waitFor(() -> h.played.size() > count);
            order.add(h.played.get(count).getMediaId());
        }
        List<String> listOrder = new ArrayList<>();
        for (MediaDescriptionCompat item : items) listOrder.add(item.getMediaId());
        assertEquals(8, new HashSet<>(order).size());
        assertNotEquals(listOrder, order);
    }
}
