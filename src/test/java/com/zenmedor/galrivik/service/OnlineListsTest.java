package com.zenmedor.galrivik.service;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.zenmedor.galrivik.OnlineStandIn;
import com.zenmedor.galrivik.RunningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineListsTest {

    /**
     * Subscribes to one parent id, waits until the children arrive, and unsubscribes with the same
     * callback before returning their descriptions; an empty list still ends the wait, since done
     * is set after the loop.
     */
    private static List<MediaDescriptionCompat> children(MediaBrowserCompat browser, String parentId) {
        List<MediaDescriptionCompat> loaded = new ArrayList<>();
        // A one-element array so the anonymous callback can set it, because captured locals must
        // be effectively final.
        boolean[] done = {false};
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem child : children) loaded.add(child.getDescription());
                done[0] = true;
            }
        };
        browser.subscribe(parentId, callback);
        waitFor(() -> done[0]);
        browser.unsubscribe(parentId, callback);
        return loaded;
    }

    private static List<String> titles(MediaBrowserCompat browser, String parentId) {
        List<String> titles = new ArrayList<>();
        for (MediaDescriptionCompat item : children(browser, parentId)) titles.add(item.getTitle().toString());
        return titles;
    }

    @Test
    public void trendingFollowsWhatIsPlayedAndRecommendationsItsArtist() throws Exception {
        // Tracks are named as artist, dash, title; the browsed lists show the part after the dash
        // as the title, which the checks below rely on.
        try (OnlineStandIn standIn = new OnlineStandIn("Aurora Band - Northern Lights", "Aurora Band - Polar Night",
                "Sand Riders - Desert Wind", "Sand Riders - Dune Song")) {
            GalrivikService service = RunningService.start();
            Application app = RuntimeEnvironment.getApplication();
            MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, GalrivikService.class),
                    new MediaBrowserCompat.ConnectionCallback(), null);
            browser.connect();
            waitFor(browser::isConnected);

            // With nothing played, recommendations are the trending list: the whole catalogue.
            assertEquals(4, titles(browser, "MEDIA_ID_TRENDING").size());
            assertEquals(4, titles(browser, "MEDIA_ID_RECOMMANDATIONS").size());

            // Stays null if no trending item has this title.
            MediaDescriptionCompat desertWind = null;
            for (MediaDescriptionCompat item : children(browser, "MEDIA_ID_TRENDING")) {
                if ("Desert Wind".contentEquals(item.getTitle())) desertWind = item;
            }
            service.playMedia(desertWind);
            waitFor(() -> service.currentMedia != null && "Desert Wind".contentEquals(service.currentMedia.getTitle()));

            // The played track moves to the top of trending.
            assertEquals("Desert Wind", titles(browser, "MEDIA_ID_TRENDING").get(0));
            // Recommendations narrow to the played track's artist, with the played track first.
            assertEquals(List.of("Desert Wind", "Dune Song"), titles(browser, "MEDIA_ID_RECOMMANDATIONS"));
        }
    }
}
