// Stand-in for the video downloader library's stream format (not served by any registry).
package format;

public class Format {

    /** The stream's MIME type, e.g. "audio/wav". */
    public static class Type {

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final Type type;
    private final String url;

    Format(String mimeType, String url) {
        this.type = new Type(mimeType);
        this.url = url;
    }

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
