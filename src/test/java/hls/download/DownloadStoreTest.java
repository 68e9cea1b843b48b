package hls.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import app.settings.ScanResult;
import hls.download.DownloadTask.DownloadTaskInfo;

/** The download store, the plain HTTP worker and the sniffer against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    private HttpServer server;
    private String base;
    private final byte[] body = new byte[400_000];
    /**
     * The list is synchronized because server threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // A fixed seed of 7 gives the same bytes every run.
        new java.util.Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool gives each request its own thread, so a slow response does not hold up the
        // others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A fresh store and settings for each test's application.
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{DataStoreHolder.class.getDeclaredField("store"), AppSettings.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // init runs only after the fields are nulled, so each test gets a fresh store and fresh
        // settings.
        DataStoreHolder.init(RuntimeEnvironment.getApplication());
        AppSettings.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** /slow/... sends in small timed pieces; /norange/... ignores Range. */
    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range + " " + ex.getRequestHeaders().getFirst("Referer"));
        // The suffix checks come first, so "/clip.ts" would be video/mp2t rather than video/mp4.
        String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : path.endsWith(".ts") ? "video/mp2t"
                : path.startsWith("/clip") ? "video/mp4" : path.startsWith("/api") ? "application/json" : "application/octet-stream";
        byte[] data = body;
        if (path.equals("/master.m3u8")) {
            // This master playlist holds one audio rendition and two variants, v/media.m3u8 and
            // hi.m3u8.
            data = ("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",URI=\"audio/a.m3u8\"\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=1\nv/media.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\nhi.m3u8\n").getBytes();
        } else if (path.startsWith("/small")) {
            // /small bodies are 4321 bytes, below the 10000-byte limits used in the filter test.
            data = Arrays.copyOf(body, 4321);
        } else if (path.equals("/api")) {
            data = "{}".getBytes();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // Every non-digit is stripped from the header, so "bytes=150000-" gives 150000. For
        // /norange, "from" stays 0 and the whole body goes out.
        int from = range != null && !path.startsWith("/norange") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        // A resumed request gets 206 and the remaining length: 400,000 − 150,000 = 250,000 bytes.
        ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        OutputStream out = ex.getResponseBody();
        // The body goes out in 4000-byte pieces. Under /slow each piece waits 10 ms, so the full
        // body takes about a second, long enough to pause partway.
        for (int i = from; i < data.length; i += 4000) {
            out.write(data, i, Math.min(4000, data.length - i));
            if (path.startsWith("/slow")) sleep(10);
        }
        out.close();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void await(BooleanSupplier done) {
        // Polls every 20 ms for at most 1500 rounds, about 30 s, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void partFileIsContinuedWithRangeOrWrittenAnew() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        for (String name : new String[]{"file.bin", "norange.bin"}) {
            DownloadTaskInfo t = new DownloadTaskInfo();
            t.url = base + "/" + name;
            t.path = new File(dir, name).getPath();
            FileOutputStream part = new FileOutputStream(t.path);
            // file.bin starts with the real first 150,000 bytes, norange.bin with 150,000 zeros.
            // The final byte comparison only passes if the zeros are overwritten when the server
            // ignores Range.
            part.write(name.equals("file.bin") ? body : new byte[body.length], 0, 150_000);
            part.close();
            HttpDownloader w = new HttpDownloader(t);
            w.start();
            // Waits for the worker to report status 5003, then checks the whole file against the
            // body.
            await(() -> w.getStatus() == 5003);
            assertArrayEquals(body, Files.readAllBytes(new File(t.path).toPath()));
            assertTrue(t.completed);
        }
        // Both workers asked to continue from 150000 and sent no Referer.
        assertTrue(requests.contains("/file.bin bytes=150000- null"));
        assertTrue(requests.contains("/norange.bin bytes=150000- null"));
    }

    @Test
    public void sniffedCardDownloadsPausesResumesAndReachesTheStorePages() throws Exception {
        List<CopyOnWriteArrayList<DownloadTaskInfo>> updates = new CopyOnWriteArrayList<>();
        int[] dataChanges = {0};
        // Each update is copied, so later changes to the list do not alter what was recorded.
        DataStoreHolder.addListener(tasks -> updates.add(new CopyOnWriteArrayList<>(tasks)));
        DataStore.addListener(new DataStore.DataListener() {
            public void onDataChanged() {
                dataChanges[0]++;
            }

            public void onError(int error) {
            }
        });
        // The /slow URL keeps the transfer going long enough to pause it midway.
        DataStoreHolder.startMedia(2000, DownloadTask.cleanName("x-matroska"), "clip", base + "/slow/clip.mkv", body.length, "http://127.0.0.1/page", null);
        DownloadTaskInfo card = updates.get(updates.size() - 1).get(0);
        assertEquals(1, card.viewType);
        assertEquals(2004, card.subType);
        assertEquals("clip", card.fileName);

        // prepareTask attaches a worker and sets a path under the store's folder for category
        // 2000.
        DataStoreHolder.prepareTask(card);
        assertEquals(3, card.viewType);
        assertEquals(new File(DataStoreHolder.get().getCategoryDir(2000), "clip.mkv").getPath(), card.path);
        DownloadWorker w = card.worker;
        // More than 40,000 bytes means at least ten pieces have arrived, so the pause lands
        // mid-file.
        await(() -> new File(card.path).length() > 40_000);
        w.pause();
        await(() -> w.getStatus() == 5002);
        long part = new File(card.path).length();
        assertTrue(part < body.length);
        w.start();
        await(() -> w.getStatus() == 5003);
        assertArrayEquals(body, Files.readAllBytes(new File(card.path).toPath()));
        // The resumed request asks for the bytes from the part length on, and carries the page as
        // Referer.
        assertTrue(requests.contains("/slow/clip.mkv bytes=" + part + "- http://127.0.0.1/page"));

        // The listeners saw the row finished, and the video page lists it, also after a restart.
        DownloadTaskInfo row = updates.get(updates.size() - 1).get(0);
        // The final snapshot holds the same object as the card, now marked completed.
        assertTrue(row == card && row.completed);
        assertTrue(dataChanges[0] > 0);
        // A DataStore built fresh from the application must list the same row, so the result comes
        // from stored data, not only memory.
        for (DataStore store : new DataStore[]{DataStoreHolder.get(), new DataStore(RuntimeEnvironment.getApplication())}) {
            ScanResult videos = store.getResults().get(0);
            assertEquals(1, videos.taskId);
            assertEquals(card.id, videos.items.get(videos.items.size() - 1).id);
            assertEquals(body.length, videos.size);
        }
        // A file the page asks to download starts at once and lands on the documents page.
        DataStoreHolder.startFileDownload(4000, "pdf", "doc.pdf", base + "/doc.pdf", body.length, "http://127.0.0.1/page");
        DownloadTaskInfo doc = updates.get(updates.size() - 1).get(0);
        await(() -> doc.completed);
        // A category-4000 download appears first on results page 4.
        assertEquals(doc, DataStoreHolder.get().getResults().get(4).items.get(0));
        // A new file gets no Range header but keeps the page as Referer.
        assertTrue(requests.contains("/doc.pdf null http://127.0.0.1/page"));
        DataStoreHolder.clearCompleted();
        assertTrue(updates.get(updates.size() - 1).isEmpty());
        // After clearing, the listener list is empty but the video page still counts one item.
        assertEquals(1, DataStoreHolder.get().getResults().get(0).count);
    }

    @Test
    public void snifferReportsVideoAudioAndHlsOnly() {
        List<String> found = new CopyOnWriteArrayList<>();
        SniffInfo[] meta = new SniffInfo[1];
        SniffManager sniffer = new SniffManager();
        sniffer.setListener(new SniffManager.SniffListener() {
            public void onPageReady(SniffManager.SniffPage page) {
                found.add("page " + page.fileName);
            }

            public void onSniffed(String type, String url, long size, String name, SniffInfo info) {
                meta[0] = info;
                found.add(type + " " + url.substring(base.length()) + " " + name);
            }

            public void onSniffedBasic(String type, String url, long size, String name) {
                found.add(type + " " + url.substring(base.length()) + " " + size + " " + name);
            }
        });
        // /clip is posted twice to check that one URL is only fetched and reported once.
        for (String path : new String[]{"/clip", "/song.mp3", "/master.m3u8", "/index.html", "/seg1.ts", "/api", "/clip"}) {
            sniffer.post(new SniffManager.SniffEvent(base + path, base + "/", "UA"));
        }
        // This event, with an empty referer and no agent, comes after the URLs and is followed by
        // the page report checked below.
        sniffer.post(new SniffManager.SniffEvent("okiamfindevent", "", null));
        // Waits for six reports and four server requests in all.
        await(() -> found.size() == 6 && requests.size() == 4);
        // The player then fetching the master's variant is nothing new.
        sniffer.post(new SniffManager.SniffEvent(base + "/v/media.m3u8", base + "/", "UA"));
        // The 300 ms pause gives any late report from the variant time to arrive before the count
        // is checked.
        sleep(300);
        assertEquals(6, found.size());
        assertTrue(found.contains("video/mp4 /clip " + body.length + " clip"));
        assertTrue(found.contains("audio/mp3 /song.mp3 " + body.length + " song.mp3"));
        assertTrue(found.contains("m3u8 /master.m3u8 master.m3u8"));
        assertTrue(found.contains("page song.mp3"));
        // The HLS metadata points at the first variant as the stream and the master as its source,
        // with merge set.
        assertEquals(base + "/v/media.m3u8", meta[0].streamUrl);
        assertEquals(base + "/master.m3u8", meta[0].sourceUrl);
        assertTrue(meta[0].merge);
        // Page resources and HLS segments were never requested; each URL once.
        assertTrue(requests.stream().noneMatch(r -> r.startsWith("/index.html") || r.startsWith("/seg1.ts")));
        // classify is static: video/MP2T gives null, audio/x-mpegURL gives m3u8 despite the mixed
        // case, and an octet-stream with a webm extension gives video/webm.
        assertNull(SniffManager.classify("video/MP2T", "ts"));
        assertEquals("m3u8", SniffManager.classify("audio/x-mpegURL", ""));
        assertEquals("video/webm", SniffManager.classify("binary/octet-stream", "webm"));
    }

    @Test
    public void theSizeFilterKeepsOutFilesOutsideItsRange() {
        AppSettings.getInstance().setFilterSwitch(true);
        // With a minimum of 10000, the 4321-byte /small.mp4 is dropped and the 400,000-byte /clip
        // is kept.
        AppSettings.getInstance().setFilterMiniSize(10000);
        List<String> found = new CopyOnWriteArrayList<>();
        SniffManager sniffer = new SniffManager();
        sniffer.setListener(new SniffManager.SniffListener() {
            public void onPageReady(SniffManager.SniffPage page) {
            }

            public void onSniffed(String type, String url, long size, String name, SniffInfo info) {
            }

            public void onSniffedBasic(String type, String url, long size, String name) {
                found.add(url.substring(base.length()));
            }
        });
        sniffer.post(new SniffManager.SniffEvent(base + "/small.mp4", base + "/", "UA"));
        sniffer.post(new SniffManager.SniffEvent(base + "/clip", base + "/", "UA"));
        await(() -> found.size() == 1 && requests.size() == 2);
        // The short wait after await would catch a late report of the small file.
        sleep(200);
        assertEquals(Collections.singletonList("/clip"), found);

        AppSettings.getInstance().setFilterMiniSize(0);
        // With the minimum at 0 and a maximum of 10000, it flips: /small2.mp4 is kept and /clip2
        // is dropped.
        AppSettings.getInstance().setFilterMaxSize(10000);
        sniffer.post(new SniffManager.SniffEvent(base + "/small2.mp4", base + "/", "UA"));
        sniffer.post(new SniffManager.SniffEvent(base + "/clip2", base + "/", "UA"));
        await(() -> found.size() == 2 && requests.size() == 4);
        sleep(200);
        assertEquals(Arrays.asList("/clip", "/small2.mp4"), found);
    }
}
