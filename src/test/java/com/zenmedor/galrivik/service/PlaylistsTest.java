/*
 * Runs the playlist features of the player service end to end under Robolectric, through
 * PlayerClient as PlayerHarness binds it. One test seeds playlists.json before the service starts
 * and refuses MediaStore, then checks that the stored lists load in file order ahead of "Radio
 * Streams" and "History" and are saved again after a change. The other creates, fills, moves,
 * renames and deletes lists, removes an item from the current list and queues one, then builds a
 * second harness to check that what reached the file comes back and that a saved local file still
 * plays. Saving is asynchronous, so each check of the file polls with waitFor.
 */
package com.zenmedor.galrivik.service;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;

import app.galrivik.media.GalrivikUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Reduces items to their media ids, so lists can be compared with assertEquals on ids alone.
     */
    private static List<String> ids(List<MediaDescriptionCompat> items) {
        List<String> ids = new ArrayList<>();
        for (MediaDescriptionCompat item : items) ids.add(item.getMediaId());
        return ids;
    }

    /**
     * renamePlaylist and deletePlaylist take a playlist as a description whose media id and title
     * are both the name.
     */
    private static MediaDescriptionCompat playlist(String name) {
        return new MediaDescriptionCompat.Builder().setMediaId(name).setTitle(name).build();
    }

    /** MediaStore refusing the app, as it does without its permission. */
    public static class RefusedMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new SecurityException("permission denied");
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void storedPlaylistsLoadAndStaySavedWithAnItemMissingItsTitleAndTheLocalScanRefused() throws Exception {
        // The "Road" item's description is a single space and its thumbnail URL is empty; it is
        // the title-less item the test name refers to.
        GalrivikUtils.writeFile(org.robolectric.RuntimeEnvironment.getApplication(), "{\"playlists\":["
                + "{\"playlistName\":\"Road\",\"items\":[{\"id\":\"http://127.0.0.1/one\",\"description\":\" \",\"thumbnailURL\":\"\"}]},"
                + "{\"playlistName\":\"Gym\",\"items\":[]}]}", "playlists.json");
        // Registering this provider under the "media" authority makes every MediaStore query throw
        // SecurityException, so the local scan fails while the service loads.
        Robolectric.setupContentProvider(RefusedMedia.class, "media");
        PlayerHarness h = new PlayerHarness();
        // Stored lists come first in file order, then the two built-in lists.
        assertEquals(List.of("Road", "Gym", "Radio Streams", "History"), h.client.getPlaylists());
        assertEquals(List.of("http://127.0.0.1/one"), ids(h.client.getPlaylistItems("Road")));

        // A new name gives 1; a name already taken gives 0, as the other test shows.
        assertEquals(1, h.client.createPlaylist("Mix"));
        // The file is written in the background, so it is polled until it holds "Mix"; the check
        // after it shows the earlier lists were kept rather than replaced.
        waitFor(() -> {
            org.json.JSONObject json = GalrivikUtils.loadJsonFromFile(h.app, "playlists.json");
            return json != null && json.toString().contains("Mix");
        });
        assertTrue(GalrivikUtils.loadJsonFromFile(h.app, "playlists.json").toString().contains("Road"));
    }

    @Test
    public void playlistsAreEditedSavedAndReloaded() throws Exception {
        PlayerHarness h = new PlayerHarness();
        MediaDescriptionCompat a = h.localWav("a", 1), b = h.localWav("b", 1), c = h.localWav("c", 1);
        // Before any list is current, a removal finds no list and changes nothing.
        h.client.removeItemFromCurrentPlaylist(a);
        assertEquals(1, h.client.createPlaylist("Road"));
        assertEquals(0, h.client.createPlaylist("Road"));
        assertEquals(1, h.client.createPlaylist("Gym"));
        assertEquals(1, h.client.createPlaylist("Tmp"));
        for (MediaDescriptionCompat item : new MediaDescriptionCompat[]{a, b, c}) h.client.addPlaylistItem("Road", item);
        // Moving c out leaves a and b in Road in their order and puts c alone in Gym.
        h.client.movePlaylistItemTo("Road", "Gym", c);
        assertEquals(List.of(a.getMediaId(), b.getMediaId()), ids(h.client.getPlaylistItems("Road")));
        assertEquals(List.of(c.getMediaId()), ids(h.client.getPlaylistItems("Gym")));

        assertEquals(1, h.client.renamePlaylist(playlist("Tmp"), "Tmp2"));
        assertTrue(h.client.isPlaylistAvailable("Tmp2"));
        h.client.deletePlaylist(playlist("Tmp2"));
        assertFalse(h.client.isPlaylistAvailable("Tmp2"));

        // The list the main page shows is the current one; removal acts on it.
        GalrivikUtils.writeStringSetting(h.app, "KEY_NEW_CURRENT_PLAYLIST", "Road");
        // The setting alone changes nothing until the intents started for the service reach
        // onStartCommand, which makes "Road" the current list.
        h.deliverStartedIntents();
        h.client.removeItemFromCurrentPlaylist(a);
        // Only b is left: a was removed here and c had already been moved to Gym.
        assertEquals(List.of(b.getMediaId()), ids(h.client.getCurrentItems()));

        // A queued item plays before the list goes on.
        h.client.addMedia2Queue(c);
        h.client.setPlayerState(0);
        h.waitPlaying(c);

        java.io.File saved = new java.io.File(GalrivikUtils.getAppDirectory(h.app, "") + "playlists.json");
        // Polls until the saved JSON has lost "Tmp" (renamed, then deleted), still holds "Gym",
        // and no longer holds a.wav, which was removed from Road.
        waitFor(() -> {
            org.json.JSONObject json = GalrivikUtils.loadJsonFromFile(h.app, "playlists.json");
            return json != null && !json.toString().contains("Tmp") && json.toString().contains("Gym")
                    && !json.toString().contains("a.wav");
        });
        assertTrue(saved.exists());

        // A new harness stops the running service and starts a fresh one, which reads
        // playlists.json back.
        PlayerHarness reloaded = new PlayerHarness();
        assertTrue(reloaded.client.getPlaylists().containsAll(List.of("Road", "Gym")));
        assertFalse(reloaded.client.isPlaylistAvailable("Tmp2"));
        assertEquals(List.of(b.getMediaId()), ids(reloaded.client.getPlaylistItems("Road")));
        assertEquals(List.of(c.getMediaId()), ids(reloaded.client.getPlaylistItems("Gym")));
        // a local file saved with a playlist still plays from its file
        MediaDescriptionCompat savedLocal = reloaded.client.getPlaylistItems("Road").get(0);
        reloaded.client.playMedia(savedLocal);
        reloaded.waitPlaying(savedLocal);
    }
}
