// Stand-in for the video downloader library's configuration (not served by any registry).
package downloader;

import java.util.LinkedHashMap;
import java.util.Map;

public class DownloaderConfig {

    final int retryCount;
    final Map<String, String> headers;

    private DownloaderConfig(Builder builder) {
        retryCount = builder.retryCount;
        headers = new LinkedHashMap<>(builder.headers);
    }

    public static class Builder {

        private int retryCount = 0;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder setRetryCount(int count) {
            retryCount = count;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public DownloaderConfig build() {
            return new DownloaderConfig(this);
        }
    }
}
