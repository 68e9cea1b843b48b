/*
 * Checks that a BrowserWebView passes its web client, chrome client and download listener events
 * on to the WebCallbacks it was built with, while keeping the started URL as its referrer and the
 * last progress value. A dynamic proxy plays the callbacks and records each call as the method
 * name plus its arguments, so the order and content of the calls can be compared as strings.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Page-load feedback (B4) and file downloads from a page (B12) reach the browser's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class BrowserWebViewTest {

    @Test
    public void pageEventsReachTheCallbacksAndStayOnTheTab() {
        final ArrayList<String> calls = new ArrayList<>();
        // The proxy answers each boolean-returning callback with true and every other callback
        // with null, because returning null from a method with a primitive boolean result would
        // throw on unboxing.
        BrowserWebView.WebCallbacks callbacks = (BrowserWebView.WebCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BrowserWebView.WebCallbacks.class}, (p, m, args) -> {
                    // The argument array is cloned before the tab is swapped for the word view, so
                    // the printed record does not depend on the tab's toString.
                    Object[] shown = args.clone();
                    for (int i = 0; i < shown.length; i++) {
                        if (shown[i] instanceof BrowserWebView) shown[i] = "view";
                    }
                    calls.add(m.getName() + Arrays.toString(shown));
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        BrowserWebView tab = new BrowserWebView(Robolectric.buildActivity(Activity.class).get(), callbacks);
        ShadowWebView shadow = shadowOf(tab);

        // The shadow exposes the clients the tab installed on itself, so calling them directly
        // stands in for the engine loading a page.
        shadow.getWebViewClient().onPageStarted(tab, "https://example.com/a", null);
        shadow.getWebChromeClient().onProgressChanged(tab, 40);
        // The expected record shows the callback receiving the lower-case kind apk even though the
        // URL and name are upper case, the name taken from the Content-Disposition, the length
        // 2048 and a trailing null.
        shadow.getDownloadListener().onDownloadStart("https://example.com/files/App.APK", "UA",
                "attachment; filename=\"App.APK\"", "application/vnd.android.package-archive", 2048);

        assertEquals("https://example.com/a", tab.getReferrer());
        assertEquals(40, tab.getProgress());
        assertEquals(Arrays.asList(
                "onPageStarted[view, https://example.com/a, null]",
                "onProgressChanged[view, 40]",
                "onFileDownload[apk, https://example.com/files/App.APK, App.APK, 2048, null]"), calls);
    }
}
