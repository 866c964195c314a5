package youtube.playlist;

import android.support.v4.media.MediaDescriptionCompat;

import java.util.ArrayList;

/**
 * Defines the playlist view.
 */
public interface PlaylistView {
    /**
     * Receives the loaded playlist items, an error, or a progress value.
     */
    void onPlaylistsLoaded(ArrayList<MediaDescriptionCompat> items);
    void onError();
    void onProgress(int load);
}
