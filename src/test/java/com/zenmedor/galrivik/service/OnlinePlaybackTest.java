package com.zenmedor.galrivik.service;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.media.MediaDescriptionCompat;

import com.zenmedor.galrivik.OnlineStandIn;
import com.zenmedor.galrivik.RunningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.galrivik.media.GalrivikUtils;
import youtube.playlist.PlaylistView;

@RunWith(RobolectricTestRunner.class)
public class OnlinePlaybackTest {

    /**
     * Collects every item the search callback delivers; the load start and finish calls are not
     * needed here.
     */
    private static MediaDescriptionCompat find(String words) throws Exception {
        ArrayList<MediaDescriptionCompat> found = new ArrayList<>();
        GalrivikUtils.searchYoutubeVideos(new PlaylistView() {
            @Override public void onPlaylistsLoaded(ArrayList<MediaDescriptionCompat> items) { found.addAll(items); }
            @Override public void onLoadStarted() { }
            @Override public void onLoadFinished(int status) { }
        }, words, false, 0);
        // Each search phrase must match a single track of the two.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Returns only once the service has switched to this item and its player reports ready.
     */
    private static void play(GalrivikService service, MediaDescriptionCompat item) {
        service.playMedia(item);
        waitFor(() -> service.currentMedia != null && item.getMediaId().equals(service.currentMedia.getMediaId()));
        assertTrue(service.isPlayerReady());
    }

    @Test
    public void onlineItemPlaysFromItsCachedDataFileElseFromTheDownloadersAudioUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (OnlineStandIn standIn = new OnlineStandIn("Sand Riders - Desert Wind", "Sand Riders - Dune Song")) {
            GalrivikService service = RunningService.start();
            MediaDescriptionCompat dune = find("dune song");
            MediaDescriptionCompat desert = find("desert wind");

            // Cached: the stand-in no longer has the file, the data file plays.
            OnlineStandIn.writeWav(new File(GalrivikUtils.getDataFilePath(app, dune.getMediaId())), 1);
            // With the catalogue copy removed, the cached data file written just above is the only
            // source for this item.
            new File(standIn.catalogue, "Sand Riders - Dune Song.wav").delete();
            play(service, dune);

            // Not cached: the audio comes from the stand-in.
            play(service, desert);
        }
    }
}
