// Stand-in for the video downloader library's video format (not served by any registry).
package format;

public class VideoFormat extends Format {

    public VideoFormat(String mimeType, String url) {
        super(mimeType, url);
    }
}
