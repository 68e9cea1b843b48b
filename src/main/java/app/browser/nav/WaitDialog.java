package app.browser.nav;

import android.app.Activity;

/** The dialog of an unfinished audio download. */
public class WaitDialog extends TaskDialog {
    public WaitDialog(Activity activity) {
        super(activity, true);
    }
}
