/*
 * Exposes performAction to page scripts through @JavascriptInterface, logging each action string
 * and then handing it to the listener given at construction.
 */
package app.ads;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavascriptBridge {

    private ActionListener listener;

    public JavascriptBridge(ActionListener actionListener) {
        this.listener = actionListener;
    }

    @JavascriptInterface
    public void performAction(String event) {
        Log.d("JavascriptBridge", "actionClicked(" + event + ")");
        // A null listener from the constructor makes this call throw NullPointerException.
        listener.onAction(event);
    }

    public interface ActionListener {

        public void onAction(String action);
    }
}
