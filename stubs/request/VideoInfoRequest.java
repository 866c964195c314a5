// Stand-in for the video downloader library's video-info request (not served by any registry).
package request;

import callback.ResultCallback;
import video.VideoInfo;

public class VideoInfoRequest {

    private final String videoId;
    private ResultCallback<VideoInfo> callback;

    public VideoInfoRequest(String videoId) {
        this.videoId = videoId;
    }

    public VideoInfoRequest withCallback(ResultCallback<VideoInfo> callback) {
        this.callback = callback;
        return this;
    }

    public VideoInfoRequest build() {
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    public ResultCallback<VideoInfo> getCallback() {
        return callback;
    }
}
