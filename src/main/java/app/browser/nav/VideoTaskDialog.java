package app.browser.nav;

import android.app.Activity;

/** The dialog of an unfinished video or HLS download. */
public class VideoTaskDialog extends TaskDialog {
    public VideoTaskDialog(Activity activity) {
        super(activity, true);
    }
}
