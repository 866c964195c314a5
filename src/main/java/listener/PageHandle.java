/*
 * Collects in one interface every player event a screen may react to: connection and
 * disconnection, queue changes, loading start and failure, playback and state changes, artwork,
 * search start and end, and playlist creation, renaming, deletion and item additions. An
 * implementation must define all fourteen methods, even those it ignores.
 */
package listener;

import android.graphics.Bitmap;
import android.support.v4.media.MediaDescriptionCompat;

import java.util.ArrayList;

/**
 * A screen that listens to the player: PlayerClient forwards each service callback to every
 * registered PageHandle.
 */
public interface PageHandle {
    void onConnected();

    void onQueueChanged(ArrayList<MediaDescriptionCompat> items);

    void onDisconnected();

    void onLoadingFailed(int status);

    void onStartLoading(int status, MediaDescriptionCompat item);

    void onPlayMedia(MediaDescriptionCompat item);

    void onArtworkChanged(Bitmap artwork);

    void onSearchEnded();

    void onPlaylistItemAdded(MediaDescriptionCompat item);

    void onPlaylistDeleted(MediaDescriptionCompat playlist);

    void onPlaylistRenamed(String oldName, String newName);

    void onPlayerStateChanged(int state);

    void onSearchStarted();

    void onPlaylistCreated();
}
