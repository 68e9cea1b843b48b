/*
 * Lists GIFs as a picture page and, on a tap, opens a full-screen dialog with a carousel over
 * every GIF of the last scan result, starting at the tapped one. setTaskInfo must run before any
 * tap, since open reads the result it keeps.
 */
package app.browser.main;

import android.app.Dialog;

import java.util.ArrayList;

import app.settings.ScanResult;
import app.ui.GifCarousel;
import app.ui.SlidingFlipper;
import app.util.ActionCallback;
import eddy.browser.lionpro.R;
import hls.download.DownloadTask;
import lion.CLActivity;

/** The store's GIFs: a tapped one plays full screen in the carousel of all of them. */
public class GifListPage extends PictureListPage {
    private ScanResult gifs;

    public GifListPage(CLActivity activity, SlidingFlipper host, ActionCallback onDeleted) {
        super(activity, host, activity.getString(R.string.store_gif), onDeleted);
    }

    @Override
    public void setTaskInfo(ScanResult gifs) {
        this.gifs = gifs;
        super.setTaskInfo(gifs);
    }

    @Override
    protected void open(DownloadTask.DownloadTaskInfo gif) {
        ArrayList<String> paths = new ArrayList<>();
        for (DownloadTask.DownloadTaskInfo item : gifs.items)
            paths.add(item.path);
        GifCarousel carousel = new GifCarousel(getContext());
        // The start index is the tapped GIF's position among the paths: with paths a, b and c and
        // b tapped, the carousel starts at 1.
        carousel.setGifs(paths, paths.indexOf(gif.path));
        Dialog viewer = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        viewer.setContentView(carousel);
        viewer.show();
    }
}
