/*
 * Lists the APK files of a scan result in a FileGroupView page and, on a tap, hands the file's
 * path to the installer along with the page's activity.
 */
package app.browser.main;

import app.settings.ScanResult;
import app.ui.SlidingFlipper;
import app.util.ActionCallback;
import eddy.browser.lionpro.R;
import hls.download.DownloadTask;
import lion.CLActivity;
import lion.FileUtils2;

/** The store's APKs: a tapped one is offered for installing. */
public class ApkListPage extends FileGroupView {
    /**
     * Kept from the constructor because open needs the activity itself, not only the view's
     * context.
     */
    private final CLActivity activity;

    public ApkListPage(CLActivity activity, SlidingFlipper host, ActionCallback onDeleted) {
        super(activity, host, activity.getString(R.string.store_apk), onDeleted);
        this.activity = activity;
    }

    public void setTaskInfo(ScanResult apks) {
        setFileGroup(apks);
    }

    @Override
    protected void open(DownloadTask.DownloadTaskInfo apk) {
        FileUtils2.installApk(activity, apk.path);
    }
}
