/*
 * Drives AudioDownloader.retrieveAudioUrl against OnlineStandIn, which serves one search result
 * backed by files in its catalogue. Deleting those files in turn checks the order of choice: an
 * audio videoplayback URL while the WAV exists, a different video URL once only the MP4 is left,
 * an empty string once neither is, and a cached .data file in the app's data directory ahead of
 * any of them.
 */
package youtube.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;

import com.zenmedor.galrivik.OnlineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.galrivik.media.GalrivikUtils;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloaderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first URL the callback delivers; poll gives null after 15 seconds, so a callback
     * that never comes fails the assertion instead of hanging the test.
     */
    private String download(MediaDescriptionCompat item) throws InterruptedException {
        BlockingQueue<String> urls = new ArrayBlockingQueue<>(1);
        AudioDownloader.retrieveAudioUrl(app, item, urls::add);
        return urls.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void cachedDataFileElseFirstReachableAudioThenVideoElseNothing() throws Exception {
        try (OnlineStandIn standIn = new OnlineStandIn("Sand Riders - Desert Wind", "Sand Riders - Desert Wind.mp4")) {
            ArrayList<MediaDescriptionCompat> found = new ArrayList<>();
            GalrivikUtils.searchYoutubeVideos(new PlaylistView() {
                @Override public void onPlaylistsLoaded(ArrayList<MediaDescriptionCompat> items) { found.addAll(items); }
                @Override public void onLoadStarted() { }
                @Override public void onLoadFinished(int status) { }
            }, "desert wind", false, 0);
            assertEquals(1, found.size());
            MediaDescriptionCompat item = found.get(0);

            String audio = download(item);
            // The audio URL carries the item's media id as its id parameter.
            assertTrue(audio, audio.startsWith("https://www.youtube.com/videoplayback?id=" + item.getMediaId()));
            assertTrue(AudioDownloader.isUrlReachable(audio));

            new File(standIn.catalogue, "Sand Riders - Desert Wind.wav").delete();
            String video = download(item);
            assertTrue(video, video.startsWith("https://www.youtube.com/videoplayback?") && !video.equals(audio));

            new File(standIn.catalogue, "Sand Riders - Desert Wind.mp4").delete();
            assertEquals("", download(item));

            // The cached file is written after both catalogue files are gone, so its path can only
            // come from the cache.
            File cached = new File(GalrivikUtils.getAppDirectory(app, "data") + File.separator + item.getMediaId() + ".data");
            OnlineStandIn.writeWav(cached, 1);
            assertEquals(cached.getAbsolutePath(), download(item));
        }
    }
}
