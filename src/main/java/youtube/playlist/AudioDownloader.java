/*
 * Finds a playable stream for a media item. It uses a cached local file if one exists; otherwise
 * it requests video info and takes the first reachable audio url, falling back to the first
 * reachable video url. The result goes to the callback's onFileReady as a path, a url, or an empty
 * string when nothing was found or the request failed. A url counts as reachable when a short
 * connection reports a positive content length.
 */
package youtube.playlist;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import callback.ResultCallback;

import downloader.DownloadClient;
import downloader.DownloaderConfig;

import format.AudioFormat;
import format.Format;
import format.VideoFormat;

import app.galrivik.media.GalrivikUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import request.VideoInfoRequest;

import video.VideoInfo;

public class AudioDownloader {

    /**
     * Receives a local file path, a stream url, or an empty string when nothing usable was found.
     */
    public interface UrlCallback {
        void onFileReady(String url);
    }

    /**
     * Shared by all calls; reset to zero when an audio url is chosen.
     */
    private static long cachedSize = 0L;

    static void setCachedSize(long value) {
        cachedSize = value;
    }

    /* Check Video reachable
     */
    public static boolean isUrlReachable(String videoUrl) {
        // Stays -1 if connecting throws, so the url is then reported as unreachable.
        int fileSize = -1;
        try {
            URL url = new URL(videoUrl);
            URLConnection urlc = url.openConnection();
            // A probe waits up to 2000 ms to connect and 1000 ms to read.
            urlc.setConnectTimeout(2000);
            urlc.setReadTimeout(1000);
            urlc.connect();
            fileSize = urlc.getContentLength();
            Log.e("Galrivik_YTBAudioDownload", "~~~~~~ fileSize = " + fileSize);
            // Only the headers are wanted, so the connection is let go at once.
            if (urlc instanceof HttpURLConnection) ((HttpURLConnection) urlc).disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // getContentLength gives -1 when the length is unknown, so a server that omits it counts
        // as unreachable, as does an empty body.
        return (fileSize > 0);
    }

    /*
     * Passes the cached file path, or else the first reachable audio or video url, to the callback
     */
    public static void retrieveAudioUrl(final Context context, final MediaDescriptionCompat item, final UrlCallback callback)
    {
        String videoId = item.getMediaId();
        // The cached file is named after the item's media id plus ".data" in the app data
        // directory. If it exists, no network request is made.
        File cachedFile = new File(GalrivikUtils.getAppDirectory(context, "data") + File.separator + videoId + ".data");
        if (cachedFile.exists()) {
            if (callback != null) {
                callback.onFileReady(cachedFile.getAbsolutePath());
            }
            return;
        }

        DownloaderConfig requestHeaders = new DownloaderConfig.Builder()
                .setRetryCount(2)
                .addHeader("Accept-language", "en-US,en;")
                .build();

        DownloadClient ytbdlApi = new DownloadClient(requestHeaders);
        VideoInfoRequest ytbInfoReq = new VideoInfoRequest(videoId);
        ytbdlApi.requestVideoInfo(ytbInfoReq.withCallback(new ResultCallback<VideoInfo>() {
            @Override
            public void onSuccess(VideoInfo result) {
                // An empty uri means no format has been picked yet; it is also what the callback
                // gets if none is reachable.
                String uri = "";
                Format format = null;
                // Audio formats are probed in list order, each with a blocking connection, and the
                // first reachable one wins.
                for(AudioFormat audio : result.getAudioFormats()){
                    format = audio;
                    Log.e("Galrivik_YTBAudioDownload", "~~~~ probing format = " + format.getType().getName() + " uri = " + (format.getUrl()));
                    if (isUrlReachable(format.getUrl())) {
                        setCachedSize(0L);
                        uri = format.getUrl();
                        break;
                    }
                }
                // Video formats are tried only when no audio url was reachable.
                if (uri.isEmpty()) {
                    for(VideoFormat video : result.getVideoFormats()){
                        format = video;
                        Log.e("Galrivik_YTBAudioDownload", "~~~~ probing format = " + format.getType().getName() + " uri = " + (format.getUrl()));
                        if (isUrlReachable(format.getUrl())) {
                            uri = format.getUrl();
                            break;
                        }
                    }
                }

                if (callback != null) {
                    callback.onFileReady(uri);
                }
            }

            @Override
            public void onError(Throwable t) {
                Log.e("Galrivik_YTBAudioDownload", "Error: " + t.getMessage());
                if (callback != null) {
                    // A failed request gives the same empty string as finding nothing, so callers
                    // cannot tell the two apart.
                    callback.onFileReady("");
                }
            }
        }).build());
    }
}
