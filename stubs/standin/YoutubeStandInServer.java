// Stand-in for the online services the app reads by fixed https address (www.youtube.com search,
// trending and watch pages, img.youtube.com thumbnails, suggestqueries.google.com suggestions and
// the audio stream URLs), which cannot be reached here. It serves a catalogue of local media files
// on this machine: the runs and tests map those host names to it through the JVM's hosts file and
// trust it through the JVM's trust store (see README). Every answer is built from the catalogue.
//
// Command line: java -cp target/classes standin.YoutubeStandInServer MEDIA_DIR [KEYSTORE PASSWORD [ADDRESS [PORT]]]
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class YoutubeStandInServer {

    static final int PAGE_SIZE = 10;
    static final int LIST_SIZE = 20;

    private static final Map<String, String> AUDIO_TYPES = Map.of(
            "wav", "audio/wav", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac",
            "ogg", "audio/ogg", "opus", "audio/ogg", "flac", "audio/flac", "webm", "audio/webm");
    private static final Map<String, String> VIDEO_TYPES = Map.of(
            "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska");

    /** One video of the catalogue: the media files that share a base name, and its tags. */
    static class Entry {
        String id;
        String title;
        String artist = "";
        int seconds = -1;
        long modified;
        File thumbnail;
        final Map<File, String> audio = new LinkedHashMap<>();
        final Map<File, String> video = new LinkedHashMap<>();
        final AtomicInteger plays = new AtomicInteger();

        String fullTitle() {
            return artist.isEmpty() ? title : artist + " - " + title;
        }

        Set<String> words() {
            return new LinkedHashSet<>(YoutubeStandInServer.words(artist + " " + title));
        }
    }

    private final Map<String, Entry> catalogue = new LinkedHashMap<>();
    private ServerSocket server;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "YoutubeStandInServer");
        thread.setDaemon(true);
        return thread;
    });

    /** One request, read by hand: the app sends search words unencoded, spaces and all. */
    static class Exchange {
        String method;
        String path;
        String query;
        final Map<String, String> headers = new HashMap<>();
        OutputStream out;
    }

    public YoutubeStandInServer(File mediaDir) throws IOException {
        Map<String, Entry> byBase = new TreeMap<>();
        scan(mediaDir, mediaDir, byBase);
        for (Entry entry : byBase.values()) {
            if (!entry.audio.isEmpty() || !entry.video.isEmpty()) {
                catalogue.put(entry.id, entry);
            }
        }
    }

    // region catalogue

    private void scan(File root, File dir, Map<String, Entry> byBase) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(root, file, byBase);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            String base = root.toPath().relativize(file.toPath()).toString();
            base = base.substring(0, base.length() - ext.length() - 1);
            Entry entry = byBase.get(base);
            if (entry == null) {
                entry = new Entry();
                entry.id = videoId(base);
                entry.title = name.substring(0, dot);
                int dash = entry.title.indexOf(" - ");
                if (dash > 0) {
                    entry.artist = entry.title.substring(0, dash).trim();
                    entry.title = entry.title.substring(dash + 3).trim();
                }
                byBase.put(base, entry);
            }
            if (AUDIO_TYPES.containsKey(ext)) {
                entry.audio.put(file, AUDIO_TYPES.get(ext));
                readTags(file, ext, entry);
            } else if (VIDEO_TYPES.containsKey(ext)) {
                entry.video.put(file, VIDEO_TYPES.get(ext));
            } else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
                entry.thumbnail = file;
                continue;
            } else {
                continue;
            }
            entry.modified = Math.max(entry.modified, file.lastModified());
        }
    }

    /** An 11-character id like the site's, stable for a file's path. */
    static String videoId(String base) {
        // Unlike the site's video ids, which stay the same whatever happens to files, this id
        // comes from the SHA-1 of the media's path relative to the media folder, without its
        // extension. Moving or renaming the files therefore gives the video another id, and with
        // it a play count back at zero.
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(base.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 11);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** WAV: duration from the fmt and data chunks, title and artist from LIST/INFO. MP3: ID3v1. */
    private static void readTags(File file, String ext, Entry entry) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (ext.equals("wav")) {
                byte[] head = new byte[12];
                if (in.read(head) < 12 || !new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                    return;
                }
                long byteRate = 0;
                while (in.getFilePointer() + 8 <= in.length()) {
                    byte[] chunk = new byte[8];
                    in.readFully(chunk);
                    String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
                    long size = le(chunk, 4);
                    long next = in.getFilePointer() + size + (size & 1);
                    if (id.equals("fmt ")) {
                        byte[] fmt = new byte[16];
                        in.readFully(fmt);
                        byteRate = le(fmt, 8);
                    } else if (id.equals("data") && byteRate > 0) {
                        entry.seconds = (int) (size / byteRate);
                    } else if (id.equals("LIST")) {
                        byte[] list = new byte[(int) size];
                        in.readFully(list);
                        for (int pos = 4; pos + 8 <= list.length && new String(list, 0, 4, StandardCharsets.US_ASCII).equals("INFO"); ) {
                            String tag = new String(list, pos, 4, StandardCharsets.US_ASCII);
                            int len = (int) le(list, pos + 4);
                            String value = new String(list, pos + 8, Math.min(len, list.length - pos - 8), StandardCharsets.UTF_8).replace("\0", "").trim();
                            if (tag.equals("INAM") && !value.isEmpty()) {
                                entry.title = value;
                            } else if (tag.equals("IART") && !value.isEmpty()) {
                                entry.artist = value;
                            }
                            pos += 8 + len + (len & 1);
                        }
                    }
                    in.seek(next);
                }
            } else if (ext.equals("mp3") && in.length() > 128) {
                byte[] tag = new byte[128];
                in.seek(in.length() - 128);
                in.readFully(tag);
                if (new String(tag, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
                    String title = new String(tag, 3, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
                    String artist = new String(tag, 33, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
                    if (!title.isEmpty()) {
                        entry.title = title;
                    }
                    if (!artist.isEmpty()) {
                        entry.artist = artist;
                    }
                }
            }
        }
    }

    private static long le(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Entries whose artist and title words start with every word of the query (all for no words). */
    List<Entry> search(String query) {
        List<String> wanted = words(query);
        List<Entry> found = new ArrayList<>();
        for (Entry entry : catalogue.values()) {
            Set<String> have = entry.words();
            if (wanted.stream().allMatch(w -> have.stream().anyMatch(h -> h.startsWith(w)))) {
                found.add(entry);
            }
        }
        return found;
    }

    /** Entries sharing words with the given one, most shared first. */
    List<Entry> related(Entry of) {
        Map<Entry, Integer> scores = new HashMap<>();
        for (Entry entry : catalogue.values()) {
            if (entry == of) {
                continue;
            }
            Set<String> shared = entry.words();
            shared.retainAll(of.words());
            int score = shared.size() + (!of.artist.isEmpty() && of.artist.equalsIgnoreCase(entry.artist) ? 3 : 0);
            if (score > 0) {
                scores.put(entry, score);
            }
        }
        List<Entry> found = new ArrayList<>(scores.keySet());
        found.sort(Comparator.comparing((Entry e) -> -scores.get(e)).thenComparing(Entry::fullTitle));
        return found.subList(0, Math.min(LIST_SIZE, found.size()));
    }

    /** Most played first, then most recent. */
    List<Entry> trending() {
        // Unlike the site's trending feed, the order here rests only on the GET requests for
        // /videoplayback that this process has counted since it started. Ties go to the entry with
        // the newest media file. The counts live in memory and are lost when the server stops.
        List<Entry> found = new ArrayList<>(catalogue.values());
        found.sort(Comparator.comparing((Entry e) -> -e.plays.get()).thenComparing(e -> -e.modified));
        return found.subList(0, Math.min(LIST_SIZE, found.size()));
    }

    List<String> suggestions(String prefix) {
        String wanted = String.join(" ", words(prefix));
        Set<String> first = new LinkedHashSet<>();
        Set<String> then = new LinkedHashSet<>();
        for (Entry entry : catalogue.values()) {
            for (String phrase : new String[] {entry.artist, entry.title, entry.artist + " " + entry.title}) {
                phrase = String.join(" ", words(phrase));
                if (phrase.isEmpty() || wanted.isEmpty()) {
                    continue;
                }
                if (phrase.startsWith(wanted)) {
                    first.add(phrase);
                } else if (phrase.contains(" " + wanted)) {
                    then.add(phrase);
                }
            }
        }
        first.addAll(then);
        return new ArrayList<>(first).subList(0, Math.min(PAGE_SIZE, first.size()));
    }

    // endregion

    // region server

    /** Starts serving on the address, over TLS with the key store's key when one is given. */
    public void start(InetSocketAddress address, File keyStore, char[] password) throws Exception {
        if (keyStore != null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = tls.getServerSocketFactory().createServerSocket();
        } else {
            server = new ServerSocket();
        }
        server.setReuseAddress(true);
        try {
            server.bind(address);
        } catch (IOException e) {
            server.close();
            throw e;
        }
        workers.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public void stop() throws IOException {
        server.close();
        workers.shutdownNow();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            int first = line == null ? -1 : line.indexOf(' ');
            int last = line == null ? -1 : line.lastIndexOf(' ');
            if (first < 0 || last <= first) {
                return;
            }
            Exchange exchange = new Exchange();
            exchange.method = line.substring(0, first);
            String target = line.substring(first + 1, last);
            int mark = target.indexOf('?');
            exchange.path = mark < 0 ? target : target.substring(0, mark);
            exchange.query = mark < 0 ? null : target.substring(mark + 1);
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    exchange.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
            }
            exchange.out = s.getOutputStream();
            handle(exchange);
            exchange.out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static void respond(Exchange exchange, int status, Map<String, String> headers, long length) throws IOException {
        // Any status under 300 gets the phrase OK and any other gets Error, unlike HTTP's
        // per-status phrases such as Partial Content or Not Found. Clients go by the number.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // Every answer closes the connection, and serve reads just one request per socket. So,
        // unlike a usual HTTP/1.1 server, no connection stays open for a second request.
        head.append("Content-Length: ").append(length).append("\r\nConnection: close\r\n\r\n");
        exchange.out.write(head.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handle(Exchange exchange) throws IOException {
        String uri = exchange.path;
        Map<String, String> params = params(exchange.query);
        String host = exchange.headers.get("host");

        if (uri.equals("/") || uri.equals("/results")) {
            String words = params.containsKey("search_query") ? params.get("search_query") : params.getOrDefault("q", "");
            int page = Math.max(1, parseInt(params.get("page"), 1));
            List<Entry> found = search(words);
            found = found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE));
            String data = "{\"contents\":{\"sectionListRenderer\":{\"contents\":[{\"itemSectionRenderer\":{\"contents\":"
                    + renderers(found, "compactVideoRenderer", "title") + "}}]}}}";
            send(exchange, 200, "text/html; charset=utf-8", page(words, data, null));
        } else if (uri.equals("/feed/trending")) {
            StringBuilder sections = new StringBuilder("[");
            for (Entry entry : trending()) {
                sections.append(sections.length() > 1 ? "," : "").append("{\"itemSectionRenderer\":{\"contents\":")
                        .append(renderers(List.of(entry), "videoWithContextRenderer", "headline")).append("}}");
            }
            String data = "{\"contents\":{\"singleColumnBrowseResultsRenderer\":{\"tabs\":[{\"tabRenderer\":{\"content\":"
                    + "{\"sectionListRenderer\":{\"contents\":" + sections + "]}}}}]}}}";
            send(exchange, 200, "text/html; charset=utf-8", page("Trending", data, null));
        } else if (uri.equals("/watch")) {
            Entry entry = catalogue.get(params.getOrDefault("v", ""));
            List<Entry> related = entry == null ? List.of() : related(entry);
            String data = "{\"contents\":{\"twoColumnWatchNextResults\":{\"secondaryResults\":{\"secondaryResults\":{\"results\":"
                    + renderers(related, "compactVideoRenderer", "title") + "}}}}}";
            send(exchange, 200, "text/html; charset=utf-8",
                    page(entry == null ? "" : entry.fullTitle(), data, playerResponse(entry, host)));
        } else if (uri.equals("/videoplayback")) {
            Entry entry = catalogue.get(params.getOrDefault("id", ""));
            int index = parseInt(params.get("itag"), 0);
            List<Map.Entry<File, String>> files = new ArrayList<>();
            if (entry != null) {
                files.addAll(entry.audio.entrySet());
                files.addAll(entry.video.entrySet());
            }
            if (index < 0 || index >= files.size() || !files.get(index).getKey().isFile()) {
                // no body: the app counts a stream with a length as reachable
                send(exchange, 404, "text/plain", "");
                return;
            }
            if (exchange.method.equals("GET")) {
                entry.plays.incrementAndGet();
            }
            sendFile(exchange, files.get(index).getKey(), files.get(index).getValue());
        } else if (uri.startsWith("/vi/")) {
            String[] parts = uri.split("/");
            Entry entry = parts.length > 2 ? catalogue.get(parts[2]) : null;
            if (entry == null) {
                send(exchange, 404, "text/plain", "no such video");
            } else if (entry.thumbnail != null) {
                sendFile(exchange, entry.thumbnail, entry.thumbnail.getName().endsWith(".png") ? "image/png" : "image/jpeg");
            } else {
                sendBytes(exchange, 200, "image/jpeg", thumbnail(entry));
            }
        } else if (uri.equals("/complete/search")) {
            String prefix = params.getOrDefault("q", "");
            StringBuilder out = new StringBuilder("window.google.ac.h([").append(quote(prefix)).append(",[");
            List<String> suggestions = suggestions(prefix);
            for (int i = 0; i < suggestions.size(); i++) {
                out.append(i > 0 ? "," : "").append("[").append(quote(suggestions.get(i))).append(",0]");
            }
            send(exchange, 200, "text/javascript; charset=utf-8", out.append("]])").toString());
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** A page that carries ytInitialData the way the mobile site does: a hex-escaped JS string. */
    private static String page(String title, String data, String playerResponse) {
        StringBuilder escaped = new StringBuilder();
        for (char c : data.toCharArray()) {
            switch (c) {
                case '"': escaped.append("\\x22"); break;
                case '{': escaped.append("\\x7b"); break;
                case '}': escaped.append("\\x7d"); break;
                case '[': escaped.append("\\x5b"); break;
                case ']': escaped.append("\\x5d"); break;
                case '=': escaped.append("\\x3d"); break;
                case '\'': escaped.append("\\x27"); break;
                case '&': escaped.append("\\u0026"); break;
                default: escaped.append(c);
            }
        }
        String html = title.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        return "<!DOCTYPE html><html><head><title>" + html + "</title>"
                + "<meta property=\"og:title\" content=\"" + html + "\"></head><body>"
                + "<script>var ytInitialData = '" + escaped + "';</script>"
                + (playerResponse == null ? "" : "<script>var ytInitialPlayerResponse = " + playerResponse + ";</script>")
                + "</body></html>";
    }

    private static String renderers(List<Entry> entries, String renderer, String titleKey) {
        StringBuilder out = new StringBuilder("[");
        for (Entry entry : entries) {
            out.append(out.length() > 1 ? "," : "").append("{\"").append(renderer).append("\":{\"videoId\":").append(quote(entry.id))
                    .append(",\"").append(titleKey).append("\":{\"runs\":[{\"text\":").append(quote(entry.fullTitle())).append("}]}");
            if (entry.seconds >= 0) {
                out.append(",\"lengthText\":{\"runs\":[{\"text\":")
                        .append(quote(String.format(Locale.ROOT, "%d:%02d", entry.seconds / 60, entry.seconds % 60))).append("}]}");
            }
            out.append("}}");
        }
        return out.append("]").toString();
    }

    /** The watch page's player response: the entry's streams, audio-only ones as adaptive formats. */
    private static String playerResponse(Entry entry, String host) {
        if (entry == null) {
            return "{\"playabilityStatus\":{\"status\":\"ERROR\",\"reason\":\"Video unavailable\"}}";
        }
        StringBuilder adaptive = new StringBuilder("[");
        StringBuilder muxed = new StringBuilder("[");
        // Unlike the site, where an itag names a fixed kind of format, the itag here is a running
        // index: first over the entry's audio files, then over its video files. This is the same
        // order /videoplayback rebuilds to find the file, so a catalogue scanned from other files
        // numbers the streams differently.
        int itag = 0;
        for (Map<File, String> files : List.of(entry.audio, entry.video)) {
            for (Map.Entry<File, String> file : files.entrySet()) {
                StringBuilder out = files == entry.audio ? adaptive : muxed;
                out.append(out.length() > 1 ? "," : "").append("{\"itag\":").append(itag)
                        .append(",\"mimeType\":").append(quote(file.getValue()))
                        .append(",\"contentLength\":").append(quote(String.valueOf(file.getKey().length())))
                        .append(",\"url\":").append(quote("https://" + host + "/videoplayback?id=" + entry.id + "&itag=" + itag)).append("}");
                itag++;
            }
        }
        return "{\"playabilityStatus\":{\"status\":\"OK\"},\"videoDetails\":{\"videoId\":" + quote(entry.id)
                + ",\"title\":" + quote(entry.title) + ",\"author\":" + quote(entry.artist)
                + ",\"lengthSeconds\":" + quote(String.valueOf(Math.max(0, entry.seconds))) + "},"
                + "\"streamingData\":{\"formats\":" + muxed + "],\"adaptiveFormats\":" + adaptive + "]}}";
    }

    /** A plain 480x360 picture in a colour of the entry's own. */
    private static byte[] thumbnail(Entry entry) throws IOException {
        BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
        // Where the site's thumbnail host returns a picture taken from the video, a video with no
        // jpg, jpeg or png beside its media gets this flat 480x360 JPEG. Its hue comes from the
        // low 16 bits of the id's hash code, so the same id always gives the same colour.
        Color colour = Color.getHSBColor((entry.id.hashCode() & 0xFFFF) / 65535f, 0.6f, 0.8f);
        for (int y = 0; y < 360; y++) {
            for (int x = 0; x < 480; x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void sendFile(Exchange exchange, File file, String type) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.headers.get("range");
        int status = 200;
        Map<String, String> headers = new LinkedHashMap<>();
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = bounds[0].isEmpty() ? 0 : Long.parseLong(bounds[0]);
            to = bounds.length > 1 && !bounds[1].isEmpty() ? Math.min(to, Long.parseLong(bounds[1])) : to;
            if (from >= length) {
                respond(exchange, 416, Map.of("Content-Range", "bytes */" + length), 0);
                return;
            }
            status = 206;
            headers.put("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        headers.put("Content-Type", type);
        headers.put("Accept-Ranges", "bytes");
        respond(exchange, status, headers, to - from + 1);
        if (exchange.method.equals("HEAD")) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[16384];
            long left = to - from + 1;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                exchange.out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static void send(Exchange exchange, int status, String type, String body) throws IOException {
        sendBytes(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(Exchange exchange, int status, String type, byte[] bytes) throws IOException {
        respond(exchange, status, Map.of("Content-Type", type), bytes.length);
        if (!exchange.method.equals("HEAD")) {
            exchange.out.write(bytes);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    // endregion

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: YoutubeStandInServer MEDIA_DIR [KEYSTORE PASSWORD [ADDRESS [PORT]]]");
            System.exit(2);
        }
        YoutubeStandInServer standIn = new YoutubeStandInServer(new File(args[0]));
        File keyStore = args.length > 2 && !args[1].isEmpty() ? new File(args[1]) : null;
        char[] password = args.length > 2 ? args[2].toCharArray() : null;
        InetAddress address = InetAddress.getByName(args.length > 3 ? args[3] : "127.0.0.1");
        int port = args.length > 4 ? Integer.parseInt(args[4]) : keyStore != null ? 443 : 80;
        standIn.start(new InetSocketAddress(address, port), keyStore, password);
        System.out.println("serving " + standIn.catalogue.size() + " videos on " + address.getHostAddress() + ":" + port);
        Thread.currentThread().join();
    }
}
