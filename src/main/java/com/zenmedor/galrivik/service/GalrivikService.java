/*
 * Runs audio playback as an Android media browser service, serving browse trees of playlists,
 * search results, trending items and the queue to media browser clients, and an IGalrivikService
 * binder to app clients. Playback flows from playMedia through openMedia on the worker
 * HandlerThread to an AudioPlayer, either directly for local, cached or radio items or after
 * AudioDownloader resolves a URL. The player reports back through onLoadingSucceeded,
 * onLoadingFailed and onSongEnd, which drive playNext. The current item map, shuffle order,
 * current id and playlist name are shared state kept under playlistLock, while the queue and
 * listeners use their own locks. onCreate must run first, since it builds the handler and posts
 * creation of the playlist manager.
 */
package com.zenmedor.galrivik.service;

import app.media.MediaNotificationReceiver;
import app.media.MediaSessionHelper;
import app.player.AudioPlayer;
import app.player.IGalrivikService;
import app.player.PlayerSyncs;
import receiver.GalrivikReceiver;
import app.galrivik.media.PlaylistManager;
import app.galrivik.media.GalrivikUtils;
import app.galrivik.media.ToastHelper;
import youtube.playlist.AudioDownloader;
import youtube.playlist.PlaylistView;

import android.bluetooth.BluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.media.MediaBrowserServiceCompat;

import com.zenmedor.galrivik.R;
import com.zenmedor.galrivik.GalrivikWidget;
import com.un4seen.bass.BASS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loading, browsing and opening work runs on the worker handler, while session, notification and
 * toast work is posted to the main looper. Many binder calls below forward to the service's own
 * public methods, so both client kinds share one set of playback state.
 */
public class GalrivikService extends MediaBrowserServiceCompat {

    private static final String TAG = "Galrivik_Service";
    /**
     * The first three ids are browse parents handled directly in onLoadChildren.
     * GALRIVIK_ROOT_PLAYLISTS is the root returned by onGetRoot and is matched case-insensitively
     * in loadMediaItems; any other parent id is looked up as a playlist name.
     */
    private static final String MEDIA_ID_RECOMMANDATIONS = "MEDIA_ID_RECOMMANDATIONS";
    private static final String MEDIA_ID_TRENDING = "MEDIA_ID_TRENDING";
    private static final String MEDIA_ID_QUEUE = "MEDIA_ID_QUEUE";
    private static final String GALRIVIK_ROOT_PLAYLISTS = "GALRIVIK_ROOT_PLAYLISTS";
    private static final String IS_PLAYLIST = "IS_PLAYLIST";
    /**
     * Preference keys. Repeat and shuffle are written by the binder setters and read back in
     * onCreate; the display mode is written in onDestroy and read in onCreate.
     */
    private static final String KEY_REPEAT_MODE = "KEY_REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "KEY_SHUFFLE_MODE";
    private static final String CURRENT_DISPLAY_MODE = "CURRENT_DISPLAY_MODE";
    private static final String KEY_NEW_CURRENT_PLAYLIST = "KEY_NEW_CURRENT_PLAYLIST";
    /**
     * Written on each successful load in onLoadingSucceeded; LAST_MEDIA_ID and
     * SETTING_LAST_MEDIA_ID both receive the same media id.
     */
    private static final String LAST_MEDIA_ID = "LAST_MEDIA_ID";
    private static final String LAST_MEDIA_TITLE = "LAST_MEDIA_TITLE";
    private static final String LAST_MEDIA_ARTIST = "LAST_MEDIA_ARTIST";
    private static final String LAST_MEDIA_ART = "LAST_MEDIA_ART";
    private static final String LAST_MEDIA_LOCAL = "LAST_MEDIA_LOCAL";
    private static final String SETTING_LAST_MEDIA_ID = "SETTING_LAST_MEDIA_ID";
    /**
     * Read in onLoadingFailed with a default of "1"; only the value "2" makes a failed load skip
     * on to the next item.
     */
    private static final String KEY_AUDIO_LOADING_FAILED_VALUE = "audio_loading_failed_value";
    /**
     * Both actions are registered with the headset receiver in onCreate, alongside the Bluetooth,
     * headset plug and media button broadcasts.
     */
    private static final String ACTION_WIDGET_UPDATE = "com.zenmedor.WidgetUpdate";
    private static final String CAR_BROADCAST_MEDIA_STATUS = "com.google.android.gms.car.media.STATUS";

    /**
     * Remote listeners told about loading, player state and playlist changes. Every access is
     * under synchronized(listeners), and a listener whose callback throws is logged and kept in
     * the list.
     */
    private final List<PlayerSyncs> listeners = new ArrayList<>();
    /**
     * Guards the current item map, the shuffle order and index, the current id and the current
     * playlist name in the playlist paths.
     */
    private final Object playlistLock = new Object();
    /**
     * Read first by playNext. Every access is under synchronized(queue).
     */
    private final ArrayList<MediaDescriptionCompat> queue = new ArrayList<>();
    /**
     * Selects how playNext and playPrevious pick items. 0 is set for recommendations and uses the
     * recently-played logic, 2 is set after a playlist load and 4 for trending; any value other
     * than 0 falls through to shuffle or linear order.
     */
    private final AtomicInteger displayMode = new AtomicInteger(0);
    /**
     * Set at the start of openMedia and cleared by onLoadingSucceeded, onLoadingFailed and the
     * no-network path. While it is set, playMedia drops new requests.
     */
    private final AtomicBoolean loadingInProgress = new AtomicBoolean(false);
    /**
     * A LinkedHashMap keeps insertion order, so index-based next and previous follow playlist
     * order. Items with the same getMediaId() collapse into one entry: the later value replaces the earlier
     * one but keeps the earlier position.
     */
    private final Map<String, MediaDescriptionCompat> currentItems = new LinkedHashMap<>();
    /**
     * Media ids already picked in recommendation mode, checked by isRecentlyPlayed so that
     * playNext prefers items not yet played.
     */
    private final ArrayList<String> recentIds = new ArrayList<>();
    /**
     * Runs openMedia, the onLoadChildren work and the playlist manager setup off the main thread.
     * It is started in onCreate and quit in onDestroy.
     */
    private final HandlerThread workerThread = new HandlerThread("GalrivikHandlerThread");
    /**
     * Set only when a load succeeds and cleared on failure or by clearCurrentMedia. It is public
     * and is what binder clients receive from getCurrentMedia.
     */
    public MediaDescriptionCompat currentMedia = null;
    /**
     * Media id at the current next/previous position. setCurrentPlaylistItems clears it, after
     * which linear playNext starts at the first item when no key matches it.
     */
    private String currentId = "";
    private WifiManager.WifiLock wifiLock;
    private PlaylistManager playlistManager = null;
    private GalrivikReceiver headsetReceiver = null;
    private Bitmap albumArt = null;
    private boolean repeatMode = false;
    private boolean shuffleMode = false;
    /**
     * Current item ids in random order, rebuilt on each setCurrentPlaylistItems. shuffleIndex is
     * the position in it: -1 before the first shuffled pick, so the first shuffled playNext takes
     * position 0.
     */
    private LinkedList<String> shuffleOrder = new LinkedList<>();
    private int shuffleIndex = -1;
    private MediaSessionHelper playbackNotifier = null;
    private MediaNotificationReceiver mediaNotificationManager = null;
    private AudioPlayer player = null;
    private String currentPlaylistName = null;
    private boolean playlistReady = false;
    private Handler handler = null;
    /**
     * Item already retried once after a status 888 failure. onLoadingSucceeded clears it, so each
     * item gets one retry between successes.
     */
    private MediaDescriptionCompat retryItem = null;

    // Binder returned to clients that bind with an action other than the media browser one.
    private final IGalrivikService.Stub binder = new IGalrivikService.Stub() {
        @Override
        public void setSongBalance(int balance) {
            // The player is null after onDestroy, or after onAudioUrlRetrieved gets no
            // description; the player-facing binder calls log and return in that case.
            if (player == null) {
                Log.e(TAG, "setSongBalance: player is null");
                return;
            }
            player.setBalance(balance);
        }

        @Override
        public void playFromMediaId(String mediaId) {
            GalrivikService.this.onPlayFromMediaId(mediaId);
        }

        @Override
        public boolean isPlaylistAvailable(String playlistName) {
            return GalrivikService.this.isPlaylistAvailable(playlistName);
        }

        @Override
        public ArrayList<MediaDescriptionCompat> getPlaylistItems(String playlistName) {
            return GalrivikService.this.getPlaylistItems(playlistName);
        }

        @Override
        public void setSongPosition(int position) {
            if (player == null) {
                Log.e(TAG, "setSongPosition: player is null");
                return;
            }
            player.seekTo(position);
        }

        @Override
        public void stop() {
            if (player != null) {
                player.stop();
            }
            // Broadcasts state 3 whether or not a player existed.
            GalrivikUtils.broadcastPlaybackState(GalrivikService.this, 3);
        }

        @Override
        public void addListener(PlayerSyncs listener) {
            synchronized (listeners) {
                // Null listeners are ignored. No duplicate check is made, so the same listener can
                // be added twice.
                if (listener != null) {
                    try {
                        listeners.add(listener);
                    } catch (Exception e) {
                        Log.e(TAG, "addListener: exception = " + e.toString());
                    }
                }
            }
        }

        @Override
        public void removeItemFromCurrentPlaylist(MediaDescriptionCompat item) {
            String error;
            if (playlistManager != null) {
                String playlistName;
                synchronized (playlistLock) {
                    // The name is copied under the lock, and the playlist manager calls then work
                    // on the copy without holding it.
                    playlistName = currentPlaylistName;
                }

                // When the queue view is current (loadQueue sets this name), the item is removed
                // from the in-memory queue only and nothing is saved.
                if (getString(R.string.queue_items).equals(playlistName)) {
                    synchronized (queue) {
                        queue.remove(item);
                    }
                    return;
                }

                // The item is removed from the stored playlist first. currentItems is then rebuilt
                // from it, which also reshuffles and resets the current position, and only then
                // are the playlists saved.
                playlistManager.removeItem(playlistName, item);
                PlaylistManager.Playlist playlist = playlistManager.findPlaylist(playlistName);
                if (playlist != null) {
                    setCurrentPlaylistItems(playlist.getItems(), playlistName);
                    savePlaylists();
                    return;
                }
                error = "removeItemFromCurrentPlaylist: failed to retrieve playlist name = " + playlistName;
            } else {
                error = "removeItemFromCurrentPlaylist: playlist manager is null";
            }
            Log.e(TAG, error);
        }

        @Override
        public int getSongDuration() {
            return GalrivikService.this.getSongDuration();
        }

        @Override
        public void setDisplayMode(int mode) {
            // Clients can set any value; only 0 gets the recommendation logic in playNext and
            // playPrevious.
            displayMode.set(mode);
        }

        @Override
        public void updateSpeed(int speed) {
            if (player == null) {
                Log.e(TAG, "updateSpeed: player is null");
                return;
            }
            player.setSpeed(speed);
        }

        @Override
        public void savePlaylists() {
            GalrivikService.this.savePlaylists();
        }

        @Override
        public void playMedia(MediaDescriptionCompat item) {
            GalrivikService.this.playMedia(item);
        }

        @Override
        public int getListenersCount() {
            synchronized (listeners) {
                return listeners.size();
            }
        }

        @Override
        public void setPlayerState(int state) {
            GalrivikService.this.setPlayerState(state);
        }

        @Override
        public int getSongDownloadProgress() {
            // Progress is reported as the player's buffered seconds, or 0 without a player.
            if (player == null) {
                Log.e(TAG, "getSongDownloadProgress: player is null");
                return 0;
            }
            return player.getBufferedSeconds();
        }

        @Override
        public void setEqualizerEnabled(boolean enabled) {
            if (player == null) {
                Log.e(TAG, "setEqualizerEnabled: player is null");
                return;
            }
            player.setEqualizerEnabled(enabled);
        }

        @Override
        public List<String> getPlaylists() {
            List<String> playlistNames = new ArrayList<>();
            if (playlistManager == null) {
                Log.e(TAG, "getPlaylists: playlist manager is null");
                return playlistNames;
            }

            // Starts at index 2, so the first two playlists of the manager are not offered here;
            // index 0 is the combined list built in loadMediaItems.
            for (int i = 2; i < playlistManager.getPlaylists().size(); i++) {
                playlistNames.add(playlistManager.getPlaylists().get(i).getName());
            }

            return playlistNames;
        }

        @Override
        public void enqueue(MediaDescriptionCompat item) {
            GalrivikService.this.enqueue(item);
        }

        @Override
        public int renamePlaylist(String oldName, String newName) {
            if (playlistManager == null) {
                Log.e(TAG, "deletePlaylist: playlistmanager is null");
                return -1;
            }

            // The playlists are saved whatever result comes back. Listeners and
            // currentPlaylistName are updated only when the result is 1.
            int result = playlistManager.renamePlaylist(oldName, newName);
            savePlaylists();
            if (result == 1) {
                synchronized (listeners) {
                    for (PlayerSyncs listener : listeners) {
                        try {
                            listener.onPlaylistRenamed(oldName, newName);
                        } catch (Exception e) {
                            Log.e(TAG, "renamePlaylist. Exception = " + e.toString());
                        }
                    }
                }

                synchronized (playlistLock) {
                    // Following the rename keeps the current-name checks in
                    // removeItemFromCurrentPlaylist and addPlaylistItem matching the renamed
                    // playlist.
                    if (oldName.equals(currentPlaylistName)) {
                        currentPlaylistName = newName;
                    }
                }
            }
            return result;
        }

        @Override
        public int getDisplayMode() {
            return displayMode.get();
        }

        @Override
        public void stopAndClear() {
            if (player != null) {
                player.stop();
            }
            GalrivikUtils.broadcastPlaybackState(GalrivikService.this, 3);
            clearCurrentMedia();
        }

        @Override
        public void setSongPreamp(int preamp) {
            if (player == null) {
                Log.e(TAG, "setSongPreamp: player is null");
                return;
            }
            player.setPreAmp(preamp);
        }

        @Override
        public void setRepeatMode(boolean enabled) {
            repeatMode = enabled;
            GalrivikUtils.writeBooleanSetting(GalrivikService.this, KEY_REPEAT_MODE, repeatMode);
        }

        @Override
        public void deletePlaylist(MediaDescriptionCompat playlist) {
            if (playlistManager == null) {
                Log.e(TAG, "deletePlaylist: playlistmanager is null");
                return;
            }

            // Listeners are told and the playlists saved whether or not the deletion found the
            // playlist.
            playlistManager.deletePlaylist(playlist);
            synchronized (listeners) {
                for (PlayerSyncs listener : listeners) {
                    try {
                        listener.onPlaylistDeleted(playlist);
                    } catch (RemoteException e) {
                        Log.e(TAG, "deletePlaylist. Exception = " + e.toString());
                    }
                }
            }
            savePlaylists();
        }

        @Override
        public void setShuffleMode(boolean enabled) {
            shuffleMode = enabled;
            GalrivikUtils.writeBooleanSetting(GalrivikService.this, KEY_SHUFFLE_MODE, shuffleMode);
        }

        @Override
        public void updateEqualizerValue(int band, int value) {
            if (player == null) {
                Log.e(TAG, "updateEqualizerValue: player is null");
                return;
            }
            player.setEqBand(band, value);
        }

        @Override
        public int getPlaylistsSize() {
            return GalrivikService.this.getPlaylistsSize();
        }

        @Override
        public void setSongReverb(int reverb) {
            if (player == null) {
                Log.e(TAG, "setSongReverb: player is null");
                return;
            }
            player.setReverb(reverb);
        }

        @Override
        public void playFromSearch(String query) {
            MediaDescriptionCompat item = null;
            synchronized (playlistLock) {
                // Keywords are split on single spaces. For the query "love song", an item titled
                // "Love Me" with description "Song Band" counts 2 matches and is chosen.
                // Consecutive spaces yield empty keywords, which every title contains.
                String[] keywords = query.toLowerCase().split(" ");

                // Pick the first item whose title or artist contains every keyword.
                for (Map.Entry<String, MediaDescriptionCompat> entry : currentItems.entrySet()) {
                    MediaDescriptionCompat candidate = entry.getValue();
                    int matches = 0;

                    if (keywords != null && keywords.length > 0) {
                        for (String keyword : keywords) {
                            String title = candidate.getTitle().toString();
                            String artist = candidate.getDescription().toString();

                            if (title.toLowerCase().contains(keyword) || artist.toLowerCase().contains(keyword)) {
                                matches++;
                            }
                        }
                    }

                    // Each keyword adds at most one match, even if it appears in both title and
                    // description, so the count equals the keyword total only when every keyword
                    // was found.
                    if (matches == keywords.length) {
                        item = candidate;
                        break;
                    }
                }
            }

            if (item == null) {
                Log.e(TAG, "onPlayFromSearch: item is null");
                return;
            }

            playMedia(item);
        }

        @Override
        public String[] getPlaylistsArray() {
            try {
                // Copies getPlaylists into an array. An exception is logged and null is returned
                // instead of being thrown back to the caller.
                ArrayList<String> list = new ArrayList<>(getPlaylists());
                String[] names = new String[list.size()];
                list.toArray(names);
                return names;
            } catch (Exception e) {
                Log.e(TAG, "exception while trying to get playlists array. Error = " + e.toString());
                return null;
            }
        }

        @Override
        public void addPlaylistItems(String playlistName, List<MediaDescriptionCompat> items) {
            // Items go into the stored playlist only. Unlike addPlaylistItem, currentItems is not
            // rebuilt even when this is the current playlist.
            PlaylistManager.Playlist playlist = getPlaylistByName(playlistName);
            if (playlist == null) {
                Log.e(TAG, "addPlaylistItems: failed to retrieve playlist name = " + playlistName);
                return;
            }

            Log.e(TAG, "Adding items size = " + items.size() + " to playlist = " + playlist.getName());
            playlist.addItems(items);
            savePlaylists();
        }

        @Override
        public boolean isSongCreated() {
            return GalrivikService.this.isPlayerReady();
        }

        @Override
        public void movePlaylistItemTo(String fromPlaylist, String toPlaylist, MediaDescriptionCompat item) {
            if (playlistManager == null) {
                Log.e(TAG, "movePlaylistItemTo: playlistmanager is null");
                return;
            }

            // The playlists are saved after the move, and currentItems is left as it was.
            playlistManager.moveItemToPlaylist(fromPlaylist, toPlaylist, item);
            savePlaylists();
        }

        @Override
        public int getAudioState() {
            return GalrivikService.this.getAudioState();
        }

        @Override
        public int createPlaylist(String playlistName) {
            if (playlistManager == null) {
                Log.e(TAG, "createPlaylist: playlist manager is null");
                return -1;
            }

            int result = playlistManager.createPlaylist(playlistName);
            if (result == 1) {
                synchronized (listeners) {
                    for (PlayerSyncs listener : listeners) {
                        try {
                            listener.onPlaylistCreated();
                        } catch (RemoteException e) {
                            Log.e(TAG, "createPlaylist. Exception = " + e.toString());
                        }
                    }
                }
                savePlaylists();
            }
            return result;
        }

        @Override
        public String getCurrentPlaylistName() {
            return GalrivikService.this.getPlaylistNameOrEmpty();
        }

        @Override
        public Bitmap getAlbumArt() {
            return albumArt;
        }

        @Override
        public boolean isShuffleMode() {
            return shuffleMode;
        }

        @Override
        public void clearCurrentMedia() {
            // The notification stop is posted to the main looper, while the fields are cleared
            // right away on the calling thread, before that post runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mediaNotificationManager != null) {
                        mediaNotificationManager.stop();
                    }
                }
            });
            currentMedia = null;
            albumArt = null;
        }

        @Override
        public String getPlaylistName(int index) {
            return GalrivikService.this.getPlaylistName(index);
        }

        @Override
        public void setSongVolume(float volume) {
            // Forwards to the service's setSongVolume, which calls player.slideVolume.
            GalrivikService.this.setSongVolume(volume);
        }

        @Override
        public int getSongPosition() {
            return GalrivikService.this.getSongPosition();
        }

        @Override
        public boolean isRepeatMode() {
            return repeatMode;
        }

        @Override
        public MediaDescriptionCompat getCurrentMedia() {
            return currentMedia;
        }

        @Override
        public void removeListener(PlayerSyncs listener) {
            synchronized (listeners) {
                // Listeners are matched by getId. The loop breaks right after removal, so
                // iteration does not go on over the changed list.
                for (PlayerSyncs registered : listeners) {
                    try {
                        if (registered.getId().equals(listener.getId())) {
                            listeners.remove(registered);
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "removeListener: exception = " + e.toString());
                    }
                }
            }
        }

        @Override
        public List<MediaDescriptionCompat> getCurrentPlaylistItems() {
            return GalrivikService.this.getCurrentMediaList();
        }

        @Override
        public void addPlaylistItem(String playlistName, MediaDescriptionCompat item) {
            GalrivikService.this.addPlaylistItem(playlistName, item);
        }
    };

    /**
     * Runs on the worker thread. Until it runs, playlistManager is null and the playlist methods
     * log and return empty or error values.
     */
    private void initPlaylistManager() {
        playlistManager = PlaylistManager.getInstance(this);
    }

    /**
     * Replaces the current items with the given list under the lock, reshuffles, resets the
     * position and marks the playlist ready. Afterwards, outside the lock, it pushes the new list
     * to listeners with setQueue when the name changed and is not the recommendations id. For
     * example, switching from playlist "Rock" to "Jazz" sends setQueue, but reloading "Jazz" or
     * loading search results does not.
     */
    private void setCurrentPlaylistItems(ArrayList<MediaDescriptionCompat> playlist, String playlistName) {
        Log.e(TAG, "setCurrentPlaylistItems(): called, pl name = " + playlistName);

        boolean updateRequired = false;
        synchronized (playlistLock) {
            if (playlistName != null && !playlistName.equals(MEDIA_ID_RECOMMANDATIONS)) {
                if (!playlistName.equals(currentPlaylistName)) {
                    updateRequired = true;
                }
            }

            // Duplicate ids collapse as described at currentItems, so shuffleOrder gets each id
            // once.
            this.currentItems.clear();
            for (MediaDescriptionCompat item : playlist) {
                this.currentItems.put(item.getMediaId(), item);
            }

            this.currentPlaylistName = playlistName;
            shuffleOrder = new LinkedList<>();
            shuffleOrder.addAll(currentItems.keySet());
            Collections.shuffle(shuffleOrder);
            // currentId is cleared, so the index lookup yields -1 unless some key equals it, and
            // the next shuffled playNext starts at position 0.
            shuffleIndex = -1;
            currentId = "";
            shuffleIndex = shuffleOrder.indexOf(currentId);

            playlistReady = true;
        }

        // Listener calls run after the lock is released, so a slow remote client does not hold
        // playlistLock.
        if (updateRequired) {
            List<MediaDescriptionCompat> list = getCurrentMediaList();
            synchronized (listeners) {
                for (PlayerSyncs listener : listeners) {
                    try {
                        listener.setQueue(list);
                    } catch (Exception e) {
                        Log.e(TAG, "setCurrentPlaylistItems: exception = " + e.toString());
                    }
                }
            }
        }
    }

    private PlaylistManager.Playlist getPlaylistByIndex(int index) {
        if (playlistManager == null) {
            Log.e(TAG, "getPlaylistByIndex(): playlist manager is null");
            return null;
        }

        Log.e(TAG, "getPlaylistByIndex() index = " + index);
        // Callers must pass an index below getPlaylistsSize(), since get is called without a
        // bounds check.
        return playlistManager.getPlaylists().get(index);
    }

    private PlaylistManager.Playlist getPlaylistByName(String playlistName) {
        if (playlistManager == null) {
            Log.e(TAG, "getPlaylistByName(): playlist manager is null");
            return null;
        }

        Log.e(TAG, "getPlaylistByName() name = " + playlistName);
        return playlistManager.findPlaylist(playlistName);
    }

    /**
     * Builds the root browse list. It adds one browsable entry per playlist from index 1, each
     * titled by name with its item count and an icon. It then inserts at position 0 an entry for
     * the index-0 playlist whose count is the sum of the others. For example, playlists 1 and 2
     * holding 3 and 4 items give counts 3 and 4, and the first entry shows 7.
     */
    private List<MediaBrowserCompat.MediaItem> buildPlaylistMediaItems() {
        List<MediaBrowserCompat.MediaItem> playlistItems = new ArrayList<>();
        Uri artwork = null;
        int totalItems = 0;

        String filesText = getString(R.string.files_text);
        for (int i = 1; i < getPlaylistsSize(); i++) {
            PlaylistManager.Playlist playlist = getPlaylistByIndex(i);
            int size = playlist.getItems().size();
            totalItems += size;

            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(playlist.getName());
            builder.setTitle(playlist.getName());
            builder.setDescription(size + " " + filesText);

            Bundle playlistExtras = new Bundle();
            playlistExtras.putBoolean(IS_PLAYLIST, true);
            // Each entry is flagged browsable, so selecting it makes the browser call
            // onLoadChildren with the playlist name as the parent id.
            builder.setExtras(playlistExtras);

            // A playlist's icon comes from its first item. A local item without an icon uses the
            // default art; a remote item uses a thumbnail URL built from getMediaId(). artwork keeps the
            // first non-null icon for the index-0 entry.
            if (playlist.getItems().size() > 0) {
                MediaDescriptionCompat item = playlist.getItems().get(0);
                if (GalrivikUtils.isLocalMedia(item)) {
                    Uri iconUri = item.getIconUri();
                    if (iconUri == null) {
                        builder.setIconBitmap(GalrivikUtils.getDefaultAlbumArt(this));
                    } else {
                        builder.setIconUri(iconUri);
                    }

                    // For a local item without an icon, artwork stays null and the next playlist's
                    // icon is tried for the first entry.
                    if (artwork == null) {
                        artwork = iconUri;
                    }
                } else {
                    String thumbnail = GalrivikUtils.buildThumbnailUrl(item.getMediaId());
                    builder.setIconUri(Uri.parse(thumbnail));
                    if (artwork == null) {
                        artwork = Uri.parse(thumbnail);
                    }
                }
            }

            playlistItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        // First entry: the playlist at index 0, which holds the items of all other playlists.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        // The name of the index-0 playlist, which loadMediaItems resolves back to index 0 through
        // indexOfPlaylist when that entry is opened.
        String allMediaName = getPlaylistName(0);
        builder.setMediaId(allMediaName);
        builder.setTitle(allMediaName);

        if (artwork == null) {
            builder.setIconBitmap(GalrivikUtils.getDefaultAlbumArt(this));
        } else {
            builder.setIconUri(artwork);
        }
        builder.setDescription(totalItems + " " + filesText);
        Bundle allMediaExtras = new Bundle();
        allMediaExtras.putBoolean(IS_PLAYLIST, true);
        builder.setExtras(allMediaExtras);
        playlistItems.add(0, new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        return playlistItems;
    }

    /**
     * Returns the browse children for a parent id and, for a playlist id, also makes that playlist
     * current. The root id yields the playlist entries without touching currentItems. It returns
     * null when the playlist manager is missing or when the id names no playlist.
     */
    private List<MediaBrowserCompat.MediaItem> loadMediaItems(String parentId) {
        List<MediaBrowserCompat.MediaItem> mediaItems = null;
        if (playlistManager != null) {
            Log.e(TAG, "~~~~ getMediaItemsById = " + parentId);

            mediaItems = new ArrayList<>();
            if (GALRIVIK_ROOT_PLAYLISTS.equalsIgnoreCase(parentId)) {
                mediaItems = buildPlaylistMediaItems();
            } else {
                // Example: with playlists of 3 and 4 items at indexes 1 and 2, opening index 0
                // returns 7 children in playlist order, while currentItems holds fewer if an id
                // appears in both.
                int index = playlistManager.indexOfPlaylist(parentId);
                if (index != -1) {
                    // Index 0 is filled from all other playlists in order. The returned list keeps
                    // duplicates, but currentItems collapses them by getMediaId().
                    if (index == 0) {
                        ArrayList<MediaDescriptionCompat> playlist = new ArrayList<>();
                        for (int i = 1; i < playlistManager.getPlaylists().size(); i++) {
                            playlist.addAll(playlistManager.getPlaylists().get(i).getItems());
                        }
                        setCurrentPlaylistItems(playlist, parentId);
                        mediaItems.addAll(GalrivikUtils.toMediaItems(playlist));
                    } else {
                        PlaylistManager.Playlist playlist = playlistManager.getPlaylists().get(index);
                        if (playlist == null) {
                            setCurrentPlaylistItems(null, null);
                        } else {
                            setCurrentPlaylistItems(playlist.getItems(), playlist.getName());
                            mediaItems.addAll(GalrivikUtils.toMediaItems(playlist.getItems()));
                        }
                    }

                    // Any playlist load switches to display mode 2, so playNext leaves
                    // recommendation mode for shuffle or linear order.
                    displayMode.set(2);
                } else {
                    Log.e(TAG, "getMediaItemsById: invalid item index, id = " + parentId);
                    mediaItems = null;
                }
            }
        } else {
            Log.e(TAG, "getMediaItemsById: playlist manager is null");
        }

        return mediaItems;
    }

    /**
     * Returns an empty string when the manager is missing or no playlist is current.
     */
    public String getPlaylistNameOrEmpty() {
        if (playlistManager == null) {
            Log.e(TAG, "getCurrentPlaylistName(): playlist manager is null");
            return "";
        }

        synchronized (playlistLock) {
            return currentPlaylistName != null ? currentPlaylistName : "";
        }
    }

    /**
     * Hands back the manager's list as getItems returns it, with no copy made here; returns null
     * when the name is unknown.
     */
    public ArrayList<MediaDescriptionCompat> getPlaylistItems(String playlistName) {
        PlaylistManager.Playlist playlist = getPlaylistByName(playlistName);
        if (playlist == null) {
            Log.e(TAG, "getPlaylistItems: can't find playlist = " + playlistName);
            return null;
        }

        return playlist.getItems();
    }

    public String getPlaylistName(int index) {
        PlaylistManager.Playlist playlist = getPlaylistByIndex(index);
        if (playlist == null) {
            Log.e(TAG, "getPlaylistName: failed to retrieve playlist with index = " + index);
            return "";
        }

        return playlist.getName();
    }

    public boolean isPlaylistAvailable(String playlistName) {
        if (playlistManager == null) {
            Log.e(TAG, "isPlaylistAvailable(): playlist manager is null");
            return false;
        }

        return playlistManager.findPlaylist(playlistName) != null;
    }

    /**
     * Returns -1 without a manager, so loops bounded by this value, such as the one in
     * buildPlaylistMediaItems, run zero times.
     */
    public int getPlaylistsSize() {
        if (playlistManager == null) {
            Log.e(TAG, "getPlaylistsSize(): playlist manager is null");
            return -1;
        }

        return playlistManager.getPlaylists().size();
    }

    /**
     * Adds to the named playlist. When that playlist is current and the add reports success, it
     * also rebuilds currentItems and tells listeners. The playlists are saved whenever the
     * playlist was found, even if the add did nothing, and any exception is logged and swallowed.
     * onLoadingSucceeded uses this to append to the history playlist.
     */
    public void addPlaylistItem(String playlistName, MediaDescriptionCompat item) {
        try {
            if (playlistManager == null) {
                Log.e(TAG, "addPlaylistItem: playlistManager is null");
                return;
            }

            if (TextUtils.isEmpty(playlistName)) {
                Log.e(TAG, "addPlaylistItem: playlistName is null");
                return;
            }

            PlaylistManager.Playlist playlist = playlistManager.findPlaylist(playlistName);
            if (playlist == null) {
                Log.e(TAG, "addPlaylistItem: failed to retrieve playlist index = " + playlistName);
                return;
            }

            boolean updateRequired = false;
            // addItem runs under playlistLock, so the success flag and the current-name comparison
            // see the same state.
            synchronized (playlistLock) {
                boolean added = playlist.addItem(item);
                if (added && playlistName.equals(currentPlaylistName)) {
                    updateRequired = true;
                }
            }

            // Rebuilding currentItems resets currentId and reshuffles, so next and previous start
            // again from the beginning after an add to the current playlist.
            if (updateRequired) {
                setCurrentPlaylistItems(playlist.getItems(), playlistName);
                synchronized (listeners) {
                    for (PlayerSyncs listener : listeners) {
                        try {
                            listener.onPlaylistItemAdded(item);
                        } catch (RemoteException e) {
                        }
                    }
                }
            }

            savePlaylists();
        } catch (Exception e) {
            Log.e(TAG, "addPlaylistItem: exception = " + e.toString());
        }
    }

    /**
     * Returns a new list in currentItems order, so it can be handed to listeners after the lock is
     * released.
     */
    public List<MediaDescriptionCompat> getCurrentMediaList() {
        List<MediaDescriptionCompat> media = null;
        synchronized (playlistLock) {
            media = new ArrayList<>();
            for (Map.Entry<String, MediaDescriptionCompat> entry : currentItems.entrySet()) {
                media.add(entry.getValue());
            }
        }

        return media;
    }

    /**
     * The query comes from currentMedia.getDescription(), falling back to getTitle() when that is empty. It is cleared
     * when fileExists(getMediaId()), and an empty query makes loadSearchResults use the related-videos
     * search.
     */
    private void loadRecommendations(Result<List<MediaBrowserCompat.MediaItem>> result) {
        String query = "";
        if (currentMedia != null) {
            query = currentMedia.getDescription() != null ? currentMedia.getDescription().toString() : "";
            if (TextUtils.isEmpty(query)) {
                if (currentMedia.getTitle() != null) {
                    query = currentMedia.getTitle().toString();
                }
            }
        }

        if (currentMedia != null && GalrivikUtils.fileExists(currentMedia.getMediaId())) {
            query = "";
        }

        final String searchQuery = query;
        // The search runs on the worker thread and answers result later, which is why
        // onLoadChildren detaches it first.
        handler.post(() -> loadSearchResults(searchQuery, result));
    }

    private void loadTrending(Result<List<MediaBrowserCompat.MediaItem>> result) {
        handler.post(() -> loadTrendingResults(result));
    }

    private void showNoConnectionToast() {
        ToastHelper.fromResource(this, R.string.no_data_connection_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Linear scan of recentIds that skips empty entries; the caller in playNext holds
     * playlistLock.
     */
    private boolean isRecentlyPlayed(MediaDescriptionCompat item) {
        boolean recent = false;

        for (int i = 0; i < recentIds.size(); i++) {
            String id = recentIds.get(i);
            if (TextUtils.isEmpty(id)) {
                continue;
            }

            if (id.equals(item.getMediaId())) {
                recent = true;
                break;
            }
        }

        return recent;
    }

    //region On loading, search, etc
    private void playNext() {
        synchronized (queue) {
            if (queue.size() > 0) {
                playMedia(queue.remove(0));
                return;
            }
        }

        if (displayMode.get() == 0) { // Recommended
            MediaDescriptionCompat element = null;
            synchronized (playlistLock) {
                if (this.currentItems.size() == 0) {
                    Log.e(TAG, "playNextSong: recommended mode no songs??");
                    return;
                }

                // Example: with keys A, B and C, and A and B in recentIds, C is picked. If all are
                // recent, the loop ends without a break and element is the last item, C.
                for (String key : this.currentItems.keySet()) {
                    element = this.currentItems.get(key);
                    if (!isRecentlyPlayed(element)) {
                        break;
                    }
                }

                if (element == null) {
                    element = this.currentItems.get(getMediaIdAt(0));
                }

                if (element != null) {
                    recentIds.add(element.getMediaId());
                }

                // Keep the list of recently played ids bounded.
                if (recentIds.size() >= 10) {
                    recentIds.remove(0);
                }
            }
            playMedia(element);
            return;
        } else if (this.shuffleMode) {
            MediaDescriptionCompat media = null;

            synchronized (playlistLock) {
                if (this.shuffleOrder.size() == 0) {
                    Log.e(TAG, "shuffle list is 0");
                    return;
                }

                // Example: with 4 shuffled ids and shuffleIndex 3, the next index wraps to 0;
                // right after setCurrentPlaylistItems it goes from -1 to 0.
                shuffleIndex = shuffleIndex + 1;
                if (shuffleIndex >= this.shuffleOrder.size()) {
                    shuffleIndex = 0;
                }

                String id = this.shuffleOrder.get(shuffleIndex);
                media = this.currentItems.get(id);
                // currentId follows the shuffle pick, so turning shuffle off continues linear
                // order from this item.
                currentId = id;
            }
            playMedia(media);
            return;
        }

        // The index lookup runs before the lock is taken; the bounds are then checked inside it.
        int index = indexOfMediaId(currentId);
        MediaDescriptionCompat item;
        synchronized (playlistLock) {
            if (this.currentItems.size() == 0) {
                Log.e(TAG, "No items to play from playlist");
                return;
            }

            // Example: with keys A, B and C, currentId B gives index 1, which becomes 2, and C
            // plays. With C the index wraps to A. With no match, -1 becomes 0 and A plays.
            index = index + 1;
            if (index < 0) {
                index = 0;
            }

            if (index >= this.currentItems.size()) {
                index = 0;
            }

            currentId = getMediaIdAt(index);
            item = this.currentItems.get(currentId);
        }

        playMedia(item);
    }

    /**
     * Works like playNext without the queue step. It restarts the current item when getAudioState
     * is 1 and more than 5 seconds have elapsed. Otherwise it picks a random item in
     * recommendation mode, steps shuffleIndex back, or steps currentId back. Unlike playNext,
     * shuffle and linear order stop at position 0 instead of wrapping.
     */
    private void playPrevious() {
        if (player != null && getAudioState() == 1) {
            if (player.getElapsedSeconds() > 5) {
                player.seekTo(0);
                return;
            }
        }

        if (displayMode.get() == 0) { // Recommended
            synchronized (playlistLock) {
                if (this.currentItems.size() == 0) {
                    Log.e(TAG, "playNextSong: recommended mode no songs??");
                    return;
                }

                MediaDescriptionCompat element = null;
                Random random = new Random();
                // Example: with 5 items the bound is 4, so the pick lies in 0..3; with 1 or 2
                // items the bound is 1 and the pick is 0.
                int randomNumber = random.nextInt(Math.max(1, this.currentItems.size() - 1));
                if (!(randomNumber < 0 || randomNumber >= this.currentItems.size())) {
                    element = this.currentItems.get(getMediaIdAt(randomNumber));
                } else {
                    element = this.currentItems.get(getMediaIdAt(0));
                }

                // playMedia only posts work to the handler, so calling it while holding
                // playlistLock does not wait for loading.
                playMedia(element);
            }
            return;
        } else if (this.shuffleMode) {
            synchronized (playlistLock) {
                if (this.shuffleOrder.size() == 0) {
                    Log.e(TAG, "shuffle list is 0");
                    return;
                }

                shuffleIndex = shuffleIndex - 1;
                if (shuffleIndex < 0) {
                    shuffleIndex = 0;
                }

                if (shuffleIndex >= this.shuffleOrder.size()) {
                    shuffleIndex = 0;
                }

                String id = this.shuffleOrder.get(shuffleIndex);
                MediaDescriptionCompat item = this.currentItems.get(id);

                currentId = id;
                playMedia(item);
                return;
            }
        }

        int index = indexOfMediaId(currentId);
        MediaDescriptionCompat item;

        synchronized (playlistLock) {
            if (this.currentItems.size() == 0) {
                Log.e(TAG, "No items to play from playlist");
                return;
            }

            // Example: with keys A, B and C, currentId C gives index 2, which becomes 1, and B
            // plays. With A, index -1 is clamped to 0 and A plays again.
            index = index - 1;
            if (index < 0) {
                index = 0;
            }

            if (index >= this.currentItems.size()) {
                index = 0;
            }

            currentId = getMediaIdAt(index);
            item = this.currentItems.get(currentId);
        }

        playMedia(item);
    }

    /**
     * Runs on the worker thread, posted by playMedia. It marks loading and notifies listeners with
     * status 5. It then opens the item at once, or, when the item is neither local, cached nor
     * radio, asks AudioDownloader for a URL and continues in onAudioUrlRetrieved. Without a
     * network the remote path fails with status -1 and shows a toast on the main thread.
     */
    private void openMedia(MediaDescriptionCompat item) {
        Log.e(TAG, "openYoutube: file = " + item.toString());

        loadingInProgress.set(true);

        // Notify listeners that loading is in progress.
        onStartLoading(5, item);

        boolean local = GalrivikUtils.isLocalMedia(item);
        boolean dataFileAvailable = GalrivikUtils.hasDataFile(this, item.getMediaId());
        boolean isRadioItem = GalrivikUtils.isRadioStream(item);

        Log.e(TAG, "openYoutube: is local = " + local + " is Radio = " + isRadioItem);
        if (local || dataFileAvailable || isRadioItem) {
            String url = "";
            // Local and radio items open getMediaId() directly. Other items play from the cached data file
            // when one exists, and otherwise go through AudioDownloader.
            if (local || isRadioItem) {
                url = item.getMediaId();
            } else {
                url = GalrivikUtils.getDataFilePath(GalrivikService.this, item.getMediaId());
            }

            // The previous player is stopped 500 ms later on the worker handler, after the new one
            // has been created and asked to open.
            AudioPlayer oldPlayer = player;
            if (oldPlayer != null) {
                handler.postDelayed(oldPlayer::stopPlayback, 500L);
            }

            player = new AudioPlayer(this);
            try {
                player.openMedia(item, url);
            } catch (Exception e) {
                // A failure to open reports status 666, which takes the general failure path in
                // onLoadingFailed.
                onLoadingFailed(666, item);
            }
        } else {
            if (!GalrivikUtils.isNetworkAvailable(this)) {
                new Handler(getMainLooper()).postDelayed(() -> showNoConnectionToast(), 50L);
                onLoadingFailed(-1, null);
                loadingInProgress.set(false);
                return;
            }

            // The callback runs once AudioDownloader has a result. The loading flag stays set
            // until the player reports success or failure.
            AudioDownloader.retrieveAudioUrl(this, item, url -> onAudioUrlRetrieved(item, url));
        }

    }
    //endregion On loading, search, etc.

    //region PlayerCallbacks
    public void onStartLoading(int status, MediaDescriptionCompat mediaDescription) {
        synchronized (listeners) {
            for (PlayerSyncs listener : listeners) {
                if (listener != null) {
                    try {
                        listener.onLoadingStarted(status, mediaDescription);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onStartLoading exception = " + e.toString());
                    }
                }
            }
        }

        // The session update runs on the main thread, where the player is driven.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (playbackNotifier != null) {
                playbackNotifier.updateLoadingMetadata(status, mediaDescription);
            }
        });
    }

    /**
     * Handles a load failure by status. Status 0 with repeat mode on replays currentMedia, and
     * status 888 with an item retries that item once, using retryItem to remember it. Otherwise it
     * clears the loading flag and the current media, tells listeners, skips to the next item when
     * the preference asks for it, and stops the notification on the main thread.
     */
    public void onLoadingFailed(int status, MediaDescriptionCompat mediaDescription) {

        if (status == 0 && repeatMode
                && currentMedia != null) {
            // The flag must be cleared before playMedia, which would otherwise drop the request as
            // a load in progress.
            loadingInProgress.set(false);
            playMedia(currentMedia);
            return;
        }

        // Example: a first 888 failure for item X stores X and replays it. A second 888 before any
        // success finds retryItem set and falls through to the failure path.
        if (status == 888 && mediaDescription != null) {
            if (retryItem == null) {
                retryItem = mediaDescription;
                loadingInProgress.set(false);
                playMedia(mediaDescription);
                return;
            }
        }

        loadingInProgress.set(false);
        currentMedia = null;
        albumArt = null;

        synchronized (listeners) {
            for (PlayerSyncs listener : listeners) {
                try {
                    listener.onLoadingFailed(status);
                } catch (Exception e) {
                    Log.e(TAG, "onLoadingFailed exception e = " + e.toString());
                }
            }
        }

        String option = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(KEY_AUDIO_LOADING_FAILED_VALUE, "1");

        if (option.equals("2")) // Audio error: skip to the next item
        {
            playNext();
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            if (mediaNotificationManager != null) {
                mediaNotificationManager.stop();
            }
        });
    }

    /**
     * Records the new current item and stores its id, title, description, icon and local flag. It
     * then clears the retry marker and the loading flag, tells listeners, appends the item to the
     * history playlist, and updates the notification and session on the main thread.
     */
    public void onLoadingSucceeded(MediaDescriptionCompat mediaDescription) {
        Log.d(TAG, "onLoadingSucceeded: called");
        currentMedia = mediaDescription;
        retryItem = null;

        if (currentMedia != null) {
            GalrivikUtils.writeStringSetting(this, LAST_MEDIA_ID, currentMedia.getMediaId());
            // The description and icon fall back to empty text through Objects.toString, but the
            // title is converted directly and must be non-null here.
            GalrivikUtils.writeStringSetting(this, LAST_MEDIA_TITLE, currentMedia.getTitle().toString());
            GalrivikUtils.writeStringSetting(this, LAST_MEDIA_ARTIST, Objects.toString(currentMedia.getDescription(), ""));
            GalrivikUtils.writeStringSetting(this, LAST_MEDIA_ART, Objects.toString(currentMedia.getIconUri(), ""));
            GalrivikUtils.writeBooleanSetting(this, LAST_MEDIA_LOCAL, GalrivikUtils.isLocalMedia(currentMedia));
            GalrivikUtils.writeStringSetting(this, SETTING_LAST_MEDIA_ID, currentMedia.getMediaId());
        }

        loadingInProgress.set(false);

        synchronized (listeners) {
            for (PlayerSyncs listener : listeners) {
                if (listener != null) {
                    try {
                        listener.onLoadingSucceeded(mediaDescription);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onLoadingSucceeded: e = " + e.toString());
                    }
                }
            }
        }

        // Appends the item to the playlist named by history_text; addPlaylistItem saves the
        // playlists after the add.
        addPlaylistItem(getString(R.string.history_text), mediaDescription);
        new Handler(Looper.getMainLooper()).post(() -> notifyNowPlaying(mediaDescription));
    }

    public void onPlayerStateChanged(int state) {
        // Notify remote clients
        synchronized (listeners) {
            for (PlayerSyncs listener : listeners) {
                try {
                    listener.onPlayerStateChanged(state);
                } catch (Exception e) {
                    Log.e(TAG, "onplayerStateChanged. Exception = " + e.toString());
                }
            }
        }

        // Session and broadcast updates run on the main thread. Listeners are told first, through
        // onPlayerStateChanged.
        new Handler(Looper.getMainLooper()).post(() -> notifyPlaybackState(state));
    }

    /**
     * With repeat on, the same stream restarts from 0 without reloading. Otherwise
     * setPlayerState(0) advances through playNext.
     */
    public void onSongEnd() {
        if (player == null) {
            Log.e(TAG, "onSongEnd: player is null");
            return;
        }

        if (repeatMode) {
            player.seekTo(0);
        } else {
            setPlayerState(0);
        }
    }

    /**
     * Stops playback, broadcasts state 3, tells each listener to stop and then stops the service;
     * onDestroy then releases the player and the receivers.
     */
    public void onNotificationClose() {
        if (player != null) {
            player.stop();
        }

        GalrivikUtils.broadcastPlaybackState(this, 3);

        synchronized (listeners) {
            for (PlayerSyncs listener : listeners) {
                try {
                    listener.stop();
                } catch (Exception e) {
                    Log.e(TAG, "onNotificationClose. Exception = " + e.toString());
                }
            }
        }

        stopSelf();
    }
    //endregion PlayerCallbacks.

    //region LibraryCallbacks
    public void onPlayFromMediaId(String mediaId) {

        MediaDescriptionCompat item = null;
        synchronized (playlistLock) {
            if (this.currentItems.containsKey(mediaId)) {

                currentId = mediaId;
                shuffleIndex = this.shuffleOrder.indexOf(currentId);
                item = this.currentItems.get(mediaId);
            } else {
                Log.e(TAG, "onPlayFromMediaId: invalid media id = " + mediaId);
                return;
            }
        }

        if (item == null) {
            Log.e(TAG, "onPlayFromMediaId: item is null");
            return;
        }

        playMedia(item);
    }
    //endregion LibraryCallbacks.

    //region Playback Controls
    public void enqueue(MediaDescriptionCompat item) {

        if (item == null) {
            return;
        }

        synchronized (queue) {
            queue.add(item);
        }
    }

    /**
     * Entry point for starting an item from any thread. It ignores null items and requests made
     * while a load is running, records the id in recentIds in recommendation mode, and posts
     * openMedia to the worker handler.
     */
    public void playMedia(MediaDescriptionCompat item) {

        if (item == null) {
            Log.e(TAG, "openYoutube: media is null??");
            return;
        }

        if (loadingInProgress.get()) {
            Log.e(TAG, "openYoutube: another request to open is in progress.");
            return;
        }

        if (displayMode.get() == 0) {
            if (!recentIds.contains(item.getMediaId())) {
                recentIds.add(item.getMediaId());
            }
        }

        handler.post(() -> openMedia(item));
    }

    public void seekTo(long position) {
        if (player == null) {
            Log.e(TAG, "setSongPosition: player is null");
            return;
        }

        // The position arrives in milliseconds and the player takes whole seconds, so 65432
        // becomes 65.
        player.seekTo((int) (position / 1000L));
    }

    public void setSongVolume(float volume) {
        if (player == null) {
            Log.e(TAG, "setSongVolume: player is null");
            return;
        }

        player.slideVolume(volume);
    }

    // Called with either a streaming URL or a cached data file location.
    private void onAudioUrlRetrieved(MediaDescriptionCompat mediaDescription, String url) {
        Log.d(TAG, "onRetrieveAudioData: url = "
                + url + " mediaDesc = " + (mediaDescription != null));

        if (mediaDescription == null) {
            if (player != null) {
                player.stopPlayback();
                player = null;
            }

            onLoadingFailed(666, null);
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    AudioPlayer target = player;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            target.stopPlayback();
                        }
                    }, 500L);
                }

                player = new AudioPlayer(GalrivikService.this);
                if (player != null) {
                    // Starts playback.
                    try {
                        player.openMedia(mediaDescription, url);
                    } catch (Exception ex) {
                        Log.e(TAG, "onRetrieveAudioData: ex = " + ex.toString());
                        onLoadingFailed(666, mediaDescription);
                    }
                } else {
                    Log.e(TAG, "onRetrieveAudioData: null player");
                    System.gc();
                }
            }
        });
    }

    /**
     * Runs on the main thread, posted by onLoadingSucceeded. It starts the notification, updates
     * the session metadata and then broadcasts the track info.
     */
    private void notifyNowPlaying(MediaDescriptionCompat item) {
        if (mediaNotificationManager != null) {
            mediaNotificationManager.start();
        }

        if (playbackNotifier != null) {
            playbackNotifier.updateMetadata(item);
        }

        GalrivikUtils.broadcastTrackInfo(this, item);
    }

    /**
     * Runs on the main thread, posted by onPlayerStateChanged; the session and the broadcast
     * receive the same state value.
     */
    private void notifyPlaybackState(int state) {
        if (playbackNotifier != null) {
            playbackNotifier.updatePlaybackState(state);
        }

        GalrivikUtils.broadcastPlaybackState(this, state);
    }

    /**
     * Maps commands to actions: 0 plays next, 1 plays previous, 2 resumes the loaded stream or
     * plays next when none is loaded, and 3 pauses. Other values do nothing. Without a player,
     * every command, including next, returns before the switch.
     */
    public void setPlayerState(int state) {
        if (player == null) {
            Log.e(TAG, "setPlayerState: player is null");
            return;
        }

        switch (state) {
            case 0:
                playNext();
                break;

            case 2:
                if (player.hasStream()) {
                    player.play();
                } else {
                    playNext();
                }
                break;

            case 3:
                player.pause();
                break;

            case 1:
                playPrevious();
                break;
        }
    }

    /**
     * Durations and positions are in whole seconds, matching the conversion in seekTo; 0 is
     * returned without a player.
     */
    public int getSongDuration() {
        if (player == null) {
            Log.e(TAG, "getSongDuration: player is null");
            return 0;
        }

        return player.getDurationSeconds();
    }

    public int getSongPosition() {
        if (player == null) {
            Log.e(TAG, "getSongPosition: player is null");
            return 0;
        }

        return player.getElapsedSeconds();
    }

    public boolean isPlayerReady() {
        if (player == null) {
            Log.e(TAG, "isSongCreated: player is null");
            return false;
        }

        return player.hasStream();
    }

    /**
     * Returns -1 without a player. playPrevious, onUnbind and onStartCommand compare the player's
     * value with 1.
     */
    public int getAudioState() {
        if (player == null) {
            Log.e(TAG, "getAudioState : player is null");
            return -1;
        }

        return player.getPlayerState();
    }

    public void savePlaylists() {
        if (playlistManager == null) {
            Log.e(TAG, "savePlaylists: playlist manager is null");
            return;
        }

        playlistManager.savePlaylistsAsync();
    }

    /**
     * Copies the keys into a list on each call, so the lookup cost grows with the item count. It
     * returns -1 for an empty map or an unknown id.
     */
    private int indexOfMediaId(String id) {
        if (this.currentItems.size() != 0) {
            List<String> items = new ArrayList<>(this.currentItems.keySet());
            return items.indexOf(id);
        }

        return -1;
    }

    /**
     * Indexes the keys in insertion order; indexes below 0 or above the size give an empty string.
     */
    private String getMediaIdAt(int index) {
        List<String> items = new ArrayList<>(this.currentItems.keySet());

        if (index < 0 || index > items.size()) {
            return "";
        }

        return items.get(index);
    }
    //endregion Playback Controls.

    //region MediaLibrary and service methods.

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, and its children are the playlist entries from
        // buildPlaylistMediaItems.
        return new BrowserRoot(GALRIVIK_ROOT_PLAYLISTS, null);
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaching lets the result be sent later from the worker handler or a search callback;
        // without it, the browser framework expects a result before this method returns.
        result.detach();

        try {
            if (MEDIA_ID_QUEUE.equals(parentMediaId)) {
                handler.post(() -> loadQueue(result));
            } else if (MEDIA_ID_TRENDING.equals(parentMediaId)) {
                // The display mode changes here, before the list arrives, so playNext switches
                // selection style as soon as this parent is opened.
                displayMode.set(4);
                loadTrending(result);
            } else if (MEDIA_ID_RECOMMANDATIONS.equals(parentMediaId)) {
                displayMode.set(0);
                loadRecommendations(result);
            } else {
                handler.post(() -> loadPlaylistChildren(parentMediaId, result));
            }
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "onLoadChildren: cannot be accepted for execution. ", e);
        }
    }

    @Override
    public void onLoadItem(String mediaId, Result<MediaBrowserCompat.MediaItem> result) {
        // No item lookup is done; every request gets a null item.
        result.sendResult(null);
    }

    /**
     * Sends a copy of the queue, then marks the queue as current, so removeItemFromCurrentPlaylist
     * edits the queue instead of a stored playlist. currentItems is left unchanged.
     */
    private void loadQueue(Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems;
        synchronized (queue) {
            mediaItems = GalrivikUtils.toMediaItems(queue);
        }
        result.sendResult(mediaItems);

        synchronized (playlistLock) {
            currentPlaylistName = getString(R.string.queue_items);
        }
    }

    private void loadPlaylistChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = loadMediaItems(parentId);
        result.sendResult(mediaItems);
    }

    /**
     * An empty query uses the related-videos search; any other query uses a paged search from page
     * 0. Both hand the results to the browser and make them current under the recommendations id,
     * which keeps setCurrentPlaylistItems from pushing setQueue. If starting the search throws,
     * null is sent.
     */
    private void loadSearchResults(String query, Result<List<MediaBrowserCompat.MediaItem>> result) {
        boolean trending = TextUtils.isEmpty(query);
        try {
            if (trending) {
                PlaylistView listener = new PlaylistView() {
                    @Override
                    public void onLoadFinished(int status) {
                        synchronized (listeners) {
                            for (PlayerSyncs listener : listeners) {
                                try {
                                    listener.onSearchEnded();
                                } catch (RemoteException e) {
                                    Log.e(TAG, "onSearchEnded exception = " + e.toString());
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoadStarted() {
                        synchronized (listeners) {
                            for (PlayerSyncs listener : listeners) {
                                try {
                                    listener.onSearchStarted();
                                } catch (RemoteException e) {
                                }
                            }
                        }
                    }

                    @Override
                    public void onPlaylistsLoaded(ArrayList<MediaDescriptionCompat> playlist) {
                        List<MediaBrowserCompat.MediaItem> mediaItems = GalrivikUtils.toMediaItems(playlist);
                        result.sendResult(mediaItems);

                        setCurrentPlaylistItems(playlist, MEDIA_ID_RECOMMANDATIONS);
                    }
                };

                GalrivikUtils.searchRelatedVideos(this, listener, "");
            } else {
                PlaylistView listener = new PlaylistView() {

                    @Override
                    public void onLoadFinished(int status) {
                        synchronized (listeners) {
                            for (PlayerSyncs listener : listeners) {
                                try {
                                    listener.onSearchEnded();
                                } catch (RemoteException e) {
                                    Log.e(TAG, "onSearchEnded exception = " + e.toString());
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoadStarted() {
                        synchronized (listeners) {
                            for (PlayerSyncs listener : listeners) {
                                try {
                                    listener.onSearchStarted();
                                } catch (RemoteException e) {
                                }
                            }
                        }
                    }

                    @Override
                    public void onPlaylistsLoaded(ArrayList<MediaDescriptionCompat> playlist) {
                        List<MediaBrowserCompat.MediaItem> mediaItems = GalrivikUtils.toMediaItems(playlist);
                        result.sendResult(mediaItems);

                        setCurrentPlaylistItems(playlist, MEDIA_ID_RECOMMANDATIONS);
                    }
                };

                GalrivikUtils.searchYoutubeVideosPaged(listener, query, false, 0);
            }
        } catch (Exception e) {
            result.sendResult(null);
        }
    }

    /**
     * Works like loadSearchResults with an empty query, but the results become current under the
     * trending id, so listeners get setQueue when the current name was different.
     */
    private void loadTrendingResults(Result<List<MediaBrowserCompat.MediaItem>> result) {
        try {
            PlaylistView listener = new PlaylistView() {

                @Override
                public void onLoadStarted() {
                    synchronized (listeners) {
                        for (PlayerSyncs listener : listeners) {
                            try {
                                listener.onSearchStarted();
                            } catch (RemoteException e) {
                            }
                        }
                    }
                }

                @Override
                public void onPlaylistsLoaded(ArrayList<MediaDescriptionCompat> trending) {
                    List<MediaBrowserCompat.MediaItem> mediaItems = GalrivikUtils.toMediaItems(trending);
                    result.sendResult(mediaItems);

                    setCurrentPlaylistItems(trending, MEDIA_ID_TRENDING);
                }

                @Override
                public void onLoadFinished(int status) {
                    synchronized (listeners) {
                        for (PlayerSyncs listener : listeners) {
                            try {
                                listener.onSearchEnded();
                            } catch (RemoteException e) {
                                Log.e(TAG, "onSearchEnded exception = " + e.toString());
                            }
                        }
                    }
                }
            };

            GalrivikUtils.searchRelatedVideos(this, listener, "");
        } catch (Exception e) {
            result.sendResult(null);
        }
    }

    //endregion MediaLibrary and service methods.

    //region GalrivikService Lifecycle
    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null) {
            return super.onBind(intent);
        }

        // Media browser clients get the MediaBrowserServiceCompat binder, as does a null intent.
        // Any other action gets the IGalrivikService binder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }

        return binder;
    }

    /**
     * Stops the service when no listeners remain and the player state is not 1. With no player, it
     * keeps running.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind() called");
        synchronized (listeners) {
            if (listeners.size() == 0
                    && player != null
                    && player.getPlayerState() != 1) {
                stopSelf();
            }
        }

        return super.onUnbind(intent);
    }

    /**
     * Initialises BASS and holds a Wi-Fi lock for streaming. It then creates the session helper,
     * registers the receiver, and restores repeat, shuffle and display mode. Last, it creates the
     * notification helper and a first player and starts the worker thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() called");
        Log.d(TAG, "Creating MediaBroadcastReceiver manager.");
        // BASS_Init with device -1 selects the default output device, at 44100 Hz.
        BASS.BASS_Init(-1, 44100, 0);
        BASS.BASS_SetConfig(0, 2000);

        WifiManager wm = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The lock is acquired for the service's lifetime and released in onDestroy.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "galrivik_lock");
        wifiLock.acquire();

        playbackNotifier = new MediaSessionHelper(this);

        headsetReceiver = new GalrivikReceiver(GalrivikService.this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(ACTION_WIDGET_UPDATE);
        filter.addAction(CAR_BROADCAST_MEDIA_STATUS);
        registerReceiver(headsetReceiver, filter);

        repeatMode = GalrivikUtils.retrieveBooleanSetting(this, KEY_REPEAT_MODE, false);
        shuffleMode = GalrivikUtils.retrieveBooleanSetting(this, KEY_SHUFFLE_MODE, false);
        displayMode.set(GalrivikUtils.retrieveIntSetting(this, CURRENT_DISPLAY_MODE, 0));

        try {
            mediaNotificationManager = new MediaNotificationReceiver(this);
        } catch (RemoteException e) {
            Log.e(TAG, "mMediaNotificationManager: remoteException = " + e.toString());
        }
        player = new AudioPlayer(this);

        // The thread must be started before getLooper is called, and handler must exist before any
        // binder or browser call posts work.
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        handler.post(() -> initPlaylistManager());
    }

    @Override
    public void onDestroy() {
        // Stores the display mode for the next onCreate, releases the Wi-Fi lock and quits the
        // worker thread. BASS is freed only after the player has been stopped.
        Log.d(TAG, "onDestroy() called");
        if (player != null) {
            player.stopPlayback();
            player = null;
        }

        if (playbackNotifier != null) {
            playbackNotifier.deactivate();
            playbackNotifier = null;
        }

        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }

        if (mediaNotificationManager != null) {
            mediaNotificationManager.stop();
            mediaNotificationManager = null;
        }

        GalrivikUtils.broadcastPlaybackState(this, 3);
        GalrivikUtils.writeIntSetting(this, CURRENT_DISPLAY_MODE, displayMode.get());
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (workerThread != null) {
            workerThread.quit();
        }

        // BASS_Free runs on a new thread, so onDestroy does not wait for it.
        new Thread(BASS::BASS_Free).start();
        super.onDestroy();
    }

    /**
     * When a playlist has been loaded and the player has a stream, widget actions act directly:
     * previous, a play/pause toggle, and next. Otherwise it loads the stored current playlist,
     * falling back to recommendations when that playlist is missing. For a play action it then
     * starts the last saved item or the first current item. It returns START_STICKY in all cases.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        if (intent == null) {
            return START_STICKY;
        }

        String command = intent.getAction();
        if (playlistReady && isPlayerReady()) {
            if (GalrivikWidget.prevAction.equals(command)) {
                this.setPlayerState(1);
            } else if (GalrivikWidget.playAction.equals(command)) {
                if (!isPlayerReady()) {
                    this.setPlayerState(0);
                    return START_STICKY;
                }

                // A toggle: when the state is 1, command 3 pauses; otherwise command 2 resumes.
                this.setPlayerState((this.getAudioState() == 1 ? 3 : 2));
            } else if (GalrivikWidget.nextAction.equals(command)) {
                this.setPlayerState(0);
            }

            return START_STICKY;
        }

        MediaDescriptionCompat selectedItem = null;
        String currentPlaylist = GalrivikUtils.retrieveStringSetting(this, KEY_NEW_CURRENT_PLAYLIST, MEDIA_ID_RECOMMANDATIONS);
        if (!MEDIA_ID_RECOMMANDATIONS.equals(currentPlaylist)) {
            if (!isPlaylistAvailable(currentPlaylist)) {
                currentPlaylist = MEDIA_ID_RECOMMANDATIONS;
            }
        }

        // Runs on the calling thread and needs the playlist manager; before the worker has created
        // it, this logs and returns null.
        loadMediaItems(currentPlaylist);
        if (GalrivikWidget.playAction.equals(command)) {
            selectedItem = GalrivikUtils.loadLastMediaItem(this);
            if (selectedItem == null && currentItems.size() > 0) {
                // Falls back to the first current item when no last item can be loaded.
                selectedItem = currentItems.get(getMediaIdAt(0));
            }

            if (selectedItem != null) {
                playMedia(selectedItem);
            }
        }

        return START_STICKY;
    }
    //endregion GalrivikService Lifecycle.
}
