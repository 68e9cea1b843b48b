/*
 * Wires a WebViewClient, a WebChromeClient, a download listener and a long-click listener onto the
 * view in its constructor, each turning a platform event into a WebCallbacks call. Loads of the
 * blank parking page are dropped from the start, finish and title events. The page URL seen at
 * each start is kept in a volatile field for callbacks on worker threads. The remaining fields are
 * tab state read and written through getters and setters; progress is also updated by the chrome
 * client.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One browser tab. It reports its page events to its WebCallbacks and keeps the tab's state that
 * the browser stores while the tab is in the background and reads when it comes forward.
 */
public class BrowserWebView extends WebView {

    public interface WebCallbacks {
        void onPageStarted(WebView view, String url, Bitmap favicon);

        boolean onProgressChanged(WebView view, int progress);

        void onTitleReceived(WebView view, String title);

        void onReceivedIcon(WebView view, Bitmap icon);

        void onPageFinished(WebView view, String url);

        /** A link followed from the page (UI thread). */
        void onIntercept(String page, String url, String ua);

        /** A request the page makes, on a WebView worker thread: view.getReferrer() is its page. */
        void onInterceptRequest(WebView view, String url, String ua);

        /** type is the file's extension, lowercased; referrer is the page. */
        void onFileDownload(String type, String url, String fileName, int size, String referrer);

        void onShowCustomView(BrowserWebView view, View customView, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView(BrowserWebView view);

        /** A long press on an image or link, with its URL. */
        void onShowResources(String url);
    }

    private final WebCallbacks callbacks;
    private boolean star;
    private boolean finishLoaded;
    private int progress;
    private String title;
    private boolean websiteIcon;
    private Bitmap bitmap;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private boolean hideCustomView;
    /** The home page parks the tab on this page: its load stays out of the bars and history. */
    private static final String BLANK = "about:blank";
    /** The page URL, kept for worker threads, where getUrl() may not be called. */
    private volatile String referrer;

    public BrowserWebView(Activity activity, WebCallbacks webCallbacks) {
        super(activity);
        callbacks = webCallbacks;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A blank load returns before referrer is set, so referrer keeps the last real
                // page while the tab is parked.
                if (BLANK.equals(url)) return;
                referrer = url;
                callbacks.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (BLANK.equals(url)) return;
                callbacks.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // view.getUrl() is the page the link is on. Returning false lets the WebView load
                // the link itself, so the callback only observes it.
                callbacks.onIntercept(view.getUrl(), request.getUrl().toString(), view.getSettings().getUserAgentString());
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs on a worker thread, so the page is not passed and the callback reads
                // getReferrer instead. A request without a User-Agent header gives a null ua.
                // Returning null leaves the fetch to the WebView.
                callbacks.onInterceptRequest(view, request.getUrl().toString(), request.getRequestHeaders().get("User-Agent"));
                return null;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Stored before forwarding, so getProgress returns the latest value even while the
                // tab is in the background.
                progress = newProgress;
                callbacks.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // No URL comes with a title, so the blank page is recognized by the view's current
                // URL.
                if (BLANK.equals(view.getUrl())) return;
                callbacks.onTitleReceived(view, title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                callbacks.onReceivedIcon(view, icon);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                callbacks.onShowCustomView(BrowserWebView.this, view, callback);
            }

            @Override
            public void onHideCustomView() {
                callbacks.onHideCustomView(BrowserWebView.this);
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The name is guessed from Content-Disposition, the URL and the MIME type. Its
                // extension, lowercased, is the type passed on, and it may be empty when the name
                // has none.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                String type = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase();
                // The length is narrowed to int, so sizes beyond int range do not keep their
                // value; the current page URL goes as the referrer.
                callbacks.onFileDownload(type, url, fileName, (int) contentLength, getUrl());
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                HitTestResult hit = getHitTestResult();
                int type = hit.getType();
                // Only images and links consume the long press and report their URL from getExtra.
                // Any other target returns false, so the view's own long-press handling goes on.
                if (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_ANCHOR_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    callbacks.onShowResources(hit.getExtra());
                    return true;
                }
                return false;
            }
        });
    }

    public String getReferrer() {
        return referrer;
    }

    public boolean isStar() {
        return star;
    }

    public void set_Star(boolean b) {
        star = b;
    }

    public boolean isFinishLoaded() {
        return finishLoaded;
    }

    public void set_finishloaded(boolean b) {
        finishLoaded = b;
    }

    /**
     * Returns the stored value rather than the WebView's own, so setProgress can reset it for the
     * tab.
     */
    @Override
    public int getProgress() {
        return progress;
    }

    public void setProgress(int p) {
        progress = p;
    }

    public void set_Title(String t) {
        title = t;
    }

    public boolean hasWebsiteIcon() {
        return websiteIcon;
    }

    public void set_website_icon(boolean b) {
        websiteIcon = b;
    }

    public Bitmap get_bitmap() {
        return bitmap;
    }

    public void set_bitmap(Bitmap b) {
        bitmap = b;
    }

    /**
     * The custom view and its callback are stored only through these setters; the chrome client
     * above forwards them to the callbacks without keeping them.
     */
    public WebChromeClient.CustomViewCallback getCallback() {
        return customViewCallback;
    }

    public void setCallback(WebChromeClient.CustomViewCallback callback) {
        customViewCallback = callback;
    }

    public View get_view() {
        return customView;
    }

    public void set_view(View v) {
        customView = v;
    }

    public boolean isHideCustomView() {
        return hideCustomView;
    }

    public void setHave_hide_customview(boolean b) {
        hideCustomView = b;
    }
}
