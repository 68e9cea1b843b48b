package app.browser.nav;

import android.app.Activity;

/** The dialog of an unfinished download of an APK, a document or another file. */
public class NoteDialog extends TaskDialog {
    public NoteDialog(Activity activity) {
        super(activity, false);
    }
}
