package com.zenmedor.galrivik;

import static com.zenmedor.galrivik.YoutubePageFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;

import app.playerclient.PlayerClient;

@RunWith(RobolectricTestRunner.class)
public class GalrivikMainActivityTest {

    @Test
    public void searchMenuOpensTheSearchAndItsChoiceIsPlayed() throws Exception {
        HttpServer radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        radio.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        radio.start();
        try {
            RunningService.start();
            GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class).setup().get();
            shadowOf(main).clickMenuItem(R.id.menu_search_videos);
            ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(GalrivikSearchActivity.class.getName(), search.intent.getComponent().getClassName());
            assertEquals(345, search.requestCode);
            assertTrue(search.intent.getBooleanExtra("KEY_VIDEOS_SEARCH", false));

            MediaDescriptionCompat chosen = new MediaDescriptionCompat.Builder()
                    .setMediaId("http://127.0.0.1:" + radio.getAddress().getPort() + "/found")
                    .setTitle("Found").setDescription("Station").setIconUri(Uri.parse("radio_stream_item")).build();
            shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK,
                    new Intent().putExtra("MEDIA_ITEM", chosen).putExtra("mode", 19));
            PlayerClient client = PlayerClient.getInstance(main);
            waitFor(() -> client.getCurrentMedia() != null);
            assertEquals("Found", client.getCurrentMedia().getTitle().toString());
        } finally {
            radio.stop(0);
        }
    }
}
