/*
 * Exercises the main activity's tab pages as a user would, and provides helpers that
 * NowPlayingFragmentTest also uses. titles reads the labels of the rows that are currently bound.
 * tap sends a down/up touch pair, and radioStreams with playRadioStream seeds a playlists file
 * with two local stream URLs and plays one of them. The first test walks the for-you, playlists,
 * history and queue pages, the row menus and playback. The second checks the create-playlist menu
 * item and how back first returns from the playlists tab to recommended and then finishes.
 */
package com.zenmedor.galrivik;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.galrivik.media.GalrivikUtils;
import app.playerclient.PlayerClient;

@RunWith(RobolectricTestRunner.class)
public class YoutubePageFragmentTest {

    /** Runs the main looper until the condition holds (15 s at most). */
    static List<String> titles(RecyclerView list) {
        // Reads only the children the RecyclerView has laid out, so rows scrolled out of view are
        // missing; each row must hold a TextView with the id label.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        return titles;
    }

    static void tap(RecyclerView list, int position) {
        // position is an index among the bound child views, which matches the adapter position
        // only while the list sits at its top.
        tap(list, list.getChildAt(position));
    }

    /** A finger's tap on a view inside the list. */
    static void tap(RecyclerView list, View target) {
        // Aims 10 px inside the target and converts that point to list coordinates by adding each
        // view's left and top up to the list. For example, a button at left 300 in a row at top
        // 120 gives (310, 138). The target must lie inside the list, since the walk stops only on
        // reaching it.
        float x = 10, y = 10;
        for (View v = target; v != list; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = SystemClock.uptimeMillis();
        // The down and up events, 50 ms apart at the same point, go through dispatchTouchEvent, so
        // the list's own touch handling sees them as a finger's tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click work posted to the main looper, so callers see its effects at once.
        ShadowLooper.idleMainLooper();
    }

    /** A radio stream server on this machine: every path answers. */
    static HttpServer radioServer() throws Exception {
        // Port 0 lets the system pick a free port, which radioStreams reads back; every path is
        // answered with status 200 and no body (length -1).
        HttpServer radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        radio.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        radio.start();
        return radio;
    }

    /** A player whose radio-streams list holds two streams served on this machine. */
    static HttpServer radioStreams() throws Exception {
        HttpServer radio = radioServer();
        // Builds the stream URLs from the server's actual port.
        String base = "http://127.0.0.1:" + radio.getAddress().getPort();
        // Writes playlists.json with one playlist, "Radio Streams", whose item ids are URLs on the
        // local server. Both callers write it before the service starts and the activity is built.
        GalrivikUtils.writeFile(RuntimeEnvironment.getApplication(), "{\"playlists\":[{\"playlistName\":\"Radio Streams\",\"items\":["
                + "{\"id\":\"" + base + "/one\",\"title\":\"Radio One\",\"description\":\"Station\",\"thumbnailURL\":\"radio_stream_item\"},"
                + "{\"id\":\"" + base + "/two\",\"title\":\"Radio Two\",\"description\":\"Station\",\"thumbnailURL\":\"radio_stream_item\"}]}]}",
                "playlists.json");
        return radio;
    }

    /** Opens the radio-streams list on the playlists tab and plays its row at index, as a user does. */
    static PlayerClient playRadioStream(GalrivikMainActivity main, int index) {
        RecyclerView tabs = main.findViewById(R.id.tabsRecycle);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // All five tabs must be bound before getChildAt(1) is clicked.
        waitFor(() -> tabs.getChildCount() == 5);
        tabs.getChildAt(1).performClick();
        waitFor(() -> titles(list).contains("Radio Streams"));
        tap(list, titles(list).indexOf("Radio Streams"));
        // The list must show exactly the two streams, in file order, before a row index is tapped.
        waitFor(() -> titles(list).equals(List.of("Radio One", "Radio Two")));
        tap(list, index);
        PlayerClient client = PlayerClient.getInstance(main);
        waitFor(() -> client.getAudioState() == 1);
        return client;
    }

    @Test
    public void tabsListTheServiceItemsAndRowsPlayAndActThroughTheirMenu() throws Exception {
        HttpServer radio = radioStreams();
        try (OnlineStandIn online = new OnlineStandIn("Aurora Lane - Morning Light", "Blue Harbor - Tides")) {
            RunningService.start();
            GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class).setup().get();
            RecyclerView tabs = main.findViewById(R.id.tabsRecycle);
            RecyclerView list = main.findViewById(R.id.recycler_view);
            waitFor(() -> tabs.getChildCount() == 5);
            waitFor(() -> titles(list).containsAll(List.of("Morning Light", "Tides")));
            // a For-you row's menu has no delete or move
            tap(list, list.getChildAt(0).findViewById(R.id.more));
            AlertDialog forYou = (AlertDialog) ShadowDialog.getLatestDialog();
            // A for-you row's menu has 5 entries, against 7 for a playlist row.
            assertEquals(5, forYou.getListView().getCount());
            forYou.dismiss();
            tabs.getChildAt(2).performClick();
            View listHolder = main.findViewById(R.id.listHolderLayout);
            // Right after the tab click the list holder is hidden, and it shows again once the
            // page has loaded.
            assertEquals(View.GONE, listHolder.getVisibility());
            waitFor(() -> listHolder.getVisibility() == View.VISIBLE && titles(list).containsAll(List.of("Morning Light", "Tides")));

            tabs.getChildAt(1).performClick();
            waitFor(() -> titles(list).contains("Radio Streams"));
            // The history playlist is listed alongside "Radio Streams".
            assertTrue(titles(list).contains(main.getString(R.string.history_text)));

            tap(list, titles(list).indexOf("Radio Streams"));
            waitFor(() -> titles(list).equals(List.of("Radio One", "Radio Two")));

            tap(list, 0);
            PlayerClient client = PlayerClient.getInstance(main);
            // The current media is set asynchronously after the tap on row 0, which is "Radio
            // One".
            waitFor(() -> client.getCurrentMedia() != null);
            assertEquals("Radio One", client.getCurrentMedia().getTitle().toString());

            // the history tab lists what was played
            tabs.getChildAt(3).performClick();
            // After one play, the tab at index 3 lists only "Radio One".
            waitFor(() -> titles(list).equals(List.of("Radio One")));
            tabs.getChildAt(1).performClick();
            waitFor(() -> titles(list).contains("Radio Streams"));
            tap(list, titles(list).indexOf("Radio Streams"));
            waitFor(() -> titles(list).equals(List.of("Radio One", "Radio Two")));

            // row menu of a playlist item: play, delete, move, share, related, add to queue, share
            tap(list, list.getChildAt(1).findViewById(R.id.more));
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(7, menu.getCount());
            // Entry 5 is "add to queue" in the order above, so the tab at index 4 then lists only
            // "Radio Two".
            menu.performItemClick(null, 5, 5);
            tabs.getChildAt(4).performClick();
            waitFor(() -> titles(list).equals(List.of("Radio Two")));
            // the tap on the row's "more" button did not play the row
            assertEquals("Radio One", client.getCurrentMedia().getTitle().toString());
        } finally {
            radio.stop(0);
        }
    }

    @Test
    public void playlistsPageOffersCreatePlaylistAndBackReturnsToThePreviousTab() throws Exception {
        RunningService.start();
        GalrivikMainActivity main = Robolectric.buildActivity(GalrivikMainActivity.class).setup().get();
        RecyclerView tabs = main.findViewById(R.id.tabsRecycle);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        Menu menu = ((Toolbar) main.findViewById(R.id.header)).getMenu();
        waitFor(() -> tabs.getChildCount() == 5);
        // The add-playlist item stays hidden while the first page shows.
        assertFalse(menu.findItem(R.id.menu_add_playlist).isVisible());

        tabs.getChildAt(1).performClick();
        waitFor(() -> menu.findItem(R.id.menu_add_playlist).isVisible() && !titles(list).isEmpty());
        assertEquals(main.getString(R.string.playlists_text), main.getSupportActionBar().getTitle());
        // Calls the handler directly with the menu item instead of clicking it in the toolbar.
        main.onOptionsItemSelected(menu.findItem(R.id.menu_add_playlist));
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by searching its view tree.
        editText(create.getWindow().getDecorView()).setText("Road trip");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles(list).contains("Road trip"));
        // a second tap on the playlists tab leaves back's target as it was
        tabs.getChildAt(1).performClick();

        // The first back returns to the recommended page, which was shown before playlists; the
        // second back has no earlier tab to return to and finishes the activity.
        main.onBackPressed();
        waitFor(() -> main.getString(R.string.recommended_text).contentEquals(main.getSupportActionBar().getTitle()));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
