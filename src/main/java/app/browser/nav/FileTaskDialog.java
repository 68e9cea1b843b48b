package app.browser.nav;

import android.app.Activity;

/** The dialog of an unfinished download of an APK, a document or another file. */
public class FileTaskDialog extends TaskDialog {
    public FileTaskDialog(Activity activity) {
        super(activity, false);
    }
}
