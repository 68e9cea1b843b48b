/*
 * Shows the name, type and size of a page's pending item and, on Download, looks up the download
 * panel's matching card and starts it. The dialog registers with DataStoreHolder when built and
 * keeps the latest task list it is sent. setPendingDownload must run before Download is pressed,
 * and start makes any download wait on the Wi-Fi-only setting; ResourceDialog uses start as well.
 */
package app.browser.nav;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

import app.settings.AppSettings;
import app.util.ConfirmCallback;
import app.util.DialogUtils;
import app.util.ToastUtils;
import eddy.browser.lionpro.R;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask.DownloadTaskInfo;
import hls.download.SniffManager.SniffPage;
import lion.FileUtils2;

/**
 * Offers the item the current page has for download (the page's floating download button opens
 * it). Download starts the download panel's card for that item, with the panel's Wi-Fi-only
 * check, and reports the item's file name through onResult, so the button can go.
 */
public class DownloadDialog extends Dialog implements DataStoreHolder.TaskListener {

    private final Activity activity;
    private final TextView nameText;
    private final TextView infoText;
    /**
     * Starts empty and is replaced whole by each onTasksUpdated, so findCard only sees cards
     * reported since the dialog was built.
     */
    private CopyOnWriteArrayList<DownloadTaskInfo> tasks = new CopyOnWriteArrayList<>();
    private SniffPage page;
    private ConfirmCallback callback;

    public DownloadDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        LinearLayout card = DialogUtils.card(activity);
        nameText = DialogUtils.text(activity, null, 16);
        card.addView(nameText);
        infoText = DialogUtils.text(activity, null, 13);
        card.addView(infoText);
        LinearLayout row = DialogUtils.buttonRow(card);
        row.addView(DialogUtils.button(activity, activity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        row.addView(DialogUtils.button(activity, activity.getString(R.string.download), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                download();
            }
        }));
        DialogUtils.frame(this, card, Gravity.CENTER);
        // Registering here keeps the task list current even while the dialog is hidden.
        DataStoreHolder.addListener(this);
    }

    @Override
    public void onTasksUpdated(CopyOnWriteArrayList<DownloadTaskInfo> tasks) {
        this.tasks = tasks;
    }

    public void setPendingDownload(SniffPage page, ConfirmCallback callback) {
        this.page = page;
        this.callback = callback;
        nameText.setText(page.fileName);
        // With a size of 0 or less only the type shows, such as "mp4"; with a known size the type
        // is followed by two spaces and the formatted size.
        infoText.setText(page.size > 0 ? page.type + "  " + FileUtils2.formatSize(page.size) : page.type);
    }

    private void download() {
        // With no matching card the user is told so and nothing starts.
        final DownloadTaskInfo card = findCard();
        if (card == null) {
            ToastUtils.show(activity, activity.getString(R.string.tip_no_confirm_dl), false);
            return;
        }
        // The name and callback are copied now because the Wi-Fi confirmation may run the download
        // later, after setPendingDownload has replaced the fields for another page.
        final String name = page.fileName;
        final ConfirmCallback answer = callback;
        start(activity, new Runnable() {
            @Override
            public void run() {
                DataStoreHolder.prepareTask(card);
                ToastUtils.show(activity, activity.getString(R.string.str_starting_downloading), false);
                // Called only after prepareTask, so a declined Wi-Fi prompt or a missing card
                // leaves the caller without an answer.
                answer.onResult(0, name);
            }
        });
    }

    /** The panel's card of the page's item, by URL. */
    private DownloadTaskInfo findCard() {
        // Only cards of view type 1 are considered. An exact URL match returns at once. Otherwise,
        // for an m3u8 page, the first card of type 8000 or 2006 is kept as a fallback, and null
        // comes back if neither is found.
        DownloadTaskInfo hls = null;
        for (DownloadTaskInfo t : tasks) {
            if (t.viewType != 1) {
                continue;
            }
            if (t.url.equals(page.url)) {
                return t;
            }
            // A master playlist's card holds its first variant's URL; cards come newest first.
            if (hls == null && "m3u8".equals(page.type) && (t.type == 8000 || t.type == 2006)) {
                hls = t;
            }
        }
        return hls;
    }

    /**
     * Runs a download at once, or, when only Wi-Fi is allowed, after the user agrees to use the
     * mobile network; with no network it only says so.
     */
    static void start(Activity activity, final Runnable download) {
        if (AppSettings.getInstance().isOnlyWifi()) {
            NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // With no active network an alert shows and the download is dropped.
            if (info == null) {
                DialogUtils.alert(activity, activity.getString(R.string.tip_network_error)).show();
                return;
            }
            // On a network other than Wi-Fi the download waits for the user's confirmation;
            // onResult ignores the answer, so declining does nothing.
            if (info.getType() != ConnectivityManager.TYPE_WIFI) {
                DialogUtils.confirm(activity, activity.getString(R.string.tip_only_wifi), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        download.run();
                    }

                    @Override
                    public void onResult(int code, String msg) {
                    }
                }).show();
                return;
            }
        }
        // Reached when Wi-Fi-only is off or the active network is Wi-Fi.
        download.run();
    }
}
