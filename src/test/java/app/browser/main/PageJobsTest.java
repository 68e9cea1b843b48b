/*
 * Drives the full browser activity against a local HTTP server that records each request's headers
 * by path and answers with small bodies typed by file extension. Each test resets static settings,
 * the data store, its listeners and the event bus groups. It then launches the main activity
 * through an Intent, optionally carrying a page URL, and idles past delayed start-up work. Page
 * events are fed by calling the WebView clients that the shadow captured, instead of loading real
 * pages. Downloads are read back from the tab panel's task list and the server's request log, and
 * settings are changed by tapping rows of a separate settings activity and checked on the live
 * browser.
 */
package app.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.garralia.lionpro.primary.AcyMain;
import com.garralia.lionpro.primary.AcySetting;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.browser.nav.ResourceDialog;
import app.settings.AppSettings;
import app.settings.FileItem;
import app.settings.SuggestionRepository;
import app.ui.BrowserWebView;
import app.util.EventBus;
import billing.PurchaseManager;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask.DownloadTaskInfo;

/** Browser jobs B11-B20, each from the app's start, on pages served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * The user agent expected after choosing Desktop in settings; request() also sends it as the
     * header of intercepted requests.
     */
    private static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36";
    /**
     * Keeps the last headers seen per path; concurrent because the server's pool threads write
     * while the test thread reads.
     */
    private final Map<String, Headers> requests = new ConcurrentHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base, page;
    private ActivityController<AcyMain> controller;
    private BrowserLayout browser;
    private BrowserWebView web;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.put(path, ex.getRequestHeaders());
            // A playlist path gets a one-segment playlist with an end tag; every other path gets
            // 5000 zero bytes.
            byte[] body = path.endsWith(".m3u8") ? "#EXTM3U\n#EXTINF:1,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes() : new byte[5000];
            // Takes what follows the last dot; a path with no dot, such as "/get", yields the
            // whole path and so falls through to text/html.
            String ext = path.substring(path.lastIndexOf('.') + 1);
            ex.getResponseHeaders().set("Content-Type", ext.equals("mp4") ? "video/mp4" : ext.equals("mp3") ? "audio/mpeg"
                    : ext.equals("m3u8") ? "application/vnd.apple.mpegurl" : "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        page = base + "/page.html";
        // Each test is a fresh start: its own settings, store and bus listeners.
        field(AppSettings.class, "instance").set(null, null);
        field(DataStoreHolder.class, "store").set(null, null);
        ((List<?>) field(DataStoreHolder.class, "taskListeners").get(null)).clear();
        ((Map<?, ?>) field(EventBus.class, "groups").get(EventBus.instance())).clear();
        AppSettings.init(app);
        // Makes storage-state checks report external storage as mounted, so the download paths are
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
    }

    /** Starts the app as Android does, on the page when one is given, past its delayed init. */
    private AcyMain start(String url) {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, AcyMain.class);
        // The URL goes in as the Intent's data, the way a link opened from outside would arrive.
        if (url != null) launch.setData(Uri.parse(url));
        controller = Robolectric.buildActivity(AcyMain.class, launch).setup();
        // Advances the looper clock by 600 ms, so start-up work posted with a delay up to that
        // point runs before the test goes on.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        browser = BrowserLayout.instance;
        web = browser.webView;
        return controller.get();
    }

    /** The page's own load events, as the WebView reports them. */
    private void load(String url) {
        // Calls the events in the order a real load produces them: started, full progress,
        // finished.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void mediaOnAPageBecomeCardsAndTheDownloadButtonOffersThem() throws Exception {
        start(page);
        load(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Requests are fed straight to the client: the playlist is intercepted and the mp3 arrives
        // as a navigation, each becoming a card with its own type value.
        client.shouldInterceptRequest(web, request(base + "/live.m3u8"));
        await(() -> task("live") != null);
        client.shouldOverrideUrlLoading(web, request(base + "/song.mp3"));
        await(() -> task("song") != null);
        // A stylesheet makes no card and is never fetched, which the empty request log for
        // /page.css confirms below.
        client.shouldInterceptRequest(web, request(base + "/page.css"));
        client.shouldInterceptRequest(web, request(base + "/clip.mp4"));
        await(() -> task("clip") != null);
        assertEquals(8000, task("live").type);
        assertEquals(3000, task("song").type);
        assertEquals(2000, task("clip").type);
        // The card keeps its Referer in one string, joined to the page URL by that separator.
        assertEquals("Referer[=+v+=]" + page, task("clip").headers);
        assertNull(requests.get("/page.css"));
        // The tab button shows 3, one for each media card found on the page.
        text((View) get(browser, "tabButton"), "3");

        View button = (View) field(BrowserLayout.class, "downloadButton").get(browser);
        // The download button appears only once cards exist; its dialog lists clip.mp4, and after
        // that download finishes the button hides again.
        await(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        text(dialog, "clip.mp4");
        text(dialog, "Download").performClick();
        await(() -> task("clip").completed);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(5000, new File(task("clip").path).length());
    }

    @Test
    public void aFileThePageAsksToDownloadBecomesATask() throws Exception {
        start(page);
        load(page);
        // The file name comes from the Content-Disposition header, not the URL, so the task is
        // "report", saved in a "doc" directory, and the fetch carries the page as Referer.
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/get?id=7", null,
                "attachment; filename=\"report.pdf\"", "application/pdf", 5000);
        await(() -> task("report") != null && task("report").completed);
        assertEquals(4000, task("report").type);
        assertEquals(3, task("report").viewType);
        assertEquals("doc", new File(task("report").path).getParentFile().getName());
        assertEquals(page, requests.get("/get").getFirst("Referer"));
    }

    @Test
    public void aLongPressOnAPictureOpensTheResourcesDialog() throws Exception {
        start(page);
        load(page);
        // An image hit test makes the long press open the resources dialog; returning true means
        // the press was consumed.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/pic.png"));
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ResourceDialog && dialog.isShowing());
        View name = text(dialog.getWindow().getDecorView(), "pic.png");
        // The name's grandparent is the item row, and its second child is tapped to download the
        // picture.
        ViewGroup row = (ViewGroup) name.getParent().getParent();
        row.getChildAt(1).performClick();
        await(() -> task("pic") != null && task("pic").completed);
        assertEquals(1000, task("pic").type);
    }

    @Test
    public void anHtml5VideoGoesFullScreenAndBack() throws Exception {
        AcyMain activity = start(page);
        load(page);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The video is wrapped in a container added as the last child of the browser's parent, at
        // full height, so it covers the browser.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup root = (ViewGroup) browser.getParent();
        ViewGroup shown = (ViewGroup) video.getParent();
        assertSame(root, shown.getParent());
        assertSame(shown, root.getChildAt(root.getChildCount() - 1));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, shown.getLayoutParams().height);

        // Hiding calls the given callback and detaches both the video and its container, and a
        // second show works the same way.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertNull(shown.getParent());
        // A second video shows as the first did.
        chrome.onShowCustomView(video, () -> { });
        assertSame(root, ((View) video.getParent()).getParent());
    }

    @Test
    public void visitedPagesGoToHistoryWithTheirFavicon() throws Exception {
        start(page);
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        // The icon arrives between start and finish, and the finished page then has one history
        // entry whose sizeText holds the URL and dateText a thumbnail path.
        shadowOf(web).getWebChromeClient().onReceivedIcon(web, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        ArrayList<FileItem> history = new SuggestionRepository().query(app, "page.html");
        assertEquals(1, history.size());
        assertEquals(page, history.get(0).sizeText);
        File thumb = new File(history.get(0).dateText);
        // The thumbnail is written in the background, so its file is awaited before it is decoded.
        await(thumb::isFile);
        assertNotNull(BitmapFactory.decodeFile(thumb.getPath()));
        // The home page's blank load records nothing.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertTrue(new SuggestionRepository().query(app, "blank").isEmpty());
    }

    @Test
    public void theUserAgentChosenInSettingsGoesToPagesAndDownloads() throws Exception {
        // The stored user_agent value is applied when the browser starts, before any settings
        // screen is opened.
        prefs().putInt("user_agent", 103).commit();
        start(page);
        assertTrue(web.getSettings().getUserAgentString().contains("iPhone"));

        // A separate settings activity is used, and choosing Desktop there changes the live
        // WebView at once; a later download sends the same user agent.
        View settings = Robolectric.buildActivity(AcySetting.class).setup().get().getWindow().getDecorView();
        ((View) text(settings, "Browser identity").getParent()).performClick();
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Desktop").performClick();
        assertEquals(DESKTOP, web.getSettings().getUserAgentString());

        shadowOf(web).getDownloadListener().onDownloadStart(base + "/ua.bin", null, null, "application/octet-stream", 5000);
        await(() -> task("ua") != null && task("ua").completed);
        assertEquals(DESKTOP, requests.get("/ua.bin").getFirst("User-Agent"));
    }

    @Test
    public void nightModeFromSettingsCoversTheBrowserUntilSwitchedOff() throws Exception {
        AcyMain activity = start(null);
        View settings = Robolectric.buildActivity(AcySetting.class).setup().get().getWindow().getDecorView();
        // The switch is the second child of the row's parent, found through the row's label.
        View nightSwitch = ((ViewGroup) text(settings, "Night mode").getParent()).getChildAt(1);
        nightSwitch.performClick();
        ShadowLooper.idleMainLooper();
        // The overlay is added through the activity's own window manager, with the not-touchable
        // flag so taps pass through to the browser; a second tap removes it and clears the
        // setting.
        View overlay = (View) field(BrowserLayout.class, "overlayView").get(browser);
        assertTrue(overlay.isAttachedToWindow());
        assertEquals(activity.getWindowManager(), field(BrowserLayout.class, "windowManager").get(browser));
        int flags = ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue(AppSettings.getInstance().isNightMode());

        nightSwitch.performClick();
        assertFalse(overlay.isAttachedToWindow());
        assertFalse(AppSettings.getInstance().isNightMode());
    }

    @Test
    public void theFullScreenRowTakesEffectAtOnceAndAtTheNextStart() throws Exception {
        AcyMain first = start(null);
        View settings = Robolectric.buildActivity(AcySetting.class).setup().get().getWindow().getDecorView();
        View fullSwitch = ((ViewGroup) text(settings, "Full screen").getParent()).getChildAt(1);
        // Turning the row on sets the fullscreen flag on the running activity, and a later start
        // applies it too; turning it off clears it on the newest activity.
        fullSwitch.performClick();
        assertTrue((first.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        AcyMain next = start(null);
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        fullSwitch.performClick();
        assertEquals(0, next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void aClosedBrowserNoLongerFollowsTheFullScreenRow() throws Exception {
        AcyMain closed = start(null);
        // After the first activity is destroyed, the switch must leave its window alone.
        controller.pause().stop().destroy();
        View settings = Robolectric.buildActivity(AcySetting.class).setup().get().getWindow().getDecorView();
        ((ViewGroup) text(settings, "Full screen").getParent()).getChildAt(1).performClick();
        assertEquals(0, closed.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void landscapeBrowsingGoesFullScreenOnRotationAndBack() throws Exception {
        // With the horizontal setting on, rotation is simulated by changing qualifiers; the same
        // activity instance handles the change without being recreated.
        prefs().putBoolean("horizontal", true).commit();
        AcyMain activity = start(null);
        BookmarkPanel home = (BookmarkPanel) views(activity.getWindow().getDecorView(), BookmarkPanel.class).get(0);
        View adArea = (View) get(home, "adContainer");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        assertSame(activity, controller.get());
        // In landscape: fullscreen, no top margin, the left drawer locked closed and the home ad
        // area hidden; portrait restores each of them.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) browser.getLayoutParams()).topMargin);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, browser.getDrawerLockMode(Gravity.LEFT));
        assertEquals(View.GONE, adArea.getVisibility());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, browser.getDrawerLockMode(Gravity.LEFT));
        assertEquals(View.VISIBLE, adArea.getVisibility());
        // An explicit call still hides the ad area after portrait has shown it.
        home.setAdVisible(false);
        assertEquals(View.GONE, adArea.getVisibility());
    }

    @Test
    public void theBannerFollowsItsSettingsAndGoesWithASubscription() throws Exception {
        AcyMain activity = start(null);
        View screen = activity.getWindow().getDecorView();
        browser.loadUrl(page);
        // With the default settings no banner is added on a page load.
        assertTrue(views(screen, AdView.class).isEmpty());

        // The schedule gates, met as the remote settings would meet them.
        prefs().putInt("pos_web_state", 1).putInt("open_ad_count", 1).commit();
        browser.loadUrl(page);
        View banner = views(screen, AdView.class).get(0);
        ViewGroup content = (ViewGroup) banner.getParent();
        assertSame(browser.toolbar, content.getChildAt(content.indexOfChild(banner) - 2));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A test purchase of the subscription product flows through billing, marks the
        // subscription and hides the banner, which stays hidden on the next page.
        BillingClient.setTestPurchases(new Purchase("{\"productId\":\"" + PurchaseManager.SKU + "\",\"purchaseToken\":\"t\"}", ""));
        ShadowLooper.idleMainLooper();
        assertTrue(AppSettings.getInstance().isSubscription());
        assertEquals(View.GONE, banner.getVisibility());
        browser.loadUrl(base + "/other.html");
        load(base + "/other.html");
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void theFirstRunShowsTheFavouritesTipThenTheGuide() throws Exception {
        AcyMain activity = start(null);
        // On a first run the favourites tip appears after a delay; tapping its bubble's
        // grandparent dismisses it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog tip = ShadowDialog.getLatestDialog();
        View bubble = text(tip.getWindow().getDecorView(), activity.getString(eddy.browser.lionpro.R.string.tip_fav));
        ((View) bubble.getParent().getParent()).performClick();
        assertFalse(tip.isShowing());
        // A second delay later the type_fav flag is set and the guide fragment is visible, shown
        // through DialogFragment's own show call, as mShownByMe confirms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(AppSettings.getInstance().getFlag("type_fav"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("guide").isVisible());
        assertTrue((Boolean) field(DialogFragment.class, "mShownByMe").get(activity.getSupportFragmentManager().findFragmentByTag("guide")));
    }

    private android.content.SharedPreferences.Editor prefs() {
        // The file the app reads its settings from, opened in private mode.
        return app.getSharedPreferences("clsetting", 0).edit();
    }

    private DownloadTaskInfo task(String fileName) {
        ShadowLooper.idleMainLooper();
        // Tasks are read from the browser's tab panel, after idling so that posted additions are
        // in the list.
        for (Object t : (List<?>) get(get(browser, "tabPanel"), "tasks")) {
            if (fileName.equals(((DownloadTaskInfo) t).fileName)) return (DownloadTaskInfo) t;
        }
        return null;
    }

    private static WebResourceRequest request(String url) {
        // A subframe GET that carries the desktop user agent as its only header.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("User-Agent", DESKTOP); }
        };
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Only fields declared on the object's runtime class are found, not inherited ones.
     */
    private static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<View> views(View v, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    /**
     * Unlike a prefix search, this needs the whole text to be equal; it returns the first such
     * TextView in pre-order.
     */
    private static TextView text(View root, String text) {
        for (View v : views(root, TextView.class)) {
            if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        }
        throw new AssertionError("no text " + text);
    }

    /**
     * Up to 500 rounds of 20 ms, about ten seconds; the final check runs without another looper
     * idle.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
