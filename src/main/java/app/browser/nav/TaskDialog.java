/*
 * Builds its views once in the constructor and binds a task later through setTask, which refreshes
 * at once; until then update does nothing. From onStart a self-rescheduling runnable on the
 * handler calls update every 500 ms, and onStop removes it from the queue. update both fills the
 * views and decides whether the dialog should still be open, and the buttons act on whatever task
 * is bound when they are clicked.
 */
package app.browser.nav;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralia.lionpro.views.ProgressBar;

import eddy.browser.lionpro.R;

import app.util.ViewFactory;
import app.util.ViewUtils;

import hls.download.DataStoreHolder;
import hls.download.DownloadTask;
import hls.download.DownloadWorker;

import lion.FileUtils2;

/**
 * Base of the dialogs the download panel opens on an unfinished task row: the task's name, size,
 * speed and progress, read again every 500 ms while it shows, with Pause while the worker runs,
 * Delete, and for media Play, which opens the source. It closes itself once the task is finished.
 * Resuming stays with the row's download button, which keeps the Wi-Fi-only setting.
 */
class TaskDialog extends Dialog {
    private final Activity activity;
    private DownloadTask.DownloadTaskInfo task;
    private final TextView nameText;
    private final TextView sizeText;
    private final ProgressBar progressBar;
    private final ImageView pauseButton;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * dialog.
     */
    private final Handler handler = new Handler();
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, 500);
        }
    };

    TaskDialog(Activity activity, boolean playable) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = ViewFactory.createLinearLayout(activity, null, LinearLayout.VERTICAL, null);
        content.setMinimumWidth(ViewUtils.dp(280));
        content.setPadding(ViewUtils.dp(16), ViewUtils.dp(16), ViewUtils.dp(16), ViewUtils.dp(8));
        nameText = ViewFactory.createTextView(activity, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), "", 0xFFFFFFFF, 15, null);
        nameText.setSingleLine();
        content.addView(nameText);
        sizeText = ViewFactory.createTextView(activity, ViewUtils.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, ViewUtils.dp(8), 0, ViewUtils.dp(8)), "", 0xFFAAAAAA, 13, null);
        content.addView(sizeText);
        progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp(3)));
        content.addView(progressBar);
        LinearLayout buttons = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp(48)), LinearLayout.HORIZONTAL, null);
        content.addView(buttons);
        // playable adds a Play button before Pause and Delete; each button has width 0 and weight
        // 1, so the visible ones split the row evenly.
        if (playable) {
            buttons.addView(button(R.mipmap.play_normal, R.mipmap.play_press, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // task.url is handed to openFile as the source; any failure is logged and
                        // the dialog stays open.
                        FileUtils2.openFile(TaskDialog.this.activity, task.url);
                    } catch (Exception ex) {
                        ViewUtils.logError("open error:" + ex.toString(), ex);
                    }
                }
            }));
        }
        pauseButton = button(R.mipmap.pause_normal, R.mipmap.pause_press, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a worker; update hides this button unless the worker
                // reports status 5001.
                if (task.worker != null) task.worker.pause();
            }
        });
        buttons.addView(pauseButton);
        buttons.addView(button(R.mipmap.delete_normal, R.mipmap.delete_press, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right away rather than waiting for the next refresh to notice
                // the task is gone.
                DataStoreHolder.removeTask(task);
                dismiss();
            }
        }));
        setContentView(content);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF2C2C2C));
    }

    private ImageView button(int normal, int pressed, View.OnClickListener listener) {
        ImageView b = ViewFactory.createImageView(activity, ViewUtils.weightParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1), ViewUtils.pressedDrawable(activity, normal, pressed), listener);
        b.setScaleType(ImageView.ScaleType.CENTER);
        return b;
    }

    public void setTask(DownloadTask.DownloadTaskInfo task) {
        this.task = task;
        update();
    }

    public DownloadTask.DownloadTaskInfo getTask() {
        return task;
    }

    /** HLS shows only what is downloaded, other types downloaded/size, and the speed while running. */
    private void update() {
        // Guards calls from refresh or setTask before a task is bound.
        if (task == null) return;
        DownloadWorker w = task.worker;
        // A completed task, or a worker with status 5003, closes the dialog instead of drawing it.
        if (task.completed || w != null && w.getStatus() == 5003) {
            dismiss();
            return;
        }
        nameText.setText(task.title == null ? task.fileName : task.title);
        // Without a worker the downloaded figure is 0. The '/total' part is added for every type
        // but 8000, and the speed only while the status is 5001.
        String size = FileUtils2.formatSize(w == null ? 0 : w.getDownloaded());
        if (task.type != 8000) size += "/" + FileUtils2.formatSize(task.size);
        boolean running = w != null && w.getStatus() == 5001;
        if (running) size += "   " + FileUtils2.formatSize(w.getSpeed()) + "/S";
        sizeText.setText(size);
        // Percent from the task's byte counts, e.g. 250 of 1000 gives 25; a zero total shows 0
        // instead of dividing by zero.
        progressBar.setProgress(task.totalBytes == 0 ? 0 : (int) (task.downloadedBytes * 100 / task.totalBytes));
        // GONE rather than INVISIBLE, so a hidden Pause gives its share of the row to the other
        // buttons.
        pauseButton.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting the refresh here rather than in setTask ties polling to the dialog being shown.
        handler.post(refresh);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(refresh);
    }
}
