/*
 * Builds the browser's main screen as a drawer layout. Child 0 is a vertical content column
 * holding a title bar (menu icon, address bar, tab button), a web container stacked with a
 * bookmark home page, a bottom menu, the toolbar and an optional ad banner. A left menu drawer and
 * a full-width right drawer listing the open tabs sit beside it. Tabs are BrowserWebView instances
 * kept in webViews in tab order, and webView is the foreground one. TabManager switches, adds and
 * closes tabs, while WebViewCallbacks feeds page events back and routes events from background
 * tabs to handleBackgroundEvent. Event-bus listeners are registered when the view is attached and
 * removed on detach.
 */
package app.browser.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.drawerlayout.widget.DrawerLayout;

import com.garralia.lionpro.primary.AcyMain;
import com.garralia.lionpro.primary.AcySetting;
import com.garralia.lionpro.primary.AcyStorage;
import com.garralia.lionpro.primary.AcyWifiShare;
import com.garralia.lionpro.primary.AdManager;
import com.garralia.lionpro.primary.MoreApps;
import com.google.android.gms.ads.AdView;

import app.browser.nav.AddressBar;
import app.browser.nav.BottomMenu;
import app.browser.nav.BookmarkEditor;
import app.browser.nav.BrowserToolbar;
import app.browser.nav.DownloadDialog;
import app.browser.nav.MusicPlayerDialog;
import app.browser.nav.DownloadPanelButton;
import app.browser.nav.ResourceDialog;
import app.settings.AppSettings;
import app.settings.BookmarkStore;
import app.settings.FileItem;
import app.settings.HistoryRecorder;
import app.ui.BrowserWebView;
import app.ui.ContentLayout;
import app.util.ActionCallback;
import app.util.BackListener;
import app.util.BitmapCache;
import app.util.ConfirmCallback;
import app.util.DialogUtils;
import app.util.EventBus;
import app.util.EventBus.UiEventListener;
import app.util.InputCallback;
import app.util.MenuIconDrawable;
import app.util.SettingsObserver;
import app.util.StringEncoder;
import app.util.ViewFactory;
import app.util.ViewTranslator;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask;
import hls.download.SniffInfo;
import hls.download.SniffManager.SniffEvent;
import hls.download.SniffManager.SniffListener;
import hls.download.SniffManager.SniffPage;
import lion.FileUtils;

import gp.BillingActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Main browser layout — orchestrates WebView, tabs, navigation, overlays, ads.
 * WebView events are handled by {@link WebViewCallbacks}, together with
 * {@link PreloadLinksCallback}, {@link HideProgressTask} and {@link CustomViewHideCallback}.
 */
public class BrowserLayout
        extends DrawerLayout {

    /**
     * Icon of the foreground page. WebViewCallbacks recycles the previous bitmap before storing a
     * new one, so an older value read from here must not be drawn again.
     */
    Bitmap pageIcon;
    AcyMain activity;
/**
 * Static reference set in the constructor; each newly constructed layout replaces it.
 */
public static BrowserLayout instance;
/**
 * URL of the page the foreground tab last started loading, or the page URL passed to
 * startSniffedDownload. The sniffed media downloads started by downloadListener send it as their
 * referrer. It stays empty until the first foreground page starts.
 */
String referrer ="";
/**
 * Shows the red dot on the menu icon when onChanged gets true and hides it on false, but only
 * while the read-point setting equals 1. Other values leave the dot as initViews set it
 * (INVISIBLE). It is registered in onAttachedToWindow and unregistered in onDetachedFromWindow.
 */
private SettingsObserver networkMonitor = new SettingsObserver() {
    @Override
    public void onChanged(boolean connected) {
        if (AppSettings.getInstance().getReadpoint()==1)
            redDot.setVisibility(connected ? View.VISIBLE : View.GONE);
    }
};
    /**
     * Performs tab switches, additions, closures and loads on the foreground tab. The window-event
     * listener calls it with positions taken from bus events.
     */
    private TabManager tabManager;
    /**
     * Every open tab, in the order the tab panel lists them. Positions carried by window events
     * index into this list.
     */
    private ArrayList<BrowserWebView> webViews;
    /**
     * Always this layout. The drawer listener uses it to reach child 0, which is contentLayout
     * because initViews adds that first.
     */
    private DrawerLayout drawerRoot;
    private MusicPlayerDialog musicDialog;
    private BookmarkDialog bookmarkDialog;
    /**
     * Written by the title and page-finished callbacks and read by handleBackgroundEvent. Case 4
     * there uses whatever title onTitleReceived stored just before forwarding, so that write must
     * come first.
     */
    volatile String pageTitle;
    /**
     * Cleared when a foreground page starts and set when its icon arrives. onPageFinished clears
     * the favicon if it is still false.
     */
    boolean iconLoaded;
    /**
     * Reset on every page start and set when the preload-grabber script runs, so onPageFinished
     * injects at most once per started load.
     */
    boolean jsInjected;
    /**
     * Records the title, URL and thumbnail path of finished pages, for foreground and background
     * tabs alike.
     */
    HistoryRecorder historyRecorder;
    BookmarkStore bookmarkStore;
    /**
     * Foreground tab. WebViewCallbacks compares each callback's view with this field to choose
     * between foreground and background handling, so reassigning it in moveTab or addTab changes
     * where later events go.
     */
    BrowserWebView webView;
    /**
     * Tracks both drawers' slide offsets to animate the menu icon and to shift the content under
     * the tab panel.
     */
    private DrawerListener drawerListener = new DrawerListener() {
    @Override
    public void onDrawerOpened(View drawerView) {
        if (drawerView instanceof DownloadListView) {}
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Closing either drawer returns focus to the foreground page.
        webView.requestFocus();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Each drawer reports only its own offset, so the two are stored separately; this lets the
        // combined case below be detected.
        if (drawerView == menuPanel) {
            menuSlideOffset = slideOffset;
        } else if (drawerView == tabPanel) {
            tabSlideOffset = slideOffset;
            // child 0 is contentLayout. While the tab panel reports state 1, the content is moved
            // left by the panel width times the offset. For example, a 1080-pixel panel at offset
            // 0.5 moves it 540 pixels left.
            View content = drawerRoot.getChildAt(0);
            if (tabPanel.get_state() == 1) {
                ViewTranslator.translate(content, -drawerView.getMeasuredWidth() * tabSlideOffset);
            }
        }
        // While both drawers are partly open, the icon is left as it is and the flag is set.
        if (menuSlideOffset > 0 && tabSlideOffset > 0) {
            bothOpening = true;
            return;
        }
        // Because both-positive offsets returned above, at least one offset is 0 here. When both
        // are 0, the icon offset becomes 0 and the flag clears. When only one is positive, the
        // icon follows that drawer and the flag stays set.
        if (bothOpening) {
            if (menuSlideOffset == 1 && tabSlideOffset > 0 || menuSlideOffset > 0 && tabSlideOffset == 1) {
                bothOpening = false;
                slideOffset = 1;
            } else if (menuSlideOffset == 0 && tabSlideOffset == 0) {
                bothOpening = false;
                slideOffset = 0;
            } else if (menuSlideOffset == 0 && tabSlideOffset > 0) {
                slideOffset = tabSlideOffset;
            } else if (tabSlideOffset == 0 && menuSlideOffset > 0) {
                slideOffset = menuSlideOffset;
            } else {
                return;
            }
        }
        dragOffset = slideOffset;
        // The ends snap the icon's open state. At 0.995 or more the icon is marked open and the
        // menu refreshes its more-apps list, which happens on every slide event in that range. At
        // 0.005 or less it is marked closed. In between, only the offset changes.
        if (dragOffset >= 0.995) {
            dragOpened = true;
            progressIcon.setOpened(dragOpened);
            menuPanel.refreshMoreApps();
        } else if (dragOffset <= 0.005) {
            dragOpened = false;
            progressIcon.setOpened(dragOpened);
        }
        progressIcon.setOffset(dragOffset);
    }

    @Override
    public void onDrawerStateChanged(int newState) {}
};

    /** Menu panel on the left edge. */
    private HomeMenuView menuPanel;

    /** Tab panel — open tabs, multi-window. On right edge. */
    private DownloadListView tabPanel;

    private FrameLayout webContainer;
    private View topDivider;
    private View bottomDivider;

    /**
     * Small dot over the menu icon, shown and hidden by networkMonitor.
     */
    private View redDot;

    private ImageView menuIcon;

    /**
     * Last offset handed to the menu icon, from either drawer.
     */
    private float dragOffset;

    /**
     * Whether the menu icon is currently drawn in its open state.
     */
    private boolean dragOpened;

    /**
     * Set while both drawers were partly open at once; it changes how onDrawerSlide picks the icon
     * offset.
     */
    private boolean bothOpening;

    private float menuSlideOffset;

    private float tabSlideOffset;
    private BottomMenu bottomMenu;
    /** Custom view callback for fullscreen video. */

    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Tab panel toggle button (contains the multi-window icon).
     */
    private DownloadPanelButton tabButton;
    /**
     * Animated drawable shown in menuIcon. Its offset and open state follow the drawer slides.
     */
    private MenuIconDrawable progressIcon;
    /**
     * Banner created lazily by showAd. It stays null until an ad is obtained, and every method
     * that changes its visibility checks for null first.
     */
    private AdView adView;
    /**
     * Pairs showOverlay with hideOverlay. windowManager and overlayView are non-null only while
     * this is true.
     */
    private boolean overlayShown;
    private WindowManager.LayoutParams overlayParams;
    private WindowManager windowManager;
    private View overlayView;
    /**
     * Top row holding the menu button, address bar and tab button. onProgressChanged reaches it as
     * the address bar's parent and reads its top margin.
     */
    private LinearLayout titleBar;
    private ContentLayout contentLayout;
    /**
     * Bookmark home page. Loading a page hides it and shows webContainer, and the home action
     * reverses that.
     */
    private BookmarkPanel homePage;

    /**
     * Top address bar — contains the URL input.
     */
    AddressBar addressBar;

    /**
     * Bottom toolbar — back, forward, home, bookmark and tab buttons.
     */
    BrowserToolbar toolbar;

    /**
     * Resource dialog requested by the WebView.
     */
    ResourceDialog resourceDialog;

    /**
     * Download dialog — opened from the download button.
     */
    private DownloadDialog downloadDialog;

    /** Page loading progress bar. */
    ProgressBar progressBar;

    /**
     * Floating button on the web container. It appears when the sniffer reports a page with a
     * pending download and disappears once that download's name comes back from the dialog.
     */
    private ImageView downloadButton;
    private View.OnClickListener downloadClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is created on the first click and reused. Each click hands it the current
            // pending page.
            if (downloadDialog == null) {
                downloadDialog = new DownloadDialog(activity);
            }

            downloadDialog.setPendingDownload(pendingDownload, new ConfirmCallback() {
                @Override
                public void onResult(int result, String msg) {
                    // Only a result whose message equals the pending page's fileName clears it and
                    // hides the button; other results leave both as they are.
                    if (msg != null && msg.equals(pendingDownload.fileName)) {
                        pendingDownload = null;
                        downloadButton.setVisibility(GONE);
                    }
                }

                @Override
                public void onConfirm() {

                }
            });
            downloadDialog.show();
        }
    };
    private ImageView toggleButton;

    /**
     * Creates and initializes the browser layout.
     *
     * @param parent The hosting activity
     */
    public BrowserLayout(AcyMain parent) {
        super(parent);
        new BackListener() {
            @Override
            public void onBack() {
                closeDrawer(tabPanel);
            }
        };

        // The address, toolbar and web-callback listeners are created before initViews, which
        // passes them into the views it builds.
        addressListener = new AddressBar.AddressListener() {
                @Override
                public void onUrlSelected(String url) {
                    // Every URL load from here swaps the home page for the web container and
                    // refreshes the banner first. loadUrl and open-url event 20001 reuse this
                    // path.
                    webContainer.setVisibility(View.VISIBLE);
                    homePage.setVisibility(View.GONE);
                    showAd();
                    webView.loadUrl(url);
                    webView.requestFocus();
                    ViewUtils.log("on go url:" + url);
                }

                @Override
                public void onStopClicked() {
                    webView.stopLoading();
                    webView.requestFocus();
                }

                @Override
                public void onRefreshClicked() {
                    // reload needs a URL on the view. Before that, the address bar text is loaded
                    // instead, and with neither, nothing loads.
                    if (webView.getUrl() != null) {
                        webView.reload();
                    } else if (addressBar.get_address() != null) {
                        webView.loadUrl(addressBar.get_address());
                    }
                    webView.requestFocus();
                }

                @Override
                public void onDeleteClicked() {
                    addressBar.set_address("");
                    addressBar.set_loading_state(0);
                }

                @Override
                public void onSearchSubmitted(String term) {
                    // Engines 101 and 102 each put the URI-encoded term in place of %s in their
                    // template, so "a b" becomes "a%20b". Any other value loads nothing but still
                    // shows the web container.
                    int engine = AppSettings.getInstance().getSearcher();
                    webContainer.setVisibility(View.VISIBLE);
                    homePage.setVisibility(View.GONE);
                    if (engine == 101) {
                        webView.loadUrl(("https://www.google.com/search?q=%s").replace("%s", Uri.encode(term)));
                    } else if (engine == 102) {
                        webView.loadUrl(("http://www.baidu.com/#ie=UTF-8&wd=%s").replace("%s", Uri.encode(term)));
                    }
                    webView.requestFocus();
                }
            };

        toolbarListener = new BrowserToolbar.ToolbarListener() {
                @Override
                public void onMultiWin() {

                    // Opens the tab panel with mode 1, while the tab button uses mode 0. Nothing
                    // happens unless ViewUtils.isReady() is true.
                    if (ViewUtils.isReady()) {
                        if (!isDrawerOpen(tabPanel)) {
                            tabPanel.setMode(1);
                            openDrawer(tabPanel);
                        }
                    }
                }

                @Override
                public void onFav() {
                    // With no known bookmark, BookmarkEditor is asked with the page title and URL.
                    // The returned item is adopted, and the star lit, only if its sizeText equals
                    // the current URL exactly. With a known bookmark, the user confirms, the entry
                    // is removed by id, event 60001 makes the menu panel refresh its bookmarks,
                    // and the star is cleared.
                    if (bookmark == null) {
                        BookmarkEditor.findBookmark(webView.getTitle(), webView.getUrl(), new InputCallback<FileItem>() {

                            @Override
                            public boolean onInput(FileItem item, String alert) {
                                String url = webView.getUrl();
                                if (url == null || url.isEmpty()) {
                                    return true;
                                }
                                if (item.sizeText != null && item.sizeText.equals(url)) {
                                    bookmark = item;
                                    toolbar.set_fav_state(true);
                                }
                                return true;
                            }

                            @Override
                            public void onError(int result, String msg) {

                            }
                        });
                    } else {
                        DialogUtils.confirm(activity, activity.getResources().getString(R.string.tip_del_bookmark), new ConfirmCallback() {
                            @Override
                            public void onResult(int res, String msg) {

                            }

                            @Override
                            public void onConfirm() {
                                if (bookmark != null) {
                                    bookmarkStore.remove(activity, bookmark.id);
                                    EventBus.instance().post("group_main_menu", 60001);
                                }
                                bookmark = null;
                                toolbar.set_fav_state(false);
                            }
                        }).show();
                    }
                }

                @Override
                public void onBack() {
                    // 回退
                    if (webView.canGoBack()) {
                        // After going back or forward, the arrow states and the banner rule are
                        // recomputed from the view.
                        webContainer.setVisibility(View.VISIBLE);
                        homePage.setVisibility(View.GONE);
                        webView.goBack();
                        toolbar.set_can_back(webView.canGoBack());
                        toolbar.set_can_forward(webView.canGoForward());
                        updateAdVisibility(webView.getUrl());
                    }
                }

                @Override
                public void onHome() {
                    menuPanel.openHome();
                }

                @Override
                public void onForward() {
                    if (webView.canGoForward()) {
                        webContainer.setVisibility(View.VISIBLE);
                        homePage.setVisibility(View.GONE);
                        webView.goForward();
                        toolbar.set_can_back(webView.canGoBack());
                        toolbar.set_can_forward(webView.canGoForward());
                        updateAdVisibility(webView.getUrl());
                    }
                }

                @Override
                public void onFavLongPress() {
                        // The dialog is created in initViews.
                        bookmarkDialog.show();
                }

                @Override
                public void onMenu() {
                    if (ViewUtils.isReady()) {
                        Intent intent = new Intent(activity, AcyStorage.class);
                        activity.startActivity(intent);
                    }
                }
            };

        // Must run before DataStoreHolder.setListener below, which passes on the listener this
        // call creates.
        initSniffListener();

        iconLoaded = false;
        historyRecorder = new HistoryRecorder();
        bookmarkStore = new BookmarkStore();
        windowManager = null;
        overlayView = null;
        webViewListener = new WebViewCallbacks(this);
        // The listeners above read activity only when invoked. initViews reads it at once, so this
        // assignment must stay ahead of that call.
        activity = parent;
        instance = this;

        drawerRoot = this;
        tabManager = new TabManager();
        webViews = new ArrayList<BrowserWebView>(10);
        DataStoreHolder.setListener(downloadListener);
        initViews();
    }

    private void initSniffListener() {
        /*
        * Sniff listener — receives pages with pending downloads and sniffed media resources.
        */
        downloadListener = new SniffListener() {
            @Override
            public void onPageReady(SniffPage page) {
                // The field is set directly, and the visibility change is posted to run on this
                // view's thread.
                pendingDownload = page;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadButton.getVisibility() == View.GONE) {
                            downloadButton.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }

            /**
             * @param videoType       资源类型
             * @param url             资源url
             * @param contentSize    文件大小
             * @param contentDisposition  资源名字
             */
            @Override
            public void onSniffed(String videoType, String url, long contentSize, String contentDisposition, SniffInfo meta) {
                String normalized = StringEncoder.normalize(contentDisposition);
                // The content-disposition text is normalized and then decoded only when
                // isPlainName rejects it.
                final String fileName = !StringEncoder.isPlainName(normalized) ? StringEncoder.decodeFileName(normalized) : normalized;
                // For "video/" and "audio/" types, the extension is the text after the last slash,
                // so "video/mp4" gives "mp4", cleaned by DownloadTask.cleanName. Video passes 2000
                // and audio passes 3000. Any other type except exactly "m3u8" is ignored.
                if (videoType.startsWith("video/")) { // video link
                    String ext = videoType.substring(videoType.lastIndexOf('/') + 1);
                    DataStoreHolder.startMedia(2000, DownloadTask.cleanName(ext), fileName, url, contentSize, referrer, null);
                } else if (videoType.startsWith("audio/")) { // audio link
                    String ext = videoType.substring(videoType.lastIndexOf('/') + 1);
                    DataStoreHolder.startMedia(3000, DownloadTask.cleanName(ext), fileName, url, contentSize, referrer,null);
                } else if (videoType.equals("m3u8")) { // M3U8/HLS link
                    // The stream URL prefers meta.streamUrl, falls back to meta.sourceUrl, and
                    // stays null when both are null or empty.
                    String streamUrl = null;
                    if (meta.streamUrl != null && meta.streamUrl.length() > 0) {
                        streamUrl = meta.streamUrl;
                    } else {
                        if (meta.sourceUrl != null && meta.sourceUrl.length() > 0) {
                            streamUrl = meta.sourceUrl;
                        }
                    }
                    // referrer is the page the item was found on.
                    DataStoreHolder.startM3u8(fileName, url, referrer, streamUrl,meta.merge);
                }
            }

            @Override
            public void onSniffedBasic(String videoType, String url, long contentSize, String contentDisposition) {
                // Same routing as onSniffed but without metadata. The m3u8 case passes no stream
                // URL and merge false.
                String normalized = StringEncoder.normalize(contentDisposition);
                final String fileName = !StringEncoder.isPlainName(normalized) ? StringEncoder.decodeFileName(normalized) : normalized;
                if (videoType.startsWith("video/")) { // video link
                    String ext = videoType.substring(videoType.lastIndexOf('/') + 1);
                    DataStoreHolder.startMedia(2000, DownloadTask.cleanName(ext), fileName, url, contentSize, referrer,null);
                } else if (videoType.startsWith("audio/")) { // audio link
                    String ext = videoType.substring(videoType.lastIndexOf('/') + 1);
                    DataStoreHolder.startMedia(3000, DownloadTask.cleanName(ext), fileName, url, contentSize, referrer,null);

                } else if (videoType.equals("m3u8")) { // M3U8/HLS link
                    DataStoreHolder.startM3u8(fileName, url, referrer, null, Boolean.FALSE);
                }
            }

        };

    }

    /**
     * Applies an event from a tab that is not in the foreground to that tab's own fields instead
     * of the shared bars. WebViewCallbacks sends 1 on page start, 2 on finish, 3 on progress, 4 on
     * title, 5 on icon, 6 when a custom view is shown and 7 when it is hidden. attr holds that
     * callback's arguments in order, and other codes do nothing.
     */
    final void handleBackgroundEvent(BrowserWebView webview, int code, Object... attr) {
        ViewUtils.log("Rowan BackgroundWebViewData webview = "+webview+" value = "+code);
        boolean flag = false;
        switch (code) {
            case 1://开始加载功能
                String url1 = (String) attr[0];
                ViewUtils.log("Rowan BackgroundWebViewData url1 = "+url1);
                // The lookup uses the lowercased URL, the same as the foreground path. The result
                // is kept on the tab as its star flag, not in the foreground's bookmark.
                FileItem bookmark = bookmarkStore.findByUrl(activity,url1.toLowerCase());
                if (bookmark==null) {
                    flag = false;
                }else {
                    flag = true;
                }
                // The tab's star and unfinished state are set, then the tab panel list is rebuilt.
                webview.set_Star(flag);
                webview.set_finishloaded(false);
                onTabsChanged();
                break;

            case 2://加载完成

                String url2 = (String) attr[0];
                ViewUtils.log("Rowan BackgroundWebViewData url2 = "+url2);
                webview.set_finishloaded(true);
                webview.setProgress(100);
                pageTitle = webview.getTitle();
                // The history entry's thumbnail path is the URL's hashed name inside
                // AdManager.thumbDir. Nothing is recorded when the hash or the title is null.
                String name = StringEncoder.hashName(url2);
                if (name != null && pageTitle != null) {
                    String path = new File(AdManager.thumbDir, name).getAbsolutePath();
                    historyRecorder.record(activity, pageTitle, url2, path);
                }
                // Only below SDK 19, a finished background page posts an "okiamfindevent" sniff
                // event carrying the current referrer and the tab.
                if(Build.VERSION.SDK_INT < 19){
                    DataStoreHolder.postEvent(new SniffEvent("okiamfindevent",referrer,webview));
                }
                onTabsChanged();

                break;
            case 3://正在加载


                Integer pos = (Integer) attr[0];
                ViewUtils.log("Rowan BackgroundWebViewData pos = "+pos);
                webview.setProgress(pos);
                break;
            case 4://标题刷新
                // attr is not read here. The title comes from pageTitle, which onTitleReceived
                // sets just before forwarding.
                webview.set_Title(pageTitle);

                break;

            case 5://icon刷新
                Bitmap icon = (Bitmap) attr[0];
                ViewUtils.log("Rowan BackgroundWebViewData icon = "+icon);
                // A usable icon is kept on the tab. When storage is ready and the thumbnail
                // directory exists, the icon is saved once under the hashed URL, with 1024 * 1024
                // as the size argument, and an existing file is kept. A null or recycled icon
                // clears the tab's icon.
                if (icon != null && !icon.isRecycled()) {
                    webview.set_website_icon(true);
                    webview.set_bitmap(icon);

                    if (FileUtils.isStorageReady() && AdManager.thumbDir.exists()) {

                        String name1 = StringEncoder.hashName(webview.getUrl());
                        if (name1 != null) {
                            File file1 = new File(AdManager.thumbDir, name1);
                            if (!file1.exists())
                                BitmapCache.saveBitmap(icon, 1024 * 1024, file1.getAbsolutePath());
                        }
                    }
                } else {
                    webview.set_website_icon(false);
                    webview.set_bitmap(null);
                }

                break;

            case 6://全屏刷新


                View customView = (View) attr[0];
                ViewUtils.log("Rowan BackgroundWebViewData v1 = "+customView);
                // The custom view and its callback are only parked on the tab. moveTab posts them
                // when the tab comes forward.
                WebChromeClient.CustomViewCallback callback = (WebChromeClient.CustomViewCallback) attr[1];
                webview.setCallback(callback);
                webview.set_view(customView);
                break;
            case 7://移除全屏

                // Only flags the tab. moveTab later posts a hide action when the tab comes
                // forward.
                webview.setHave_hide_customview(true);
                break;

        }
    }

    private void showOverlay() {
        // A second call while shown returns here, so at most one overlay view is ever added.
        if (overlayShown) {
            return;
        }
        // The overlay fills the window but is neither focusable nor touchable, so input still
        // reaches the page beneath. Night mode is stored as on.
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT
        );
        windowManager = activity.getWindowManager();
        overlayView = new View(activity);
        overlayView.setBackgroundResource(R.color.night_float_color);
        windowManager.addView(overlayView, overlayParams);
        overlayShown = true;
        AppSettings.getInstance().setNightMode(true);
    }

    /**
     * Creates all child views and sets up the layout hierarchy.
     */
    private void initViews() {

        // Keeps one gesture from being split between two children.
        setMotionEventSplittingEnabled(false);
        addDrawerListener(drawerListener);
        toolbar = new BrowserToolbar(activity, toolbarListener);
        getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height);

        // ===== Main content (address bar + webview + bottom menu) =====
        contentLayout = new ContentLayout(activity, this);
        contentLayout.setLayoutParams(ViewUtils.matchParams());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        addView(contentLayout);

        // ===== Address bar + title bar =====
        titleBar = new LinearLayout(activity);
        // -1 is MATCH_PARENT. The 36 dp height matches the menu drawer's top margin set below, so
        // that drawer opens under the title bar.
        titleBar.setLayoutParams(ViewUtils.linearParams(-1, ViewUtils.dp(36)));
        titleBar.setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
        contentLayout.addView(titleBar);

        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setLayoutParams(ViewUtils.linearParams(ViewUtils.dp(45), -1));
        frameLayout.setClickable(true);
        frameLayout.setOnClickListener(menuClickListener);
        titleBar.addView(frameLayout);

        progressIcon = new MenuIconDrawable(activity.getResources());
        progressIcon.setColor(activity.getResources().getColor(R.color.light_gray));

        menuIcon = new ImageView(activity);
        menuIcon.setLayoutParams(ViewUtils.frameParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        menuIcon.setImageDrawable(progressIcon);
        frameLayout.addView(menuIcon);

        redDot = new View(activity);
        redDot.setId(R.id.view_red_point);
        int redSize = (int) ViewUtils.dpFloat(8);
        redDot.setLayoutParams(ViewUtils.frameParamsMargins(redSize, redSize, Gravity.CENTER,
                (int) ViewUtils.dpFloat(12), -(int) ViewUtils.dpFloat(12), 0, 0));
        redDot.setBackgroundResource(R.drawable.red_point);
        redDot.setVisibility(View.INVISIBLE);
        frameLayout.addView(redDot);

        addressBar = new AddressBar(activity, addressListener);

        // The weight of 1 lets the address bar take the width left between the menu button and the
        // tab button.
        addressBar.setLayoutParams(ViewUtils.weightedMarginParams(-2, -1, 1f,
                ViewUtils.dp(4), ViewUtils.dp(4), 0, ViewUtils.dp(4)));
        titleBar.addView(addressBar);

        tabButton = new DownloadPanelButton(activity);
        tabButton.setLayoutParams(ViewUtils.linearParams(ViewUtils.dp(50), -1));
        tabButton.setClickable(true);
        tabButton.setOnClickListener(tabClickListener);
        titleBar.addView(tabButton);

        // ===== Left drawer — HomeMenuView =====
        menuPanel = new HomeMenuView(activity, menuListener);
        // Position below the title bar
        DrawerLayout.LayoutParams menuLp = new DrawerLayout.LayoutParams(
                ViewUtils.dp(260), -1, Gravity.LEFT);
        menuLp.setMargins(0, ViewUtils.dp(36), 0, 0);
        menuPanel.setLayoutParams(menuLp);
        addView(menuPanel);

        // ===== Right drawer — DownloadListView =====
        tabPanel = new DownloadListView(activity, tabButton);
        // Both drawers start locked closed, so only code (menu icon, tab button, toolbar) opens
        // them until setFullScreen(false) unlocks them.
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        LayoutParams tabLp = new LayoutParams(
                -1, -1, Gravity.RIGHT);
        tabPanel.setLayoutParams(tabLp);
        addView(tabPanel);

        // ===== WebView container =====
        webContainer = new FrameLayout(activity);
        LinearLayout.LayoutParams webContainerLp = ViewUtils.weightedParams(-1, -2, 1f);
        webContainer.setLayoutParams(webContainerLp);
        contentLayout.addView(webContainer);

        // ===== WebView =====
        webView = new BrowserWebView(activity, webViewListener);
        ViewUtils.setupWebView(webView);
        webView.setLayoutParams(ViewUtils.matchParams());
        webContainer.addView(webView);
        webContainer.requestFocus();
        // The web container starts hidden behind the home page, and the first load swaps them.
        webContainer.setVisibility(GONE);

        // home page

        homePage = new BookmarkPanel(activity, null, null);
        homePage.setLayoutParams(ViewUtils.weightedParams(-1, -1, 1f));
        contentLayout.addView(homePage);
        homePage.setVisibility(View.VISIBLE);

        addressBar.set_address("");
        // download button
        downloadButton = ViewFactory.createImageButton(activity, ViewUtils.frameParamsMargins(-2, -2,
                        Gravity.TOP | Gravity.RIGHT, 0, ViewUtils.dp(15), ViewUtils.dp(15), 0),
                ViewUtils.stateDrawable(activity, R.mipmap.tip_download_normal, R.mipmap.tip_download_click), downloadClickListener


        );
        downloadButton.setVisibility(View.GONE);
        webContainer.addView(downloadButton);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(ViewUtils.frameParams(-1, 10, Gravity.NO_GRAVITY));
        Drawable drawable = activity.getResources().getDrawable(R.drawable.progress_bar_states);
        progressBar.setProgressDrawable(drawable);
        progressBar.setVisibility(View.GONE);
        webContainer.addView(progressBar);
        musicDialog = new MusicPlayerDialog(activity);
        bottomMenu = new BottomMenu(activity, musicDialog);

        bottomMenu.setLayoutParams(ViewUtils.listParams(-1, -2));
        bottomMenu.setVisibility(View.GONE);
        contentLayout.addView(bottomMenu);

        toolbar.setLayoutParams(ViewUtils.linearParams(-1, ViewUtils.dp(45)));
        toolbar.setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
        contentLayout.addView(toolbar);

        bookmarkDialog = new BookmarkDialog(activity);

        webViews = new ArrayList<BrowserWebView>(10);
        webViews.add(webView);
        // Lists the single starting tab in the panel and gives it the configured user agent.
        onTabsChanged();
        applyUserAgent();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;

        // The tab panel is widened to the full screen width measured here.
        LayoutParams params = (LayoutParams) tabPanel.getLayoutParams();
        params.width = mScreenWidth;
        tabPanel.setLayoutParams(params);

    }

    /**
     * Index 101 takes the stored default agent, and 102 and 103 take fixed strings. Other values
     * keep the previous string. Only the current web view is updated; each new tab applies it too.
     */
    private void applyUserAgent() {
        int index = AppSettings.getInstance().getUserAgent();
        ViewUtils.log("UA:" + index);
        if (index == 101) {
            AdManager.currentUserAgent = AdManager.userAgent;
        } else if (index == 102) {
            AdManager.currentUserAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36";
        } else if (index == 103) {
            AdManager.currentUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_0 like Mac OS X)AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1C28 Safari/419.3";
        }
        webView.getSettings().setUserAgentString(AdManager.currentUserAgent);
    }


    /**
     * Handles the back press — closes panels or navigates WebView back.
     *
     * @return true if the event was consumed
     */
    public boolean handleBackPress() {
        // Order matters: an open menu closes first, then an open tab panel, and only then does the
        // page go back. false lets the caller handle the press. This path does not re-run the
        // banner rule the way the toolbar's back does.
        if (menuPanel != null && isDrawerOpen(menuPanel)) {
            closeDrawer(menuPanel);
            return true;
        }
        if (tabPanel != null && isDrawerOpen(tabPanel)) {
            closeDrawer(tabPanel);
            return true;
        }
        if (toolbar != null && webView != null && webView.canGoBack()) {
            webContainer.setVisibility(View.VISIBLE);
            homePage.setVisibility(View.GONE);
            webView.goBack();
            toolbar.set_can_back(webView.canGoBack());
            toolbar.set_can_forward(webView.canGoForward());
            return true;
        }
        return false;
    }


    /**
     * Removes the night overlay.
     */
    public void hideOverlay() {
        if (!overlayShown || overlayView == null) {
            return;
        }
        windowManager.removeViewImmediate(overlayView);
        windowManager = null;
        overlayView = null;
        overlayShown = false;
        AppSettings.getInstance().setNightMode(false);
    }

    public boolean isTabOpen(BrowserWebView webView) {
        // Membership is by reference; -1 means the view was closed or never added.
        return webViews.indexOf(webView) >= 0;
    }

    public void loadUrl(String url) {
        // Goes through the address listener, so the home page is hidden and the banner refreshed
        // as for a typed URL.
        addressListener.onUrlSelected(url);
    }

    /**
     * Stops and destroys every tab's WebView.
     */
    public void destroyWebView() {
        for (BrowserWebView tab : webViews) {
            tab.stopLoading();
            tab.onPause();
            tab.destroy();
        }
    }

    public BrowserToolbar getToolbar() {
        return toolbar;
    }

    public void setFullScreen(boolean b) {
        // Both branches keep the bars visible. true hides the home page's ad, turns on the
        // activity's fullscreen and locks the drawers in a posted step. false reverses each of
        // these and unlocks the drawers.
        if (b) {
            titleBar.setVisibility(VISIBLE);
            toolbar.setVisibility(VISIBLE);
            homePage.setAdVisible(false);
            ViewUtils.setFullscreen(activity,true);
            post(new Runnable() {
                @Override
                public void run() {
                    setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            });
        } else {
            titleBar.setVisibility(VISIBLE);
            toolbar.setVisibility(VISIBLE);
            homePage.setAdVisible(true);
            ViewUtils.setFullscreen(activity,false);
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void pauseWebView() {
        webView.onPause();
    }

    public void resumeWebView() {
        // Only the foreground tab resumes. When the stored setting says night mode, the overlay is
        // re-added by a posted task, and showOverlay ignores a repeat.
        webView.onResume();
        showAd();
        if (AppSettings.getInstance().isNightMode()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showOverlay();
                }
            });
        }
    }


    public void showAd() {
        int startupCount = AppSettings.getInstance().getRunCount();
        // No banner when posWebState is 0 or the run count is below it. For example, posWebState 3
        // with run count 2 returns here. Creation also waits until the run count reaches
        // openAdCount.
        if (AppSettings.getInstance().getPosWebState()==0 || startupCount< AppSettings.getInstance().getPosWebState()) return;
        if (adView==null) {
            if (AppSettings.getInstance().getRunCount()< AppSettings.getInstance().getOpenAdCount()) return;
            adView = AdManager.getBanner(activity,  ViewUtils.linearParams(-1, -2), new ActionCallback() {
                @Override
                public void onAction() {
                }
            });
            if (adView== null) {
                return;
            }
                // When subscribed at creation time, the banner is kept but never added to the
                // layout.
                if (!AppSettings.getInstance().isSubscription()) {
                    int index = contentLayout.indexOfChild(toolbar);
                    // Position 1 appends a divider and the banner at the bottom, below the
                    // toolbar. Otherwise three inserts at the toolbar's index each push the
                    // previous one down, giving bottomDivider, adView, topDivider, toolbar from
                    // the top.
                    if (AppSettings.getInstance().getAdsPos() == 1) {
                        topDivider = ViewFactory.createDivider(activity, new AbsListView.LayoutParams(-1, ViewUtils.dp(2)), new int[]{0xFF255779, 0xFF3E7492, 0xFFA6C0CD});
                        contentLayout.addView(topDivider);
                        contentLayout.addView(adView);
                    }else {
                        topDivider = ViewFactory.createDivider(activity,
                                new AbsListView.LayoutParams(-1, ViewUtils.dp(2)),
                                new int[]{0xFF255779, 0xFF3E7492, 0xFFA6C0CD});
                        contentLayout.addView(topDivider,index);
                        contentLayout.addView(adView,index);
                        bottomDivider = ViewFactory.createDivider(activity,
                                new AbsListView.LayoutParams(-1, ViewUtils.dp(2)),
                                new int[]{0xFF255779, 0xFF3E7492, 0xFFA6C0CD});
                        contentLayout.addView(bottomDivider,index);
                }
            }
        }
            // Visibility rule: subscribers get the banner and dividers hidden. Everyone else sees
            // them only while the outline switch is on or AdManager.forceAds is set.
            if (AppSettings.getInstance().isSubscription()) {
                if (adView.getVisibility()!= View.GONE) {
                    adView.setVisibility(View.GONE);
                    if(topDivider != null){
                        topDivider.setVisibility(View.GONE);
                    }
                    if (bottomDivider != null) {
                        bottomDivider.setVisibility(View.GONE);
                    }
                }
            } else {
                if (AppSettings.getInstance().isOutlineSwitchAd() || AdManager.forceAds) {
                    adView.setVisibility(View.VISIBLE);
                    if(topDivider != null){
                        topDivider.setVisibility(View.VISIBLE);
                    }
                    if (bottomDivider != null) {
                        bottomDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    adView.setVisibility(View.GONE);
                    if(topDivider != null){
                        topDivider.setVisibility(View.GONE);
                    }
                    if (bottomDivider != null) {
                        bottomDivider.setVisibility(View.GONE);
                    }
                }
            }

    }

    public void onHomeShown() {
            // Reloads the home bookmarks and hides the banner for subscribers.
            if (homePage != null) {
                homePage.reloadBookmarks();
            }
            if (AppSettings.getInstance().isSubscription() && adView!= null) {
                adView.setVisibility(View.GONE);
            }
    }

    /**
     * The video-site rule applies only while the setting is on and the startup count is below its
     * limit. INVISIBLE keeps the banner's space, so the layout does not jump. Ads are never made
     * visible once removed or while banners are switched off.
     */
    public void updateAdVisibility(String url) {
        if (adView == null) return;
        int startupCount = AppSettings.getInstance().getRunCount();
        // While the rule is active, a URL containing "youtube.com" in any letter case makes the
        // banner INVISIBLE, and any other URL may show it. When the rule is inactive or the URL is
        // null, only the show branch applies. Showing always requires no subscription and the
        // outline switch or forceAds.
        if (url!=null && AppSettings.getInstance().isYoutubePlayClose() && (startupCount< AppSettings.getInstance().getYoutubePlayInCount())) {
            if (url.toLowerCase().contains("youtube.com")) {
                if (adView.getVisibility()!= View.INVISIBLE && !AppSettings.getInstance().isSubscription()) {
                    adView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (adView.getVisibility()!= View.VISIBLE && !AppSettings.getInstance().isSubscription()
                        && (AppSettings.getInstance().isOutlineSwitchAd() || AdManager.forceAds)) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (adView.getVisibility()!= View.VISIBLE && !AppSettings.getInstance().isSubscription()
                    && (AppSettings.getInstance().isOutlineSwitchAd() || AdManager.forceAds)) {
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Hands the window list in the right panel each tab's title, URL and icon, in tab order. */
    public void onTabsChanged() {
        ArrayList<FileItem> tabs = new ArrayList<FileItem>(webViews.size());
        for (BrowserWebView tab : webViews) {
            FileItem item = new FileItem();
            item.filePath = tab.getTitle();
            item.sizeText = tab.getUrl();
            item.thumbnail = tab.get_bitmap();
            // Exactly one item is selected: the one whose view is the foreground tab by reference.
            item.selected = tab == webView;
            tabs.add(item);
        }
        tabPanel.setWindows(tabs);
    }

    /**
     * Opens the left menu panel.
     */
    private OnClickListener menuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opening is skipped when the drawer is already open, which avoids re-running the open
            // animation.
            if (!isDrawerOpen(menuPanel)) {
                openDrawer(menuPanel);
            }

        }
    };

    /**
     * Tab panel toggle — the multi-window icon.
     */
    private OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isDrawerOpen(tabPanel)) {
                // The tab button opens the panel with mode 0, while the toolbar's multi-window
                // action uses mode 1.
                tabPanel.setMode(0);
                openDrawer(tabPanel);
            }

        }
    };

    /**
     * Menu panel actions.
     */
    private HomeMenuView.HomeMenuListener menuListener = new HomeMenuView.HomeMenuListener() {
        @Override
        public void onHome() {
            // Does not close the tab. The foreground view is stopped and loaded with about:blank,
            // the bar is reset to state 3 with no progress or icon, and the home page replaces the
            // web container with the banner hidden.
            if (ViewUtils.isReady()) {
                if (isDrawerOpen(menuPanel)) {
                    closeDrawer(menuPanel);
                }
                webView.stopLoading();
                webView.loadUrl("about:blank");
                addressBar.set_address("");
                addressBar.set_loading_state(3);
                addressBar.set_progress(0);
                addressBar.setFavicon(null);
                webContainer.setVisibility(View.GONE);
                homePage.setVisibility(View.VISIBLE);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFeedback() {
            if (isDrawerOpen(menuPanel)) {
                closeDrawer(menuPanel);
            }
            if (ViewUtils.isReady()) {
                Intent intent = new Intent();
                // Opens a chooser for a SENDTO mail intent with the feedback subject and an empty
                // body.
                intent.setAction("android.intent.action.SENDTO");
                intent.setData(Uri.parse("mailto:feedback@mail.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.feedback));
                intent.putExtra(Intent.EXTRA_TEXT,
                        "");
                activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.select_client)));
            }
        }

        @Override
        public void onShare() {
            if (isDrawerOpen(menuPanel)) {
                closeDrawer(menuPanel);
            }
            if (ViewUtils.isReady()) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "Sharing a good application -> https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                sendIntent.setType("text/plain");
                activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.select_client)));
            }
        }

        @Override
        public void onSettings() {
            if (isDrawerOpen(menuPanel)) {
                closeDrawer(menuPanel);
            }
            if (ViewUtils.isReady()) {
                Intent intent = new Intent(activity, AcySetting.class);
                activity.startActivity(intent);
            }
        }

        @Override
        public void onOpenUrl(String url) {
            if (ViewUtils.isReady()) {
                if (isDrawerOpen(menuPanel)) {
                    closeDrawer(menuPanel);
                }
                // Loads in the foreground tab through TabManager, which fills the bar and rebuilds
                // the panel list but does not re-run the banner rule.
                tabManager.loadUrl(url);
            }


        }

        @Override
        public void onShortcut(int type) {
            if (ViewUtils.isReady()) {
                // Type 1 opens a fixed store listing, and type 2 opens the listing for the package
                // named in the settings. Other types do nothing.
                if (type == 1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.blacklion.browser"));
                    activity.startActivity(intent);
                } else if (type == 2) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + AppSettings.getInstance().getUpdatePackageName()));
                    activity.startActivity(intent);
                }
            }
        }

        @Override
        public void onWifiShare() {
            if (isDrawerOpen(menuPanel)) {
                closeDrawer(menuPanel);
            }
            if (ViewUtils.isReady()) {
                Intent intent = new Intent(activity, AcyWifiShare.class);
                activity.startActivity(intent);
            }
        }

        @Override
        public void onDownloads() {
            if (isDrawerOpen(menuPanel)) {
                closeDrawer(menuPanel);
            }
            if (ViewUtils.isReady()) {
                Intent intent = new Intent(activity, AcyStorage.class);
                activity.startActivity(intent);
            }
        }

        @Override
        public void onMoreApps(ArrayList<AppSettings.ListItem> more) {
            if (ViewUtils.isReady()) {
                Intent i = new Intent(activity, MoreApps.class);
                i.putExtra("list", more);
                // The more-apps list travels in the intent extra "list".
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                closeDrawer(menuPanel);
            }
        }

        @Override
        public void onRemoveAd() {
            if (ViewUtils.isReady()) {
                // The billing screen's result returns to the activity with request code 10004.
                activity.startActivityForResult(new Intent(activity, BillingActivity.class), 10004);
            }
        }

        @Override
        public void onMusicList() {
            if (ViewUtils.isReady()) {
                if (isDrawerOpen(menuPanel)) {
                    closeDrawer(menuPanel);
                }
                musicDialog.show();
            }
        }
    };
    private View.OnClickListener toggleNightMode = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click flips nightMode. When on, the title bar and toolbar are hidden, and when
            // off they return. The button gets a matching pressed and unpressed drawable pair for
            // each state.
            if (nightMode == false) {
                nightMode = true;
                titleBar.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                StateListDrawable stateListDrawable = new StateListDrawable();
                    stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, activity.getResources().getDrawable(R.mipmap.abu));
                    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, activity.getResources().getDrawable(R.mipmap.abv));
                    toggleButton.setBackgroundDrawable(stateListDrawable);
            } else {
                nightMode = false;
                titleBar.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                StateListDrawable stateListDrawable = new StateListDrawable();
                    stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, activity.getResources().getDrawable(R.mipmap.abs));
                    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, activity.getResources().getDrawable(R.mipmap.abt));
                    toggleButton.setBackgroundDrawable(stateListDrawable);
            }
        }
    };
    private boolean nightMode;
    private UiEventListener favoriteEvents = new UiEventListener() {
        @Override
        public void onEvent(int code, Object... obj) {
            // 10001 carries a FileItem that becomes the current bookmark only if its sizeText
            // equals the foreground URL exactly, case included. 10002 recomputes the bookmark from
            // the store by lowercased URL, and only when one is already held.
            if (code == 10001) {
                FileItem favObj = (FileItem) obj[0];
                if (favObj != null) {
                    String url = favObj.sizeText;
                    if (url != null && url.equals(webView.getUrl())) {
                        bookmark = favObj;
                        toolbar.set_fav_state(true);
                    }
                }
            } else if (code == 10002) {
                if (bookmark != null) {
                    bookmark = bookmarkStore.findByUrl(activity,webView.getUrl().toLowerCase());
                    if (bookmark == null) {
                        toolbar.set_fav_state(false);
                    }else {
                        toolbar.set_fav_state(true);
                    }
                }
            }
        }
    };
    private UiEventListener openUrlEvents = new UiEventListener() {
        @Override
        public void onEvent(int code, Object... obj) {
            // A null or blank text is ignored. Text that StringEncoder.toUrl turns into a URL is
            // loaded through the address listener, and anything else is searched.
            if (code == 20001) {
                // user pressed enter to go
                bookmarkDialog.dismiss();
                String text = (String)obj[0];
                if (text == null) {
                    return;
                }

                String tmpText = text.trim();
                if (tmpText.equals("")) {
                    return;
                }

                String url = StringEncoder.toUrl(tmpText);
                if (url != null) {
                    addressListener.onUrlSelected(url);
                }else {
                    addressListener.onSearchSubmitted(tmpText);
                }

            }else if (code == 20002) {// user select from main menu to go
                // 20002 loads the given URL straight into the foreground tab, skipping the banner
                // refresh and URL parsing.
                homePage.setVisibility(View.GONE);
                webContainer.setVisibility(View.VISIBLE);
                String url = (String)obj[0];
                webView.loadUrl(url);
                webView.requestFocus();
            }
        }
    };
    private UiEventListener mainMenuEvents = new UiEventListener() {
        @Override
        public void onEvent(int code, Object... obj) {
            if (code == 60001) {
                if (menuPanel != null)
                    menuPanel.refreshBookmarks();
            }
        }
    };

    private UiEventListener windowEvents = new UiEventListener() {
        @Override
        public void onEvent(int code, Object... obj) {
            // Missing positions default to 0, and null or -1 positions drop the event. For
            // example, 50004 with no arguments adds a tab at index 1. 50003 closes (pos, current),
            // 50004 adds after pos, and 50005 moves to a target from the current index.
            Integer pos1 = 0;
            Integer pos2 = 0;
            if (obj.length>0) {
                pos1 = (Integer)obj[0];
            }
            if(obj.length>1) {
                pos2 = (Integer)obj[1];
            }
            if (pos1 == null || pos2 == null) {
                return;
            }
            if (code == 50003) {
                if (pos1 == -1 || pos2 == -1) {
                    return;
                }
                tabManager.closeTab(pos1,pos2);

            }else if (code == 50004) {
                if (pos1 == -1) {
                    return;
                }
                tabManager.addTab(pos1);
            }else if (code == 50005) {
                if (pos1 == -1 || pos2 == -1) {
                    return;
                }
                tabManager.moveTab(pos1,pos2);

            }
        }
    };

    private UiEventListener mainUiEvents = new UiEventListener() {
        @Override
        public void onEvent(int code, Object... obj) {
            if (code == 70001) {
                // 70001 carries a Boolean that shows or hides the night overlay. 70004 carries an
                // Integer where 1 makes the banner INVISIBLE, keeping its space, and any other
                // value shows it, whatever the subscription state.
                Boolean show = (Boolean)obj[0];
                if (show) {
                   showOverlay();
                }else {
                    hideOverlay();
                }
            } else if (code == 70004) {
                Integer hide = (Integer)obj[0];
                if (adView == null) {
                    return;
                }
                if (hide.intValue() == 1) {
                    adView.setVisibility(View.INVISIBLE);
                }else {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        }
    };


    private UiEventListener userAgentEvents = new UiEventListener() {
        @Override
        public void onEvent(int code, Object... obj) {
            // Any code re-reads the user-agent setting. The listener is registered for 50001 only.
            applyUserAgent();
        }
    };




    private UiEventListener settingEvents = new UiEventListener() {
        @Override
        public void onEvent(int code, Object... obj) {

            if (code == 70002) {
                Boolean fullscreen = (Boolean)obj[0];
                // The fullscreen choice is stored first and then applied to the activity.
                if (fullscreen == true) {
                    AppSettings.getInstance().setFullscreen(true);
                }else {
                    AppSettings.getInstance().setFullscreen(false);
                }
                ViewUtils.setFullscreen(activity, fullscreen);

            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each group registered here is unregistered by name in onDetachedFromWindow, and the
        // network monitor is paired the same way.
        EventBus.instance().register("group_favorite", favoriteEvents, 10001, 10002);
        EventBus.instance().register("group_open_url", openUrlEvents, 20001);
        EventBus.instance().register("group_open_url", openUrlEvents, 20002);
        EventBus.instance().register("group_change_UA", userAgentEvents, 50001);
        EventBus.instance().register("group_main_menu", mainMenuEvents, 60001);
        EventBus.instance().register("group_win_event", windowEvents, 50003);
        EventBus.instance().register("group_win_event", windowEvents, 50004);
        EventBus.instance().register("group_win_event", windowEvents, 50005);
        EventBus.instance().register("group_main_ui", mainUiEvents, 70001);
        EventBus.instance().register("group_main_ui", settingEvents, 70002);
        EventBus.instance().register("group_main_ui", settingEvents, 70002);
        EventBus.instance().register("group_main_ui", mainUiEvents, 70004);
        EventBus.instance().register("group_main_ui", mainUiEvents, 70001);
        networkMonitor.register(activity);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.instance().unregister("group_favorite", favoriteEvents);
        EventBus.instance().unregister("group_open_url", openUrlEvents);
        EventBus.instance().unregister("group_change_UA", userAgentEvents);
        EventBus.instance().unregister("group_main_menu", mainMenuEvents);
        EventBus.instance().unregister("group_win_event", windowEvents);
        EventBus.instance().unregister("group_main_ui", mainUiEvents);
        EventBus.instance().unregister("group_main_ui", settingEvents);
        networkMonitor.unregister();
    }

    /**
     * Listens to address bar events (URL entered, stop, refresh, etc.).
     */
    private AddressBar.AddressListener addressListener;

    /**
     * Listens to toolbar button clicks (back, forward, home, etc.).
     */
    private BrowserToolbar.ToolbarListener toolbarListener;

    /**
     * WebView callbacks.
     */
    private BrowserWebView.WebCallbacks webViewListener;

    private SniffListener downloadListener;


    /**
     * Bookmark that matches the foreground URL, or null, and the toolbar star follows it. Page
     * callbacks, moveTab and the favorite events set it.
     */
    FileItem bookmark;

    /** Pending download info — captured during page loading. */
    private SniffPage pendingDownload;


    /**
     * Works on the enclosing layout's fields. Every method except loadUrl first closes an open tab
     * panel.
     */
    public class TabManager {

        /**
         * current must be the foreground tab's index and target is the tab to show. Equal indexes
         * only close the drawer, and a mismatch is logged and ignored.
         */
        public void moveTab(int target,int current) {
            if (isDrawerOpen(tabPanel)) {
                BrowserLayout.this.closeDrawer(tabPanel);
            }

            if (target==current) {
                return;
            }
            // The caller's current index must match the foreground tab's real position, or nothing
            // changes.
            int oldpos = webViews.indexOf(webView);
            if (oldpos!= current) {
                ViewUtils.log("RowanLi weber = " + webViews.indexOf(webView) + " | oldpos = " + current);
                return;
            }

            webContainer.setVisibility(View.VISIBLE);
            homePage.setVisibility(View.GONE);
            // The old view only becomes invisible and stays in the container, since every tab's
            // view stays stacked there.
            webView.setVisibility(View.INVISIBLE);

            BrowserWebView tab = webViews.get(target);

            if (tab== null) {
                ViewUtils.log("RowanLi weber is null");
            }else {
                webView = tab ;
                tab.setVisibility(View.VISIBLE);
                //记录浏览器数据
                Bitmap icon = tab.get_bitmap();
                boolean hasIcon = tab.hasWebsiteIcon();
                boolean starred = tab.isStar();
                int progress = tab.getProgress();
                WebChromeClient.CustomViewCallback callback = tab.getCallback();
                boolean hideCustomView = tab.isHideCustomView();
                String url = tab.getUrl();


                //更新UI
                updateAdVisibility(url);
                String address = addressBar.get_address();
                // A finished tab shows state 3 with progress 0. An unfinished one shows its own
                // progress, with state 3 only when that progress is nonzero. Either way a null URL
                // keeps whatever the bar held.
                if (tab.isFinishLoaded()) {
                    if (url!=null) {
                        addressBar.set_address(url);
                    }else {
                        addressBar.set_address(address);
                    }
                    addressBar.set_loading_state(3);
                    addressBar.set_progress(0);
                    ViewUtils.log("RowanLi progress1 100");
                }else {
                    if (url!=null) {
                        addressBar.set_address(url);
                    }else {
                        addressBar.set_address(address);
                    }
                    if (progress!= 0)
                        addressBar.set_loading_state(3);

                    addressBar.set_progress(progress);
                    ViewUtils.log("RowanLi progress = "+progress);
                }
                toolbar.set_can_back(webView.canGoBack());
                toolbar.set_can_forward(webView.canGoForward());
                toolbar.set_fav_state(starred);
                if (!hasIcon) {
                    addressBar.setFavicon(null);
                }else {
                    addressBar.setFavicon(icon);
                }

                // This lookup by lowercased URL replaces the tab's stored star set just above.
                if (url!=null) {
                    bookmark = bookmarkStore.findByUrl(activity,url.toLowerCase());

                }else {
                    bookmark = null;
                }
                toolbar.set_fav_state(bookmark == null ? false : true);
                // When the incoming tab holds a custom-view callback, any callback the foreground
                // held is ended first and the tab's one takes over. If the tab was flagged hidden,
                // 30002 is posted with an action that ends it. Otherwise 30001 is posted with the
                // tab's view so it is shown.
                if (callback!=null) {
                    if( customViewCallback!= null) {
                        customViewCallback.onCustomViewHidden();
                        customViewCallback = null;
                    }
                    customViewCallback = callback;
                    if (hideCustomView) {
                        ActionCallback hideCallback = new ActionCallback() {
                            @Override
                            public void onAction() {
                                if (customViewCallback != null) {
                                    customViewCallback.onCustomViewHidden();
                                    customViewCallback = null;
                                }
                            }
                        };
                        EventBus.instance().post("group_web_video",30002,hideCallback);
                    }else {
                        View customView = tab.get_view();
                        EventBus.instance().post("group_web_video",30001,customView);
                    }
                }
            }
        }

        public void addTab(int pos) {
            if (isDrawerOpen(tabPanel)) {
                BrowserLayout.this.closeDrawer(tabPanel);
            }

            String home_url = AppSettings.getInstance().getMainPage();
            FileItem it = new FileItem();
            it.sizeText = home_url;


            homePage.setVisibility(View.GONE);
            webContainer.setVisibility(View.VISIBLE);
            addressBar.set_address("");
            addressBar.set_loading_state(3);
            addressBar.set_progress(0);
            addressBar.setFavicon(null);


            // The new view becomes the foreground tab at once, so callbacks it fires from here on
            // are handled as foreground.
            webView = new BrowserWebView(activity, webViewListener);
            webView.setLayoutParams(ViewUtils.matchParams());
            ViewUtils.log("vevRowan createWin fl_webview.getChildCount() = " + webContainer.getChildCount() + " list_weber.size() = " + webViews.size());

            // Inserting two from the end keeps the download button and progress bar above every
            // web view. For example, one tab plus those two gives 3 children, so the new view goes
            // in at index 1.
            int index = webContainer.getChildCount();
            webContainer.addView(webView,index-2);
            ViewUtils.setupWebView(webView);
            applyUserAgent();
            webView.requestFocus();
            // The new tab loads encodedMainPage only when it is set; otherwise it stays blank.
            if (AdManager.encodedMainPage !=null) {
                webView.loadUrl(AdManager.encodedMainPage);
            }

            // The tab goes right after pos in the list, so pos 0 in [A, B] gives [A, new, B]. The
            // panel list is not rebuilt here.
            webViews.add(pos+1, webView);
            toolbar.setPageCount(webViews.size());
        }

        public void loadUrl(String url) {
            webContainer.setVisibility(View.VISIBLE);
            homePage.setVisibility(View.GONE);
            webView.stopLoading();
            addressBar.set_address(url);
            addressBar.set_loading_state(3);
            addressBar.set_progress(0);
            addressBar.setFavicon(null);
            webView.loadUrl(url);
            onTabsChanged();
        }

        public void closeTab(int pos ,int current) {
            if (isDrawerOpen(tabPanel)) {
                BrowserLayout.this.closeDrawer(tabPanel);
            }
            int count = webViews.size();
            // Does nothing unless more than one tab is open and pos is in range, so the last tab
            // is never closed. The page count is refreshed either way.
            if (count>1 && pos>=0 && pos<count) {
                BrowserWebView tab = webViews.get(pos);
                tab.reload();
                tab.removeAllViews();
                tab.destroy();
                webContainer.removeView(tab);
                webViews.remove(pos);

                // Closing a background tab leaves the foreground alone. Closing the foreground
                // brings forward the tab that moved into pos, or the previous one when it was
                // last, so closing tab 2 of 3 shows tab 1.
                if(current==pos){
                    if (pos>=webViews.size()) {
                        pos --;
                    }
                    // The closed tab is out of the list (index -1): the next one comes forward with its bars, as in moveTab.
                    moveTab(pos, webViews.indexOf(webView));
                }
            }

            toolbar.setPageCount(webViews.size());

        }


    }

}
