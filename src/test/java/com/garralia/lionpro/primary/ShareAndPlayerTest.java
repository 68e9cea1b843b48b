/*
 * Runs the main activity and talks to the app's two local HTTP servers over real sockets on
 * 127.0.0.1. One is the Wi-Fi share started from the left menu and served by SerWifiShare; the
 * other is the player's server that LookVideo uses for a finished HLS download. Before each test,
 * startApp nulls two static singletons and starts the activity, and the tests then put files into
 * the download store. The servers answer on their own threads, so await alternates short sleeps
 * with main looper runs until a condition holds. The get, bytes, body and ajax helpers make plain
 * requests that do not follow redirects.
 */
package com.garralia.lionpro.primary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.settings.AppSettings;
import eddy.browser.lionpro.R;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask.DownloadTaskInfo;

/** G1, the Wi-Fi share, and C6, the video player, with real HTTP requests to their servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startApp before each test; both tests reach the store and the menus through it.
     */
    private AcyMain main;

    @Before
    public void startApp() throws Exception {
        // These statics would still hold the Application of an earlier test in this JVM.
        for (Field f : new Field[]{AppSettings.class.getDeclaredField("instance"), DataStoreHolder.class.getDeclaredField("store")}) {
            // Both fields are private statics, so setAccessible is needed before they can be
            // nulled ahead of init.
            f.setAccessible(true);
            f.set(null, null);
        }
        AppSettings.init(app);
        main = Robolectric.buildActivity(AcyMain.class).setup().get();
        // The store opens 500 ms after the start.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** A finished download as its worker leaves it in the store. */
    private DownloadTaskInfo finished(String id, int type, String fileName, File path) {
        // Sets the id, type, name and folder, saves the task, and runs the main looper so whatever
        // the store posts on saving takes effect.
        DownloadTaskInfo t = new DownloadTaskInfo();
        t.id = id;
        t.type = type;
        t.fileName = fileName;
        t.path = path.getPath();
        t.viewType = 3;
        DataStoreHolder.saveTask(t);
        ShadowLooper.idleMainLooper();
        return t;
    }

    @Test
    public void wifiShareFromTheLeftMenuLogsInListsAndServesAStoredVideo() throws Exception {
        // This device's Wi-Fi address is loopback here, so the address the screen shows is one a test may call.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The shadow Wi-Fi manager then reports this info, so the share screen's address comes out
        // as 127.0.0.1.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        byte[] video = new byte[100_000];
        // Each byte is its index mod 256, so a misplaced range shows up as different bytes.
        for (int i = 0; i < video.length; i++) video[i] = (byte) i;
        // A page's video without a title, downloaded through the store.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            // Every path returns the same 100000 bytes with a fixed length.
            ex.sendResponseHeaders(200, video.length);
            ex.getResponseBody().write(video);
            ex.close();
        });
        page.start();
        // Category 2000, type mp4 and name clip.mp4. await polls until the store's first result
        // counts one item.
        DataStoreHolder.startFileDownload(2000, "mp4", "clip.mp4", "http://127.0.0.1:" + page.getAddress().getPort() + "/clip.mp4", video.length, null);
        await(() -> DataStoreHolder.get().getResults().get(0).count == 1);
        // The page server stops once the file is stored, so the share must serve the file from
        // disk.
        page.stop(0);

        // Cleared so that the next started service is the one the share screen starts.
        shadowOf(app).clearStartedServices();
        ((View) text(main.getWindow().getDecorView(), main.getString(R.string.wifi_share)).getParent()).performClick();
        // The activity the tap started is built from the intent the shadow recorded.
        AcyWifiShare screen = Robolectric.buildActivity(AcyWifiShare.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Android creates the service the screen starts; only then can the share run.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SerWifiShare.class.getName(), started.getComponent().getClassName());
        // destroy runs in finally, so the service is torn down even when an assertion fails.
        ServiceController<SerWifiShare> service = Robolectric.buildService(SerWifiShare.class, started).create();
        try {
            // An empty password starts the share without a login.
            String base = share(screen, "");
            assertEquals("http://127.0.0.1:" + SerWifiShare.PORT, base);
            // The root path answers with a 302 to the PC page; get does not follow redirects, so
            // the code and Location header can be read.
            HttpURLConnection c = get(base + "/");
            assertEquals(302, c.getResponseCode());
            assertEquals("/common/pc.html", c.getHeaderField("Location"));
            assertTrue(body(get(base + "/common/pc.html")).contains("command=data"));

            // Without a password, need_login is false and login still hands out a non-empty token.
            assertFalse(ajax(base, "command=need_login").getBoolean("need_login"));
            JSONObject login = ajax(base, "command=login");
            assertTrue(login.getBoolean("status") && login.getString("token").length() > 0);
            // The first video listed is the stored download, named without its extension. Its
            // download_url and src_path are relative to base.
            JSONObject item = ajax(base, "command=data&category=video").getJSONArray("datas").getJSONObject(0);
            assertEquals("clip", item.getString("name"));
            c = get(base + item.getString("download_url"));
            assertEquals("attachment; filename=\"clip.mp4\"", c.getHeaderField("Content-Disposition"));
            // download_url serves the whole file as an attachment under its stored name.
            assertArrayEquals(video, bytes(c));
            c = get(base + item.getString("src_path"));
            // A Range of 1000-1999 returns 206, with exactly those 1000 bytes and the total of
            // 100000 in Content-Range.
            c.setRequestProperty("Range", "bytes=1000-1999");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 1000-1999/100000", c.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(video, 1000, 2000), bytes(c));
            // A file the store does not list is not handed out.
            assertEquals(404, get(base + "/download?path=" + new File(app.getFilesDir(), "tasks.json") + "&name=x").getResponseCode());

            // Stopping the share brings back the tip text, and await waits for it before the share
            // starts again with a password.
            text(screen.getWindow().getDecorView(), screen.getString(R.string.wifi_share_stop)).performClick();
            await(() -> text(screen.getWindow().getDecorView(), screen.getString(R.string.wifi_share_tip)) != null);
            // With the password pw a login is needed, a wrong password fails, and the right one
            // returns a token.
            base = share(screen, "pw");
            assertTrue(ajax(base, "command=need_login").getBoolean("need_login"));
            assertFalse(ajax(base, "command=login&password=no").getBoolean("status"));
            String token = ajax(base, "command=login&password=pw").getString("token");
            // Without the token the lists and the files stay shut; the page adds it to its links.
            assertEquals(404, get(base + "/ajax?command=data&category=video").getResponseCode());
            assertEquals(404, get(base + item.getString("download_url")).getResponseCode());
            // With the token appended, the same download URL serves the file. Both verification
            // and need_login accept this token and reject another one.
            assertArrayEquals(video, bytes(get(base + item.getString("download_url") + "&token=" + token)));
            assertFalse(ajax(base, "command=verification&token=" + token).getBoolean("need_login"));
            assertFalse(ajax(base, "command=need_login&token=" + token).getBoolean("need_login"));
            assertTrue(ajax(base, "command=verification&token=other").getBoolean("need_login"));
        } finally {
            service.destroy();
        }
    }

    /** Types the password, taps Start and returns the address the screen then shows. */
    private static String share(AcyWifiShare screen, String password) throws Exception {
        View root = screen.getWindow().getDecorView();
        ((EditText) find(root, v -> v instanceof EditText)).setText(password);
        text(root, screen.getString(R.string.wifi_share_start)).performClick();
        Pattern address = Pattern.compile("http://\\S+");
        await(() -> find(root, v -> v instanceof TextView && address.matcher(((TextView) v).getText()).find()) != null);
        // The view is looked up again after the wait; find returns the first match in depth-first
        // order.
        Matcher m = address.matcher(((TextView) find(root, v -> v instanceof TextView && address.matcher(((TextView) v).getText()).find())).getText());
        m.find();
        return m.group();
    }

    @Test
    public void finishedHlsDownloadPlaysThroughThePlayersServerAndALocalVideoDirectly() throws Exception {
        // Folder 77 under category 2000 matches task id 77. mkdirs returns false if the folder
        // already exists, so it must be new.
        File dir = new File(DataStoreHolder.get().getCategoryDir(2000), "77");
        assertTrue(dir.mkdirs());
        // M3u8Downloader's local playlist names each segment by its index, in the task's folder.
        String playlist = "#EXTM3U\r\n#EXT-X-TARGETDURATION:4\r\n#EXTINF:4.0,\r\n0\r\n#EXT-X-ENDLIST\r\n";
        // The playlist is written as UTF-8 and must later come back byte for byte as the response
        // body.
        Files.write(new File(dir, "playlist").toPath(), playlist.getBytes("utf8"));
        byte[] segment = new byte[5000];
        // A 5000-byte segment of one repeated value, compared byte for byte later.
        Arrays.fill(segment, (byte) 0x47);
        Files.write(new File(dir, "0").toPath(), segment);
        // Task type 8000 with an .m3u8 name is the case whose row opens the player with a URL on
        // the player's server.
        finished("77", 8000, "show.m3u8", dir);

        // A tap on the finished row in the download panel opens the player.
        View root = main.getWindow().getDecorView();
        // Measures and lays out the window at 480 by 1600 so the download panel's rows exist as
        // views.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        View row = text(root, "show.m3u8");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        row.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        // The player is handed a URL on port 8200 built from task id 77, not the folder path.
        String plist = "http://127.0.0.1:8200/m3u8/77/plist";
        assertEquals(plist, play.getStringExtra("path"));
        // The shadow media player is told this source lasts 4000 ms, which the player should show
        // as 00:04.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(plist), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ActivityController<LookVideo> player = Robolectric.buildActivity(LookVideo.class, play).setup();
        try {
            HttpURLConnection c = get(plist);
            assertEquals("application/x-mpegurl", c.getContentType());
            assertEquals(playlist, body(c));
            c = get("http://127.0.0.1:8200/m3u8/77/0");
            assertEquals("video/mp2ts", c.getContentType());
            assertArrayEquals(segment, bytes(c));
            // Only segment 0 exists, so segment 1 gives 404, and the video path for the same task
            // also gives 404.
            assertEquals(404, get("http://127.0.0.1:8200/m3u8/77/1").getResponseCode());
            assertEquals(404, get("http://127.0.0.1:8200/video/77/0").getResponseCode());
            // Running 300 ms of the looper gives the player time to show the duration.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertNotNull(text(player.get().getWindow().getDecorView(), "00:04"));
        } finally {
            player.destroy();
        }
        // After destroy the server must refuse the connection. The IOException is the expected
        // outcome, and any response fails the test.
        try {
            get(plist).getResponseCode();
            fail("the player's server outlived the player");
        } catch (IOException expected) {
        }

        // A plain file path is played directly without the server, and its 65000 ms shows as
        // 01:05.
        File clip = new File(DataStoreHolder.get().getCategoryDir(2000), "clip.mp4");
        Files.write(clip.toPath(), segment);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        Intent local = new Intent(app, LookVideo.class).putExtra("name", "clip").putExtra("path", clip.getPath());
        LookVideo video = Robolectric.buildActivity(LookVideo.class, local).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(text(video.getWindow().getDecorView(), "01:05"));
        assertFalse(video.isFinishing());
        // A path to a missing file makes the player finish at once and show the file-not-found
        // toast.
        local.putExtra("path", clip.getPath() + ".gone");
        assertTrue(Robolectric.buildActivity(LookVideo.class, local).setup().get().isFinishing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tip_file_not_exists2)));
    }

    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches the exact text and returns null if no view has it; callers that click assume the
     * view exists.
     */
    private static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 250 times with 20 ms sleeps, about 5 seconds, running the main looper each
        // time so work posted from server threads gets done. If the condition still fails
        // afterwards, the assertion fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects stay off so that 302 codes and the Location header can be asserted.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /**
     * getInputStream throws for error codes, so 404 cases check getResponseCode instead of reading
     * the body.
     */
    private static byte[] bytes(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String body(HttpURLConnection c) throws IOException {
        return new String(bytes(c), "utf8");
    }

    /**
     * Parses the /ajax reply as JSON; a body that is not JSON throws.
     */
    private static JSONObject ajax(String base, String query) throws Exception {
        return new JSONObject(body(get(base + "/ajax?" + query)));
    }
}
