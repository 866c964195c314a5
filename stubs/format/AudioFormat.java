// Stand-in for the video downloader library's audio-only format (not served by any registry).
package format;

public class AudioFormat extends Format {

    public AudioFormat(String mimeType, String url) {
        super(mimeType, url);
    }
}
