package hls.download;

import app.settings.AppSettings;
import lion.FileUtils2;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks at the requests pages make and reports those that are video, audio or HLS, with size,
 * type and file name. Page resources (scripts, styles, images, fonts) and HLS segments are passed
 * over without a request; any other URL is requested once to read its headers.
 */
public class SniffManager {

    public interface SniffListener {
        void onPageReady(SniffPage page);

        void onSniffed(String videoType, String url, long contentSize, String contentDisposition, SniffInfo meta);

        void onSniffedBasic(String videoType, String url, long contentSize, String contentDisposition);
    }

    /** A request seen by a page: its URL, the page (or its title), and the user agent. */
    public static class SniffEvent {
        public final String url;
        public final String page;
        public final Object extra;

        public SniffEvent(String url, String page, Object extra) {
            this.url = url;
            this.page = page;
            this.extra = extra;
        }
    }

    /** The item a page offers for download. */
    public static class SniffPage {
        public String fileName;
        public String url;
        public String type;
        public long size;
    }

    private static final List<String> SKIPPED = Arrays.asList("js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg",
            "ico", "woff", "woff2", "ttf", "html", "htm", "json", "xml", "ts", "m4s");
    private static final List<String> VIDEO = Arrays.asList("mp4", "m4v", "webm", "mkv", "3gp", "mov", "flv");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "oga", "wav", "flac", "opus");

    private final HashSet<String> seen = new HashSet<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private volatile SniffListener listener;

    public void setListener(SniffListener listener) {
        this.listener = listener;
    }

    public void post(final SniffEvent event) {
        final String url = event.url;
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return;
        if (SKIPPED.contains(extension(url))) return;
        synchronized (seen) {
            if (!seen.add(url)) return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                sniff(event);
            }
        });
    }

    /**
     * "m3u8", the MIME type of video or audio ("video/mp4"), or null for anything else. A generic
     * or missing type is judged by the extension.
     */
    static String classify(String mime, String ext) {
        String m = mime == null ? "" : mime.toLowerCase(Locale.US).split(";")[0].trim();
        if (m.contains("mpegurl") || ext.equals("m3u8")) return "m3u8";
        if (m.equals("video/mp2t") || m.equals("video/iso.segment")) return null;
        if (m.startsWith("video/") || m.startsWith("audio/")) return m;
        if (m.length() > 0 && !m.equals("application/octet-stream") && !m.equals("binary/octet-stream")) return null;
        if (VIDEO.contains(ext)) return "video/" + ext;
        if (AUDIO.contains(ext)) return "audio/" + ext;
        return null;
    }

    private static String extension(String url) {
        String path = url.replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private void sniff(SniffEvent event) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(event.url).openConnection();
            conn.setConnectTimeout(8 * 1000);
            conn.setReadTimeout(8 * 1000);
            if (event.extra instanceof String && ((String) event.extra).length() > 0) {
                conn.setRequestProperty("User-Agent", (String) event.extra);
            }
            if (event.page != null && event.page.startsWith("http")) {
                conn.setRequestProperty("Referer", event.page);
            }
            String type = conn.getResponseCode() / 100 == 2 ? classify(conn.getContentType(), extension(event.url)) : null;
            SniffListener l = listener;
            if (type == null || l == null) {
                conn.disconnect();
                return;
            }
            long size = conn.getContentLengthLong();
            String name = conn.getHeaderField("Content-Disposition");
            if (name != null && name.contains("filename=")) {
                name = name.substring(name.indexOf("filename=") + 9).replace("\"", "").split(";")[0].trim();
            } else {
                String path = new URL(event.url).getPath();
                name = path.substring(path.lastIndexOf('/') + 1);
            }
            if (type.equals("m3u8")) {
                SniffInfo meta = readPlaylist(conn, event.url);
                if (meta == null) return;
                l.onSniffed(type, event.url, 0, name, meta);
            } else {
                conn.disconnect();
                // The size filter of the download settings keeps out files of a known size outside its range.
                AppSettings s = AppSettings.getInstance();
                if (size >= 0 && s.isFilterSwitch() && (size < s.getFilterMiniSize() || s.getFilterMaxSize() >= 0 && size > s.getFilterMaxSize())) return;
                l.onSniffedBasic(type, event.url, size, name);
            }
            SniffPage page = new SniffPage();
            page.fileName = name;
            page.url = event.url;
            page.type = type;
            page.size = size;
            l.onPageReady(page);
        } catch (Exception e) {
        }
    }

    /**
     * Null when the text is no playlist. For a master playlist the first variant becomes the
     * stream, and every variant is marked seen so that the player fetching it reports nothing new.
     */
    private SniffInfo readPlaylist(HttpURLConnection conn, String url) throws Exception {
        InputStream in = conn.getInputStream();
        String text = new String(FileUtils2.readStream(in), "UTF-8");
        in.close();
        conn.disconnect();
        String[] lines = text.split("\r?\n");
        if (!lines[0].trim().startsWith("#EXTM3U")) return null;
        SniffInfo meta = new SniffInfo();
        meta.sourceUrl = url;
        boolean variant = false;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variant = true;
            } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO") && line.contains("URI=")) {
                meta.merge = Boolean.TRUE;
            } else if (variant && line.length() > 0 && !line.startsWith("#")) {
                variant = false;
                String stream = new URL(new URL(url), line).toString();
                if (meta.streamUrl == null) meta.streamUrl = stream;
                synchronized (seen) {
                    seen.add(stream);
                }
            }
        }
        return meta;
    }
}
