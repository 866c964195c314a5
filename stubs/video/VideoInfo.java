// Stand-in for the video downloader library's video info (not served by any registry).
package video;

import format.AudioFormat;
import format.VideoFormat;

import java.util.List;

public class VideoInfo {

    private final List<AudioFormat> audioFormats;
    private final List<VideoFormat> videoFormats;

    public VideoInfo(List<AudioFormat> audioFormats, List<VideoFormat> videoFormats) {
        this.audioFormats = audioFormats;
        this.videoFormats = videoFormats;
    }

    public List<AudioFormat> getAudioFormats() {
        return audioFormats;
    }

    public List<VideoFormat> getVideoFormats() {
        return videoFormats;
    }
}
