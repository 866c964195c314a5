/*
 * Drives the add-radio-stream dialog opened from the main activity's drawer. A missing link and a
 * non-HTTP link leave the dialog open, the second with a toast. A valid HTTP link closes the
 * dialog, appends the stream to the radio playlist and starts playing it under the given name. A
 * local HTTP server from YoutubePageFragmentTest serves the stream and is stopped in finally.
 */
package com.zenmedor.galrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.media.MediaDescriptionCompat;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.playerclient.PlayerClient;

@RunWith(RobolectricTestRunner.class)
public class AddRadioStreamDialogTest {

    @Test
    public void refusesAnEmptyOrNonHttpLinkAndAddsAndPlaysAValidOne() throws Exception {
        HttpServer radio = YoutubePageFragmentTest.radioServer();
        try {
            // The service is started before the activity is built, so the activity finds it
            // already running.
            RunningService.start();
            GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class).setup().get();
            // Runs the tasks posted during setup before the drawer is clicked.
            ShadowLooper.idleMainLooper();

            ListView drawer = main.findViewById(R.id.drawerList);
            // Drawer entry 0 opens the dialog, which is then picked up as the latest dialog shown.
            shadowOf(drawer).performItemClick(0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText name = dialog.findViewById(R.id.editName);
            EditText link = dialog.findViewById(R.id.editLinkName);

            name.setText("Radio One");
            // Add with a name but no link leaves the dialog showing.
            dialog.findViewById(R.id.btnAdd).performClick();
            assertTrue(dialog.isShowing());
            link.setText("ftp://127.0.0.1/live");
            dialog.findViewById(R.id.btnAddAndPlay).performClick();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.invalid_radio_data), ShadowToast.getTextOfLatestToast());

            String url = "http://127.0.0.1:" + radio.getAddress().getPort() + "/live";
            link.setText(url);
            dialog.findViewById(R.id.btnAddAndPlay).performClick();
            assertFalse(dialog.isShowing());

            PlayerClient client = PlayerClient.getInstance(main);
            List<MediaDescriptionCompat> streams = client.getPlaylistItems(main.getString(R.string.radio_streams_title));
            // The new stream is the last item of the radio playlist, and its media id is the URL.
            assertEquals(url, streams.get(streams.size() - 1).getMediaId());
            // Playback starts asynchronously: up to 50 tries of 100 ms each, about five seconds,
            // running the main looper on every try.
            for (int i = 0; i < 50 && client.getCurrentMedia() == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Radio One", client.getCurrentMedia().getTitle().toString());
        } finally {
            // Stops the server even when an assertion fails, freeing its port.
            radio.stop(0);
        }
    }
}
