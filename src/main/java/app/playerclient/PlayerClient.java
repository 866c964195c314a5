/*
 * A process-wide singleton that binds to an external player service and passes each public call
 * through to its remote interface. In the other direction, it registers a callback stub with that
 * service and fans every event out to the PageHandle listeners it holds. The first addListener
 * starts and binds the service, and onServiceConnected registers the stub and tells every listener
 * it is connected. The last removeListener unregisters the stub and unbinds. The listener list is
 * shared between caller threads, binder threads and the main thread, and is guarded by its own
 * monitor. The service reference is the one piece of connection state every wrapper method checks.
 */
package app.playerclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import app.player.IGalrivikService;
import app.player.PlayerSyncs;
import listener.PageHandle;

import java.util.ArrayList;
import java.util.List;

public class PlayerClient implements ServiceConnection {
    private static final String TAG = PlayerClient.class.getSimpleName();
    /**
     * Registered pages. Used as its own lock by the callback stub, addListener, removeListener and
     * onServiceConnected, so an iteration never overlaps an add or remove.
     */
    private final List<PageHandle> listeners = new ArrayList<>();
    // Forwards service callbacks to the registered listeners, mostly on the main thread.
    PlayerSyncs.Stub callback = new PlayerSyncs.Stub() {
        // Copies the incoming list into a new ArrayList once, and hands that same copy to every
        // listener, so they all see one list that is separate from the list the stub received.
        @Override
        public void setQueue(List<MediaDescriptionCompat> items) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        ArrayList<MediaDescriptionCompat> queue = new ArrayList<>();
                        queue.addAll(items);
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onQueueChanged(queue);
                        }
                    }
                }
            });
        }

        // The only callback here that is not posted to the main thread. It calls onDisconnected on
        // each listener directly, on whatever thread delivers the call.
        @Override
        public void stop() {
            synchronized (listeners) {
                for (PageHandle pageHandle : listeners) {
                    pageHandle.onDisconnected();
                }
            }
        }

        @Override
        public void onLoadingFailed(int status) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onLoadingFailed(status);
                        }
                    }
                }
            });
        }

        // Answers with TAG, the simple class name, so every instance of this client reports the
        // same id.
        @Override
        public String getId() {
            return TAG;
        }

        // The status and item are passed on unchanged as onStartLoading. The service's failure and
        // success events map to onLoadingFailed and onPlayMedia below.
        @Override
        public void onLoadingStarted(int status, MediaDescriptionCompat item) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onStartLoading(status, item);
                        }
                    }
                }
            });
        }

        // A successful load is reported to listeners as onPlayMedia with the same item, not under
        // a load-related name.
        @Override
        public void onLoadingSucceeded(MediaDescriptionCompat item) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onPlayMedia(item);
                        }
                    }
                }
            });
        }

        @Override
        public void setArtwork(Bitmap artwork) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onArtworkChanged(artwork);
                        }
                    }
                }
            });
        }

        @Override
        public void onSearchEnded() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onSearchEnded();
                        }
                    }
                }
            });
        }

        @Override
        public void onPlaylistItemAdded(MediaDescriptionCompat item) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onPlaylistItemAdded(item);
                        }
                    }
                }
            });
        }

        @Override
        public void onPlaylistDeleted(MediaDescriptionCompat playlist) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onPlaylistDeleted(playlist);
                        }
                    }
                }
            });
        }

        // Both names are forwarded as received. Nothing here checks that they differ or that the
        // old one exists.
        @Override
        public void onPlaylistRenamed(String oldName, String newName) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onPlaylistRenamed(oldName, newName);
                        }
                    }
                }
            });
        }

        // The int state is relayed as is. Its meaning is defined by the service, and the same int
        // can be sent back through setPlayerState.
        @Override
        public void onPlayerStateChanged(int state) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onPlayerStateChanged(state);
                        }
                    }
                }
            });
        }

        @Override
        public void onSearchStarted() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onSearchStarted();
                        }
                    }
                }
            });
        }

        @Override
        public void onPlaylistCreated() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PageHandle pageHandle : listeners) {
                            pageHandle.onPlaylistCreated();
                        }
                    }
                }
            });
        }
    };
    /**
     * A null value means not connected. It is set in onServiceConnected and cleared on disconnect or
     * when the last listener is removed. Every service call checks it first.
     */
    private IGalrivikService service = null;
    /** Set while a bind is held, pending or connected, so the last removal can release it. */
    private boolean bound = false;
    /**
     * Holds the application context taken in the constructor. Used for start, bind, unbind and
     * stop service calls.
     */
    private Context context = null;
    /**
     * Lazily created by getInstance and never reset, so the binding state below lives for the
     * whole process.
     */
    private static PlayerClient instance = null;

    private PlayerClient(Context context) {
        // Keeping the application context rather than the caller's context means the singleton
        // does not hold on to an Activity after it is destroyed.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot both see null and build two clients. Only the first
     * caller's context is used, and later calls ignore their argument.
     */
    public static synchronized PlayerClient getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerClient(context);
        }
        return instance;
    }

    /**
     * Every wrapper below follows the same shape. With no connection it logs and returns a
     * fallback value. Otherwise it makes the remote call, and a RemoteException is logged and
     * turned into the same fallback. Callers therefore never see an exception.
     */
    public void setSongBalance(int balance) {
        if (service == null) {
            Log.e(TAG, "setSongBalance: null service");
            return;
        }
        try {
            service.setSongBalance(balance);
        } catch (RemoteException ex) {
            Log.e(TAG, "setSongBalance: ex = " + ex.toString());
        }
    }

    public void setSongPreamp(int preamp) {
        if (service == null) {
            Log.e(TAG, "setSongPreamp: null service");
            return;
        }
        try {
            service.setSongPreamp(preamp);
        } catch (RemoteException ex) {
            Log.e(TAG, "setSongPreamp: ex = " + ex.toString());
        }
    }

    public void setSongReverb(int reverb) {
        if (service == null) {
            Log.e(TAG, "setSongReverb: null service");
            return;
        }
        try {
            service.setSongReverb(reverb);
        } catch (RemoteException ex) {
            Log.e(TAG, "setSongReverb: ex = " + ex.toString());
        }
    }

    public void setSongPosition(int position) {
        if (service == null) {
            Log.e(TAG, "setSongPosition: null service");
            return;
        }
        try {
            service.setSongPosition(position);
        } catch (RemoteException ex) {
            Log.e(TAG, "setSongPosition: ex = " + ex.toString());
        }
    }

    /**
     * False is returned when not connected and when the call fails, as well as when the service
     * answers false. Callers cannot tell these apart.
     */
    public boolean isSongCreated() {
        if (service == null) {
            Log.e(TAG, "isSongCreated: null service");
            return false;
        }
        try {
            return service.isSongCreated();
        } catch (RemoteException ex) {
            Log.e(TAG, "isSongCreated: ex = " + ex.toString());
        }
        return false;
    }

    public void setEqualizerEnabled(boolean enabled) {
        if (service == null) {
            Log.e(TAG, "setEqualizerEnabled: null service");
            return;
        }
        try {
            service.setEqualizerEnabled(enabled);
        } catch (RemoteException ex) {
            Log.e(TAG, "setEqualizerEnabled: ex = " + ex.toString());
        }
    }

    /**
     * An empty string stands for "not connected or call failed", which looks the same as a
     * playlist whose name is empty.
     */
    public String getCurrentPlaylistName() {
        if (service == null) {
            Log.e(TAG, "getCurrentPlaylistName: null service");
            return "";
        }
        try {
            return service.getCurrentPlaylistName();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getCurrentPlaylistName: ex = " + ex.toString());
        }
        return "";
    }

    /**
     * Unlike getPlaylists, this returns null on both failure paths, so callers must null-check the
     * array.
     */
    public String[] getPlaylistsArray() {
        if (service == null) {
            Log.e(TAG, "getPlaylists: null service");
            return null;
        }
        try {
            return service.getPlaylistsArray();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getPlaylistsArray: ex = " + ex.toString());
        }
        return null;
    }

    /**
     * Failure gives a fresh empty list rather than null. This list is separate from any list the
     * service returns.
     */
    public List<String> getPlaylists() {
        if (service == null) {
            Log.e(TAG, "getPlaylists: null service");
            return new ArrayList<>();
        }
        try {
            return service.getPlaylists();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getPlaylists: ex = " + ex.toString());
        }
        return new ArrayList<>();
    }

    public boolean isPlaylistAvailable(String playlistName) {
        if (service == null) {
            Log.e(TAG, "isPlaylistAvailable: null service");
            return false;
        }
        try {
            return service.isPlaylistAvailable(playlistName);
        }
        catch (RemoteException ex) {
            Log.e(TAG, "isPlaylistAvailable: ex = " + ex.toString());
        }
        return false;
    }

    /**
     * The name is passed through unchecked. A missing service or a failed call both yield an empty
     * list, the same as an empty playlist.
     */
    public List<MediaDescriptionCompat> getPlaylistItems(String playlistName) {
        if (service == null) {
            Log.e(TAG, "getPlaylistItems: null service");
            return new ArrayList<>();
        }
        try {
            return service.getPlaylistItems(playlistName);
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getPlaylistItems: ex = " + ex.toString());
        }
        return new ArrayList<>();
    }

    /**
     * Returns null when not connected or on failure, so null does not by itself mean "nothing is
     * playing".
     */
    public MediaDescriptionCompat getCurrentMedia() {
        if (service == null) {
            Log.e(TAG, "getCurrentMedia: null service");
            return null;
        }
        try {
            return service.getCurrentMedia();
        } catch (RemoteException ex) {
            Log.e(TAG, "getCurrentMedia: ex = " + ex.toString());
        }
        return null;
    }

    public List<MediaDescriptionCompat> getCurrentItems() {
        if (service == null) {
            Log.e(TAG, "getCurrentItems: null service");
            return new ArrayList<>();
        }
        try {
            return service.getCurrentPlaylistItems();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getCurrentItems: ex = " + ex.toString());
        }
        return new ArrayList<>();
    }

    /**
     * Zero is the fallback. A client with no connection therefore reports zero playlists rather
     * than an error.
     */
    public int getPlaylistsSize() {
        if (service == null) {
            Log.e(TAG, "getPlaylistsSize: null service");
            return 0;
        }
        try {
            return service.getPlaylistsSize();
        } catch (RemoteException ex) {
            Log.e(TAG, "getPlaylistsSize: ex = " + ex.toString());
        }
        return 0;
    }

    /**
     * Position and duration both fall back to 0. A disconnected client thus reports position 0 of
     * duration 0, which looks like an empty track.
     */
    public int getSongPosition() {
        if (service == null) {
            Log.e(TAG, "getSongPosition: null service");
            return 0;
        }
        try {
            return service.getSongPosition();
        } catch (RemoteException ex) {
            Log.e(TAG, "getSongPosition: ex = " + ex.toString());
        }
        return 0;
    }

    public int getSongDuration() {
        if (service == null) {
            Log.e(TAG, "getSongDuration: null service");
            return 0;
        }
        try {
            return service.getSongDuration();
        } catch (RemoteException ex) {
            Log.e(TAG, "getSongDuration: ex = " + ex.toString());
        }
        return 0;
    }

    public boolean getShuffleMode() {
        if (service == null) {
            Log.e(TAG, "getShuffleMode: null service");
            return false;
        }
        try {
            return service.isShuffleMode();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getShuffleMode: ex = " + ex.toString());
        }
        return false;
    }

    public boolean getRepeatMode() {
        if (service == null) {
            Log.e(TAG, "getRepeatMode: null service");
            return false;
        }
        try {
            return service.isRepeatMode();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getRepeatMode: ex = " + ex.toString());
        }
        return false;
    }

    public int getSongDownloadProgress() {
        if (service == null) {
            Log.e(TAG, "getSongDownloadProgress: null service");
            return 0;
        }
        try {
            return service.getSongDownloadProgress();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getSongDownloadProgress: ex = " + ex.toString());
        }
        return 0;
    }

    /**
     * Returns the service's listener count, which covers any client registered with the service
     * and not only this one's pages. Zero is the fallback.
     */
    public int getNumberOfClients() {
        if (service == null) {
            Log.e(TAG, "getNumberOfClients: null service");
            return 0;
        }
        try {
            return service.getListenersCount();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getNumberOfClients: ex = " + ex.toString());
        }
        return 0;
    }

    /**
     * The fallback 0 is returned both for a failure and for a real state whose value is 0.
     */
    public int getAudioState() {
        if (service == null) {
            Log.e(TAG, "getAudioState: null service");
            return 0;
        }
        try {
            return service.getAudioState();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getAudioState: ex = " + ex.toString());
        }
        return 0;
    }

    /**
     * Connects lazily. The first listener added while there is no service starts the bind, and
     * every page that is added later while connected is told at once.
     */
    public void addListener(PageHandle pageHandle) {
        synchronized (listeners) {
            // Adding the same page twice keeps one entry, so it receives each event once.
            if (!listeners.contains(pageHandle)) {
                listeners.add(pageHandle);
            }

            // The service is still null between bindService and onServiceConnected. A second
            // addListener in that window goes down this branch again and issues another start and
            // bind.
            if (service == null) {
                Intent serviceIntent = new Intent();
                // An explicit component name makes the intent resolve to that single service class
                // in another package.
                serviceIntent.setClassName("com.zenmedor.galrivik", "com.zenmedor.galrivik.service.GalrivikService");
                // Starting the service before binding it keeps it running past an unbind until it
                // is stopped. A failed start is only logged, and the bind is still tried.
                try {
                    context.startService(serviceIntent);
                } catch (Exception ex) {
                    Log.e(TAG, "addListener: exception = " +ex.toString());
                }
                // bound records whether bindService accepted the request. If it is false,
                // onServiceConnected will never arrive for this attempt, and removeListener will
                // skip unbinding.
                bound = context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
                if (!bound) {
                    Log.e(TAG, "addListener: Could not bind to service");
                }
            } else {
                // Only the newly added page is notified, on the caller's thread. Pages already
                // present were told when the connection came up.
                pageHandle.onConnected();
            }
        }
    }

    /**
     * Removing a page that is not in the list is harmless. Disconnection happens only when the
     * list becomes empty while a bind is held.
     */
    public void removeListener(PageHandle pageHandle) {
        synchronized (listeners) {
            listeners.remove(pageHandle);
            if (listeners.isEmpty() && bound) {
                try {
                    // The callback is unregistered before the unbind, while the binder is still
                    // held. If the service has not connected yet, it is skipped and only the bind
                    // is released.
                    if (service != null) service.removeListener(callback);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException : " + e.toString());
                }
                Log.d(TAG, "removeListener: unbinding service");
                // Unbinding here needs bound to be true, because unbinding a connection that was
                // never bound throws IllegalArgumentException.
                context.unbindService(this);
                bound = false;
                // Clearing the service makes the next addListener start and bind from scratch.
                this.service = null;
            }
        }
    }

    /**
     * Commands that return nothing only log when the service is missing, so the call is dropped
     * and the caller is not told.
     */
    public void playFromMediaId(String mediaId) {

        if (service == null) {
            Log.e(TAG, "onPlayFromMediaId: null service");
        } else {
            try {
                service.playFromMediaId(mediaId);
            } catch (RemoteException ex) {
                Log.e(TAG, "onPlayFromMediaId: ex = " + ex.toString());
            }
        }
    }

    public void playFromSearch(String query) {
        if (service == null) {
            Log.e(TAG, "onPlayFromSearch: null service");
        } else {
            try {
                service.playFromSearch(query);
            } catch (RemoteException ex) {
                Log.e(TAG, "onPlayFromSearch: ex = " + ex.toString());
            }
        }
    }

    /**
     * Band and value are sent unchanged. Their ranges are whatever the service accepts, since
     * nothing here checks them.
     */
    public void updateEqualizerValue(int band, int value) {
        if (service == null) {
            Log.e(TAG, "updateEqualizerValue: null service");
        } else {
            try {
                service.updateEqualizerValue(band, value);
            } catch (RemoteException ex) {
                Log.e(TAG, "updateEqualizerValue: ex = " + ex.toString());
            }
        }
    }

    public void updateSpeed(int speed) {
        if (service == null) {
            Log.e(TAG, "updateSpeed: null service");
        } else {
            try {
                service.updateSpeed(speed);
            } catch (RemoteException ex) {
                Log.e(TAG, "updateSpeed: ex = " + ex.toString());
            }
        }
    }

    /**
     * Maps to the service's stopAndClear. The log messages use the older name onPreviewClosed.
     */
    public void closePreview() {
        if (service == null) {
            Log.e(TAG, "onPreviewClosed: null service");
        } else {
            try {
                service.stopAndClear();
            } catch (RemoteException ex) {
                Log.e(TAG, "onPreviewClosed: ex = " + ex.toString());
            }
        }
    }

    /**
     * Asks the service to clear its current media, and does not stop the service.
     */
    public void closeNotificationScreen() {
        if (service == null) {
            Log.e(TAG, "closeNotificationScreen: null service");
        } else {
            try {
                service.clearCurrentMedia();
            } catch (RemoteException ex) {
                Log.e(TAG, "closeNotificationScreen: ex = " + ex.toString());
            }
        }
    }

    /**
     * Builds a Handler on the main looper each time and posts to it. The runnable always runs
     * later, even when called from the main thread, so listener callbacks never run inside the
     * caller's stack.
     */
    public void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setRepeatMode(boolean enabled) {
        if (service == null) {
            Log.e(TAG, "setRepeatMode: null service");
        } else {
            try {
                service.setRepeatMode(enabled);
            } catch (RemoteException ex) {
                Log.e(TAG, "setRepeatMode: ex = " + ex.toString());
            }
        }
    }

    public void setShuffleMode(boolean enabled) {
        if (service == null) {
            Log.e(TAG, "setShuffleMode: null service");
        } else {
            try {
                service.setShuffleMode(enabled);
            } catch (RemoteException ex) {
                Log.e(TAG, "setShuffleMode: ex = " + ex.toString());
            }
        }
    }

    public void setPlayerState(int state) {
        if (service == null) {
            Log.e(TAG, "setPlayerState: null service");
        } else {
            try {
                service.setPlayerState(state);
            } catch (RemoteException ex) {
                Log.e(TAG, "setPlayerState: ex = " + ex.toString());
            }
        }
    }

    /**
     * Sends the item's media id, not the item itself. item must not be null, because getMediaId is
     * called on it before the remote call. -1 is returned when not connected or when the call
     * fails; otherwise the service's own result is returned.
     */
    public int renamePlaylist(MediaDescriptionCompat item, String newName) {
        if (service == null) {
            Log.e(TAG, "renamePlaylist: null service");
            return -1;
        } else {
            try {
                return service.renamePlaylist(item.getMediaId(), newName);
            } catch (RemoteException ex) {
                Log.e(TAG, "renamePlaylist: ex = " + ex.toString());
            }
        }
        return -1;
    }

    public void closeApplication() {
        if (service == null) {
            Log.e(TAG, "onApplicationClose: null service");
        } else {
            try {
                // The remote stop comes first. If it throws, the stopService below is skipped and
                // only the exception is logged.
                service.stop();
                // Builds the same explicit intent as addListener so that stopService targets the
                // started service. The binding and the service field are left as they are.
                Intent intent = new Intent();
                intent.setClassName("com.zenmedor.galrivik", "com.zenmedor.galrivik.service.GalrivikService");
                this.context.stopService(intent);
            } catch (RemoteException ex) {
                Log.e(TAG, "onApplicationClose: ex = " + ex.toString());
            }
        }
    }

    public void movePlaylistItemTo(String source, String destination, MediaDescriptionCompat item) {
        if (service == null) {
            Log.e(TAG, "movePlaylistItemTo: null service");
        } else {
            try {
                service.movePlaylistItemTo(source, destination, item);
            } catch (RemoteException ex) {
                Log.e(TAG, "movePlaylistItemTo: ex = " + ex.toString());
            }
        }
    }

    public void playMedia(MediaDescriptionCompat item) {
        if (service == null) {
            Log.e(TAG, "playMedia: null service");
        } else {
            try {
                service.playMedia(item);
            } catch (RemoteException ex) {
                Log.e(TAG, "playMedia: ex = " + ex.toString());
            }
        }
    }

    public void removeItemFromCurrentPlaylist(MediaDescriptionCompat item) {
        if (service == null) {
            Log.e(TAG, "removeItemFromCurrentPlaylist: null service");
        } else {
            try {
                service.removeItemFromCurrentPlaylist(item);
            } catch (RemoteException ex) {
                Log.e(TAG, "removeItemFromCurrentPlaylist: ex = " + ex.toString());
            }
        }
    }

    /**
     * -1 marks both "not connected" and "call failed". Any other value is whatever the service
     * returns for the name.
     */
    public int createPlaylist(String playlistName) {
        if (service == null) {
            Log.e(TAG, "createPlaylist: null service");
            return -1;
        } else {
            try {
                return service.createPlaylist(playlistName);
            } catch (RemoteException ex) {
                Log.e(TAG, "createPlaylist: ex = " + ex.toString());
            }
        }
        return -1;
    }

    public void deletePlaylist(MediaDescriptionCompat playlist) {
        if (service == null) {
            Log.e(TAG, "deletePlaylist: null service");
        } else {
            try {
                service.deletePlaylist(playlist);
            } catch (RemoteException ex) {
                Log.e(TAG, "deletePlaylist: ex = " + ex.toString());
            }
        }
    }

    public void addPlaylistItem(String playlistName, MediaDescriptionCompat item) {
        if (service == null) {
            Log.e(TAG, "addPlaylistItem: null service");
        } else {
            try {
                service.addPlaylistItem(playlistName, item);
            } catch (RemoteException ex) {
                Log.e(TAG, "addPlaylistItem: ex = " + ex.toString());
            }
        }
    }

    /**
     * Forwards to the service's enqueue, which adds the item to the queue instead of playing it at
     * once.
     */
    public void addMedia2Queue(MediaDescriptionCompat item) {
        if (service == null) {
            Log.e(TAG, "addMedia2Queue: null service");
        } else {
            try {
                service.enqueue(item);
            } catch (RemoteException ex) {
                Log.e(TAG, "addMedia2Queue: ex = " + ex.toString());
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // asInterface returns null for a null binder, or one from another process.
        this.service = IGalrivikService.Stub.asInterface(iBinder);

        // Returns before the callback is registered or any listener is told. The pages then never
        // get onConnected for this connection.
        if(service == null) {
            Log.e(TAG, "onServiceConnected - service is null");
            return;
        }
        // A failed registration is logged, and listeners are still told below that they are
        // connected. They will simply get no events.
        try {
            service.addListener(callback);
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected: remoteException = "+ e.toString());
        }
        // onConnected is posted to the main thread and goes to every page in the list when it
        // runs. This includes pages added after the bind started.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PageHandle pageHandle : listeners) {
                        pageHandle.onConnected();
                    }
                }
            }
        });
    }

    /**
     * Only drops the reference, so every wrapper falls back to its default value. bound stays
     * true, so the last removeListener still unbinds, and Android may call onServiceConnected
     * again when the service comes back.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.service = null;
    }
}
