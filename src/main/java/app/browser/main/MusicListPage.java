package app.browser.main;

import app.browser.nav.MusicPlayerDialog;
import app.settings.ScanResult;
import app.ui.SlidingFlipper;
import app.util.ActionCallback;
import eddy.browser.lionpro.R;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask;
import lion.CLActivity;

/** The store's music: a tapped song plays in the music player, which shows. */
public class MusicListPage extends FileGroupView {
    private final MusicPlayerDialog playerDialog;

    public MusicListPage(CLActivity activity, SlidingFlipper host, ActionCallback onDeleted) {
        // Deleted songs leave the playlist as the store changes (DataStoreHolder refreshes the player).
        super(activity, host, activity.getString(R.string.store_music), onDeleted);
        playerDialog = new MusicPlayerDialog(activity);
    }

    public void setTaskInfo(ScanResult music) {
        setFileGroup(music);
    }

    @Override
    protected void open(DownloadTask.DownloadTaskInfo song) {
        DataStoreHolder.getPlayer().play(song);
        playerDialog.show();
    }
}
