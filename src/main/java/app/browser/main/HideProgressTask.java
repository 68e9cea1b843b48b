package app.browser.main;

import android.view.View;

/** Hides the progress bar after a short delay. */
class HideProgressTask implements Runnable {

    private final WebViewCallbacks cb;

    HideProgressTask(WebViewCallbacks callbacks) {
        this.cb = callbacks;
    }

    @Override
    public void run() {
        // Hides the bar whenever it runs, even if another load started during the delay.
        cb.browser.progressBar.setVisibility(View.GONE);
    }
}
