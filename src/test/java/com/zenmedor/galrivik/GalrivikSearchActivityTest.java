/*
 * Tests GalrivikSearchActivity with OnlineStandIn given a list of result names. Typed text brings
 * suggestions, a search lists the first ten matches and a swipe adds the rest, the query is
 * offered again on the next visit, and a query containing & comes back with its one match. With no
 * OnlineStandIn running, matching files from the LocalMusic provider are listed. A result's menu
 * queues the item, adds it to a playlist, previews it and returns it as the activity's result.
 * open, results, choose and getQuietly are helpers shared by the tests.
 */
package com.zenmedor.galrivik;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import app.playerclient.PlayerClient;
import app.ui.ytpage.YouTubePageAdapter;
import com.zenmedor.galrivik.service.GalrivikService;

@RunWith(RobolectricTestRunner.class)
public class GalrivikSearchActivityTest {

    private static ActivityController<GalrivikSearchActivity> open() {
        // The flag marks a video search, as the main activity's search menu also sets it.
        Intent intent = new Intent().putExtra("KEY_VIDEOS_SEARCH", true);
        return Robolectric.buildActivity(GalrivikSearchActivity.class, intent).setup();
    }

    private static YouTubePageAdapter results(GalrivikSearchActivity activity) {
        // The adapter is read from the RecyclerView on every call, since each new activity has its
        // own.
        return (YouTubePageAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
    }

    @Test
    public void searchListsMatchesWithNextPageBySwipeSuggestionsAndHistory() throws Exception {
        String[] names = new String[13];
        // Twelve names share the band, so the search fills one page of 10 and the swipe adds the
        // last 2; the thirteenth name does not match.
        for (int i = 0; i < 12; i++) names[i] = String.format("Aurora Band - Song %02d", i + 1);
        names[12] = "Sand Riders - Desert Wind";
        // try-with-resources closes the OnlineStandIn after the test, even when an assertion
        // fails.
        try (OnlineStandIn standIn = new OnlineStandIn(names)) {
            RunningService.start();
            ActivityController<GalrivikSearchActivity> controller = open();
            GalrivikSearchActivity activity = controller.get();
            AutoCompleteTextView box = activity.findViewById(R.id.searchBox);

            // Typing asks for suggestions.
            box.setText("aurora b");
            // Suggestions arrive asynchronously, and the first has to be the lowercase phrase
            // aurora band.
            waitFor(() -> box.getAdapter() != null && box.getAdapter().getCount() > 0
                    && "aurora band".equals(box.getAdapter().getItem(0)));

            // Submitting lists the first page; a swipe adds the next.
            box.setText("aurora band");
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            YouTubePageAdapter adapter = results(activity);
            waitFor(() -> adapter.getItemCount() == 10);
            // Each name is split at " - ": the part after becomes the title and the part before
            // becomes the description.
            MediaDescriptionCompat first = adapter.getItem(0);
            assertEquals("Song 01", first.getTitle().toString());
            assertEquals("Aurora Band", first.getDescription().toString());
            waitFor(() -> activity.findViewById(R.id.recycler_view).isShown());

            // The refresh listener is a private field of SwipyRefreshLayout, so it is read by
            // reflection and called as a swipe from the bottom would call it.
            Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipyRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipyrefreshlayout)))
                    .onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            waitFor(() -> adapter.getItemCount() == 12);
            assertEquals("Song 12", adapter.getItem(11).getTitle().toString());

            // The query is kept and offered again on the next visit.
            controller.pause().stop().destroy();
            GalrivikSearchActivity again = open().get();
            AutoCompleteTextView againBox = again.findViewById(R.id.searchBox);
            // Exactly one stored query is offered, the one searched earlier.
            waitFor(() -> againBox.getAdapter() != null && againBox.getAdapter().getCount() == 1);
            assertEquals("aurora band", againBox.getAdapter().getItem(0));

            // A query with a reserved character is searched whole.
            againBox.setText("aurora & song 12");
            againBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // One result comes back, the only name that matches the whole query.
            waitFor(() -> results(again).getItemCount() == 1);
            assertEquals("Song 12", results(again).getItem(0).getTitle().toString());
        }
    }

    /** The device's music as MediaStore lists it: two local files. */
    public static class LocalMusic extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider ready to answer queries.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Values fill the caller's projection in order, path first, so the activity must ask
            // for its columns in this order. Both rows come back for any selection, so the
            // activity itself filters them by the search text.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/Music/rain.mp3", "Morning Rain", "Local Artist", 1L, 60000L});
            cursor.addRow(new Object[]{"/sdcard/Music/sun.mp3", "Sunny Day", "Local Artist", 1L, 60000L});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void withNoServerAnsweringMatchingLocalFilesAreListed() throws Exception {
        // Registers the provider under the media authority, where MediaStore queries go.
        Robolectric.setupContentProvider(LocalMusic.class, "media");
        RunningService.start();
        GalrivikSearchActivity activity = open().get();
        AutoCompleteTextView box = activity.findViewById(R.id.searchBox);
        box.setText("morning rain");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        YouTubePageAdapter adapter = results(activity);
        waitFor(() -> adapter.getItemCount() > 0);
        waitFor(() -> activity.findViewById(R.id.recycler_view).isShown());
        // Only the row matching morning rain is listed, identified by its file path.
        assertEquals(1, adapter.getItemCount());
        assertEquals("/sdcard/Music/rain.mp3", adapter.getItem(0).getMediaId());
    }

    @Test
    public void aResultIsQueuedAddedToAPlaylistPreviewedAndPlayed() throws Exception {
        try (OnlineStandIn standIn = new OnlineStandIn("Sand Riders - Desert Wind", "Aurora Band - Polar Night")) {
            GalrivikService service = RunningService.start();
            GalrivikSearchActivity activity = open().get();
            PlayerClient client = PlayerClient.getInstance(activity);
            // Waits for the playlists to load before creating one; the assertion expects
            // createPlaylist to return 1.
            waitFor(() -> client.getPlaylistsSize() > 0);
            assertEquals(1, client.createPlaylist("Mix"));
            AutoCompleteTextView box = activity.findViewById(R.id.searchBox);
            box.setText("desert");
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            YouTubePageAdapter adapter = results(activity);
            waitFor(() -> adapter.getItemCount() == 1);
            MediaDescriptionCompat item = adapter.getItem(0);

            // Add to queue
            choose(activity, item, 3);
            // The service's private queue field is read by reflection to see the item arrive after
            // menu entry 3.
            Field queue = GalrivikService.class.getDeclaredField("queue");
            queue.setAccessible(true);
            waitFor(() -> ((List<?>) getQuietly(queue, service)).size() == 1);

            // Add to playlist: the chosen playlist gets the item
            choose(activity, item, 2);
            AlertDialog playlists = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's row for Mix is its index in the client's playlist list.
            playlists.getListView().performItemClick(null, client.getPlaylists().indexOf("Mix"), 0);
            playlists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> client.getPlaylistItems("Mix").size() == 1);
            assertEquals(item.getMediaId(), client.getPlaylistItems("Mix").get(0).getMediaId());

            // Preview: the service plays the item's audio from the stand-in, its thumbnail is shown
            choose(activity, item, 1);
            // Menu entry 1 opens a preview dialog; its like button becoming visible marks the
            // preview as ready.
            View preview = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.buttonLikeIt);
            waitFor(() -> preview.getVisibility() == View.VISIBLE);
            ImageView art = ((View) preview.getParent()).findViewById(R.id.status_bar_album_art);
            // The thumbnail counts as shown once the image holds a bitmap 480 pixels wide.
            waitFor(() -> art.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 480);
            ((View) preview.getParent()).findViewById(R.id.status_bar_collapse).performClick();

            // Play hands the item back to the page that opened the search
            choose(activity, item, 0);
            // Entry 0 finishes the activity with the item and mode 19 as its result.
            assertTrue(activity.isFinishing());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals(item.getMediaId(), ((MediaDescriptionCompat) result.getParcelableExtra("MEDIA_ITEM")).getMediaId());
            assertEquals(19, result.getIntExtra("mode", 0));
        }
    }

    /**
     * Turns the checked reflection exception into an assertion failure, so the read can be made
     * inside a lambda.
     */
    private static Object getQuietly(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the row's menu and picks the entry at the index. */
    private static void choose(GalrivikSearchActivity activity, MediaDescriptionCompat item, int index) {
        // The view argument is null: the menu is opened with no anchor view.
        activity.onMoreClick(item, null);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, index, index);
        waitFor(() -> true);
    }
}
