/*
 * Creates a media session that handles transport controls and media buttons, and shares its token
 * with the service. Callbacks from the session and from media buttons turn into setPlayerState
 * codes on the service. The service's audio state, passed to updatePlaybackState, becomes the
 * session's playback state and also decides whether audio focus is held. A focus listener pauses,
 * ducks or restores playback, and uses resumeOnFocusGain to carry a pause from a focus loss over
 * to the next gain. updateMetadata and updateLoadingMetadata publish title, artist, album and art,
 * then republish the current state. deactivate ends the session and drops focus.
 */
package app.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import app.galrivik.media.ExtrasUtils;
import app.galrivik.media.GalrivikUtils;

import com.zenmedor.galrivik.R;
import com.zenmedor.galrivik.service.GalrivikService;

import receiver.GalrivikReceiver;

import java.util.Objects;

/**
 * Owns the media session and audio focus, and forwards session commands to the service as
 * setPlayerState codes. onStop() and onPause() send 3, onPlay() sends 2, onSkipToNext() sends 0 and
 * onSkipToPrevious() sends 1.
 */
public class MediaSessionHelper {
    /**
     * The service is needed for every callback, the metadata text and the focus decisions; the
     * audio manager is fetched in the constructor.
     */
    private AudioManager audioManager = null;
    private GalrivikService service = null;


    private MediaSessionCompat mediaSession = null;
    /**
     * Set as soon as focus is requested, so repeated requests and releases are skipped.
     */
    private boolean hasAudioFocus = false;
    /**
     * Set when a focus loss pauses audio that was in state 1. The next change that is not a pause
     * resumes playback and clears it. While it is set, a release keeps focus.
     */
    private boolean resumeOnFocusGain = false;


    /**
     * These callbacks only forward a code or call to the service; none of them sets the session's
     * playback state.
     */
    private final MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onStop() {
            MediaSessionHelper.this.service.setPlayerState(3);
            Log.d("Galrivik_MediaSession", "on stop called");
            super.onStop();
        }

        @Override
        public void onPlay() {
            MediaSessionHelper.this.service.setPlayerState(2);
            Log.d("Galrivik_MediaSession", "on play called");
            super.onPlay();
        }

        @Override
        public void onPause() {
            MediaSessionHelper.this.service.setPlayerState(3);
            Log.d("Galrivik_MediaSession", "on pause called");
            super.onPause();
        }

        @Override
        public void onRewind() {
        }

        @Override
        public void onFastForward() {
        }

        @Override
        public void onSkipToNext() {
            MediaSessionHelper.this.service.setPlayerState(0);
            Log.d("Galrivik_MediaSession", "onSkipToNext called");
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            MediaSessionHelper.this.service.setPlayerState(1);
            Log.d("Galrivik_MediaSession", "onSkipToPrevious called");
            super.onSkipToPrevious();
        }

        // pos is in milliseconds, as the session gives it, and is passed on unchanged.
        @Override
        public void onSeekTo(long pos) {
            Log.d("Galrivik_MediaSession", "onSeekTo: " + pos);
            MediaSessionHelper.this.service.seekTo(pos);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d("Galrivik_MediaSession", "onPlayFromMediaId: " + mediaId);
            MediaSessionHelper.this.service.onPlayFromMediaId(mediaId);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String intentAction = mediaButtonEvent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                // The key event comes from EXTRA_KEY_EVENT; an intent without one goes straight to
                // default handling.
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    // Only ACTION_DOWN events of these four key codes are handled here, routed
                    // through the same callback methods the session uses. Every other event,
                    // including the rest of the same press, goes to the default handling.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        Log.d("Galrivik_MediaSession", "Value = " + event.getKeyCode());
                        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            onPlay();
                            return true;
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            onPause();
                            return true;
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                            onSkipToNext();
                            return true;
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                            onSkipToPrevious();
                            return true;
                        }
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };
    /**
     * Any focus loss maps to pause, except a duckable transient loss, which maps to duck; a gain
     * keeps full volume. For example, AUDIOFOCUS_LOSS_TRANSIENT while the audio state is 1 sets
     * resumeOnFocusGain and sends player state 3. A later AUDIOFOCUS_GAIN sets volume to 1.0,
     * sends 2 if the state is not already 1, and clears the flag.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        Log.d("Galrivik_MediaSession", "onAudioFocusChange. focusChange = " + focusChange);
        // 0 = pause, 1 = duck, 2 = full volume
        int audioFocusCommand = 2;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocusCommand = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? 1 : 0;
            // Only a pause of audio in state 1 marks it for resuming. A duck never sets the flag,
            // so a gain after a duck only restores the volume.
            if (this.service.getAudioState() == 1 && audioFocusCommand == 0) {
                this.resumeOnFocusGain = true;
            }
        } else if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
            Log.e("Galrivik_MediaSession", "onAudioFocusChange: Ignoring unsupported focusChange = " + focusChange);
        }
        if (audioFocusCommand == 0) {
            if (this.service.getAudioState() == 1) {
                this.service.setPlayerState(3);
            }
        } else {
            if (audioFocusCommand == 1) {
                this.service.setSongVolume(0.2f);
            } else {
                this.service.setSongVolume(1.0f);
            }
            // Any change that is not a pause, including a duck, resumes at full volume while the
            // flag is set.
            if (this.resumeOnFocusGain) {
                if (this.service.getAudioState() != 1) {
                    this.service.setPlayerState(2);
                }
                this.service.setSongVolume(1.0f);
                this.resumeOnFocusGain = false;
            }
        }
    };

    /**
     * The media-button component and broadcast intent let media buttons reach the app through the
     * receiver. Flags and the callback are set before the session is made active. The token is
     * then given to the service, and the notification receiver reads it back through
     * getSessionToken.
     */
    public MediaSessionHelper(GalrivikService galrivikService) {
        this.service = galrivikService;
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) galrivikService.getSystemService(Context.AUDIO_SERVICE);
        }
        ComponentName compName = new ComponentName(this.service, GalrivikReceiver.class);
        int pendingFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlag = PendingIntent.FLAG_IMMUTABLE;
        }
        // FLAG_IMMUTABLE is used only from API 23, the first level that has it; below that, no
        // flags are passed.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this.service, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(this.service.getPackageName()), pendingFlag);
        this.mediaSession = new MediaSessionCompat(this.service, "Galrivik_MS", compName, mbrIntent);

        this.mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        this.mediaSession.setCallback(this.mediaCallback);
        Bundle mediaSessionExtras = new Bundle();
        ExtrasUtils.putSessionExtras(mediaSessionExtras, true, true, true);
        this.mediaSession.setExtras(mediaSessionExtras);
        this.mediaSession.setActive(true);
        this.service.setSessionToken(this.mediaSession.getSessionToken());
    }

    /**
     * The same mask goes with every state.
     */
    private long getActions() {
        return PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
    }


    /**
     * Acquiring asks for permanent focus on the music stream, and only when focus is not already
     * held.
     */
    private void requestAudioFocus(boolean acquire) {
        if (acquire) {
            if (audioManager != null && !this.hasAudioFocus) {
                audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                this.hasAudioFocus = true;
                return;
            }
            return;
        }
        // Releasing abandons focus and clears the flag, so the next acquire requests focus again.
        // A pause from a focus loss keeps it, so that the gain that resumes still arrives.
        if (this.audioManager != null && this.hasAudioFocus && !this.resumeOnFocusGain) {
            this.audioManager.abandonAudioFocus(this.focusListener);
            this.hasAudioFocus = false;
        }
    }


    /**
     * The session is made inactive and released before focus is dropped. A pause caused by a focus
     * loss keeps focus even here.
     */
    public void deactivate() {
        if (this.mediaSession != null) {
            this.mediaSession.setActive(false);
            this.mediaSession.release();
        }
        requestAudioFocus(false);
    }

    public void updateMetadata(MediaDescriptionCompat item) {
        if (item == null) {
            Log.e("Galrivik_MediaSession", "onLoadingSucceeded: item is null");
            return;
        }
        if (this.service == null) {
            Log.e("Galrivik_MediaSession", "onLoadingSucceeded: mService is null");
            return;
        }
        // The playlist name becomes the album text. One special value is swapped for a localized
        // label.
        String playlistName = this.service.getPlaylistNameOrEmpty();
        if ("MEDIA_ID_RECOMMANDATIONS".equals(playlistName)) {
            playlistName = this.service.getString(R.string.recommended_text);
        }
        // The service's duration is multiplied by 1000 into the millisecond value the duration key
        // uses, so 215 becomes 215000.
        int duration = this.service.getSongDuration() * 1000;
        String title = item.getTitle().toString();
        // Titles over 50 characters are cut to their first 50 plus "...", so a 60-character title
        // gives 53 characters. Titles of 50 or fewer are kept whole.
        String displayTitle = title.length() > 50 ? title.substring(0, Math.min(50, title.length() - 1)) + "..." : title;
        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, displayTitle);
        // A null description becomes an empty artist instead of "null".
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Objects.toString(item.getDescription(), ""));
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, playlistName);
        metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, -1);
        Bitmap albumBitmap = null;
        Uri artUri = item.getIconUri();
        // Local media take their art from the icon URI; other items decode an image file whose
        // path is built from the media id. A failure is logged, and any missing art falls back to
        // the default, which is scaled with 250 and 250.
        if (GalrivikUtils.isLocalMedia(item)) {
            if (artUri != null) {
                albumBitmap = GalrivikUtils.getAlbumArt(this.service, artUri);
            }
        } else {
            try {
                albumBitmap = GalrivikUtils.decodeBitmapFromFile(GalrivikUtils.getScreenshotPath(this.service, item.getMediaId()));
            } catch (Exception e) {
                Log.e("Galrivik_MediaSession", "decodeBitmapFromFile error = " + e.toString());
            }
        }
        if (albumBitmap == null) {
            albumBitmap = GalrivikUtils.getDefaultAlbumArt(this.service);
        }
        if (albumBitmap != null) {
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, GalrivikUtils.scaleBitmap(albumBitmap, 250, 250));
        }
        this.mediaSession.setMetadata(metaBuilder.build());
        // The state is republished after the metadata, which also requests or releases focus for
        // the current audio state.
        updatePlaybackState(this.service.getAudioState());
    }

    /**
     * The focus step runs before the state is built, so focus follows every state change the
     * service reports. For example, audioState 3 with song position 42 publishes STATE_PAUSED at
     * 42000 ms and releases focus.
     */
    public void updatePlaybackState(int audioState) {
        int stateValue = PlaybackStateCompat.STATE_STOPPED;
        // Only audioState 1 requests audio focus; any other state releases it, but for a pause
        // that a focus loss made.
        if (audioState == 1) {
            requestAudioFocus(true);
        } else {
            requestAudioFocus(false);
        }

        if (audioState != 0) {
            // Maps audioState 0 to STATE_STOPPED, 3 to STATE_PAUSED, any other value to STATE_PLAYING.
            stateValue = audioState == 3 ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
        }
        // The song position is multiplied by 1000, as the duration is. Speed 1.0 and
        // elapsedRealtime as the update time let controllers move the position forward while
        // playing.
        PlaybackStateCompat sessionState = new PlaybackStateCompat.Builder()
                .setActions(getActions())
                .setState(stateValue, this.service.getSongPosition() * 1000, 1.0f, SystemClock.elapsedRealtime())
                .build();
        if (this.mediaSession != null) {
            try {
                this.mediaSession.setPlaybackState(sessionState);
            } catch (IllegalStateException e) {
                Log.e("Galrivik_MediaSession", "onPlayerStateChanged: exception = " + e.toString());
            }
        }
    }

    /**
     * Acts only for kind 5; other kinds return at once. It shows the loading label as the title
     * and "description - title" as the artist, so description "A" and title "B" give "A - B", and
     * a null description gives " - B". Duration -1 marks it as unknown. The same 50-character cut
     * as in updateMetadata applies to the artist text.
     */
    public void updateLoadingMetadata(int kind, MediaDescriptionCompat item) {
        if (kind != 5) {
            return;
        }
        if (item == null) {
            Log.e("Galrivik_MediaSession", "onLoadingSucceeded: item is null");
            return;
        }
        if (this.service == null) {
            Log.e("Galrivik_MediaSession", "onLoadingSucceeded: mService is null");
            return;
        }
        String playlistName = this.service.getPlaylistNameOrEmpty();
        if ("MEDIA_ID_RECOMMANDATIONS".equals(playlistName)) {
            playlistName = this.service.getString(R.string.recommended_text);
        }
        String loadingLabel = this.service.getString(R.string.loading_text);
        String detail = Objects.toString(item.getDescription(), "") + " - " + item.getTitle();
        String displayTitle = detail.length() > 50 ? detail.substring(0, Math.min(50, detail.length() - 1)) + "..." : detail;
        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, loadingLabel);
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, displayTitle);
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, playlistName);
        metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
        metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, -1);
        Bitmap albumBitmap = null;
        Uri artUri = item.getIconUri();
        if (GalrivikUtils.isLocalMedia(item)) {
            if (artUri != null) {
                albumBitmap = GalrivikUtils.getAlbumArt(this.service, artUri);
            }
        } else {
            try {
                albumBitmap = GalrivikUtils.decodeBitmapFromFile(GalrivikUtils.getScreenshotPath(this.service, item.getMediaId()));
            } catch (Exception e) {
                Log.e("Galrivik_MediaSession", "decodeBitmapFromFile error = " + e.toString());
            }
        }
        if (albumBitmap == null) {
            albumBitmap = GalrivikUtils.getDefaultAlbumArt(this.service);
        }
        if (albumBitmap != null) {
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, GalrivikUtils.scaleBitmap(albumBitmap, 250, 250));
        }
        // As in updateMetadata, the current state is pushed after the metadata, which also updates
        // audio focus.
        this.mediaSession.setMetadata(metaBuilder.build());
        updatePlaybackState(this.service.getAudioState());
    }
}
