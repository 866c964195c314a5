/*
 * Plays the second radio stream through the shared helpers, then opens the now-playing screen from
 * the song info bar. It checks the screen's title, artist, toolbar title and add-to-playlist menu
 * item. It then drives play, shuffle, repeat and add-to-playlist against the PlayerClient. Finally
 * it checks that back removes the screen and restores the earlier title and menu. The radio server
 * stops in the finally block, so a failed assertion does not leave its port bound.
 */
package com.zenmedor.galrivik;

import static com.zenmedor.galrivik.YoutubePageFragmentTest.playRadioStream;
import static com.zenmedor.galrivik.YoutubePageFragmentTest.radioStreams;
import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.equalizer.NowPlayingFragment;
import app.playerclient.PlayerClient;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingFragmentTest {

    @Test
    public void showsThePlayingItemAndItsControlsAct() throws Exception {
        HttpServer radio = radioStreams();
        try {
            // The service must be running before the activity is built, so that the activity's
            // bind reaches it.
            RunningService.start();
            GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class).setup().get();
            // Index 1 is "Radio Two", whose description "Station" is what the artist view is
            // expected to show.
            PlayerClient client = playRadioStream(main, 1);

            // Kept so the test can check that back restores the page's own title.
            CharSequence pageTitle = main.getSupportActionBar().getTitle();
            main.findViewById(R.id.songInfoHolder).performClick();
            waitFor(() -> main.hasFragment(NowPlayingFragment.TAG));
            View screen = main.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG).getView();
            TextView title = screen.findViewById(R.id.songNameView);
            TextView artist = screen.findViewById(R.id.artistNameView);
            assertEquals("Radio Two", title.getText().toString());
            assertEquals("Station", artist.getText().toString());
            assertEquals(main.getString(R.string.now_playing_text), main.getSupportActionBar().getTitle());
            Menu menu = ((Toolbar) main.findViewById(R.id.header)).getMenu();
            waitFor(() -> menu.findItem(R.id.menu_add_to_playlist).isVisible());

            screen.findViewById(R.id.playBtn).performClick();
            // The first tap moves the audio state from 1, where playRadioStream left it, to 3; the
            // second tap returns it to 1.
            waitFor(() -> client.getAudioState() == 3);
            screen.findViewById(R.id.playBtn).performClick();
            waitFor(() -> client.getAudioState() == 1);
            screen.findViewById(R.id.shuffleBtn).performClick();
            assertTrue(client.getShuffleMode());
            screen.findViewById(R.id.repeatBtn).performClick();
            assertTrue(client.getRepeatMode());

            // "add to playlist" from its menu
            screen.findViewById(R.id.moreButton).performClick();
            ((ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
            AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
            String history = main.getString(R.string.history_text);
            // The dialog rows are taken to follow getPlaylistsArray order, so the history
            // playlist's row is its index in that array.
            int row = List.of(client.getPlaylistsArray()).indexOf(history);
            choose.getListView().performItemClick(null, row, row);
            choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The item counts as added when any entry of the history playlist has the title "Radio
            // Two".
            assertTrue(client.getPlaylistItems(history).stream().anyMatch(item -> "Radio Two".contentEquals(item.getTitle())));

            main.onBackPressed();
            // Both the fragment's removal and the menu item's hiding happen asynchronously, so
            // each is awaited in turn.
            waitFor(() -> !main.hasFragment(NowPlayingFragment.TAG));
            waitFor(() -> !menu.findItem(R.id.menu_add_to_playlist).isVisible());
            assertEquals(pageTitle, main.getSupportActionBar().getTitle());
        } finally {
            radio.stop(0);
        }
    }
}
