/*
 * Posted as event 30002 on "group_web_video" when the foreground view hides its custom view. When
 * run, it ends the stored Chrome callback and clears it, so a second run does nothing.
 */
package app.browser.main;

import app.util.ActionCallback;
import app.util.ViewUtils;

/** Custom view hide callback — forwards from EventBus into Chrome's callback. */
class CustomViewHideCallback implements ActionCallback {

    private final WebViewCallbacks cb;

    CustomViewHideCallback(WebViewCallbacks callbacks) {
        this.cb = callbacks;
    }

    @Override
    public void onAction() {
        if( cb.browser.customViewCallback != null) {
            ViewUtils.log("Rowan on_hide_customview 4");
            cb.browser.customViewCallback.onCustomViewHidden();
            cb.browser.customViewCallback = null;
        }
    }
}
