/*
 * Keeps the app's ordered list of named playlists behind one shared instance. The constructor
 * first adds two fixed entries, all media and the scanned local files. It then loads user
 * playlists from playlists.json and appends radio-streams and history playlists after them when no
 * stored playlist carries those names. savePlaylists writes back every entry after the first two,
 * and savePlaylistsAsync runs it on its own thread. Playlists are looked up by exact name, and
 * both create and rename refuse a name already in use. Item changes lock the individual Playlist,
 * while the outer list is locked only inside the manager's synchronized methods.
 */
package app.galrivik.media;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;

import app.player.LocalMediaScanner;

import com.zenmedor.galrivik.R;
import com.zenmedor.galrivik.service.GalrivikService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistManager {
    /**
     * Order matters: savePlaylists skips indices 0 and 1, which the constructor fills with the two
     * fixed playlists.
     */
    private final ArrayList<Playlist> playlists = new ArrayList<>();
    /**
     * Set on the first getInstance call made while storage permission is granted.
     */
    private static PlaylistManager instance = null;
    private final GalrivikService service;


    /**
     * Duplicates are judged by comparing getMediaId() of existing and new items. An existing item whose getMediaId()
     * is empty never matches, so duplicates of it can be added.
     */
    public static class Playlist {
        private String name;
        private final ArrayList<MediaDescriptionCompat> items;
        public Playlist(String name) {
            this.name = name;
            items = new ArrayList<>();
        }

        /**
         * Returns true when appended and false when an existing item with a non-empty id matches.
         * For example, existing "a" plus new "a" gives false, while existing "" plus new ""
         * appends a second item.
         */
        public boolean addItem(MediaDescriptionCompat descCompat) {
            boolean alreadyContains = false;
            synchronized (this) {
                for (MediaDescriptionCompat item : items) {
                    if (!TextUtils.isEmpty(item.getMediaId()) && item.getMediaId().equals(descCompat.getMediaId())) {
                        alreadyContains = true;
                        break;
                    }
                }

                if (!alreadyContains) {
                    items.add(descCompat);
                    return true;
                } else {
                    Log.e("Galrivik_PM", "Item : " + descCompat.getMediaId() + " already contained by playlist");
                }
            }
            return false;
        }

        /**
         * Each new item is compared with the items present at that moment, including ones added
         * earlier in the same call, so repeated ids inside newItems keep only the first. No result
         * is reported.
         */
        public void addItems(List<MediaDescriptionCompat> newItems) {
            synchronized (this) {
                for (MediaDescriptionCompat descCompat : newItems) {
                    boolean contains = false;
                    for (MediaDescriptionCompat item : items) {
                        if (!TextUtils.isEmpty(item.getMediaId()) && item.getMediaId().equals(descCompat.getMediaId())) {
                            contains = true;
                            break;
                        }
                    }

                    if (!contains) {
                        items.add(descCompat);
                    }
                }
            }
        }

        /**
         * Returns the live list, not a copy. Only savePlaylists iterates it holding this
         * playlist's lock.
         */
        public ArrayList<MediaDescriptionCompat> getItems() {
            return items;
        }

        public String getName() {
            return name;
        }

        /**
         * Removes only the first match. An item with an empty getMediaId() is never removed.
         */
        public void removeItem(MediaDescriptionCompat videoItem) {
            synchronized (this) {
                // Only one copy is removed per call, so two items with the same id need two calls.
                String mediaId = videoItem.getMediaId();
                if (TextUtils.isEmpty(mediaId))
                    return;
                int index = -1;

                for (int i =0;i<items.size();i++) {
                    if (mediaId.equals(items.get(i).getMediaId())) {
                        index = i;
                        break;
                    }
                }

                if (index != -1)
                    items.remove(index);
            }

        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Returns null without read-storage permission, so callers must handle null. The permission is
     * checked on every call, even after the instance exists.
     */
    public static PlaylistManager getInstance(GalrivikService service) {
        if (!PermissionManager.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, service)) {
            Log.e("Galrivik_PM", "getPlaylistManager: playlistManager is null");
            return null;
        }

        if (instance != null) return instance;
        instance = new PlaylistManager(service);
        return instance;
    }

    /**
     * Being public, this constructor also builds independent managers that are not the shared
     * instance.
     */
    public PlaylistManager(GalrivikService service) {
        this.service = service;

        // add base playlist
        String playlistAllName = "All Media Files";
        // The fixed English name is used only when no service is given.
        if (service != null)
            playlistAllName = service.getString(R.string.all_media_files_text);
        Playlist playlist = new Playlist(playlistAllName);
        playlists.add(playlist);

        if (service != null) {
            try {
                // A scan failure is logged, and the local-files playlist is then added empty, so
                // the first two entries are still the two that savePlaylists skips.
                ArrayList<MediaDescriptionCompat> localMediaList =
                        LocalMediaScanner.queryLocalMedia(service);
                String localFilesText = service.getString(R.string.local_files_text);
                playlist = new Playlist(localFilesText);
                if (localMediaList != null)
                    playlist.addItems(localMediaList);
                playlists.add(playlist);
            } catch (Exception e) {
                Log.e("Galrivik_PM","getMediaList : Exception = "+e.toString());
                playlists.add(new Playlist(service.getString(R.string.local_files_text)));
            }
        }

        // A missing or unreadable file arrives as null, which loadPlaylists handles.
        JSONObject jsonObject = GalrivikUtils.loadJsonFromFile(this.service, "playlists.json");
        loadPlaylists(jsonObject);
    }

    /**
     * Synchronized so overlapping async saves cannot interleave. It holds the manager lock and
     * then each playlist's lock in turn while that playlist's items are copied into JSON.
     */
    private synchronized void savePlaylists() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray playlistsJsonArray = new JSONArray();

            // the first two playlists (all media, local files) are not stored
            for (int i=2; i < playlists.size(); i++) {
                JSONObject playlistJsonObject = new JSONObject();
                Playlist playlist = playlists.get(i);
                playlistJsonObject.put("playlistName",playlist.getName());
                JSONArray itemsJsonArray = new JSONArray();
                synchronized (playlist) {
                    for (int j =0;j<playlist.getItems().size();j++) {
                        MediaDescriptionCompat item = playlist.getItems().get(j);
                        // Null items are skipped instead of being written.
                        if (item == null) continue;
                        JSONObject descriptionsJsonObject = new JSONObject();
                        descriptionsJsonObject.put("id",item.getMediaId());
                        // A null icon URI is stored as "".
                        descriptionsJsonObject.put("thumbnailURL",Objects.toString(item.getIconUri(), ""));
                        // An empty or null description is stored as a single space, so it loads
                        // back as " ".
                        String description = " ";
                        if (!TextUtils.isEmpty(item.getDescription()))
                            description = String.valueOf(item.getDescription());
                        descriptionsJsonObject.put("description",description);
                        descriptionsJsonObject.put("title",item.getTitle());
                        // Duration and the local flag are saved under the keys that loadPlaylists
                        // reads back.
                        String duration = GalrivikUtils.getDurationTag(item);
                        descriptionsJsonObject.put("duration",duration);
                        descriptionsJsonObject.put("local",GalrivikUtils.isLocalMedia(item));

                        itemsJsonArray.put(descriptionsJsonObject);
                    }
                }
                playlistJsonObject.put("items",itemsJsonArray);
                playlistsJsonArray.put(playlistJsonObject);
            }

            jsonObject.put("playlists",playlistsJsonArray);
            GalrivikUtils.writeFile(service,jsonObject.toString(),"playlists.json");
        } catch (JSONException e) {
            Log.e("Galrivik_PM","savePlaylists: json exception e = "+e.toString());
        }
    }

    /**
     * A stored playlist whose name matches one already in memory, such as the all-media title, is
     * skipped along with its items. The service must be non-null here.
     */
    private void loadPlaylists(JSONObject jsonObject) {
        if (jsonObject == null) {
            Log.e("Galrivik_PM","Can't load playlist from file");
            // No playlists.json yet (first run): the radio-streams and history playlists are still
            // added below.
            jsonObject = new JSONObject(Collections.singletonMap("playlists", new JSONArray()));
        }
        String radioStreamsTitle = service.getString(R.string.radio_streams_title);
        String historyTitle = service.getString(R.string.history_text);


        try {
            // A missing or non-array "playlists" key throws JSONException, which is caught below;
            // in that case the radio and history playlists are not added.
            JSONArray playlistsJsonArray = jsonObject.getJSONArray("playlists");
            if (playlistsJsonArray == null)
                return;

            boolean radio_streams_playlist_present = false;
            boolean history_playlist_present = false;

            for (int i =0;i<playlistsJsonArray.length(); i++) {
                JSONObject jsonPlaylist = playlistsJsonArray.getJSONObject(i);
                String playlistName = jsonPlaylist.getString("playlistName");

                boolean playlistNotExist = true;


                for (int j=0;j<playlists.size();j++) {
                    String listName = playlists.get(j).getName();

                    if (playlistName.equals(listName)) {
                        playlistNotExist = false;
                        break;
                    }
                }

                // The presence checks run before the skip, so a stored radio or history playlist
                // still counts even when its name was already in memory.
                if (!radio_streams_playlist_present) {
                    if (playlistName.equals(radioStreamsTitle))
                        radio_streams_playlist_present = true;
                }

                if (!history_playlist_present) {
                    if (playlistName.equals(historyTitle))
                        history_playlist_present = true;
                }


                if (!playlistNotExist) {
                    continue;
                }

                Playlist newPlaylist = new Playlist(playlistName);




                // A playlist without an "items" array throws here, stopping the remaining
                // playlists and the radio and history additions.
                JSONArray itemsArray = jsonPlaylist.getJSONArray("items");
                if (itemsArray != null) {
                    for (int j =0; j<itemsArray.length();j++) {
                        JSONObject item = itemsArray.getJSONObject(j);
                        String title = item.optString("title");
                        String description = item.optString("description");
                        String thumbnailURL = item.optString("thumbnailURL");
                        // optString gives "" for a missing id, and items with an empty id are
                        // never treated as duplicates.
                        String mediaId = item.optString("id");
                        String duration = "";
                        // A missing field becomes an empty string, so one incomplete item does
                        // not stop loading of the remaining playlists nor the radio and history
                        // additions below.
                        try {
                            duration = item.getString("duration");
                        } catch(Exception e){
                            Log.e("Galrivik_PM","failed to retrieve duration.");
                        }

                        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                        builder.setMediaId(mediaId);
                        builder.setTitle(title);
                        builder.setDescription(description);
                        builder.setIconUri(Uri.parse(thumbnailURL));
                        Bundle extras = new Bundle();
                        extras.putString("GALRIVIK_MEDIA_DURATION_TAG", duration);
                        // An item saved without the local flag loads as not local.
                        extras.putBoolean("GALRIVIK_MEDIA_LOCAL_TAG", item.optBoolean("local"));
                        builder.setExtras(extras);

                        MediaDescriptionCompat descriptionCompat = builder.build();
                        // addItem drops repeated ids within one stored playlist.
                        newPlaylist.addItem(descriptionCompat);
                    }
                }

                playlists.add(newPlaylist);
            }


            // Appended after the stored playlists, so on a first run the order is all media, local
            // files, radio, history.
            if (!radio_streams_playlist_present) {
                Playlist radioStreamsPlaylist = new Playlist(radioStreamsTitle);
                playlists.add(radioStreamsPlaylist);
            }

            if (!history_playlist_present) {
                Playlist historyPlaylist = new Playlist(historyTitle);
                playlists.add(historyPlaylist);
            }

        } catch (JSONException e) {
            Log.e("Galrivik_PM","JSON Exception: "+e.toString());
        }
    }


    /**
     * Returns -1 for "" or a single space, 0 when the name already exists, and 1 when a playlist
     * is appended. A name of two spaces is accepted, and a null name throws.
     */
    public synchronized int createPlaylist(String name) {
        if (name.compareTo(" ") == 0 || name.isEmpty())
            return -1;

        for (int i = 0; i< playlists.size(); i++) {
            String playlistName = playlists.get(i).getName();

            if (name.compareTo(playlistName) == 0) {
                return 0;
            }

        }

        Playlist playlist = new Playlist(name);
        playlists.add(playlist);

        return 1;
    }

    /**
     * Removes the playlist whose name equals playlist.getMediaId(). With no match, remove(null) finds no
     * null entry and leaves the list unchanged.
     */
    public synchronized void deletePlaylist(MediaDescriptionCompat playlist) {


        if (playlist == null) {
            Log.e("Galrivik_PM","deletePlaylist: invalid index");
            return;
        }

        // The description's media id is used as the playlist name.
        playlists.remove(findPlaylist(playlist.getMediaId()));

    }

    /**
     * Returns the first playlist whose name is exactly equal, or null when there is none.
     */
    public Playlist findPlaylist(String name) {
        for (int i = 0; i< playlists.size(); i++) {
            Playlist playlist = playlists.get(i);

            if (playlist.getName().equals(name)) {
                return playlist;
            }

        }
        return null;
    }

    /**
     * Same exact match as findPlaylist but returns the position, or -1 when absent; a null name
     * throws.
     */
    public int indexOfPlaylist(String sName) {
        for (int i =0; i< playlists.size(); i++) {

            String name = playlists.get(i).getName();

            if (sName.compareTo(name) == 0)
                return i;
        }
        return -1;
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the manager lock.
     */
    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    /**
     * If the destination already has an item with the same id, addItem refuses the new one, so the
     * item leaves the source and the destination keeps its existing copy. With src equal to dst,
     * the item moves to the end.
     */
    public void moveItemToPlaylist(String src, String dst, MediaDescriptionCompat item) {
        Playlist currentPlaylist = findPlaylist(src);
        Playlist toPlaylist = findPlaylist(dst);

        if (currentPlaylist != null && toPlaylist != null) {
            currentPlaylist.removeItem(item);
            toPlaylist.addItem(item);
        } else {
            Log.e("Galrivik_PM","moveItemToPlaylist: failed to retrieve playlists");
        }
    }

    public void removeItem(String playlistName, MediaDescriptionCompat mediaItem) {
        Playlist playlist = findPlaylist(playlistName);

        if (playlist == null) {
            Log.e("Galrivik_PM","removeItem: can't find playlist with name = "+playlistName);
            return;
        }

        playlist.removeItem(mediaItem);

    }

    /**
     * Returns -1 for an empty or single-space name, 0 when the new name is taken, -2 when the old
     * name is not found, and 1 after renaming. The taken-name check runs first, so renaming a
     * playlist to its own name returns 0.
     */
    public int renamePlaylist(String sOldName, String sNewName) {
        if (sNewName.compareTo(" ") == 0 || sNewName.isEmpty())
            return -1;

        for (int i = 0; i< playlists.size(); i++) {
            String playlistName = playlists.get(i).getName();

            if (sNewName.compareTo(playlistName) == 0) {
                return 0;
            }

        }

        Playlist currentPlaylist = null;
        for (int i=0; i< playlists.size(); i++) {
            String name = playlists.get(i).getName();
            if(sOldName.compareTo(name) == 0) {
                currentPlaylist = playlists.get(i);
                break;
            }
        }

        if (currentPlaylist == null)
            return -2;

        currentPlaylist.setName(sNewName);

        return 1;
    }

    /**
     * Each call starts a new thread; the save lock serializes them, and the last save to run
     * leaves the file's final content.
     */
    public void savePlaylistsAsync() {
        new Thread(this::savePlaylists).start();
    }
}
