/*
 * Tests HLS downloading end to end against a local HttpServer that serves the byte arrays in files
 * by request path and honours Range requests. Each test puts its playlist and segments into the
 * map, then calls download, which starts a card through DataStoreHolder, records every status the
 * worker reports and polls until the worker reaches one of three status codes. The joined output
 * is then compared byte for byte, or probed with a bundled ffmpeg binary. Tests with merge mode
 * off cover plain, AES-128, byte-range and master playlists. Tests with merge mode on first put a
 * binder from a Robolectric-built M3u8MergeServer into AdManager.mergeServer.
 */
package hls.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garralia.lionpro.primary.AdManager;
import com.garralia.lionpro.primary.M3u8MergeServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bytedeco.javacpp.Loader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.settings.AppSettings;
import hls.download.DownloadTask.DownloadTaskInfo;

/** HLS downloads through the store and M3u8Downloader, from streams served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HlsDownloadTest {
    /**
     * Recreated for every test on a port the system picks, so tests never share a listener.
     */
    private HttpServer server;
    private String base;
    /**
     * Path to body; serve answers 404 for any path missing here, and each test fills it before
     * starting its download.
     */
    private final Map<String, byte[]> files = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // With a cached pool, parallel segment requests (the card asks for 3 threads) are handled
        // at once rather than one by one on the server's dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Nulls the static store field before init, so each test starts without a store left by an
        // earlier test in the same JVM.
        java.lang.reflect.Field store = DataStoreHolder.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        DataStoreHolder.init(RuntimeEnvironment.getApplication());
        AppSettings.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Range is read as "bytes=start-end" with both ends given; the end is inclusive, hence the +1.
     * For example, "bytes=3000-6999" copies indices 3000 to 6999 and answers 206 with 4000 bytes.
     */
    private void serve(HttpExchange ex) throws java.io.IOException {
        byte[] data = files.get(ex.getRequestURI().getPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (data == null) {
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(404, -1);
            return;
        }
        int code = 200;
        if (range != null) {
            String[] r = range.substring(6).split("-");
            data = Arrays.copyOfRange(data, Integer.parseInt(r[0]), Integer.parseInt(r[1]) + 1);
            code = 206;
        }
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    /**
     * A fixed seed gives the same bytes on every call, so expected output can be rebuilt from the
     * same call.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new java.util.Random(seed).nextBytes(b);
        return b;
    }

    /**
     * When ivBytes is null, the IV is HLS's default: 16 bytes holding the media sequence number
     * big-endian in the last 8, so iv 7 gives fifteen zero bytes and then 0x07. PKCS5 padding pads
     * to the next 16-byte block, so 5000 plain bytes encrypt to 5008.
     */
    private static byte[] aes(byte[] key, long iv, byte[] ivBytes, byte[] plain) throws Exception {
        byte[] v = ivBytes != null ? ivBytes : new byte[16];
        // The ivBytes == null test in the loop condition skips the fill entirely when an explicit
        // IV is passed.
        for (int i = 0; ivBytes == null && i < 8; i++) v[15 - i] = (byte) (iv >> (8 * i));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(v));
        return c.doFinal(plain);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Polls up to 1500 times at 20 ms each, idling the paused Robolectric main looper every round
     * so that work posted to the main thread can run. The final assert fails the test if the
     * condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Downloads the playlist as the panel does (a card, then its download button) and waits for the end. */
    private DownloadTaskInfo download(String playlist, List<Integer> statuses) throws Exception {
        // Afterwards, the first task in the store is taken as the card just started.
        DataStoreHolder.startM3u8("clip", base + playlist, "", null, Boolean.FALSE);
        DownloadTaskInfo card = DataStoreHolder.get().tasks.get(0);
        // Set before prepareTask.
        card.threadHint = 3;
        DataStoreHolder.prepareTask(card);
        card.worker.setListener(new DownloadWorker.TaskActionListener() {
            public void onProgress(DownloadTaskInfo t, long done, float speed) {
            }

            public void onError(DownloadTaskInfo t, int code) {
            }

            public void onStatusChanged(DownloadTaskInfo t, int status) {
                statuses.add(status);
            }

            public void onStopped(DownloadTaskInfo t, boolean all) {
            }
        });
        // Captured now because completion replaces card.path with this folder plus ".mp4", and the
        // folder itself must be gone afterwards.
        String dir = card.path;
        // Stops waiting at the first of 5002, 5003 or 5004; the next line then requires the run to
        // have ended on 5003 rather than on either of the other two.
        await(() -> statuses.contains(5003) || statuses.contains(5002) || statuses.contains(5004));
        assertEquals(5003, (int) statuses.get(statuses.size() - 1));
        assertEquals(dir + ".mp4", card.path);
        assertFalse(new File(dir).exists());
        assertTrue(card.completed && card.type == 2000 && card.subType == 2001);
        return card;
    }

    @Test
    public void plainEncryptedAndMasterStreamsJoinIntoOneFile() throws Exception {
        // Merge mode off: the asserts below expect the output to be the segments' bytes
        // concatenated.
        AppSettings.getInstance().setM3u8MergeMod(false);
        byte[] s0 = bytes(3001, 1), s1 = bytes(2500, 2);
        files.put("/plain/s0.ts", s0);
        files.put("/plain/s1.ts", s1);
        // s0.ts is listed twice, once by a relative name and once by an absolute path, and
        // PROGRAM-DATE-TIME and DISCONTINUITY tags sit between an EXTINF and its URI. The expected
        // file is s0, s1, s0: 3001 + 2500 + 3001 = 8502 bytes.
        files.put("/plain/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2020-01-01T00:00:00Z\n#EXT-X-DISCONTINUITY\ns1.ts\n#EXTINF:1.0,\n/plain/s0.ts\n#EXT-X-ENDLIST\n").getBytes());

        byte[] key = bytes(16, 3), iv = bytes(16, 4);
        byte[] e0 = bytes(5000, 5), e1 = bytes(4099, 6), e2 = bytes(1234, 7), p3 = bytes(777, 8);
        files.put("/aes/key.bin", key);
        // MEDIA-SEQUENCE is 7, so e0 and e1 are sequences 7 and 8 and are encrypted with those
        // numbers as default IVs. None of the segment lengths is a multiple of 16, so each must
        // come back with its padding removed.
        files.put("/aes/e0.ts", aes(key, 7, null, e0));
        files.put("/aes/e1.ts", aes(key, 8, null, e1));
        // The second KEY tag gives an explicit IV in hex with a "0X" prefix, so the sequence
        // number is not used for e2.
        files.put("/aes/e2.ts", aes(key, 0, iv, e2));
        // METHOD=NONE turns decryption off, so p3 is served and expected as plain bytes.
        files.put("/aes/p3.ts", p3);
        StringBuilder hex = new StringBuilder();
        // Upper-case hex, two digits per byte.
        for (byte b : iv) hex.append(String.format("%02X", b));
        files.put("/aes/index.m3u8", ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:1,\ne0.ts\n#EXTINF:1,\ne1.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"/aes/key.bin\",IV=0X" + hex
                + "\n#EXTINF:1,\ne2.ts\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:1,\np3.ts\n#EXT-X-ENDLIST\n").getBytes());

        byte[] all = bytes(9000, 9);
        files.put("/media/all.ts", all);
        // The first range is bytes 0 to 2999. The second has no offset and so continues right
        // after the first, at 3000 to 6999, which makes the expected output the first 7000 bytes
        // of all.ts.
        files.put("/media/index.m3u8", ("#EXTM3U\n#EXTINF:1,\n#EXT-X-BYTERANGE:3000@0\nall.ts\n#EXTINF:1,\n"
                + "#EXT-X-BYTERANGE:4000\nall.ts\n#EXT-X-ENDLIST\n").getBytes());
        // The single variant URI is relative to /master.m3u8, so it resolves to /media/index.m3u8.
        files.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nmedia/index.m3u8\n".getBytes());

        DownloadTaskInfo plain = download("/plain/index.m3u8", new CopyOnWriteArrayList<>());
        assertArrayEquals(join(s0, s1, s0), Files.readAllBytes(new File(plain.path).toPath()));
        DownloadTaskInfo encrypted = download("/aes/index.m3u8", new CopyOnWriteArrayList<>());
        assertArrayEquals(join(e0, e1, e2, p3), Files.readAllBytes(new File(encrypted.path).toPath()));
        DownloadTaskInfo master = download("/master.m3u8", new CopyOnWriteArrayList<>());
        assertArrayEquals(Arrays.copyOf(all, 7000), Files.readAllBytes(new File(master.path).toPath()));
        // Checked only after all three downloads have finished.
        assertEquals(3, DataStoreHolder.get().getResults().get(0).count);
    }

    @Test
    public void aSegmentListedTwiceIsMergedAtBothPositions() throws Exception {
        AppSettings.getInstance().setM3u8MergeMod(true);
        AdManager.mergeServer = (M3u8MergeServer.MergeBinder) Robolectric.buildService(M3u8MergeServer.class).create().get().onBind(new Intent());
        File ts = new File(RuntimeEnvironment.getApplication().getCacheDir(), "s.ts");
        // Loader.load extracts the bundled ffmpeg executable and returns its path. LD_LIBRARY_PATH
        // below points at that folder so the binary can find its shared libraries.
        String ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        // Makes a 1-second, 64x48, 10 fps MPEG-2 test pattern in a .ts file.
        ProcessBuilder maker = new ProcessBuilder(ffmpeg, "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10",
                "-c:v", "mpeg2video", ts.getPath()).redirectErrorStream(true);
        maker.environment().put("LD_LIBRARY_PATH", new File(ffmpeg).getParent());
        Process p = maker.start();
        // Reading stdout, with stderr merged into it, to the end keeps ffmpeg from blocking on a
        // full pipe before waitFor.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        files.put("/dup/s.ts", Files.readAllBytes(ts.toPath()));
        // The same segment is listed twice, so the merged file must last 2 seconds, not 1.
        files.put("/dup/index.m3u8", "#EXTM3U\n#EXTINF:1,\ns.ts\n#EXTINF:1,\ns.ts\n#EXT-X-ENDLIST\n".getBytes());
        DownloadTaskInfo task = download("/dup/index.m3u8", new CopyOnWriteArrayList<>());
        // command() keeps the builder's environment and merged stderr, where ffmpeg prints
        // "Duration:". The exit code is not checked, because ffmpeg exits with an error when given
        // no output file.
        p = maker.command(ffmpeg, "-i", task.path).start();
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("Duration: 00:00:02.0"));
    }

    @Test
    public void mergeModeJoinsSegmentsThroughTheMergeServiceAndFfmpeg() throws Exception {
        AppSettings.getInstance().setM3u8MergeMod(true);
        ServiceController<M3u8MergeServer> service = Robolectric.buildService(M3u8MergeServer.class).create();
        AdManager.mergeServer = (M3u8MergeServer.MergeBinder) service.get().onBind(new Intent());
        File made = new File(RuntimeEnvironment.getApplication().getCacheDir(), "made");
        made.mkdirs();
        String ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        // -g 10 puts a keyframe every 10 frames, one per second at 10 fps, so the segment muxer
        // can cut at each 1-second mark.
        ProcessBuilder maker = new ProcessBuilder(ffmpeg, "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=10",
                "-c:v", "mpeg2video", "-g", "10", "-f", "segment", "-segment_time", "1", new File(made, "s%d.ts").getPath());
        maker.environment().put("LD_LIBRARY_PATH", new File(ffmpeg).getParent());
        Process p = maker.redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        // Collects s0.ts, s1.ts and so on until the first missing index, listing them in that
        // order.
        for (int i = 0; new File(made, "s" + i + ".ts").exists(); i++) {
            files.put("/ts/s" + i + ".ts", Files.readAllBytes(new File(made, "s" + i + ".ts").toPath()));
            list.append("#EXTINF:1,\ns").append(i).append(".ts\n");
        }
        files.put("/ts/index.m3u8", list.append("#EXT-X-ENDLIST\n").toString().getBytes());
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        DownloadTaskInfo task = download("/ts/index.m3u8", statuses);
        byte[] mp4 = Files.readAllBytes(new File(task.path).toPath());
        // Bytes 4 to 7 of an MP4 file hold the type of its first box, which must be "ftyp".
        assertEquals("ftyp", new String(mp4, 4, 4));
        assertEquals(mp4.length, task.size);
        // Both seconds of the stream are in the joined file.
        maker.command(ffmpeg, "-i", task.path);
        p = maker.start();
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("Duration: 00:00:02.0"));
        // The service's worker thread ends with the service.
        LongSupplier workers = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("MergeWorker")).count();
        long running = workers.getAsLong();
        service.destroy();
        await(() -> workers.getAsLong() == running - 1);
    }
}
