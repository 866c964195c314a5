package app.player;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;

import java.util.List;

/**
 * The player service's binder interface (the plain Java form of its AIDL). The service and its
 * clients share one process, so asInterface hands back the service's own Stub.
 */
public interface IGalrivikService extends IInterface {

    abstract class Stub extends Binder implements IGalrivikService {
        private static final String DESCRIPTOR = "app.player.IGalrivikService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null for a null binder or one that is not this interface's Stub. */
        public static IGalrivikService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IGalrivikService ? (IGalrivikService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void setSongBalance(int balance) throws RemoteException;
    void playFromMediaId(String mediaId) throws RemoteException;
    boolean isPlaylistAvailable(String playlistName) throws RemoteException;
    List<MediaDescriptionCompat> getPlaylistItems(String playlistName) throws RemoteException;
    void setSongPosition(int position) throws RemoteException;
    void stop() throws RemoteException;
    void addListener(PlayerSyncs listener) throws RemoteException;
    void removeItemFromCurrentPlaylist(MediaDescriptionCompat item) throws RemoteException;
    int getSongDuration() throws RemoteException;
    void setDisplayMode(int mode) throws RemoteException;
    void updateSpeed(int speed) throws RemoteException;
    void savePlaylists() throws RemoteException;
    void playMedia(MediaDescriptionCompat item) throws RemoteException;
    int getListenersCount() throws RemoteException;
    void setPlayerState(int state) throws RemoteException;
    int getSongDownloadProgress() throws RemoteException;
    void setEqualizerEnabled(boolean enabled) throws RemoteException;
    List<String> getPlaylists() throws RemoteException;
    void enqueue(MediaDescriptionCompat item) throws RemoteException;
    int renamePlaylist(String oldName, String newName) throws RemoteException;
    int getDisplayMode() throws RemoteException;
    void stopAndClear() throws RemoteException;
    void setSongPreamp(int preamp) throws RemoteException;
    void setRepeatMode(boolean enabled) throws RemoteException;
    void deletePlaylist(MediaDescriptionCompat playlist) throws RemoteException;
    void setShuffleMode(boolean enabled) throws RemoteException;
    void updateEqualizerValue(int band, int value) throws RemoteException;
    int getPlaylistsSize() throws RemoteException;
    void setSongReverb(int reverb) throws RemoteException;
    void playFromSearch(String query) throws RemoteException;
    String[] getPlaylistsArray() throws RemoteException;
    void addPlaylistItems(String playlistName, List<MediaDescriptionCompat> items) throws RemoteException;
    boolean isSongCreated() throws RemoteException;
    void movePlaylistItemTo(String fromPlaylist, String toPlaylist, MediaDescriptionCompat item) throws RemoteException;
    int getAudioState() throws RemoteException;
    int createPlaylist(String playlistName) throws RemoteException;
    String getCurrentPlaylistName() throws RemoteException;
    Bitmap getAlbumArt() throws RemoteException;
    boolean isShuffleMode() throws RemoteException;
    void clearCurrentMedia() throws RemoteException;
    String getPlaylistName(int index) throws RemoteException;
    void setSongVolume(float volume) throws RemoteException;
    int getSongPosition() throws RemoteException;
    boolean isRepeatMode() throws RemoteException;
    MediaDescriptionCompat getCurrentMedia() throws RemoteException;
    void removeListener(PlayerSyncs listener) throws RemoteException;
    List<MediaDescriptionCompat> getCurrentPlaylistItems() throws RemoteException;
    void addPlaylistItem(String playlistName, MediaDescriptionCompat item) throws RemoteException;
}
