/*
 * Plays media through the harness's client and checks the results by what the client and the
 * harness's played list report. The first test covers a mix of local WAV files: pause, seek,
 * resume, next, previous, repeat, plain advance and shuffle order. The second covers a live HTTP
 * stream, a cached online data file, a FLAC file, a bare local file, and a listener removed before
 * its bind completes. The third opens one AudioPlayer several times on FLAC and then on WAV.
 */
package com.zenmedor.galrivik.service;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;

import app.galrivik.media.GalrivikUtils;
import app.player.AudioPlayer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Test
    public void localWavPlaysControlsActAndRepeatShuffleChooseWhatComesNext() throws Exception {
        PlayerHarness h = new PlayerHarness();
        // Eight items of four seconds each; the duration below reads back as 4.
        List<MediaDescriptionCompat> items = h.playMix(8, 4);
        MediaDescriptionCompat a = items.get(0), b = items.get(1);
        assertTrue(h.client.isSongCreated());
        assertEquals(4, h.client.getSongDuration());

        // Player states as this test uses them: 3 pauses, 2 resumes, 0 goes to the next item and 1
        // to the previous; audio state 3 is paused and 1 is playing.
        h.client.setPlayerState(3);
        waitFor(() -> h.client.getAudioState() == 3);
        h.client.setSongPosition(2);
        waitFor(() -> h.client.getSongPosition() == 2);
        h.client.setPlayerState(2);
        waitFor(() -> h.client.getAudioState() == 1);

        h.client.setPlayerState(0);
        h.waitPlaying(b);
        h.client.setPlayerState(1);
        h.waitPlaying(a);

        // Repeat keeps a track that ends on itself.
        int playedBefore = h.played.size();
        // A four-second track that reaches second 3 and then shows below 2 has started over; the
        // played list not growing shows the track was kept, not replaced.
        waitFor(() -> h.client.getSongPosition() >= 3);
        waitFor(() -> h.client.getSongPosition() < 2);
        assertEquals(playedBefore, h.played.size());

        // Without repeat the end of a track plays the next one.
        h.client.setRepeatMode(false);
        // With repeat off, a gives way to b at its end.
        h.waitPlaying(b);

        // Shuffle goes through the list in another order.
        h.client.setRepeatMode(true);
        h.client.setShuffleMode(true);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Records the id that each next press adds to the played list, eight presses for eight
            // items.
            int count = h.played.size();
            h.client.setPlayerState(0);
            waitFor(() -> h.played.size() > count);
            order.add(h.played.get(count).getMediaId());
        }
        List<String> listOrder = new ArrayList<>();
        for (MediaDescriptionCompat item : items) listOrder.add(item.getMediaId());
        // Eight distinct ids mean every item came once, and the order must differ from the list's.
        assertEquals(8, new HashSet<>(order).size());
        assertNotEquals(listOrder, order);

        // Previous in shuffle order, then next in list order, goes on from the item played back to.
        for (int round = 0; round < 3; round++) {
            int count = h.played.size();
            h.client.setPlayerState(1);
            waitFor(() -> h.played.size() > count);
            // The list index of the item that previous led back to in shuffle order.
            int back = listOrder.indexOf(h.played.get(count).getMediaId());
            h.client.setShuffleMode(false);
            h.client.setPlayerState(0);
            // With shuffle off, next plays the list item after that one, wrapping around: back 7
            // gives (7 + 1) % 8 = 0, the first item.
            h.waitPlaying(items.get((back + 1) % 8));
            h.client.setShuffleMode(true);
        }
    }

    @Test
    public void radioStreamCachedDataFileAndFlacPlay() throws Exception {
        PlayerHarness h = new PlayerHarness();
        // Port 0 lets the system choose a free port, which is read back below to build the stream
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/radio", exchange -> {
            // A length of 0 makes the response chunked with no set length; 4096 zero bytes are
            // written and then the exchange is closed.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        try {
            MediaDescriptionCompat radio = new MediaDescriptionCompat.Builder()
                    .setMediaId("http://127.0.0.1:" + server.getAddress().getPort() + "/radio")
                    .setTitle("Radio").setDescription("Station").setIconUri(Uri.parse("radio_stream_item")).build();
            h.client.playMedia(radio);
            h.waitPlaying(radio);
            // A stream reports -1 as its duration.
            assertEquals(-1, h.client.getSongDuration());
        } finally {
            // Sits in finally so the server stops even if a wait or an assertion fails.
            server.stop(0);
        }

        // An online item whose data file is cached plays from it.
        File wav = new File(h.localWav("cached", 3).getMediaId());
        // Moves the WAV to the data-file path for id vid1; renameTo returns false on failure,
        // which the assertion catches.
        assertTrue(wav.renameTo(new File(GalrivikUtils.getDataFilePath(h.app, "vid1"))));
        MediaDescriptionCompat online = new MediaDescriptionCompat.Builder().setMediaId("vid1").setTitle("Video")
                .setDescription("Channel").setIconUri(Uri.parse(GalrivikUtils.buildThumbnailUrl("vid1"))).build();
        h.client.playMedia(online);
        h.waitPlaying(online);
        assertEquals(3, h.client.getSongDuration());

        // A FLAC file plays through BASS, which reads its length from the stream info.
        File flac = new File(h.app.getFilesDir(), "song.flac");
        // Only this 42-byte header is written, with no audio after it, so the duration of 7
        // asserted below has to come from the header.
        ByteBuffer head = ByteBuffer.allocate(42).put("fLaC".getBytes()).put((byte) 0x80).put(new byte[]{0, 0, 34})
                .putShort((short) 4096).putShort((short) 4096).put(new byte[6])
                .putLong((44100L << 44) | (1L << 41) | (15L << 36) | 44100L * 7);
        Files.write(flac.toPath(), head.array());
        Bundle extras = new Bundle();
        extras.putBoolean("GALRIVIK_MEDIA_LOCAL_TAG", true);
        MediaDescriptionCompat song = new MediaDescriptionCompat.Builder().setMediaId(flac.getAbsolutePath())
                .setTitle("Song").setDescription("Artist").setIconUri(Uri.parse("content://media/external/audio/albumart/2"))
                .setExtras(extras).build();
        h.client.playMedia(song);
        h.waitPlaying(song);
        assertEquals(7, h.client.getSongDuration());

        // A local file without art or artist plays too.
        MediaDescriptionCompat bare = new MediaDescriptionCompat.Builder().setMediaId(h.localWav("bare", 3).getMediaId())
                .setTitle("Bare").setExtras(extras).build();
        h.client.playMedia(bare);
        h.waitPlaying(bare);

        // A screen that leaves before its bind completes releases the bind.
        h.client.removeListener(h);
        // Adding starts a bind; removing the listener at once, before the bind completes, must
        // leave no bound connection for the client.
        h.client.addListener(h);
        h.client.removeListener(h);
        assertFalse(shadowOf(h.app).getBoundServiceConnections().contains(h.client));
    }

    @Test
    public void onePlayerOpensTrackAfterTrack() throws Exception {
        PlayerHarness h = new PlayerHarness();
        // One local WAV of four seconds, reused at the end.
        MediaDescriptionCompat wav = h.playMix(1, 4).get(0);

        // One AudioPlayer opens FLAC after FLAC, each reported, also within a fading stop; then a WAV.
        File flac = new File(h.app.getFilesDir(), "seven.flac");
        Files.write(flac.toPath(), ByteBuffer.allocate(42).put("fLaC".getBytes()).put((byte) 0x80).put(new byte[]{0, 0, 34})
                .putShort((short) 4096).putShort((short) 4096).put(new byte[6])
                .putLong((44100L << 44) | (1L << 41) | (15L << 36) | 44100L * 7).array());
        AudioPlayer player = new AudioPlayer(h.service);
        // Opens the same FLAC three times under the ids One, Two and Three, each time waiting
        // until the played list ends with that id; stopPlayback runs before Three, so that open
        // happens during the stop.
        for (String title : new String[]{"One", "Two", "Three"}) {
            if (title.equals("Three")) player.stopPlayback();
            player.openMedia(new MediaDescriptionCompat.Builder().setMediaId(title).setTitle(title).setDescription("Artist")
                    .setIconUri(Uri.parse("content://media/external/audio/albumart/2")).build(), flac.getAbsolutePath());
            waitFor(() -> title.equals(h.played.get(h.played.size() - 1).getMediaId()));
        }
        // Advances the main looper's clock by two seconds, running the tasks due in that time,
        // before the duration is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(7, player.getDurationSeconds());
        player.stopPlayback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        player.openMedia(wav, wav.getMediaId());
        // The WAV's duration of 4 replaces the FLAC's 7.
        waitFor(() -> player.getDurationSeconds() == 4);
        player.stop();
    }
}
