package com.zenmedor.galrivik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.galrivik.media.AlbumArtRetriever;
import standin.YoutubeStandInServer;

/**
 * Test helper: the YouTube stand-in server on a catalogue of WAV files made here (1 s each, named
 * "Artist - Title", ".wav" unless the name has its own extension), where the JVM's hosts file sends www.youtube.com and the other service hosts,
 * on port 443, with the key store the JVM trusts.
 */
public final class OnlineStandIn implements AutoCloseable {
    public final File catalogue;
    private final YoutubeStandInServer server;

    public OnlineStandIn(String... names) throws Exception {
        catalogue = Files.createTempDirectory("catalogue").toFile();
        for (String name : names) {
            writeWav(new File(catalogue, name.contains(".") ? name : name + ".wav"), 1);
        }
        server = new YoutubeStandInServer(catalogue);
        // Another test run on this machine may hold the port for a while.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try {
                server.start(new InetSocketAddress(InetAddress.getByName("www.youtube.com"), 443),
                        new File(System.getProperty("javax.net.ssl.trustStore")),
                        System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Art still on its way would fail once the server stops, and its fallback would reach the
        // next test's main looper: pending layouts bind their rows, and their art is let in first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof AlbumArtRetriever));
        waitFor(() -> true);
        server.stop();
        for (File file : catalogue.listFiles()) file.delete();
        catalogue.delete();
    }

    /** A mono 16-bit 8 kHz WAV tone. */
    public static void writeWav(File file, int seconds) throws IOException {
        int dataSize = seconds * 8000 * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        for (int i = 0; i < dataSize / 2; i++) wav.putShort((short) (8000 * Math.sin(i * 0.1)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
