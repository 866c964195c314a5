package youtube.playlist;

import android.support.v4.media.MediaDescriptionCompat;

import java.util.ArrayList;

/**
 * Defines the playlist view.
 */
public interface PlaylistView {
    /**
     * Receives the start of a load, the loaded playlist items, and the status it ended with.
     */
    void onPlaylistsLoaded(ArrayList<MediaDescriptionCompat> items);
    void onLoadStarted();
    void onLoadFinished(int status);
}
