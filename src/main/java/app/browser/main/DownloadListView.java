/*
 * Runs a side panel with two modes, switched by setMode: a list of download tasks and a list of
 * browser windows. The task list mirrors each snapshot that DataStoreHolder sends to taskListener,
 * copied into the tasks field on the UI thread. Each task's viewType picks a card, spacer or row
 * view, and every worker is given taskActionListener so that progress and status events redraw the
 * bound row. Card taps can open a download-options dialog whose choices start the task at once,
 * after a free try or after an ad; the ad paths store pendingRewardKey before the ad is shown so
 * that onInput can find the task again. The window list edits the windows list in place and
 * reports new, select and delete actions as EventBus events 50004, 50005 and 50003.
 */
package app.browser.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralia.lionpro.primary.AdManager;
import com.garralia.lionpro.primary.LookVideo;
import com.garralia.lionpro.views.KProgressHUD.KProgressHUD;
import com.garralia.lionpro.views.ProgressBar;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import app.settings.AppSettings;
import app.settings.FileItem;

import app.browser.nav.VideoTaskDialog;
import app.browser.nav.DividerItemDecoration;
import app.browser.nav.HeaderFooterAdapter;
import app.browser.nav.HeaderFooterRecyclerView;
import app.browser.nav.FileTaskDialog;
import app.browser.nav.DownloadPanelButton;
import app.browser.nav.AudioTaskDialog;

import app.util.Codes;

import eddy.browser.lionpro.R;

import gp.BillingActivity;

import hls.download.DataStoreHolder;
import hls.download.DownloadTask;
import hls.download.DownloadWorker;
import hls.download.MusicPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import lion.FileUtils2;

import app.util.ActionCallback;
import app.util.ChoiceCallback;
import app.util.ConfirmCallback;
import app.util.DialogUtils;
import app.util.EventBus;
import app.util.InputCallback;
import app.util.ToastUtils;
import app.util.ViewFactory;
import app.util.ViewUtils;

/**
 * Implements InputCallback so ad results arrive through onInput and onError, and the reward
 * listener so they arrive through onUserEarnedReward; all three drive the task-start and
 * wait-spinner logic below.
 */
public class DownloadListView extends LinearLayout implements InputCallback<Integer>, OnUserEarnedRewardListener {
    private HeaderFooterRecyclerView taskList;
    private HeaderFooterRecyclerView windowList;
    private Activity activity;
    Handler uiHandler;
    private ImageView topIcon;


    private TextView emptyCompletedText;
    private TextView emptyTaskText;
    private HeaderFooterAdapter taskAdapter;
    private WindowAdapter windowAdapter;

    private DownloadPanelButton progressCallback;
    /**
     * UI-side copy of the store's task list, replaced wholesale in taskListener. The adapter,
     * indexOfTask, renameListener and onInput all read it by position, so a position holds only
     * until the next snapshot arrives.
     */
    private ArrayList<DownloadTask.DownloadTaskInfo> tasks=new ArrayList<>();
    /**
     * Window entries in display order. setWindows fills it, and the new, select and delete
     * handlers change it directly; the title count and WindowAdapter read it.
     */
    private ArrayList<app.settings.FileItem> windows ;
    /**
     * The selected window entry. setWindows, newWindowClick, selectClick and bindWindow all
     * reassign it, and bindWindow does so whenever it binds a selected entry, so a rebind after
     * notifyDataSetChanged points it at the bound selected item.
     */
    private FileItem currentWindow;
    private AudioTaskDialog promptDialogWait;
    private VideoTaskDialog promptDialogAd;
    private FileTaskDialog promptDialogNote;
    LinearLayout taskContainer;
    private TextView titleText;
    /**
     * Set on detach and cleared on attach. The row-refresh loops in taskActionListener test it so
     * they stop walking taskList while the panel is off screen, and onAttachedToWindow uses it to
     * know the store listener must be added back.
     */
    private boolean detached = false;
    LinearLayout windowContainer;
    /**
     * A value of 1 shows the window list and any other value shows the task list; get_state reads
     * it back.
     */
    private int mode  = 0;
    private ImageView clearIcon;
    /**
     * Id of the task a rewarded ad was shown for. It is written just before the ad is shown and
     * handed to onInput as data when the reward is earned.
     */
    private String pendingRewardKey;
    /**
     * Bound to the looper of the thread that builds the view; scheduleTimeout and cancelTimeout
     * post and remove timeoutRunnable on it.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Hides the wait spinner when no ad callback has cleared it within the 6000 ms set in
     * scheduleTimeout. It locks the same list as onInput, so the two do not interleave.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtils.log("Eddy show ad timeout");
            synchronized (tasks) {
                timeoutHandler.removeCallbacks(this);
                hideWait();
            }
        }
    };
    /**
     * Set to the card's task while the options dialog is built, and cleared at the start of each
     * showDownloadDialog call.
     */
    private DownloadTask.DownloadTaskInfo pendingTask;
    private KProgressHUD progressHud;
    /**
     * buildLayout runs before AdManager.setAdListener is given this view, so taskAdapter, the
     * lists and the three dialogs already exist by then.
     */
    public DownloadListView(Activity activity, DownloadPanelButton callback){
        super(activity);
        this.activity=activity;
        // Bound to the looper of the thread running the constructor; list and view updates from
        // the store, worker and ad callbacks are posted through it.
        uiHandler=new Handler();
        this.progressCallback=callback;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(0xFF2C2C2C);
        setClickable(true);
        setOrientation(VERTICAL);
        setPadding(ViewUtils.dp(2), 0, 0, 0);
        buildLayout();
        AdManager.setAdListener(this);
    }
    /**
     * Builds two stacked containers, the task section and the window section, of which only one is
     * visible at a time. The window section starts GONE, which matches mode 0.
     */
    private void buildLayout(){
        taskContainer=new LinearLayout(activity);
        taskContainer.setOrientation(VERTICAL);
        taskContainer.setLayoutParams(ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        addView(taskContainer);
            //标题栏
        FrameLayout header=new FrameLayout(activity);
        header.setLayoutParams(ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp(36)));
        taskContainer.addView(header);
        TextView title=ViewFactory.createText(activity, ViewUtils.gravityParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
                activity.getResources().getString(R.string.dl_list), 0xFFA1A1A1, 16, null);
        header.addView(title);
        header.addView(ViewFactory.createDivider(activity, ViewUtils.gravityParams(ViewGroup.LayoutParams.MATCH_PARENT, 1,
                Gravity.BOTTOM), 0xFF2F2F2F));
        // taskListener drives its visibility: it is hidden when a snapshot has no viewType 3 row
        // and shown otherwise.
        clearIcon=ViewFactory.createImageButton(activity, ViewUtils.gravityParams(ViewUtils.dp(60), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT), null, clearClick);
        clearIcon.setImageDrawable(ViewUtils.pressedDrawable(activity, R.mipmap.icon_clear_normal, R.mipmap.icon_clear_click));
        clearIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.addView(clearIcon);
        emptyCompletedText=ViewFactory.createText(activity, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                activity.getResources().getString(R.string.tip_no_confirm_dl), 0xFF505050, 15, null);
        emptyCompletedText.setGravity(Gravity.CENTER);
        emptyCompletedText.setPadding(0, ViewUtils.dp(9), 0, ViewUtils.dp(9));
        emptyTaskText=ViewFactory.createText(activity, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                activity.getResources().getString(R.string.tip_no_dl), 0xFF505050, 15, null);
        emptyTaskText.setGravity(Gravity.CENTER);
        emptyTaskText.setPadding(0, ViewUtils.dp(9), 0, ViewUtils.dp(9));
        taskList=new HeaderFooterRecyclerView(activity);
        taskList.setLayoutParams(ViewUtils.weightParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        taskList.setBackgroundColor(0xFF222222);
        taskList.addItemDecoration(new DividerItemDecoration(0, new ColorDrawable(0xFF2F2F2F), 1));
        taskList.setOverScrollMode(OVER_SCROLL_NEVER);
        // The two placeholder views are attached here and removed again right after setAdapter, so
        // the list starts with neither; taskListener adds each one back only while its section is
        // empty.
        taskList.addHeaderView(emptyCompletedText);
        taskList.addFooterView(emptyTaskText);
        TaskAdapter adapter = new TaskAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        taskList.setLayoutManager(layoutManager);
        // HeaderFooterAdapter wraps TaskAdapter so the placeholder header and footer can sit
        // around the task rows; list refreshes are sent to this wrapper, not to the inner adapter.
        taskAdapter = new HeaderFooterAdapter(adapter);
        taskList.setAdapter(taskAdapter);
        taskList.removeHeaderView(emptyCompletedText);
        taskList.removeFooterView(emptyTaskText);
        taskContainer.addView(taskList);
        // The store listener is registered once per construction. onAttachedToWindow adds it again
        // only after onDetachedFromWindow has removed it, so the first attach does not register it
        // a second time.
        DataStoreHolder.addListener(taskListener);
        // One dialog of each kind is shared by all rows. itemClick picks one by task type, and
        // onStopped dismisses it only while it is showing the stopped task.
        promptDialogAd=new VideoTaskDialog(activity);
        promptDialogWait=new AudioTaskDialog(activity);
        promptDialogNote = new FileTaskDialog(activity);
        // 多窗口界面
        windowContainer=new LinearLayout(activity);
        windowContainer.setVisibility(GONE);
        windowContainer.setOrientation(VERTICAL);
        windowContainer.setLayoutParams(ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        addView(windowContainer);
        FrameLayout header1=new FrameLayout(activity);
        header1.setLayoutParams(ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp(36)));
        windowContainer.addView(header1);
        titleText=ViewFactory.createText(activity, ViewUtils.gravityParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
                activity.getResources().getString(R.string.multiwin_open_win), 0xFFA1A1A1, 16, null);
        header1.addView(titleText);
        header1.addView(ViewFactory.createDivider(activity, ViewUtils.gravityParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM),
                0xFF2F2F2F));
        windowList = new HeaderFooterRecyclerView(activity);
        windowList.setLayoutParams(ViewUtils.weightParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        windowList.setBackgroundColor(0xFF222222);
        windowList.addItemDecoration(new DividerItemDecoration(0, new ColorDrawable(0xFF2F2F2F), 1));
        windowList.setLayoutManager(new LinearLayoutManager(activity));
        windowAdapter = new WindowAdapter();
        windowList.setAdapter(windowAdapter);
        // windows is created before refreshWindowTitle reads its size, so the first title is
        // formatted with the count "0".
        windows = new  ArrayList<FileItem>(10);
        refreshWindowTitle();
        windowContainer.addView(windowList);
        TextView windowButton = ViewFactory.createClickText(activity, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp(36)),
                Gravity.CENTER, activity.getResources().getString(R.string.multiwin_new_win), 0xFF007AFF, 16, newWindowClick);
        windowButton.setOnClickListener(newWindowClick);
        windowContainer.addView(windowButton);
    }

    /**
     * Formats the window count as a string into the title resource; with three windows the
     * argument is "3". It has to run after every change to windows to keep the header in step.
     */
    private void refreshWindowTitle(){
        titleText.setText(String.format(activity.getResources().getString(R.string.multiwin_open_win), windows.size()+""));
    }
    /** The browser's tabs, in order, with the foreground one selected. */
    public void setWindows(ArrayList<FileItem> tabs) {
        // Refills the existing list with the given tabs, keeping their order.
        windows.clear();
        windows.addAll(tabs);
        // If several tabs are marked selected, the last one wins; if none is, currentWindow keeps
        // its earlier value.
        for (FileItem tab : tabs) {
            if (tab.selected) currentWindow = tab;
        }
        refreshWindowTitle();
        windowAdapter.notifyDataSetChanged();
    }
    /**
     * Any mode other than 1 shows the task list, so 0 and 2 behave the same.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 1) {
            windowContainer.setVisibility(VISIBLE);
            taskContainer.setVisibility(GONE);
        } else {
            windowContainer.setVisibility(GONE);
            taskContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Creates an entry for the home-page URL, stored in sizeText, and inserts it after the
     * selected entry. With [A, B, C] and B selected, select_index is 1, which is below 2, so the
     * entry goes in at 2. With C selected, 2 is not below 2, so the entry is appended and the list
     * scrolls to it. A currentWindow missing from the list gives -1, which inserts at 0 unless the
     * list is empty. The event carries the old selected index.
     */
    View.OnClickListener newWindowClick=new OnClickListener(){
        @Override
        public void onClick(View v){
            String url = AppSettings.getInstance().getMainPage();
            FileItem t = new FileItem();
            t.sizeText = url;
            int select_index = windows.indexOf(currentWindow);
            if (select_index < windows.size() - 1) {
                windows.add(select_index + 1, t);
            } else {
                windows.add(t);
                windowList.getLayoutManager().scrollToPosition(windows.size() - 1);
            }
            t.selected = true;
            // The previous entry loses its flag so it redraws as unselected when the adapter
            // rebinds.
            if (currentWindow != null) currentWindow.selected = false;
            currentWindow = t;
            refreshWindowTitle();
            windowAdapter.notifyDataSetChanged();
            EventBus.instance().post("group_win_event", 50004, select_index);
        }
    };
    /**
     * Asks for confirmation before calling DataStoreHolder.clearCompleted; cancelling does
     * nothing, since onResult is empty.
     */
    private View.OnClickListener clearClick=new OnClickListener(){
        @Override
        public void onClick(View v){
            DialogUtils.confirm(activity, activity.getResources().getString(R.string.tip_clear_completed), new ConfirmCallback() {
                @Override
                public void onConfirm() {

                    DataStoreHolder.clearCompleted();

                }

                @Override
                public void onResult(int requestCode, String message) {

                }
            }).show();}
    };

    /**
     * Handles event 40001 with args[0] as the task id and args[1] as the new title. Only viewType
     * 3 rows are matched, by equals, and the scan stops at the first hit. The title is changed on
     * the calling thread, while the redraw is posted to uiHandler.
     */
    private EventBus.UiEventListener renameListener=new EventBus.UiEventListener() {

        @Override
        public void onEvent(int event, Object... args) {
            if (event == 40001) {
                if (tasks == null) return;
                String ident = (String) args[0];
                String name = (String) args[1];
                ViewUtils.log("rename ident:" + ident + "  name:" + name);
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadTask.DownloadTaskInfo t = tasks.get(i);
                    if (t.viewType == 3) {
                        if (t.id.equals(ident)) {
                            t.title = name;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    taskList.requestLayout();
                                    taskAdapter.notifyDataSetChanged();
                                }
                            }
                            );
                            break;
                        }
                    }
                }
            }
        }
    };
    private DataStoreHolder.TaskListener taskListener=new DataStoreHolder.TaskListener() {
        @Override
        public void onTasksUpdated(CopyOnWriteArrayList<DownloadTask.DownloadTaskInfo> tasks) {
            // The snapshot is copied into the field on the UI thread, so the adapter reads that
            // copy and not the store's list.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tasks == null) return;
                    // Inside run, tasks names the parameter, which shadows the field, so this
                    // block locks the list handed in by the store; the field is reached through
                    // DownloadListView.this.
                    synchronized (tasks) {
                        if (DownloadListView.this.tasks != null) {
                            DownloadListView.this.tasks.clear();
                        } else {
                            DownloadListView.this.tasks = new ArrayList<>();
                        }
                        DownloadListView.this.tasks.addAll(tasks);
                        boolean hasTask = false;
                        boolean hasCard = false;
                        int completedCount = 0;
                        // One pass counts viewType 1 entries for the badge, notes whether any
                        // viewType 3 entry exists, and hooks up workers. For view types [1, 1, 2,
                        // 3], completedCount ends at 2 and both flags end true.
                        for (int i = 0; i < DownloadListView.this.tasks.size(); i++) {
                            DownloadTask.DownloadTaskInfo t = DownloadListView.this.tasks.get(i);
                            if (t.viewType == 1) {
                                if (!hasCard) {
                                    hasCard = true;
                                }
                                completedCount++;
                            } else if (t.viewType == 3) {
                                if (!hasTask) {
                                    hasTask = true;
                                }
                            }
                            // A worker whose listener is missing or different is given
                            // taskActionListener, so events from workers created elsewhere still
                            // reach this panel.
                            DownloadWorker w = t.worker;
                            if (w != null) {
                                if (w.getListener() != null) {
                                    if (t.worker.getListener() != taskActionListener)
                                        t.worker.setListener(taskActionListener);
                                } else {
                                    t.worker.setListener(taskActionListener);
                                }
                            }
                        }

                        // The header placeholder is added only when no header is present, so
                        // repeated snapshots with no viewType 1 entry do not stack copies.
                        if (!hasCard) {
                            if (taskList.getHeaderViewsCount() == 0)
                                taskList.addHeaderView(emptyCompletedText);
                        } else {
                            taskList.removeHeaderView(emptyCompletedText);
                        }

                        // With no viewType 3 entry, the footer placeholder is shown and clearIcon
                        // is hidden; the footer count check keeps it from being added twice.
                        if (!hasTask) {
                            if (taskList.getFooterViewsCount() == 0) taskList.addFooterView(emptyTaskText);
                            clearIcon.setVisibility(GONE);
                        } else {
                            clearIcon.setVisibility(VISIBLE);
                            taskList.removeFooterView(emptyTaskText);
                        }
                        // The panel button receives the number of viewType 1 entries counted
                        // above.
                        progressCallback.onCountChanged(completedCount);

                        // requestLayout goes with the data refresh so the header and footer added
                        // or removed above are laid out again.
                        taskList.requestLayout();
                        taskAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };
    /**
     * When Wi-Fi-only is set, having no active network stops with an alert, and a non-Wi-Fi
     * network needs confirmation first. prepareTask is expected to give the task a worker. On
     * either path, a missing worker shows a failure toast.
     */
    public void startTaskDownload(DownloadTask.DownloadTaskInfo task) {
        if (app.settings.AppSettings.getInstance().isOnlyWifi()) {
            ConnectivityManager cManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cManager.getActiveNetworkInfo();
            if (null == nInfo) {
                DialogUtils.alert(activity, activity.getResources().getString(R.string.tip_network_error)).show();
                return;
            }
            if (nInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                DialogUtils.confirm(activity, activity.getResources().getString(R.string.tip_only_wifi), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DataStoreHolder.prepareTask(task);
                                if (task.worker != null) {
                                    task.worker.setListener(taskActionListener);
                                } else {
                                    ToastUtils.show(activity, activity.getResources().getString(R.string.tip_operation_fail), false);
                                }
                            }

                        });
                    }

                    @Override
                    public void onResult(int requestCode, String message) {

                    }
                }).show();
                return;
            }
        }
        // Both paths post the prepare step to uiHandler, so prepareTask runs after the current
        // callback returns rather than inside it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DataStoreHolder.prepareTask(task);
                if (task.worker != null) {
                    task.worker.setListener(taskActionListener);
                } else {
                    ToastUtils.show(activity, activity.getResources().getString(R.string.tip_operation_fail), false);
                }
            }
        });

    }
    /**
     * Returns the position of the first task whose key is the same String instance as ident, since
     * == is used. pendingRewardKey was taken from task.id, so it matches its own task. The result
     * is -1 when the list is empty or nothing matches. For keys [a, b, c], b gives 1.
     */
    public int indexOfTask(String ident) {
        int i = -1;
        for (DownloadTask.DownloadTaskInfo t : tasks) {
            if (t.id == ident) {
                i++;
                return i;
            } else i++;
        }
        return -1;

    }
    /**
     * One listener is shared by every worker in the list. Its callbacks move their UI work onto
     * uiHandler; only onStopped's removal runs on a new thread instead.
     */
    DownloadWorker.TaskActionListener taskActionListener=new DownloadWorker.TaskActionListener() {
        @Override
        public void onProgress(final DownloadTask.DownloadTaskInfo task, long downloadedBytes, float kbps) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only rows attached to taskList are refreshed, matched by object identity; a
                    // row scrolled off screen shows the new values when the adapter binds it
                    // again.
                    for (int i = 0; !detached && i < taskList.getChildCount(); i++) {
                        View child = taskList.getChildAt(i);
                        if (child instanceof TaskItemView) {
                            TaskItemView v = (TaskItemView) child;
                            if (v.task == null) continue;
                            if (v.task == task) {
                                v.bindTask(task);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final DownloadTask.DownloadTaskInfo task, final int errorCode) {
            // The error code and fileName are shown as they are.
            uiHandler.post(() -> ToastUtils.show(activity, "error:" + errorCode + "  " + task.fileName, false));
        }

        @Override
        public void onStatusChanged(final DownloadTask.DownloadTaskInfo task, final int evt) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The completion work runs once for the task, whether or not a row bound
                    // to it is attached at this moment.
                    if (evt == 5003) {
                        task.completed = true;
                        // The first-download flag is set once a completion arrives; bindTaskCard
                        // offers ads only after this flag is true.
                        if(!AppSettings.getInstance().isFirstDownload()){
                            AppSettings.getInstance().setFirstDownload(true);
                        }
                        if (task.type == 2000 || task.type == 3000) {
                            // The duration is read only while it is still null, so a second 5003
                            // for the same task does no file work here. The retriever returns
                            // milliseconds as a string for formatDuration; if parsing throws,
                            // duration stays null and no thumbnail is made, since the catch skips
                            // the rest.
                            if (task.duration == null) {
                                try {
                                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                    mmr.setDataSource(task.path);
                                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    task.duration = FileUtils2.formatDuration(Integer.parseInt(duration));
                                    ViewUtils.log("duration:" + duration);
                                    // The thumbnail file name is the path with each '/' replaced
                                    // by '_', so /sdcard/Download/a.mp4 becomes
                                    // _sdcard_Download_a.mp4 inside AdManager.thumbDir. An
                                    // existing file is kept, and a null bitmap writes nothing.
                                    File icon = new File(AdManager.thumbDir, task.path.replace('/', '_'));
                                    if (!icon.exists()) {
                                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(task.path, MediaStore.Images.Thumbnails.MINI_KIND);

                                        if (null != bitmap) {
                                            FileOutputStream out = new FileOutputStream(icon);
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                            out.close();

                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        } else if (task.type == 5000) {
                            // Reads the archive without installing it. This whole branch runs only
                            // while the icon file is missing, so the label rename happens together
                            // with the first icon write.
                            try {
                                File icon = new File(AdManager.thumbDir, task.path.replace('/', '_'));
                                if (!icon.exists()) {
                                    PackageManager pm = activity.getPackageManager();
                                    PackageInfo packageInfo = pm.getPackageArchiveInfo(task.path, 0);
                                    if (packageInfo != null) {
                                        ApplicationInfo appInfo = packageInfo.applicationInfo;
                                        // Both source paths are set to the file so that loadLabel
                                        // and loadIcon read the label and icon from the archive
                                        // itself.
                                        appInfo.sourceDir = task.path;
                                        appInfo.publicSourceDir = task.path;

                                        task.title = appInfo.loadLabel(pm).toString();
                                        if (task.title != null) {
                                            DataStoreHolder.rename(task, task.title);
                                        }
                                        Drawable d = appInfo.loadIcon(pm);
                                        int width = d.getIntrinsicWidth();
                                        int height = d.getIntrinsicHeight();
                                        // The icon is drawn at its intrinsic size, into ARGB_8888
                                        // when the drawable is not opaque and RGB_565 when it is,
                                        // and then saved as PNG at quality 100.
                                        Bitmap bitmap = Bitmap.createBitmap(width, height, d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                                        Canvas canvas = new Canvas(bitmap);
                                        d.setBounds(0, 0, width, height);
                                        d.draw(canvas);
                                        FileOutputStream out = new FileOutputStream(icon);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.close();
                                    }
                                }
                            } catch (Exception ex) {

                            }
                        }
                        else if (task.type == 8000) {
                            try {
                                File icon = new File(AdManager.thumbDir, task.path.replace('/', '_'));
                                if (!icon.exists()) {
                                    // The thumbnail comes from the entry named 1 under the task
                                    // path, so a path /x/abc reads /x/abc/1. Errors here are
                                    // logged, unlike in the two branches above.
                                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(task.path + "/" + 1, MediaStore.Images.Thumbnails.MINI_KIND);
                                    if (null != bitmap) {
                                        FileOutputStream out = new FileOutputStream(icon);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                        out.close();
                                    }

                                }
                            } catch (Exception ex) {
                                ViewUtils.logError("m3u8 thum error:" + ex.toString(), ex);
                            }
                        }
                        // Both save calls run for every 5003 event, after whichever media branch
                        // ran, whether its file work succeeded or not.
                        DataStoreHolder.saveTask(task);
                        DataStoreHolder.get().save(task);
                    }
                    // This refresh runs for every status event, not only 5003, so attached rows
                    // also pick up start and pause changes.
                    for (int i = 0; !detached && i < taskList.getChildCount(); i++) {
                        View child = taskList.getChildAt(i);
                        if (child instanceof TaskItemView) {
                            TaskItemView v = (TaskItemView) child;
                            if (v.task == null) continue;
                            if (v.task == task) {
                                v.bindTask(task);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onStopped(final DownloadTask.DownloadTaskInfo task, boolean all) {
            // Nothing happens when all is false. When it is true, the removal runs on a fresh
            // thread while the dialog check is posted to uiHandler, so the two steps are not
            // ordered with each other.
            if(all){
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        DataStoreHolder.removeTask(task);
                    }
                }.start();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is picked by the same type split that itemClick uses to open
                        // it: 8000 and 2000 use promptDialogAd, 3000 uses promptDialogWait, and
                        // every other type uses promptDialogNote. It closes only if it is showing
                        // this same task object.
                        if (task.type == 8000 || task.type == 2000) {

                            if (promptDialogAd != null&&promptDialogAd.isShowing()) {
                                if(promptDialogAd.getTask()==task) {
                                    promptDialogAd.dismiss();
                                }
                            }
                        } else if (task.type == 3000) {
                            if (promptDialogWait != null&& promptDialogWait.isShowing()){
                                if(promptDialogWait.getTask()==task){
                                    promptDialogWait.dismiss();
                                }
                            }
                        } else {
                            if (promptDialogNote != null && promptDialogNote.isShowing()) {
                                if(promptDialogNote.getTask()==task) {
                                    promptDialogNote.dismiss();
                                }
                            }
                        }

                    }
                });
            }
        }
    };
    /**
     * Does nothing until showWait has created the HUD; after that the same HUD object is dismissed
     * and shown again.
     */
    public void hideWait(){
        ViewUtils.log("Eddy hideWait");
        if(progressHud!=null){
            progressHud.dismiss();
        }
    }

    /**
     * The HUD is created on first use with an indeterminate spinner and kept for later calls.
     */
    public void showWait(){
        ViewUtils.log("Eddy showWait");
        if(progressHud==null){
            progressHud = KProgressHUD.create(activity).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        }
        if(progressHud!=null){
            progressHud.show();
        }
    }

    /**
     * Casts its item view to WindowItemView, which WindowAdapter creates for every holder.
     */
    private class WindowViewHolder extends RecyclerView.ViewHolder {

        public WindowViewHolder(View itemView) {
            super(itemView);
        }

        public void bindWindow(FileItem item) {
            ((WindowItemView) itemView).bindWindow(item, 0);
        }
    }


    /**
     * Posts timeoutRunnable 6000 ms ahead. Each call adds another post, and cancelTimeout removes
     * every pending post of it at once.
     */
    public void scheduleTimeout() {
        if(timeoutHandler!=null) timeoutHandler.postDelayed(timeoutRunnable, 6000);
    }
    public void cancelTimeout() {
        if(timeoutHandler!=null) timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Returns the mode last passed to setMode, or 0 before any call.
     */
    public int get_state() {
        return mode;
    }

    /**
     * AD_CLOSED and AD_LOAD_FAILED end the wait: the timeout is cancelled and the spinner hidden.
     * REWARD_GRANTED looks up the task by the key in data while holding the lock on the tasks
     * field, sets threadHint to 4, starts the task and shows a toast; if no task matches, nothing
     * starts. Other codes only refresh the list. The adapter is refreshed on every call, and the
     * method returns true on every call.
     */
    @Override
    public boolean onInput(Integer code, String data){
        if (code != Codes.AD_CLOSED && code != Codes.AD_LOAD_FAILED) {
            if (code != Codes.REWARD_DENIED && code == Codes.REWARD_GRANTED) {
                synchronized (tasks) {
                    int index = indexOfTask(data);
                    if (index != -1) {
                        DownloadTask.DownloadTaskInfo t = tasks.get(index);
                        t.threadHint = 4;
                        startTaskDownload(t);
                        ToastUtils.show(activity,getResources().getString(R.string.str_starting_downloading),true);
                    }
                }
            }
        } else {
            cancelTimeout();
            hideWait();
        }
        taskAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Any call first clears the spinner and the timeout. When a rewarded or rewarded-interstitial
     * ad has finished, the spent ad in AdManager is dropped, marked as requested and reloaded, and
     * the spinner and a fresh 6000 ms timeout go back up until a later callback or the timeout
     * clears them. Other codes leave the spinner hidden.
     */
    @Override
    public void onError(int code, String data) {
        hideWait();
        cancelTimeout();
        if (code == Codes.REWARDED_AD_FINISHED) {
            scheduleTimeout();
            showWait();
            AdManager.rewardedAd = null;
            AdManager.rewardedAdRequested = true;
            AdManager.loadRewarded(activity);
        } else if (code == Codes.REWARDED_INTERSTITIAL_FINISHED) {
            scheduleTimeout();
            showWait();
            AdManager.rewardedInterstitialAd = null;
            AdManager.rewardedInterstitialAdRequested = true;
            AdManager.loadRewardedInterstitial(activity);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Back after a detach, the panel follows the store again.
        if (detached) DataStoreHolder.addListener(taskListener);
        detached = false;
        // The rename listener is registered on every attach and unregistered on every detach, so
        // it is active only while the panel is attached.
        EventBus.instance().register("group_update_name", renameListener, 40001);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(!AppSettings.getInstance().isOutlineSwitchAd()&&!AdManager.forceAds){
            if(topIcon!=null) {
                topIcon.setVisibility(View.INVISIBLE);
            }
        }
        else if(AppSettings.getInstance().isSubscription()){
            if(topIcon!=null) {
                topIcon.setVisibility(View.INVISIBLE);
            }
        }
        else{
            if(topIcon!=null) {
                topIcon.setVisibility(View.VISIBLE);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Forwards the reward as REWARD_GRANTED, with pendingRewardKey as data, to whatever callback
     * AdManager.adCallback holds; nothing happens when that is null.
     */
    @Override
    public void onUserEarnedReward(RewardItem item) {
        InputCallback<Integer> callback = AdManager.adCallback;
        if (callback != null) {
            callback.onInput(Codes.REWARD_GRANTED, pendingRewardKey);
        }
    }

    /**
     * Marks the panel detached and drops both listeners, so no snapshots or rename events are
     * handled until onAttachedToWindow takes them back.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        EventBus.instance().unregister("group_update_name", renameListener);
        DataStoreHolder.removeListener(taskListener);
    }

    /**
     * One row of the window list: a clickable strip with icon, name and delete icon, plus a narrow
     * mark on the right that shows for the selected entry. The row keeps the FileItem it was last
     * bound to, and both click handlers act on that item.
     */
    private class WindowItemView extends LinearLayout{
        private TextView selectedMark, nameText;
        private FileItem item;
        private ImageView deleteIcon, icon;
        public WindowItemView(Context context){
            super(context);
            setLayoutParams(ViewUtils.wrapParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout l=new LinearLayout(activity);
            l.setOrientation(HORIZONTAL);
            l.setGravity(Gravity.CENTER_VERTICAL);
            l.setClickable(true);
            l.setOnClickListener(selectClick);
            l.setLayoutParams(ViewUtils.weightParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(l);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) l.getLayoutParams();
            lp.setMargins(0, ViewUtils.dp(4), 0, ViewUtils.dp(4));
            icon = new ImageView(context);
            icon.setLayoutParams(ViewUtils.marginParams(ViewUtils.dp(26), ViewUtils.dp(26), ViewUtils.dp(8), ViewUtils.dp(4), ViewUtils.dp(8), ViewUtils.dp(4)));
            l.addView(icon);
            nameText = ViewFactory.createText(activity, ViewUtils.weightMarginParams(ViewUtils.dp(40), ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, ViewUtils.dp(2), 0), "",
                    0xFFAAAAAA, 12, null);
            nameText.setSingleLine();
            nameText.getPaint().setFakeBoldText(true);
            l.addView(nameText);
            deleteIcon = new ImageView(context);
            deleteIcon.setLayoutParams(ViewUtils.marginParams(ViewUtils.dp(26), ViewUtils.dp(26), ViewUtils.dp(8), 0, ViewUtils.dp(8), 0));
            //计算组件的有效点击范围
            Rect rect = new Rect();
            deleteIcon.getHitRect(rect);
            // The rectangle is widened by 20 px on each side, so the touch area is 40 px wider and
            // 40 px taller than the rectangle getHitRect gave.
            int offset = 20;
            rect.top -= offset;
            rect.bottom += offset;
            rect.left -= offset;
            rect.right += offset;
            this.setTouchDelegate(new TouchDelegate(rect, deleteIcon));
            l.addView(deleteIcon);
            deleteIcon.setClickable(true);
            deleteIcon.setOnClickListener(deleteClick);
            // The mark's width is 8 raw pixels, unlike the dp sizes used around it.
            selectedMark = ViewFactory.createDivider(activity, ViewUtils.marginParams(8, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0, 0), 0xFF007AFF);
            selectedMark.setGravity(Gravity.RIGHT);
            addView(selectedMark);
        }
        /**
         * Binding a selected entry also makes it currentWindow, so after any notifyDataSetChanged
         * the field follows the list's selected flags. The name is filePath when that is set, and
         * otherwise sizeText, where newWindowClick stores the URL; if both are null or empty, the
         * text from an earlier bind stays. The delete drawable is loaded only once per row view.
         */
        public void bindWindow(FileItem item, int type) {
            this.item = item;
            if (item.selected) {
                currentWindow = item;
                this.setBackgroundColor(0xFF313131);
                selectedMark.setVisibility(View.VISIBLE);
            } else {
                this.setBackgroundColor(0xFF222222);
                selectedMark.setVisibility(View.INVISIBLE);
            }
            if (item.thumbnail != null) {
                icon.setImageBitmap(item.thumbnail);
            } else {
                Drawable drawable = activity.getResources().getDrawable(R.mipmap.address_web);
                icon.setImageDrawable(drawable);
            }
            if (item.filePath != null && !item.filePath.isEmpty()) {
                nameText.setText(item.filePath);
            } else if (item.sizeText != null && !item.sizeText.isEmpty()) {
                nameText.setText(item.sizeText);
            }
            if (deleteIcon.getDrawable() == null) {
                Drawable del_drawable = activity.getResources().getDrawable(R.mipmap.del);
                deleteIcon.setImageDrawable(del_drawable);
            }
        }
        /**
         * Tapping the already selected entry does nothing. Otherwise the old index is taken before
         * the flags change, and event 50005 carries the new index and then the old one; with [A,
         * B, C], moving from A to C posts 2 and 0.
         */
        private OnClickListener selectClick=new OnClickListener(){
            @Override
            public void onClick(View v){
                if (item.selected) return;
                currentWindow.selected = false;
                int previous_index = windows.indexOf(currentWindow);
                item.selected = true;
                currentWindow = item;
                int index = windows.indexOf(item);
                windowAdapter.notifyDataSetChanged();

                EventBus.instance().post("group_win_event", 50005, index, previous_index);
            }
        };
        /**
         * Both indices here are 1-based. With [A, B, C] and B selected (select_index 2), deleting
         * B (index2 2) removes it and selects the entry now at index 1, which is C. Deleting C
         * (index2 3, the last) leaves B selected; had C been selected, the new last entry would
         * be. The event passes both indices back 0-based. With one window nothing is removed, and
         * 50003 is posted with 9999 alone. currentWindow follows when the newly selected entry is
         * rebound.
         */
        private OnClickListener deleteClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int select_index = windows.indexOf(currentWindow) + 1;
                int size = windows.size();
                int index2 = windows.indexOf(item) + 1;
                ViewUtils.log ("vevEddy  index2 = " + index2 + " select_index = " + select_index +" size " + size);
                if (size > 1) {
                    if (index2 == windows.size()) {
                        windows.remove(item);
                        if (select_index == index2) {
                            windows.get(windows.size() - 1).selected = true;
                        }

                    } else {
                        windows.remove(item);
                        if (select_index == index2) {
                            windows.get(index2 - 1).selected = true;
                        }
                    }
                    windowAdapter.notifyDataSetChanged();
                    EventBus.instance().post("group_win_event", 50003, index2 - 1, select_index - 1);
                }  else if (size == 1) {
                    EventBus.instance().post("group_win_event", 50003, 9999);
                }
                refreshWindowTitle();
            }
        };
    }
    /**
     * Binds windows by position; every holder it creates wraps a new WindowItemView.
     */
    private class WindowAdapter extends RecyclerView.Adapter<WindowViewHolder> {

        @Override
        public void onBindViewHolder(final WindowViewHolder holder, int position) {
            holder.bindWindow(windows.get(position));
        }

        @Override
        public WindowViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
            WindowItemView wiv = new WindowItemView(activity);
            return new WindowViewHolder(wiv);
        }

        @Override
        public int getItemCount() {
            return windows.size();
        }
    }
    /**
     * Wraps a TaskCardView; TaskAdapter creates it for viewType 1 and for any view type it does
     * not handle.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {
        public CardViewHolder(View itemView) {
            super(itemView);
        }
        public void bindTask(DownloadTask.DownloadTaskInfo task) {
            ((TaskCardView) itemView).bindTaskCard(task);
        }
    }

    /**
     * Holds the spacer strip made for viewType 2; it binds no task data.
     */
    private class SpacerViewHolder extends RecyclerView.ViewHolder {
        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }
    private class TaskViewHolder extends RecyclerView.ViewHolder {

        public TaskViewHolder(View itemView) {
            super(itemView);
        }

        public void bindTask(DownloadTask.DownloadTaskInfo task) {
            ((TaskItemView) itemView).bindTask(task);
        }
    }

    /**
     * Row for a viewType 3 task. The top strip holds the icon, the type label, the name above the
     * size and status texts, a hidden extra text, and the play and action buttons between
     * dividers, with a 5 px progress bar underneath. bindTask sets everything shown, and the click
     * handlers read the task it stored.
     */
    private class TaskItemView extends LinearLayout {
        private ImageView icon;
        private TextView nameText;
        private ImageView actionButton;
        private ImageView playButton;
        private TextView statusText;
        private TextView sizeText;
        private TextView typeLabel;
        private ProgressBar progressBar;
        private TextView extraText;
        private DownloadTask.DownloadTaskInfo task;
        private TextView divider1;
        private TextView divider2;

        public TaskItemView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setClickable(true);
            setBackground(ViewUtils.stateDrawable(new ColorDrawable(0), new ColorDrawable(0xFFFFBB33)));
            setOnClickListener(itemClick);
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout l=new LinearLayout(context);
            l.setOrientation(HORIZONTAL);
            l.setLayoutParams(ViewUtils.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,0,ViewUtils.dp(8),0,ViewUtils.dp(8)));
            addView(l);
            icon = new ImageView(context);
            LinearLayout.LayoutParams  lp = ViewUtils.marginParams(ViewUtils.dp(26), ViewUtils.dp(26),ViewUtils.dp(8), 0, ViewUtils.dp(8), 0);
            lp.gravity = Gravity.CENTER;
            icon.setLayoutParams(lp);
            l.addView(icon);
            LayoutParams params =  ViewUtils.marginParams(ViewUtils.dp(40), ViewGroup.LayoutParams.WRAP_CONTENT,0,0,ViewUtils.dp(2),0);
            params.gravity = Gravity.CENTER;
            typeLabel = ViewFactory.createText(activity, params, "", 0xFFffffff, 12, null);
            typeLabel.getPaint().setFakeBoldText(true);
            l.addView(typeLabel);
            LinearLayout textHolder = new LinearLayout(context);
            textHolder.setOrientation(VERTICAL);
            textHolder.setLayoutParams(ViewUtils.weightMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1,0,0,0,0));
            l.addView(textHolder);
            nameText = ViewFactory.createText(activity, ViewUtils.weightParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1), "0B/S", 0xFFffffff, 14, null);
            nameText.setSingleLine();
            nameText.setEllipsize( TextUtils.TruncateAt.END);
            textHolder.addView(nameText);
            LinearLayout textHolder1 = new LinearLayout(context);
            textHolder1.setOrientation(HORIZONTAL);
            textHolder1.setLayoutParams(ViewUtils.weightMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, ViewUtils.dp(8), 0, 0));
            textHolder.addView(textHolder1);
            sizeText = ViewFactory.createText(activity, ViewUtils.weightParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1), "", 0xFFffffff, 14, null);
            textHolder1.addView(sizeText);
            statusText = ViewFactory.createText(activity, ViewUtils.weightMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 0, 0), "", 0xFFffffff, 14, null);
            textHolder1.addView(statusText);
            extraText = ViewFactory.createText(activity, ViewUtils.linearParams(ViewUtils.dp(60), ViewGroup.LayoutParams.MATCH_PARENT), "",
                    0xffaaaaaa, 14, null);
            extraText.setGravity(Gravity.CENTER_VERTICAL);
            extraText.setVisibility(GONE);
            l.addView(extraText);
            divider1 = ViewFactory.createDivider(activity, ViewUtils.marginParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 0, ViewUtils.dp(6), 0, ViewUtils.dp(6)), 0xFF2F2F2F);
            l.addView(divider1);
            playButton = new ImageView(context);
            LayoutParams playButtonLp=ViewUtils.linearParams(ViewUtils.dp(60), ViewUtils.dp(40));
            playButtonLp.gravity=Gravity.CENTER;
            playButton.setLayoutParams(playButtonLp);

            playButton.setScaleType(ImageView.ScaleType.CENTER);
            playButton.setImageDrawable(ViewUtils.pressedDrawable(activity, R.mipmap.play_normal, R.mipmap.play_press));
            playButton.setClickable(true);
            playButton.setOnClickListener(openClick);
            l.addView(playButton);
            divider2 = ViewFactory.createDivider(activity, ViewUtils.marginParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 0, ViewUtils.dp(6), 0, ViewUtils.dp(6)), 0xFF2F2F2F);
            l.addView(divider2);
            actionButton = new ImageView(context);;
            LayoutParams actionButtonLp = ViewUtils.linearParams(ViewUtils.dp(60), ViewUtils.dp(40));
            actionButtonLp.gravity=Gravity.CENTER;
            actionButton.setLayoutParams(actionButtonLp);
            actionButton.setScaleType(ImageView.ScaleType.CENTER);
            actionButton.setClickable(true);
            actionButton.setOnClickListener(optionClick);
            l.addView(actionButton);
            progressBar=new ProgressBar(context);
            progressBar.setId(View.generateViewId());
            progressBar.setLayoutParams(ViewUtils.weightParams(ViewGroup.LayoutParams.MATCH_PARENT, 5, 1));
            addView(progressBar);

        }

        /**
         * Unfinished tasks open the dialog that matches their type and hand it the task. Finished
         * ones open by type: 2000 through openFile, 8000 in LookVideo, 3000 through the shared
         * MusicPlayer when there is one, 5000 through the installer, and other types through
         * openFile. For 2000 and 8000, a finished task opens only while ViewUtils.isNetworkOk is
         * true.
         */
        private OnClickListener itemClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (task.type == 2000) {
                    if (!task.completed) {
                        promptDialogAd.show();
                        promptDialogAd.setTask(task);
                    } else if (ViewUtils.isNetworkOk()) {
                        FileUtils2.openFile(activity, task.path);
                    }

                } else if (task.type == 8000) {
                    if (!task.completed) {
                        promptDialogAd.show();
                        promptDialogAd.setTask(task);
                    } else if (ViewUtils.isNetworkOk()) {
                        Intent intent = new Intent();
                        intent.setClass(activity, LookVideo.class);
                        intent.putExtra("m3u8", true);
                        intent.putExtra("name",task.title==null?task.fileName:task.title);
                        intent.putExtra("path", "http://127.0.0.1:" + 8200 + "/m3u8/" + task.id + "/plist");
                        activity.startActivity(intent);
                    }

                } else if (task.type == 3000) {
                    if (!task.completed) {
                        promptDialogWait.show();
                        promptDialogWait.setTask(task);
                    } else {
                        MusicPlayer mp=DataStoreHolder.getPlayer();
                        if(mp!=null){
                            mp.play(task);
                        }
                    }

                }else if (task.type == 5000) {
                    if (!task.completed) {
                        promptDialogNote.show();
                        promptDialogNote.setTask(task);
                    } else {
                        // A missing archive is reported and its task is removed from the store; in
                        // the last branch below, a missing file is only reported.
                        File f = new File(task.path);
                        if (!f.exists()) {
                            ToastUtils.show(activity, activity.getResources().getString(R.string.tip_file_not_exists2), true);
                            DataStoreHolder.removeTask(task);
                            return;
                        }
                        FileUtils2.installApk(activity, task.path);
                    }
                } else {
                    if (!task.completed) {
                        promptDialogNote.show();
                        promptDialogNote.setTask(task);
                    } else {
                        File f = new File(task.path);
                        if (!f.exists()) {
                            ToastUtils.show(activity, activity.getResources().getString(R.string.tip_file_not_exists2), true);
                            return;
                        }
                        FileUtils2.openFile(activity, task.path);
                    }
                }
            }
        };
        /**
         * Acts on the worker's status. 5002 starts the worker, after the same Wi-Fi-only check
         * that startTaskDownload uses, and 5001 pauses it. Any other status, or a missing worker,
         * is ignored.
         */
        private OnClickListener optionClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (task.worker == null) return;
                if (task.worker.getStatus() == 5002) {
                    if(AppSettings.getInstance().isOnlyWifi()){
                        ConnectivityManager cManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo nInfo = cManager.getActiveNetworkInfo();
                        if (null == nInfo) {
                            DialogUtils.alert(activity, activity.getResources().getString(R.string.tip_network_error)).show();
                            return;
                        }
                        if(nInfo.getType() != ConnectivityManager.TYPE_WIFI){
                            DialogUtils.confirm(activity, activity.getResources().getString(R.string.tip_only_wifi), new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // task is read when the post runs, so it is whatever
                                            // this row holds at that moment; both it and its
                                            // worker are checked first.
                                            if (task != null && task.worker != null) {  task.worker.start();}
                                        }
                                    });
                                }

                                @Override
                                public void onResult(int requestCode, String message) {

                                }
                            }).show();
                        } else task.worker.start();
                    } else {
                       task.worker.start();
                    }
                } else if (task.worker.getStatus() == 5001) {
                    task.worker.pause();
                }
            }
        };
        /**
         * Opens task.url, not the saved path, through a post to uiHandler; a failure is logged and
         * nothing else happens.
         */
        private OnClickListener openClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileUtils2.openFile(activity, task.url);

                        } catch (Exception ex) {
                            ViewUtils.logError("open error:" + ex.toString(), ex);
                        }
                    }
                });
            }
        };




        /**
         * First picks the icon, label and play button by type, then fills the name, size and
         * progress from the worker, and last lets the completed state override those values.
         */
        public void bindTask(DownloadTask.DownloadTaskInfo task) {
            this.task=task;
            if (task.type == 5000) {
                icon.setBackgroundResource(R.mipmap.res_icon_apk_s);
                typeLabel.setText("APK");
                playButton.setVisibility(GONE);
            } else if (task.type == 3000) {
                if(task.completed){
                    playButton.setVisibility(GONE);
                    divider1.setVisibility(GONE);
                    divider2.setVisibility(GONE);
                    // For finished 3000, 2000 and 8000 tasks, both byte counts on the shared task
                    // object are set to 0. The totalBytes check below then hides progress, and
                    // anything else reading the task also sees 0.
                    task.downloadedBytes=task.totalBytes=0;
                }else {
                    playButton.setVisibility(View.VISIBLE);
                    divider1.setVisibility(View.VISIBLE);
                    divider2.setVisibility(View.VISIBLE);
                }
                icon.setBackgroundResource(R.mipmap.res_icon_music_s);
                if (task.subType == 3001) {
                    typeLabel.setText("MP3");
                } else if (task.subType == 3003) {
                    typeLabel.setText("OGG");
                } else if (task.subType == 3005) {
                    typeLabel.setText("FLAC");
                } else if (task.subType == 3004) {
                    typeLabel.setText("WAV");
                } else if (task.subType == 3002) {
                    typeLabel.setText("M4A");
                } else {
                    // Sub types not listed above show "???" as the label.
                    typeLabel.setText("???");
                }
            } else if (task.type == 2000) {
                if(task.completed){
                    playButton.setVisibility(GONE);
                    divider1.setVisibility(GONE);
                    divider2.setVisibility(GONE);
                    task.downloadedBytes=task.totalBytes=0;
                }else {
                    playButton.setVisibility(View.VISIBLE);
                    divider1.setVisibility(View.VISIBLE);
                    divider2.setVisibility(View.VISIBLE);
                }
                icon.setBackgroundResource(R.mipmap.res_icon_video_s);
                if (task.subType == 2001) {
                    typeLabel.setText("MP4");
                } else if (task.subType == 2002) {
                    typeLabel.setText("3GP");
                } else if (task.subType == 2004) {
                    typeLabel.setText("MKV");
                } else if (task.subType == 2005) {
                    typeLabel.setText("WEBM");
                } else {
                    typeLabel.setText("???");
                }
            } else if (task.type == 8000) {
                if(task.completed){
                    playButton.setVisibility(GONE);
                    divider1.setVisibility(GONE);
                    divider2.setVisibility(GONE);
                    task.downloadedBytes=task.totalBytes=0;
                }else {
                    playButton.setVisibility(View.VISIBLE);
                    divider1.setVisibility(View.VISIBLE);
                    divider2.setVisibility(View.VISIBLE);
                }
                icon.setBackgroundResource(R.mipmap.res_icon_video_s);
                typeLabel.setText("M3U8");
                // Type 8000 shows the play button whatever its completed state, since this line
                // comes after the completed branch above.
                playButton.setVisibility(View.VISIBLE);
            }  else if (task.type == 4000) {
                icon.setBackgroundResource(R.mipmap.res_icon_doc_s);
                typeLabel.setText(task.suffix);
                playButton.setVisibility(GONE);
            } else {
                icon.setBackgroundResource(R.mipmap.res_icon_other_s);
                typeLabel.setText(task.suffix);
                playButton.setVisibility(GONE);
            }
            if (task.worker != null) {
                if (task.type == 8000) {
                    // For type 8000 the size text shows only the bytes fetched so far; other types
                    // show fetched/total.
                    sizeText.setText(FileUtils2.formatSize(task.worker.getDownloaded()));
                    if (task.worker.getStatus() == 5001) {
                        // While the status is 5001, the name slot shows the formatted speed
                        // followed by /S instead of the title.
                        nameText.setText(FileUtils2.formatSize(task.worker.getSpeed()) + "/S");
                    } else {
                        nameText.setText(task.title == null ? task.fileName : task.title);
                    }
                    // Progress is downloadedBytes * 100 / totalBytes in long arithmetic, so 5 MB
                    // of 20 MB gives 25. A totalBytes of 0 hides the bar, so no division takes
                    // place.
                    if (progressBar!=null&& task.totalBytes != 0) {
                        long progress = task.downloadedBytes * 100 / task.totalBytes;
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress((int) progress);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    sizeText.setText(FileUtils2.formatSize(task.worker.getDownloaded()) + "/" + FileUtils2.formatSize(task.size));
                    if (task.worker.getStatus() == 5001) {
                        nameText.setText(FileUtils2.formatSize(task.worker.getSpeed()) + "/S");
                    } else {
                        nameText.setText(task.title == null ? task.fileName : task.title);
                    }
                    if (progressBar != null && task.totalBytes != 0) {
                        long progress = task.downloadedBytes * 100 / task.totalBytes;
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress((int) progress);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }

            } else {
                // Without a worker, the name and size texts are cleared.
                sizeText.setText("");
                nameText.setText("");
            }
            statusText.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
            // For completed tasks this overrides the size and name set above. It shows the total
            // size, the title or fileName, and the duration when known.
            if (task.completed) {
                sizeText.setVisibility(View.VISIBLE);
                sizeText.setText(FileUtils2.formatSize(task.size));
                if (task.title != null) {
                    nameText.setText(task.title);
                } else {
                    nameText.setText(task.fileName);

                }
                actionButton.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                if (task.duration != null) {
                    statusText.setText(task.duration);
                } else {
                    statusText.setText(null);
                }
                divider2.setVisibility(GONE);
                progressBar.setVisibility(GONE);
            } else {
                // Status 5001 shows the pause icon and 5002 the download icon, which matches what
                // optionClick does on a tap; 5003 hides the action button, play button and
                // progress bar.
                if(task.worker!=null) {
                    if (task.worker.getStatus() == 5001) {
                        actionButton.setImageDrawable(ViewUtils.pressedDrawable(activity, R.mipmap.pause_normal, R.mipmap.pause_press));
                    } else if (task.worker.getStatus() == 5003) {
                        actionButton.setVisibility(GONE);
                        playButton.setVisibility(GONE);
                        progressBar.setVisibility(GONE);
                    } else if (task.worker.getStatus() == 5002) {
                        actionButton.setImageDrawable(ViewUtils.pressedDrawable(activity, R.mipmap.download_normal, R.mipmap.download_press));
                    }
                    // When downloadedBytes is exactly 100, the row hides its buttons and size and
                    // shows the str_start_packet text as its status.
                    if (task.downloadedBytes == 100 ) {
                        playButton.setVisibility(GONE);
                        actionButton.setVisibility(GONE);
                        sizeText.setVisibility(GONE);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(activity.getResources().getString(R.string.str_start_packet));
                    }
                }
                divider2.setVisibility(View.VISIBLE);
            }

        }
    }
    /**
     * Each row's view type is its task's viewType, so the holder cast in onBindViewHolder matches
     * the holder onCreateViewHolder made for that type.
     */
    private class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final  @SuppressLint("RecyclerView") int position) {
            if(tasks==null) return;
            final DownloadTask.DownloadTaskInfo task = tasks.get(position);
            if (task.viewType == 1) {
                // Cards record their list position on the task; bindTaskCard later stores it as
                // the download button's tag.
                task.position = position;
                ((CardViewHolder)holder).bindTask(task);
            } else if (task.viewType == 2) {
                ((SpacerViewHolder)holder).itemView.setVisibility(View.VISIBLE);
            } else if (task.viewType == 3) {
                ((TaskViewHolder)holder).bindTask(task);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                TaskCardView tcv = new TaskCardView(activity);

                return new CardViewHolder(tcv);
            } else if (viewType == 2) {
                // The viewType 2 spacer is a 6 dp strip in the panel's background colour.
                TextView space = ViewFactory.createDivider(activity, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp(6)), 0xFF2C2C2C);
                return new SpacerViewHolder(space);
            }else if (viewType == 3) {
                TaskItemView tiv = new TaskItemView(activity);
                return new TaskViewHolder(tiv);
            }
            // Unknown view types get a card view, but onBindViewHolder binds nothing to it.
            TaskCardView tcv = new TaskCardView(activity);
            return new CardViewHolder(tcv);
        }


        @Override
        public int getItemViewType(int position) {
            // With no list the base type is returned; getItemCount is 0 then, so no position is
            // requested.
            if(tasks==null) return super.getItemViewType(position);
            DownloadTask.DownloadTaskInfo task = tasks.get(position);
            return task.viewType;
        }

        @Override
        public int getItemCount() {
            return tasks==null?0:tasks.size();
        }
    }

    /**
     * Card for a viewType 1 entry: icon, type label, a single-line name over a two-line detail
     * text, then the play, delete and download buttons between dividers. It also owns the
     * download-options dialog used by type 8000 cards.
     */
    private class TaskCardView extends LinearLayout {
        private TextView typeLabel;
        private TextView nameText;
        private TextView detailText;
        private ImageView iconView;
        private DownloadTask.DownloadTaskInfo task;
        private ImageView downloadButton;
        private ImageView playButton;
        private ImageView deleteButton;

        public TaskCardView(Context context) {
            super(context);
            setLayoutParams(ViewUtils.wrapParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setClickable(true);
            //Icon
            iconView = new ImageView(context);
            iconView.setLayoutParams(ViewUtils.marginParams(ViewUtils.dp(26), ViewUtils.dp(26),ViewUtils.dp(8), 0, ViewUtils.dp(8), 0));
            addView(iconView);
            //Label
            typeLabel = ViewFactory.createText(activity, ViewUtils.marginParams(ViewUtils.dp(40),ViewGroup.LayoutParams.WRAP_CONTENT, 0,0,ViewUtils.dp(2), 0),
                    "", 0xFFAAAAAA, 12, null);
            typeLabel.getPaint().setFakeBoldText(true);
            addView(typeLabel);
            //Text
            LinearLayout textHolder = ViewFactory.createLinear(context, ViewUtils.weightParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1),
                    VERTICAL, null);
            addView(textHolder);
            nameText = ViewFactory.createText(activity, ViewUtils.weightParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1),
                    "", 0xFFAAAAAA, 14, null);
            nameText.setSingleLine();
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            textHolder.addView(nameText);
            detailText = ViewFactory.createText(activity, ViewUtils.weightParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1),
                    "", 0xFFAAAAAA, 14, null);
            detailText.setLines(2);
            textHolder.addView(detailText);
            TextView splitter=ViewFactory.createDivider(activity,ViewUtils.marginParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 0, ViewUtils.dp(6), 0, ViewUtils.dp(6)),
                    0xFF2F2F2F);
            addView(splitter);
            playButton = new ImageView(context);
            playButton.setLayoutParams(ViewUtils.linearParams(ViewUtils.dp(40), ViewUtils.dp(40)));
            playButton.setImageDrawable(ViewUtils.pressedDrawable(activity, R.mipmap.play_normal, R.mipmap.play_press));
            playButton.setScaleType(ImageView.ScaleType.CENTER);
            playButton.setClickable(true);
            playButton.setOnClickListener(playClick);
            addView(playButton);
            splitter=ViewFactory.createDivider(activity,ViewUtils.marginParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 0, ViewUtils.dp(6), 0, ViewUtils.dp(6)),
                    0xFF2F2F2F);
            addView(splitter);
            deleteButton = new ImageView(context);
            deleteButton.setLayoutParams(ViewUtils.linearParams(ViewUtils.dp(40), ViewUtils.dp(40)));
            deleteButton.setImageDrawable(ViewUtils.pressedDrawable(activity, R.mipmap.delete_normal, R.mipmap.delete_press));
            deleteButton.setScaleType(ImageView.ScaleType.CENTER);
            deleteButton.setClickable(true);
            deleteButton.setOnClickListener(deleteClick);
            addView(deleteButton);
            splitter=ViewFactory.createDivider(activity,ViewUtils.marginParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 0, ViewUtils.dp(6), 0, ViewUtils.dp(6)),
                    0xFF2F2F2F);
            addView(splitter);
            downloadButton = new ImageView(context);
            downloadButton.setLayoutParams(ViewUtils.linearParams(ViewUtils.dp(40), ViewUtils.dp(40)));
            downloadButton.setImageDrawable(ViewUtils.pressedDrawable(activity, R.mipmap.download_normal, R.mipmap.download_press));
            downloadButton.setScaleType(ImageView.ScaleType.CENTER);
            downloadButton.setClickable(true);
            downloadButton.setOnClickListener(downloadClick);
            addView(downloadButton);


        }

        /**
         * Opens task.url through a post to uiHandler; errors are logged.
         */
        private OnClickListener playClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileUtils2.openFile(activity, task.url);

                        } catch (Exception ex) {
                            ViewUtils.logError("open error:" + ex.toString(), ex);
                        }
                    }
                });
            }
        };
        /**
         * Without a usable network the tap is ignored; otherwise the removal is posted to
         * uiHandler.
         */
        private OnClickListener deleteClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ViewUtils.isNetworkOk()) {
                    return;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DataStoreHolder.removeTask(task);
                    }
                });
            }
        };
        /**
         * Type 8000 cards go through the options dialog, and all other types retry straight away.
         */
        private OnClickListener downloadClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (task!=null&&task.type == 8000) {
                    showDownloadOptions();
                }  else {
                    retryDownload();
                }
            }
        };

        /**
         * Follows the same network rule as startTaskDownload: with Wi-Fi-only set, no network
         * stops with an alert and a non-Wi-Fi network asks first. On the direct path the prepare
         * step holds the task's monitor, and on the confirmed path it does not.
         */
        private void retryDownload() {
            if(AppSettings.getInstance().isOnlyWifi()){
                ConnectivityManager cManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo nInfo = cManager.getActiveNetworkInfo();
                if (null == nInfo) {
                    DialogUtils.alert(activity, activity.getResources().getString(R.string.tip_network_error)).show();
                    return;
                }
                if(nInfo.getType() != ConnectivityManager.TYPE_WIFI){
                    DialogUtils.confirm(activity, activity.getResources().getString(R.string.tip_only_wifi), new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DataStoreHolder.prepareTask(task);
                                    if (task.worker != null) {
                                        task.worker.setListener(taskActionListener);
                                    } else {
                                        ToastUtils.show(activity, activity.getResources().getString(R.string.tip_operation_fail), false);
                                    }
                                }

                            });
                        }

                        @Override
                        public void onResult(int requestCode, String message) {

                        }
                    }).show();
                    return;
                }
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (task) {
                        DataStoreHolder.prepareTask(task);
                        if (task != null && task.worker != null) {
                            task.worker.setListener(taskActionListener);
                        } else {
                            ToastUtils.show(activity, activity.getResources().getString(R.string.tip_operation_fail), false);
                        }
                    }
                }
            });
        }

        /**
         * Puts text on the clipboard as a plain-text clip with the label "Label".
         */
        public void copyToClipboard(Context context, String text) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", text);
            clipboard.setPrimaryClip(clip);
        }

        /**
         * Sets the icon, label and play button by type, then the texts. The download button's tag
         * is reset to -1 on each bind and becomes the card's position only when an ad offer
         * applies.
         */
        public void bindTaskCard(DownloadTask.DownloadTaskInfo task_) {
            this.task = task_;
            if (task.type == 5000) {
                iconView.setBackgroundResource(R.mipmap.res_icon_apk_s);
                typeLabel.setText("APK");
                playButton.setVisibility(GONE);
            } else if (task.type == 3000) {
                iconView.setBackgroundResource(R.mipmap.res_icon_music_s);
                if (task.subType == 3001) {
                    typeLabel.setText("MP3");
                } else if (task.subType == 3003) {
                    typeLabel.setText("OGG");
                } else if (task.subType == 3005) {
                    typeLabel.setText("FLAC");
                } else if (task.subType == 3004) {
                    typeLabel.setText("WAV");
                } else if (task.subType == 3002) {
                    typeLabel.setText("M4A");
                } else {
                    typeLabel.setText("???");
                }
                playButton.setVisibility(View.VISIBLE);
            } else if (task.type == 2000) {
                iconView.setBackgroundResource(R.mipmap.res_icon_video_s);
                if (task.subType == 2001) {
                    typeLabel.setText("MP4");
                } else if (task.subType == 2002) {
                    typeLabel.setText("3GP");
                } else if (task.subType == 2004) {
                    typeLabel.setText("MKV");
                } else if (task.subType == 2005) {
                    typeLabel.setText("WEBM");
                } else {
                    typeLabel.setText("???");
                }
                playButton.setVisibility(View.VISIBLE);
            } else if (task.type == 8000) {
                iconView.setBackgroundResource(R.mipmap.res_icon_video_s);
                typeLabel.setText("M3U8");
                playButton.setVisibility(View.VISIBLE);
            }   else if (task.type == 4000) {
                iconView.setBackgroundResource(R.mipmap.res_icon_doc_s);
                ViewUtils.log("set suffix:" + task.suffix);
                typeLabel.setText(task.suffix);
                playButton.setVisibility(GONE);
            } else {
                iconView.setBackgroundResource(R.mipmap.res_icon_other_s);
                typeLabel.setText(task.suffix);
                playButton.setVisibility(GONE);
            }


            downloadButton.setTag(-1);
            detailText.setText("");
            if (task.type== 8000) {
                nameText.setText(task.title==null?task.fileName:task.title);
                if(task.query!=null&&task.query.length()>0) {
                    // The detail text is whatever follows the first '='. "a=b" shows "b", and
                    // "a=b=c" also shows "b". A query with no '=', or nothing after it, shows none.
                    String[] ss=task.query.split("=");
                    if(ss!=null) {
                        // The tag is set only when the task allows ads, a download has completed
                        // before, a rewarded or interstitial ad is loaded and there is no
                        // subscription; both branches show the same detail text.
                        if (task.adEnabled&&AppSettings.getInstance().isFirstDownload()&&(AdManager.rewardedAd != null || AdManager.interstitialAd != null)&&!AppSettings.getInstance().isSubscription()) {
                            detailText.setText(ss.length > 1 ? ss[1] : "");
                            downloadButton.setTag(task.position);
                        } else {
                            detailText.setText(ss.length > 1 ? ss[1] : "");
                            detailText.setLines(1);
                        }
                    }
                } else if(AdManager.random.nextInt(10)+1<AppSettings.getInstance().getFrequencyShow()&&AppSettings.getInstance().isFirstDownload()&&(AdManager.rewardedAd != null || AdManager.interstitialAd != null)&&!AppSettings.getInstance().isSubscription()&&task.size>15*1024*1024) {
                    downloadButton.setTag(task.position);
                }
             } else if (task.type== 2006) {
               String name = activity.getString(R.string.str_try_merge);
                nameText.setText(name);
                detailText.setText("");
            } else {
                String title= task.title==null?task.fileName:task.title;
                // Shows the formatted size and the title joined by "-", with fileName when
                // there is no title.
                nameText.setText(FileUtils2.formatSize(task.size) + "-" + title);
                detailText.setText("");
            }

        }


        /**
         * White fill with a 12 px radius; the eight values are the x and y radii of the four
         * corners. The 6 dp top and bottom padding reaches the card's content, because the
         * drawable is set as the card's background.
         */
        private Drawable roundedBackground() {
            float r = 12;
            RoundRectShape shape = new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null);
            ShapeDrawable drawable = new ShapeDrawable(shape);
            drawable.getPaint().setColor(Color.WHITE);
            drawable.getPaint().setStyle(Paint.Style.FILL);
            int d = ViewUtils.dp(6);
            drawable.setPadding(0, d, 0, d);
            return drawable;
        }

        /**
         * Full-width button with a white background that turns light grey when pressed, text in
         * colorPrimary3, and 10 dp of padding above and below.
         */
        private TextView makeOptionButton(Context context, String text, OnClickListener listener) {
            TextView item = ViewFactory.createButton(context, ViewUtils.wrapParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), text,
                    context.getResources().getColor(R.color.colorPrimary3), 16, ViewUtils.stateDrawable(new ColorDrawable(0xffffffff), new ColorDrawable(0xffe0e0e0)), listener);
            item.setPadding(0, ViewUtils.dp(10), 0, ViewUtils.dp(10));
            item.setGravity(Gravity.CENTER);
            return item;
        }

        /**
         * Cached options content; null means the next showDownloadDialog builds it again from
         * current state. optionsDialog is the dialog that wraps it.
         */
        private LinearLayout optionsLayout;
        private DialogUtils optionsDialog;

        /**
         * Maps the chosen option to an action. 1 spends a free try and retries with threadHint 4;
         * 2 and 10 retry as they are; 3 and 4 confirm, then show the rewarded or
         * rewarded-interstitial ad with the spinner and timeout up; 5 shows an interstitial first;
         * 6 opens BillingActivity. Clearing optionsLayout first makes the next tap build the
         * dialog again.
         */
        private void showDownloadOptions() {
            showDownloadDialog(new ChoiceCallback<Integer>() {
                @Override
                public void onChoice(Integer val) {
                    optionsLayout = null;
                    if (val == 1) {
                        Integer number = AppSettings.getInstance().getFreeNumber();
                        // With a free count of 1 the count becomes 0 and setFreeComplete(true)
                        // follows; with 3 it becomes 2 and the flag is left as it is.
                        number--;
                        AppSettings.getInstance().setFreeNumber(number);
                        if(number==0){
                            AppSettings.getInstance().setFreeComplete(true);
                        }
                        task.threadHint = 4;
                        retryDownload();
                    } else if (val == 2) {
                        retryDownload();
                    } else if (val == 3) {
                        DialogUtils.confirmReward(AdManager.mainActivity, AdManager.mainActivity.getResources().getString(R.string.str_reward_tip_title), AdManager.mainActivity.getResources().getString(R.string.str_reward_tip_content), new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                scheduleTimeout();
                                showWait();
                                // The key must be stored before the ad is shown.
                                // onUserEarnedReward passes it to onInput, which looks the task
                                // up by it.
                                pendingRewardKey = task.id;
                                AdManager.rewardedAd.show(activity, DownloadListView.this);
                            }

                            @Override
                            public void onResult(int requestCode, String message) {

                            }
                        }).show();

                    } else if (val == 4) {
                        DialogUtils.confirmReward(AdManager.mainActivity, AdManager.mainActivity.getResources().getString(R.string.str_reward_tip_title), AdManager.mainActivity.getResources().getString(R.string.str_reward_tip_content), new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // Same sequence as option 3, with the key stored before the
                                // rewarded interstitial ad is shown.
                                scheduleTimeout();
                                showWait();
                                pendingRewardKey = task.id;
                                AdManager.rewardedInterstitialAd.show(activity, DownloadListView.this);
                            }

                            @Override
                            public void onResult(int requestCode, String message) {

                            }
                        }).show();
                    } else if (val == 5) {
                        // The download restarts with threadHint 4 only after the interstitial reports
                        // its action.
                        AdManager.showInterstitial(activity, new ActionCallback() {
                            @Override
                            public void onAction() {
                                task.threadHint = 4;
                                retryDownload();
                            }
                        });
                    } else if (val == 6) {
                        // Starts BillingActivity with request code 2000, so its result goes to the
                        // activity's onActivityResult.
                        activity.startActivityForResult(new Intent(activity, BillingActivity.class), 2000);
                    } else if (val == 10) {
                        retryDownload();
                    }

                }
            });
        }

        /**
         * Builds the dialog only when optionsLayout is null, and otherwise shows the cached one.
         * The first button's choice is fixed at build time: 2 when subscribed; else 1 while free
         * tries remain; else 3, 4 or 5 for the first loaded ad kind in that order; else 6. A
         * cached dialog keeps the choice and callback it was built with until a choice or Cancel
         * clears optionsLayout.
         */
        private void showDownloadDialog(ChoiceCallback<Integer> callback) {
            pendingTask = null;
            if (optionsLayout == null) {
                optionsLayout = ViewFactory.createLinear(activity, ViewUtils.fillParams(), VERTICAL, null);
                optionsLayout.setPadding(ViewUtils.dp(15), 0, ViewUtils.dp(15), 0);
                optionsLayout.setClickable(true);
                LinearLayout card1 = ViewFactory.createLinear(activity, ViewUtils.wrapParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                        LinearLayout.VERTICAL, null);
                card1.setBackground(roundedBackground());
                card1.setGravity(Gravity.CENTER);
                optionsLayout.addView(card1);
                String text;
                int state;
                int freeCount =AppSettings.getInstance().getFreeNumber();
                text =activity.getResources().getString(R.string.str_speed_download);
                if(AppSettings.getInstance().isSubscription()){
                    state = 2;
                }else if( freeCount>0){
                    // With 3 free tries left, the label gets "(" plus the free-download string
                    // plus "3)" appended.
                    text +="("+ activity.getResources().getString(R.string.str_try_free_download) + freeCount+")";
                    state = 1;
                }
                else{
                    if(AdManager.rewardedAd != null){
                        text += "("+ activity.getResources().getString(R.string.str_have_ad) + ")";
                        state = 3;
                    } else if(AdManager.rewardedInterstitialAd != null){
                        text += "("+ activity.getResources().getString(R.string.str_have_ad) + ")";
                        state = 4;
                    } else if(AdManager.interstitialAd != null){
                        text += "("+ activity.getResources().getString(R.string.str_have_ad) + ")";
                        state = 5;
                    } else {
                        state = 6;
                        text +="(" +  "VIP"+")";
                    }
                }
                pendingTask = task;
                final int fState=state;
                TextView download = makeOptionButton(activity, text, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();
                        if (callback != null) {
                            callback.onChoice(fState);
                        }
                    }
                });
                card1.addView(download);
                // Subscribers see only the first button and Cancel; everyone else also gets the
                // normal-download button, which reports choice 10.
                if(!AppSettings.getInstance().isSubscription()) {
                    card1.addView(ViewFactory.createDivider(activity, ViewUtils.wrapParams(ViewGroup.LayoutParams.MATCH_PARENT, 1), 0xffdadada));
                    TextView manager = makeOptionButton(activity, activity.getResources().getString(R.string.str_normal_download), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            optionsDialog.dismiss();
                            if (callback != null) {
                                callback.onChoice(10);
                            }
                        }
                    });
                    card1.addView(manager);
                }

                LinearLayout card2 = ViewFactory.createLinear(activity, ViewUtils.marginParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0,
                        ViewUtils.dp(12), 0, ViewUtils.dp(12)),
                        LinearLayout.VERTICAL, null);
                card2.setBackground(roundedBackground());
                card2.setGravity(Gravity.CENTER);
                card2.setPadding(ViewUtils.dp(6), 0, ViewUtils.dp(6), 0);
                optionsLayout.addView(card2);
                TextView cancel = makeOptionButton(activity, activity.getResources().getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();
                        optionsLayout = null;
                    }
                });
                cancel.setTextColor(activity.getResources().getColor(R.color.colorPrimary3));
                cancel.setPadding(0, 0, 0, 0);
                card2.addView(cancel);
                // The dialog wraps the freshly built layout; the show call below covers both the
                // cached and the new case.
                optionsDialog = DialogUtils.create(activity, optionsLayout);

            }
            optionsDialog.show();
        }
    }

}
