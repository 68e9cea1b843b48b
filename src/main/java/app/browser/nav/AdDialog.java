package app.browser.nav;

import android.app.Activity;

/** The dialog of an unfinished video or HLS download. */
public class AdDialog extends TaskDialog {
    public AdDialog(Activity activity) {
        super(activity, true);
    }
}
