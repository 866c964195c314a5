package com.zenmedor.galrivik.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;

import org.robolectric.RuntimeEnvironment;

import app.galrivik.media.GalrivikUtils;
import app.galrivik.media.PlaylistManager;
import app.player.IGalrivikService;
import app.playerclient.PlayerClient;
import listener.PageHandle;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        // Both are process-wide singletons; each test has a new application.
        for (Class<?> c : new Class<?>[]{PlayerClient.class, PlaylistManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        SystemMediaSessions.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(GalrivikService.class).create().get();
        binder = (IGalrivikService) service.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GalrivikService.class), binder.asBinder());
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

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A local music item as LocalMediaScanner lists it: a mono 16-bit 8 kHz WAV of the given length. */
    MediaDescriptionCompat localWav(String name, int seconds) throws IOException {
        File file = new File(app.getFilesDir(), name + ".wav");
        int dataSize = seconds * 8000 * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        for (int i = 0; i < dataSize / 2; i++) wav.putShort((short) (8000 * Math.sin(i * 0.1)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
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
    @Override public void onSeekTo(int state) { states.add(state); }
    @Override public void onQueueChanged(ArrayList<MediaDescriptionCompat> items) { }
    @Override public void onDisconnected() { }
    @Override public void onSkipToQueueItem(int id) { }
    @Override public void onItemAdded(int position, MediaDescriptionCompat item) { }
    @Override public void onArtworkChanged(Bitmap artwork) { }
    @Override public void onSkipToPrevious() { }
    @Override public void onItemEnqueuedNext(MediaDescriptionCompat item) { }
    @Override public void onItemRemoved(MediaDescriptionCompat item) { }
    @Override public void onMetadataChanged(String description, String title) { }
    @Override public void onShuffleToggled() { }
    @Override public void onSkipToNext() { }
}
