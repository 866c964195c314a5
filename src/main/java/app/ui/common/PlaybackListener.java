package app.ui.common;

import android.support.v4.media.MediaDescriptionCompat;

/**
 * The host that plays an item chosen on a page.
 */
public interface PlaybackListener {
    void onMediaSelected(MediaDescriptionCompat item);
}
