// Stand-in for the video downloader library's client (not served by any registry). It reads the
// video's watch page (https://www.youtube.com/watch?v=ID, answered on this machine by the
// stand-in server standin.YoutubeStandInServer) and lists the stream formats of its
// ytInitialPlayerResponse: audio-only formats as AudioFormat, the others as VideoFormat.
package downloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import callback.ResultCallback;
import format.AudioFormat;
import format.VideoFormat;
import request.VideoInfoRequest;
import video.VideoInfo;

public class DownloadClient {

    private static final String MARKER = "ytInitialPlayerResponse = ";

    private final DownloaderConfig config;

    public DownloadClient(DownloaderConfig config) {
        this.config = config;
    }

    /** Fetches the info in the background and hands it, or the failure, to the request's callback. */
    public void requestVideoInfo(final VideoInfoRequest request) {
        new Thread(() -> {
            ResultCallback<VideoInfo> callback = request.getCallback();
            VideoInfo info;
            try {
                info = fetchVideoInfo(request.getVideoId());
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
                return;
            }
            if (callback != null) {
                callback.onSuccess(info);
            }
        }, "DownloadClient").start();
    }

    private VideoInfo fetchVideoInfo(String videoId) throws IOException, JSONException {
        String page = null;
        IOException failure = null;
        for (int attempt = 0; attempt <= config.retryCount && page == null; attempt++) {
            try {
                page = readPage("https://www.youtube.com/watch?v=" + videoId);
            } catch (IOException e) {
                failure = e;
            }
        }
        if (page == null) {
            throw failure;
        }

        int start = page.indexOf(MARKER);
        if (start == -1) {
            throw new IOException("no player response for " + videoId);
        }
        start += MARKER.length();
        int end = page.indexOf(";</script>", start);
        JSONObject response = new JSONObject(page.substring(start, end == -1 ? page.length() : end));
        JSONObject status = response.optJSONObject("playabilityStatus");
        if (status != null && !"OK".equals(status.optString("status"))) {
            throw new IOException(status.optString("reason", "video unavailable"));
        }

        List<AudioFormat> audio = new ArrayList<>();
        List<VideoFormat> video = new ArrayList<>();
        JSONObject streamingData = response.getJSONObject("streamingData");
        for (String key : new String[] {"formats", "adaptiveFormats"}) {
            JSONArray formats = streamingData.optJSONArray(key);
            for (int i = 0; formats != null && i < formats.length(); i++) {
                JSONObject format = formats.getJSONObject(i);
                String mimeType = format.getString("mimeType");
                String url = format.getString("url");
                if (mimeType.startsWith("audio/")) {
                    audio.add(new AudioFormat(mimeType, url));
                } else {
                    video.add(new VideoFormat(mimeType, url));
                }
            }
        }
        return new VideoInfo(audio, video);
    }

    private String readPage(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        for (Map.Entry<String, String> header : config.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
