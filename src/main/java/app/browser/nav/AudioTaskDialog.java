package app.browser.nav;

import android.app.Activity;

/** The dialog of an unfinished audio download. */
public class AudioTaskDialog extends TaskDialog {
    public AudioTaskDialog(Activity activity) {
        super(activity, true);
    }
}
