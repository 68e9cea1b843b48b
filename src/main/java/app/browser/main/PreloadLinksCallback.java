package app.browser.main;

import android.text.TextUtils;
import android.webkit.ValueCallback;

/**
 * Receives the JSON array returned by the injected grab() script — each element is a preloaded link URL.
 */
class PreloadLinksCallback implements ValueCallback<String> {

    private final WebViewCallbacks cb;

    PreloadLinksCallback(WebViewCallbacks callbacks) {
        this.cb = callbacks;
    }

    @Override
    public void onReceiveValue(String value) {
        // value is the script result encoded as JSON. An empty array fails the prefix check.
        if (TextUtils.isEmpty(value)) return;
        if (!value.startsWith("[\"") || !value.endsWith("\"]")) return;
        if (value.length() <= 2) return;

        // Strips the outer bracket and quote, then splits on quote-comma-quote. Example: ["a","b"]
        // gives a and b.
        String[] links = value.substring(2, value.length() - 2).split("\",\"");
        for (String link : links) {
            cb.startSniffedDownload(cb.browser.webView.getTitle(), link, cb.browser.webView.getUrl());
        }
    }
}
