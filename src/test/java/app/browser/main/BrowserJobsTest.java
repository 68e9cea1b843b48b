package app.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garralia.lionpro.primary.AcyMain;
import com.garralia.lionpro.primary.AcySetting;
import com.garralia.lionpro.primary.AcyStorage;
import com.garralia.lionpro.primary.AcyWifiShare;
import com.garralia.lionpro.primary.MoreApps;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import app.browser.nav.ModeSwitchView;
import app.browser.nav.MusicPlayerDialog;
import app.settings.AppSettings;
import app.settings.BookmarkStore;
import app.settings.FileItem;
import app.ui.BrowserWebView;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;
import gp.BillingActivity;

/** B1-B10: the browser's jobs from the app's start, through its own views, on pages served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserJobsTest.PageWebView.class)
public class BrowserJobsTest {
    /** As a real WebView, getTitle() answers the title the page sent. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        String title;

        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    private HttpServer server;
    private ActivityController<AcyMain> controller;
    private AcyMain main;
    private BrowserLayout browser;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().substring(1);
            byte[] body = ("<html><head><title>Page " + name + "</title></head><body>" + name + "</body></html>").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The clock starts again with each test, and the app is a new one: so do the tap guard and the settings.
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastReady", -1000L);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        AppSettings.getInstance().setFlag("type_fav", true);
        AppSettings.getInstance().setFlag("type_fav_history", true);
        controller = Robolectric.buildActivity(AcyMain.class).setup();
        main = controller.get();
        idle();
        browser = find(main.getWindow().getDecorView(), BrowserLayout.class);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private String url(String page) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + page;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A tap, past the app's 500 ms guard against double taps, then two frames for the drawers' slides. */
    private void tap(View v) {
        idle();
        assertTrue(v.performClick());
        frames();
    }

    private void back() {
        main.onBackPressed();
        frames();
    }

    private void frames() {
        for (int i = 0; i < 2; i++) {
            idle();
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static TextView text(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = text(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private AutoCompleteTextView address() {
        return find(browser.addressBar, AutoCompleteTextView.class);
    }

    /** Types into the address bar and presses the keyboard's Go. */
    private void go(String typed) {
        AutoCompleteTextView field = address();
        field.requestFocus();
        field.setText(typed);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    private PageWebView shadow() {
        return Shadow.extract(browser.webView);
    }

    /** Back, forward, home, star; 4 holds the multi-window button and the page count. */
    private View toolbar(int i) {
        return ((ViewGroup) browser.toolbar.getChildAt(1)).getChildAt(i);
    }

    private static int res(Drawable d) {
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** What a real WebView sends while it loads url: the page is fetched from the test's server. */
    private void loading(String url, boolean newEntry) throws Exception {
        BrowserWebView view = browser.webView;
        PageWebView shadow = Shadow.extract(view);
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new Scanner(in).useDelimiter("\\A").next();
        }
        if (newEntry) shadow.pushEntryToHistory(url);
        shadow.getWebViewClient().onPageStarted(view, url, null);
        shadow.getWebChromeClient().onProgressChanged(view, 40);
        shadow.title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        shadow.getWebChromeClient().onReceivedTitle(view, shadow.title);
        idle();
    }

    private void finished(String url, Bitmap icon) {
        PageWebView shadow = shadow();
        if (icon != null) shadow.getWebChromeClient().onReceivedIcon(browser.webView, icon);
        shadow.getWebChromeClient().onProgressChanged(browser.webView, 100);
        shadow.getWebViewClient().onPageFinished(browser.webView, url);
        idle();
    }

    private void page(String url, boolean newEntry) throws Exception {
        loading(url, newEntry);
        finished(url, null);
    }

    private void open(String page) throws Exception {
        go(url(page));
        assertEquals(url(page), shadow().getLastLoadedUrl());
        page(url(page), true);
    }

    private View menuRow(int name) {
        return (View) text(find(browser, HomeMenuView.class), main.getString(name)).getParent();
    }

    @Test
    public void b1TypedUrlOpens() throws Exception {
        open("a");
        assertEquals(url("a"), address().getText().toString());
        assertEquals(View.GONE, find(browser, BookmarkPanel.class).getVisibility());
        assertEquals(View.VISIBLE, ((View) browser.webView.getParent()).getVisibility());
    }

    @Test
    public void b2SearchUsesTheChosenEngine() {
        AppSettings.getInstance().setSearcher(101);
        go("c# tips & more");
        assertEquals("https://www.google.com/search?q=c%23%20tips%20%26%20more", shadow().getLastLoadedUrl());
        assertEquals(View.GONE, find(browser, BookmarkPanel.class).getVisibility());
        AppSettings.getInstance().setSearcher(102);
        go("100%");
        assertEquals("http://www.baidu.com/#ie=UTF-8&wd=100%25", shadow().getLastLoadedUrl());
    }

    @Test
    public void b3HistorySuggestsWhileTyping() throws Exception {
        open("a");
        open("b");
        AutoCompleteTextView field = address();
        // As on a device, the window is visible and focused, so the list pops up under the bar.
        ReflectionHelpers.setField(ReflectionHelpers.getField(field, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
        controller.windowFocusChanged(true);
        field.requestFocus();
        field.setText("Page a");
        for (int i = 0; i < 100 && !field.isPopupShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        assertTrue(field.isPopupShowing());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(text(row, "Page a"));
        assertNotNull(text(row, url("a")));
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals(url("a"), shadow().getLastLoadedUrl());
    }

    @Test
    public void b4PageLoadFeedback() throws Exception {
        ImageView favicon = (ImageView) browser.addressBar.getChildAt(0);
        ImageView button = (ImageView) browser.addressBar.getChildAt(2);
        go(url("a"));
        loading(url("a"), true);
        assertEquals(url("a"), address().getText().toString());
        assertEquals(R.mipmap.address_stop, res(button.getDrawable()));
        assertEquals(40, (int) ReflectionHelpers.getField(browser.addressBar, "progress"));
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        finished(url("a"), icon);
        assertSame(icon, ((BitmapDrawable) favicon.getDrawable()).getBitmap());
        tap(((ViewGroup) toolbar(4)).getChildAt(0));
        assertNotNull(text(find(browser, DownloadListView.class), "Page a"));
        back();
        assertEquals(R.mipmap.address_refresh, res(button.getDrawable()));
        tap(button);
        assertEquals(1, shadow().getReloadInvocations());
        address().clearFocus();
        address().requestFocus();
        assertEquals(R.mipmap.address_del, res(button.getDrawable()));
        tap(button);
        assertEquals("", address().getText().toString());
        assertEquals(null, button.getDrawable());
    }

    @Test
    public void b5BackAndForward() throws Exception {
        open("a");
        open("b");
        assertEquals(R.mipmap.toolbar_back, res(((ImageView) toolbar(0)).getDrawable()));
        tap(toolbar(0));
        page(url("a"), false);
        assertEquals(url("a"), address().getText().toString());
        assertEquals(R.mipmap.toolbar_forward, res(((ImageView) toolbar(1)).getDrawable()));
        tap(toolbar(1));
        page(url("b"), false);
        assertEquals(url("b"), address().getText().toString());
        tap(((ViewGroup) browser.addressBar.getParent()).getChildAt(0));
        assertTrue(browser.isDrawerOpen(find(browser, HomeMenuView.class)));
        back();
        assertFalse(browser.isDrawerOpen(find(browser, HomeMenuView.class)));
        assertEquals(url("b"), browser.webView.getUrl());
        back();
        page(url("a"), false);
        assertEquals(url("a"), address().getText().toString());
    }

    @Test
    public void b6HomePanelShowsTheBookmarks() throws Exception {
        open("a");
        tap(toolbar(2));
        shadow().pushEntryToHistory("about:blank");
        shadow().getWebViewClient().onPageStarted(browser.webView, "about:blank", null);
        finished("about:blank", null);
        BookmarkPanel home = find(browser, BookmarkPanel.class);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(View.GONE, ((View) browser.webView.getParent()).getVisibility());
        assertEquals("", address().getText().toString());
        GridView grid = find(home, GridView.class);
        assertEquals(6, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertNotNull(text(cell, "Wikipedia"));
        // The back key leaves the home panel for the page before it.
        back();
        page(url("a"), false);
        assertEquals(View.GONE, home.getVisibility());
        assertEquals(View.VISIBLE, ((View) browser.webView.getParent()).getVisibility());
        tap(menuRow(R.string.main_page));
        assertEquals(View.VISIBLE, home.getVisibility());
        tap(cell);
        assertEquals("https://www.wikipedia.org/", shadow().getLastLoadedUrl());
        assertEquals(View.GONE, home.getVisibility());
        // A bookmark whose icon cannot be opened still gets its own title and link in a reused cell.
        FileItem noIcon = new FileItem();
        noIcon.filePath = "No icon";
        noIcon.dateText = "picture/none.png";
        noIcon.sizeText = url("b");
        ReflectionHelpers.<java.util.List<FileItem>>getField(home, "items").add(noIcon);
        grid.getAdapter().getView(6, cell, grid);
        assertNotNull(text(cell, "No icon"));
        tap(cell);
        assertEquals(url("b"), shadow().getLastLoadedUrl());
    }

    @Test
    public void b7StarAddsAndRemovesTheBookmark() throws Exception {
        open("a");
        tap(toolbar(3));
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("Page a", find(editor.getWindow().getDecorView(), EditText.class).getText().toString());
        tap(text(editor.getWindow().getDecorView(), "OK"));
        assertEquals(R.mipmap.toolbar_fav2, res(((ImageView) toolbar(3)).getDrawable()));
        assertEquals(url("a"), new BookmarkStore().findByUrl(main, url("a")).sizeText);
        assertNotNull(text(find(browser, HomeMenuView.class), "Page a"));
        tap(toolbar(3));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(text(confirm.getWindow().getDecorView(), main.getString(R.string.tip_del_bookmark)));
        tap(text(confirm.getWindow().getDecorView(), "OK"));
        assertEquals(0, new BookmarkStore().getBookmarks(main).size());
        assertEquals(R.mipmap.toolbar_fav, res(((ImageView) toolbar(3)).getDrawable()));
        assertEquals(null, text(find(browser, HomeMenuView.class), "Page a"));
    }

    @Test
    public void b7StarKeepsItsPageWhileAnotherTabLoads() throws Exception {
        open("b");
        tap(toolbar(3));
        tap(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        BrowserWebView back = browser.webView;
        tap(((ViewGroup) toolbar(4)).getChildAt(0));
        tap(text(find(browser, DownloadListView.class), main.getString(R.string.multiwin_new_win)));
        open("a");
        tap(toolbar(3));
        tap(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        // The tab behind starts loading its bookmarked page again; the star in front still deletes page a.
        ((PageWebView) Shadow.extract(back)).getWebViewClient().onPageStarted(back, url("b"), null);
        tap(toolbar(3));
        tap(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        assertEquals(null, new BookmarkStore().findByUrl(main, url("a")));
        assertNotNull(new BookmarkStore().findByUrl(main, url("b")));
    }

    @Test
    public void b8LongPressOnTheStarOpensHistory() throws Exception {
        open("a");
        open("b");
        assertTrue(toolbar(3).performLongClick());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BookmarkDialog && dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        ModeSwitchView header = find(root, ModeSwitchView.class);
        long t = SystemClock.uptimeMillis();
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, header.getWidth() * 3 / 4, 10, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, header.getWidth() * 3 / 4, 10, 0));
        idle();
        ViewPager pager = find(root, ViewPager.class);
        assertEquals(1, pager.getCurrentItem());
        tap((View) text(pager.getChildAt(1), "Page a").getParent());
        assertEquals(url("a"), shadow().getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void b9LeftMenuRows() {
        // The more-apps row shows once its settings allow it.
        main.getSharedPreferences("clsetting", Context.MODE_PRIVATE).edit().putBoolean("more_apps_enabled", true).commit();
        AppSettings.getInstance().setRunTime(5000);
        AppSettings.addEntry("App", url("app"), "app.png");
        tap(((ViewGroup) browser.addressBar.getParent()).getChildAt(0));
        tap(menuRow(R.string.music_player_list));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MusicPlayerDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ShadowActivity shadow = shadowOf(main);
        tap(menuRow(R.string.wifi_share));
        assertEquals(AcyWifiShare.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tap(menuRow(R.string.store_title));
        assertEquals(AcyStorage.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tap(menuRow(R.string.share));
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + main.getPackageName()));
        tap(menuRow(R.string.feedback));
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        tap(menuRow(R.string.settings));
        assertEquals(AcySetting.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tap(menuRow(R.string.remove_ad));
        ShadowActivity.IntentForResult billing = shadow.getNextStartedActivityForResult();
        assertEquals(BillingActivity.class.getName(), billing.intent.getComponent().getClassName());
        assertEquals(10004, billing.requestCode);
        tap(menuRow(R.string.str_more_apps));
        assertEquals(MoreApps.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tap((View) text(find(browser, HomeMenuView.class), "Wikipedia").getParent());
        assertEquals("https://www.wikipedia.org/", shadow().getLastLoadedUrl());
    }

    @Test
    public void b10TabsFromTheWindowList() throws Exception {
        open("a");
        View multi = ((ViewGroup) toolbar(4)).getChildAt(0);
        TextView count = (TextView) ((ViewGroup) toolbar(4)).getChildAt(1);
        DownloadListView panel = find(browser, DownloadListView.class);
        tap(multi);
        assertTrue(browser.isDrawerOpen(panel));
        BrowserWebView first = browser.webView;
        tap(text(panel, main.getString(R.string.multiwin_new_win)));
        assertTrue(browser.webView != first);
        assertEquals(AppSettings.getInstance().getMainPage(), shadow().getLastLoadedUrl());
        assertEquals("2", count.getText().toString());
        open("b");
        tap(multi);
        assertNotNull(text(panel, "Page b"));
        tap((View) text(panel, "Page a").getParent());
        assertSame(first, browser.webView);
        assertEquals(url("a"), address().getText().toString());
        // Closing the tab in front brings the other forward, with its page in the address bar.
        tap(multi);
        ViewGroup row = (ViewGroup) text(panel, "Page a").getParent();
        tap(row.getChildAt(row.getChildCount() - 1));
        assertEquals("1", count.getText().toString());
        assertEquals(null, text(panel, "Page a"));
        assertEquals(url("b"), address().getText().toString());
    }
}
