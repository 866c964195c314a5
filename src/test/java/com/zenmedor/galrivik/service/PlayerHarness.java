package com.zenmedor.galrivik.service;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;

import com.zenmedor.galrivik.OnlineStandIn;
import com.zenmedor.galrivik.RunningService;

import org.robolectric.RuntimeEnvironment;

import app.galrivik.media.GalrivikUtils;
import app.player.IGalrivikService;
import app.playerclient.PlayerClient;
import listener.PageHandle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The service created as Android creates it, with PlayerClient bound to its binder as the app's
 * screens bind it; records what reaches the client's listener.
 */
class PlayerHarness implements PageHandle {
    final Application app = RuntimeEnvironment.getApplication();
    final GalrivikService service;
    final PlayerClient client;
    final List<MediaDescriptionCompat> played = new ArrayList<>();
    final List<Integer> states = new ArrayList<>();
    boolean connected;
    private int startId;
    private final IGalrivikService binder;
    /** The one live service: an earlier test's would keep playing beside this one. */
    private static PlayerHarness current;

    PlayerHarness() throws Exception {
        if (current != null) {
            // Its application is gone with its test, so it is only stopped.
            current.binder.stopAndClear();
            shadowOf(Looper.getMainLooper()).idle();
        }
        current = this;
        SystemMediaSessions.reset();
        service = RunningService.start();
        binder = (IGalrivikService) service.onBind(new Intent());
        client = PlayerClient.getInstance(app);
        client.addListener(this);
        waitFor(() -> connected && client.getPlaylistsSize() > 0);
    }

    /** Hands the service the intents started for it, as Android does. */
    void deliverStartedIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (GalrivikService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** A local music item as LocalMediaScanner lists it: a mono 16-bit 8 kHz WAV of the given length. */
    MediaDescriptionCompat localWav(String name, int seconds) throws IOException {
        File file = new File(app.getFilesDir(), name + ".wav");
        OnlineStandIn.writeWav(file, seconds);
        Bundle extras = new Bundle();
        extras.putBoolean("GALRIVIK_MEDIA_LOCAL_TAG", true);
        return new MediaDescriptionCompat.Builder().setMediaId(file.getAbsolutePath()).setTitle(name)
                .setDescription("Artist").setIconUri(Uri.parse("content://media/external/audio/albumart/1"))
                .setExtras(extras).build();
    }

    /**
     * Fills playlist "Mix" with local WAVs of the given length, makes it the current list as the main page does
     * (the started service loads it), turns repeat on so each track stays until changed, and plays
     * the first.
     */
    List<MediaDescriptionCompat> playMix(int count, int seconds) throws IOException {
        List<MediaDescriptionCompat> items = new ArrayList<>();
        client.createPlaylist("Mix");
        for (int i = 0; i < count; i++) {
            items.add(localWav("t" + i, seconds));
            client.addPlaylistItem("Mix", items.get(i));
        }
        GalrivikUtils.writeStringSetting(app, "KEY_NEW_CURRENT_PLAYLIST", "Mix");
        deliverStartedIntents();
        client.setRepeatMode(true);
        client.playFromMediaId(items.get(0).getMediaId());
        waitPlaying(items.get(0));
        return items;
    }

    /**
     * Repeats a pausing action while the track plays until the player is paused: a looping track
     * passes through buffering, when a pause does not apply.
     */
    void pauseWith(Runnable action) {
        waitFor(() -> {
            if (client.getAudioState() == 3) return true;
            if (client.getAudioState() == 1) action.run();
            return false;
        });
    }

    /** Waits until the service reports this item loaded and playing. */
    void waitPlaying(MediaDescriptionCompat item) {
        waitFor(() -> !played.isEmpty() && item.getMediaId().equals(played.get(played.size() - 1).getMediaId())
                && client.getAudioState() == 1);
    }

    @Override public void onConnected() { connected = true; }
    @Override public void onPlayMedia(MediaDescriptionCompat item) { played.add(item); }
    @Override public void onPlayerStateChanged(int state) { states.add(state); }
    @Override public void onQueueChanged(ArrayList<MediaDescriptionCompat> items) { }
    @Override public void onDisconnected() { }
    @Override public void onLoadingFailed(int status) { }
    @Override public void onStartLoading(int status, MediaDescriptionCompat item) { }
    @Override public void onArtworkChanged(Bitmap artwork) { }
    @Override public void onSearchEnded() { }
    @Override public void onPlaylistItemAdded(MediaDescriptionCompat item) { }
    @Override public void onPlaylistDeleted(MediaDescriptionCompat playlist) { }
    @Override public void onPlaylistRenamed(String oldName, String newName) { }
    @Override public void onSearchStarted() { }
    @Override public void onPlaylistCreated() { }
}
