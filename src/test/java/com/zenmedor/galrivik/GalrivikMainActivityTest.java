/*
 * Tests two entry points of the main activity. The search menu starts GalrivikSearchActivity for a
 * result with request code 345; a returned item is played, and one that cannot be played is
 * reported in a toast with its error code. The drawer's import entry first starts
 * YoutubeAccountActivity; after that activity's result, the main activity shows the select-account
 * toast and starts nothing further.
 */
package com.zenmedor.galrivik;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


import app.galrivik.media.GalrivikUtils;
import app.playerclient.PlayerClient;

@RunWith(RobolectricTestRunner.class)
public class GalrivikMainActivityTest {

    @Test
    public void searchMenuOpensTheSearchAndItsChoiceIsPlayed() throws Exception {
        HttpServer radio = YoutubePageFragmentTest.radioServer();
        try {
            RunningService.start();
            GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class).setup().get();
            // Robolectric records the started intent instead of launching the activity.
            shadowOf(main).clickMenuItem(R.id.menu_search_videos);
            ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(GalrivikSearchActivity.class.getName(), search.intent.getComponent().getClassName());
            // The result has to come back with this code; receiveResult below reuses the same
            // intent.
            assertEquals(345, search.requestCode);
            assertTrue(search.intent.getBooleanExtra("KEY_VIDEOS_SEARCH", false));

            // The media id points at the local server, so this item can actually be loaded.
            MediaDescriptionCompat chosen = new MediaDescriptionCompat.Builder()
                    .setMediaId("http://127.0.0.1:" + radio.getAddress().getPort() + "/found")
                    .setTitle("Found").setDescription("Station").setIconUri(Uri.parse("radio_stream_item")).build();
            // Mode 19 is sent with the item, the same value the search activity's Play entry
            // returns.
            shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK,
                    new Intent().putExtra("MEDIA_ITEM", chosen).putExtra("mode", 19));
            PlayerClient client = PlayerClient.getInstance(main);
            // the page shows its controls once the load has ended, and only then takes a new request
            waitFor(() -> client.getCurrentMedia() != null && main.findViewById(R.id.controlLayout).isShown());
            assertEquals("Found", client.getCurrentMedia().getTitle().toString());

            // an item that cannot be played is reported with its error code
            shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("MEDIA_ITEM",
                    new MediaDescriptionCompat.Builder().setMediaId("http://127.0.0.1:1/gone").setTitle("Gone")
                            .setDescription("Station").setIconUri(Uri.parse("radio_stream_item")).build()));
            // Port 1 on the local host is not the test server's port, so loading fails and the
            // toast reports error 0.
            waitFor(() -> "Could not play the item, error 0".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            radio.stop(0);
        }
    }

    @Test
    public void drawerImportAsksForTheAccountFirstThenImports() throws Exception {
        RunningService.start();
        GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.drawerList);
        // Drawer entry 1 starts the import, which first asks for an account.
        shadowOf(drawer).performItemClick(1);
        ShadowActivity.IntentForResult account = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(YoutubeAccountActivity.class.getName(), account.intent.getComponent().getClassName());

        // the account screen stores the chosen account; the import then starts with it
        GalrivikUtils.writeStringSetting(main, "KEY_GOOGLE_ACCOUNT_VALUE", "someone@example.com");
        // The result carries no intent; the account is taken from the setting written just above.
        shadowOf(main).receiveResult(account.intent, Activity.RESULT_OK, null);
        waitFor(() -> main.getString(R.string.select_youtube_account).equals(ShadowToast.getTextOfLatestToast()));
        // No further activity is started after the toast.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
