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

    void onSkipToQueueItem(int id);

    void onItemAdded(int position, MediaDescriptionCompat item);

    void onPlayMedia(MediaDescriptionCompat item);

    void onArtworkChanged(Bitmap artwork);

    void onSkipToPrevious();

    void onItemEnqueuedNext(MediaDescriptionCompat item);

    void onItemRemoved(MediaDescriptionCompat item);

    void onMetadataChanged(String description, String title);

    void onSeekTo(int position);

    void onShuffleToggled();

    void onSkipToNext();
}
