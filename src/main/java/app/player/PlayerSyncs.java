package app.player;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;

import java.util.List;

/**
 * The callbacks the player service makes on each client it holds (the plain Java form of its
 * AIDL). The service and its clients share one process, so the client's Stub is called directly.
 */
public interface PlayerSyncs extends IInterface {

    abstract class Stub extends Binder implements PlayerSyncs {
        private static final String DESCRIPTOR = "app.player.PlayerSyncs";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The current list was replaced. */
    void setQueue(List<MediaDescriptionCompat> items) throws RemoteException;
    /** The service is closing. */
    void stop() throws RemoteException;
    /** Loading failed with this status. */
    void onLoadingFailed(int status) throws RemoteException;
    String getId() throws RemoteException;
    /** Loading started (status 5). */
    void onLoadingStarted(int status, MediaDescriptionCompat item) throws RemoteException;
    /** The item was loaded and now plays. */
    void onLoadingSucceeded(MediaDescriptionCompat item) throws RemoteException;
    void setArtwork(Bitmap artwork) throws RemoteException;
    /** A search finished. */
    void onSearchEnded() throws RemoteException;
    /** An item was appended to the current playlist. */
    void onPlaylistItemAdded(MediaDescriptionCompat item) throws RemoteException;
    /** A playlist was deleted. */
    void onPlaylistDeleted(MediaDescriptionCompat playlist) throws RemoteException;
    /** A playlist was renamed (old name, new name). */
    void onPlaylistRenamed(String oldName, String newName) throws RemoteException;
    /** The playback state changed (1 playing, 3 paused, 4 buffering, 6 ready). */
    void onPlayerStateChanged(int state) throws RemoteException;
    /** A search started. */
    void onSearchStarted() throws RemoteException;
    /** A playlist was created. */
    void onPlaylistCreated() throws RemoteException;
}
