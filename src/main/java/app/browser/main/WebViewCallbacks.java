/*
 * Receives every BrowserWebView callback for all tabs and routes it. When the reporting view is
 * not browser.webView, the event goes to handleBackgroundEvent with a code from 1 to 7. Otherwise
 * the shared address bar, toolbar, progress bar, bookmark star and history are updated directly.
 * Custom-view events go to the video group of the event bus, intercepted requests become
 * SniffEvents posted to DataStoreHolder, and file downloads go to DataStoreHolder by type. After a
 * foreground page on the matching site finishes, a script is run whose result PreloadLinksCallback
 * turns into startSniffedDownload calls.
 */
package app.browser.main;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.garralia.lionpro.primary.AdManager;

import app.browser.nav.ResourceDialog;
import app.ui.BrowserWebView;
import app.util.BitmapCache;
import app.util.EventBus;
import app.util.StringEncoder;
import app.util.ViewUtils;
import hls.download.DataStoreHolder;
import hls.download.SniffManager.SniffEvent;
import lion.FileUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Callbacks from BrowserWebView — page loading, progress, custom content,
 * download interception, and sniffed resources. Receives a reference to
 * the enclosing BrowserLayout for all state access.
 */
class WebViewCallbacks implements BrowserWebView.WebCallbacks {

    final BrowserLayout browser;

    WebViewCallbacks(BrowserLayout bl) {
        this.browser = bl;
    }

    @Override
    public void onReceivedIcon(WebView wv, Bitmap icon) {
        String url = wv.getUrl();
        if (url != null && !url.isEmpty()) {
            // The banner rule runs for any tab's icon, before the foreground/background split.
            browser.updateAdVisibility(url);
        }
        if (browser.webView != wv) {
            // A background icon is stored on its tab by code 5, and the panel list is rebuilt.
            browser.handleBackgroundEvent((BrowserWebView) wv, 5, icon);
            browser.onTabsChanged();
            return;
        }

        browser.iconLoaded = true;
        // The previous foreground icon, unless it is the one arriving again, is recycled before the
        // new one is stored. A recycled or null icon clears the favicon.
        if (browser.pageIcon != null && browser.pageIcon != icon && !browser.pageIcon.isRecycled()) {
            browser.pageIcon.recycle();
            browser.pageIcon = null;
        }
        if (icon != null && !icon.isRecycled()) {
            browser.pageIcon = icon;
            browser.addressBar.setFavicon(browser.pageIcon);

            if (FileUtils.isStorageReady() && AdManager.thumbDir.exists()) {
                String name = StringEncoder.hashName(wv.getUrl());
                if (name != null) {
                    File logo = new File(AdManager.thumbDir, name);
                    if (!logo.exists())
                        BitmapCache.saveBitmap(browser.pageIcon, 1024 * 1024, logo.getAbsolutePath());
                }
            }
        } else {
            browser.addressBar.setFavicon(null);
        }
    }

    @Override
    public void onHideCustomView(BrowserWebView wv) {
        if (browser.webView != wv) {
            browser.handleBackgroundEvent(wv, 7);
            return;
        }
        // The foreground hide posts an action that ends the stored callback when the video group
        // runs it.
        EventBus.instance().post("group_web_video", 30002, new CustomViewHideCallback(this));
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // Reset for every tab's page start, background ones included.
        browser.jsInjected = false;
        browser.updateAdVisibility(url);
        if (browser.webView != webView) {
            browser.handleBackgroundEvent((BrowserWebView) webView, 1, url);
            return;
        }
        browser.iconLoaded = false;
        // The foreground page becomes the referrer for sniffed downloads.
        browser.referrer = url;
        browser.addressBar.set_address(url);
        browser.addressBar.set_loading_state(2);
        browser.toolbar.set_can_back(browser.webView.canGoBack());
        browser.toolbar.set_can_forward(browser.webView.canGoForward());

        // The star is recomputed on each start by lowercased URL.
        browser.bookmark = browser.bookmarkStore.findByUrl(browser.activity, url.toLowerCase());
        browser.toolbar.set_fav_state(browser.bookmark != null);
    }

    @Override
    public boolean onProgressChanged(WebView webView, int progress) {

        if (browser.webView != webView) {
            browser.handleBackgroundEvent((BrowserWebView) webView, 3, progress);
            return true;
        }
        browser.addressBar.set_progress(progress);
        LinearLayout titleBar = (LinearLayout) browser.addressBar.getParent();
        LinearLayout.LayoutParams  lp= (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        // A negative top margin on the title bar shows the thin progress bar. At 100 it fills and
        // then hides after 500 ms through HideProgressTask. Otherwise the bar stays hidden and
        // only its value is kept, reset to 0 at 100.
        if (lp.topMargin<0) {
            browser.progressBar.setVisibility(View.VISIBLE);
            if (progress == 100) {
                browser.progressBar.setProgress(100);
                browser.postDelayed(new HideProgressTask(this), 500);
            } else {
                if (browser.progressBar.getVisibility() == View.GONE)
                    browser.progressBar.setVisibility(View.VISIBLE);
                browser.progressBar.setProgress(progress);
            }
        }else {
            browser.progressBar.setVisibility(View.GONE);
            if (progress == 100) {
                browser.progressBar.setProgress(0);
            } else {
                browser.progressBar.setProgress(progress);
            }
        }
        return true;
    }

    @Override
    public void onIntercept(String page, String url, String ua) {
        ViewUtils.log("on intercept:" + url);
        DataStoreHolder.postEvent(new SniffEvent(url, page, ua));
    }

    @Override
    public void onFileDownload(String type, String url, String fileName, int size, String referrer) {
        // apk passes 5000, listed document extensions pass 4000, and everything else passes 6000.
        // Matching is case-sensitive. fileName is passed before url.
        if (type.equals("apk")) {
            DataStoreHolder.startFileDownload(5000, "apk", fileName, url, size, referrer);
        } else if (type.equals("txt") || type.equals("doc") || type.equals("docx") || type.equals("pdf") || type.equals("xls")
                || type.equals("xlsx") || type.equals("ppt") || type.equals("pptx") || type.equals("pps") || type.equals("xlt")
                || type.equals("xlts") || type.equals("dot") || type.equals("dotx")) {
            DataStoreHolder.startFileDownload(4000, type, fileName, url, size, referrer);
        } else {
            DataStoreHolder.startFileDownload(6000, type, fileName, url, size, referrer);
        }
    }

    @Override
    public void onTitleReceived(WebView webView, String title) {
        ViewUtils.log(">>>>>>>>>>>>>:" + title);
        // Stored before forwarding, because handleBackgroundEvent's case 4 reads this field.
        browser.pageTitle = title;

        if (browser.webView != webView) {
            browser.handleBackgroundEvent((BrowserWebView) webView, 4, browser.pageTitle);
            ViewUtils.log("Rowan update_multi_win_list");
            browser.onTabsChanged();
            return;
        }
        browser.addressBar.set_address(webView.getUrl());
        ((BrowserWebView) webView).set_Title(browser.pageTitle);
        browser.onTabsChanged();
    }

    @Override
    public void onShowCustomView(BrowserWebView wv, View customView, WebChromeClient.CustomViewCallback callback) {
        if (browser.webView != wv) {
            ViewUtils.log("Rowan on_show_customview1");
            browser.handleBackgroundEvent(wv, 6, customView, callback);
            return;
        }
        ViewUtils.log("Rowan on_show_customview2");
        // When a callback is already held, this request is not shown. The held view is ended and
        // the field cleared, so the next show request goes through.
        if (browser.customViewCallback != null) {
            ViewUtils.log("Rowan on_show_customview3");
            browser.customViewCallback.onCustomViewHidden();
            browser.customViewCallback = null;
            return;
        }
        browser.customViewCallback = callback;
        EventBus.instance().post("group_web_video", 30001, customView);
    }

    @Override
    public void onShowResources(String url) {
        if (browser.resourceDialog == null) {
            browser.resourceDialog = new ResourceDialog(browser.activity);
        }
        // While the dialog is showing, a new URL is ignored.
        if (browser.resourceDialog.isShowing()) return;
        browser.resourceDialog.show();

        browser.resourceDialog.setUrl(url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {

        if (browser.webView != webView) {
            browser.handleBackgroundEvent((BrowserWebView) webView, 2, url);
            return;
        }

        webView.getOriginalUrl();
        String current = webView.getUrl();
        if (current != null && current.compareTo(url) != 0) {
            browser.addressBar.set_address(url);
        } else {
            browser.addressBar.set_address(url);
        }

        browser.addressBar.set_address(url);

        browser.addressBar.set_loading_state(3);
        browser.addressBar.set_progress(100);
        browser.toolbar.set_can_back(browser.webView.canGoBack());
        browser.toolbar.set_can_forward(browser.webView.canGoForward());

        // The star follows a lowercased lookup of the finished URL, as on start.
        browser.bookmark = browser.bookmarkStore.findByUrl(browser.activity, url.toLowerCase());
        browser.toolbar.set_fav_state(browser.bookmark != null);

        if (browser.progressBar.getVisibility() == View.VISIBLE) {
            browser.progressBar.setVisibility(View.GONE);
        }

        ((BrowserWebView) webView).set_finishloaded(true);
        // A page that finished without an icon clears the favicon.
        if (!browser.iconLoaded) {
            browser.addressBar.setFavicon(null);
        }
        browser.pageTitle = webView.getTitle();
        String name = StringEncoder.hashName(url);
        if (name != null && browser.pageTitle != null) {
            String path = new File(AdManager.thumbDir, name).getAbsolutePath();
            browser.historyRecorder.record(browser.activity, browser.pageTitle, url, path);
        }

        // Runs at most once per page start because onPageStarted resets the flag.
        if (!browser.jsInjected) {
            browser.jsInjected = true;
            injectPreloadGrabber(url);
        }
    }

    @Override
    public void onInterceptRequest(WebView view, String url, String ua) {
        ViewUtils.log("on intercept1:" + url);
        // The page URL comes from the reporting view itself, not from browser.referrer, so
        // background tabs pass their own page.
        String pageUrl = ((BrowserWebView) view).getReferrer();
        DataStoreHolder.postEvent(new SniffEvent(url, pageUrl, ua));
    }

    public void startSniffedDownload(String title, String videoUrl, String pageUrl) {
        ViewUtils.log("on intercept1:" + videoUrl);
        // The third argument is the page's URL: it becomes referrer and the event's page.
        browser.referrer = pageUrl;
        DataStoreHolder.postEvent(new SniffEvent(videoUrl, pageUrl, browser.webView.getSettings().getUserAgentString()));
    }

    public void injectPreloadGrabber(String url) {
        // Only URLs matching this fixed site pattern get the script. All others return here.
        Pattern siteFilter = Pattern.compile(".*://xhamster.*\\.com/.*");
        Matcher matcher = siteFilter.matcher(url);
        if (!matcher.find()) return;

        // The script collects the href of every preload link whose "as" is fetch, video or audio
        // and returns them as an array. PreloadLinksCallback parses that result string.
        browser.webView.evaluateJavascript("javascript:" +
                "function grab() {" +
                "var result = [];" +
                "var links = document.getElementsByTagName('link');" +
                "if (links != null) {" +
                "for (var i = 0; i < links.length; i++) {" +
                "var link = links[i];" +
                "if (link.rel == \"preload\" && (link.as == \"fetch\" || link.as == \"video\" || link.as == \"audio\")) {" +
                "result.push(link.href);" +
                "}" +
                "}" +
                "}" +
                "return result" +
                "}" +
                "grab();", new PreloadLinksCallback(this));
    }
}
