package app.browser.main;

import java.io.File;
import java.util.ArrayList;

import app.settings.ScanResult;
import app.ui.SlidingFlipper;
import app.util.ActionCallback;
import eddy.browser.lionpro.R;
import hls.download.DownloadTask;
import lion.CLActivity;

/**
 * The store's pictures: the files of the picture folders, listed as items; a tapped one opens
 * in the app for its type.
 */
public class PictureListPage extends FileGroupView {
    public PictureListPage(CLActivity activity, SlidingFlipper host, ActionCallback onDeleted) {
        this(activity, host, activity.getString(R.string.store_image), onDeleted);
    }

    protected PictureListPage(CLActivity activity, SlidingFlipper host, String title, ActionCallback onDeleted) {
        super(activity, host, title, onDeleted);
    }

    /** The store counts pictures as files; the list shows, deletes and opens items. */
    public void setTaskInfo(ScanResult pictures) {
        if (pictures.items == null) {
            pictures.items = new ArrayList<>();
            for (File f : pictures.files) {
                DownloadTask.DownloadTaskInfo item = new DownloadTask.DownloadTaskInfo();
                item.path = f.getPath();
                item.fileName = f.getName();
                item.size = f.length();
                item.completed = true;
                pictures.items.add(item);
            }
        }
        setFileGroup(pictures);
    }
}
