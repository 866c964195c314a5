package com.zenmedor.galrivik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaDescriptionCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Test
    public void localWavPlaysControlsActAndRepeatShuffleChooseWhatComesNext() throws Exception {
        PlayerHarness h = new PlayerHarness();
        List<MediaDescriptionCompat> items = h.playMix(8);
        MediaDescriptionCompat a = items.get(0), b = items.get(1), c = items.get(2);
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
        Thread.sleep(500);
        PlayerHarness.waitFor(() -> true);
        assertEquals(playedBefore, h.played.size());

        // Without repeat the end of a track plays the next one.
        h.client.setRepeatMode(false);
        h.waitPlaying(b);
        h.waitPlaying(c);

        // Shuffle goes through the list in another order.
        h.client.setShuffleMode(true);
        h.played.clear();
        LinkedHashSet<String> order = new LinkedHashSet<>();
        PlayerHarness.waitFor(() -> {
            for (MediaDescriptionCompat item : h.played) order.add(item.getMediaId());
            return order.size() == 8;
        });
        List<String> listOrder = new ArrayList<>();
        for (MediaDescriptionCompat item : items) listOrder.add(item.getMediaId());
        assertNotEquals(listOrder, new ArrayList<>(order));
    }
}
