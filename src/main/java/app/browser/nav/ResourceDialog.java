/*
 * Lists a page's downloadable resources in a scrolling dialog, each row with a name, a URL and a
 * download button. setUrl rebuilds the rows from the pressed URL and from the card list last sent
 * by DataStoreHolder, which the dialog listens to from construction. Every button dismisses the
 * dialog and goes through DownloadDialog.start, so the Wi-Fi-only rule applies.
 */
package app.browser.nav;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

import app.util.DialogUtils;
import app.util.ToastUtils;
import app.util.ViewFactory;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask.DownloadTaskInfo;

/**
 * The resources of a page, shown on a long press on one of its images or links: that image or
 * link first, then the media the sniffer has found (the download panel's cards), each with a
 * download button. The pressed resource downloads as a file; a card starts as the panel starts it.
 */
public class ResourceDialog extends Dialog implements DataStoreHolder.TaskListener {

    private final Activity activity;
    private final LinearLayout list;
    private CopyOnWriteArrayList<DownloadTaskInfo> tasks = new CopyOnWriteArrayList<>();

    public ResourceDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        LinearLayout card = DialogUtils.card(activity);
        card.addView(DialogUtils.text(activity, activity.getString(R.string.page_resources), 18));
        ScrollView scroll = new ScrollView(activity);
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));
        list = ViewFactory.createLinearLayout(activity, null, LinearLayout.VERTICAL, null);
        scroll.addView(list);
        DialogUtils.frame(this, card, Gravity.CENTER);
        // Widens the dialog window to full width, with its height following the content.
        getWindow().setLayout(-1, -2);
        DataStoreHolder.addListener(this);
    }

    @Override
    public void onTasksUpdated(CopyOnWriteArrayList<DownloadTaskInfo> tasks) {
        this.tasks = tasks;
    }

    public void setUrl(final String url) {
        // Rows are cleared first, so each call shows only the current URL and cards.
        list.removeAllViews();
        if (url != null) {
            // The name is the URL's last path segment, or the whole URL when it has none; the
            // extension is the lowercased text after the name's last dot, or empty. For a path
            // ending in /files/App.APK the name is App.APK and the extension apk, so the download
            // starts with type 5000; any other extension uses 6000.
            String last = Uri.parse(url).getLastPathSegment();
            final String name = last == null ? url : last;
            int dot = name.lastIndexOf('.');
            final String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
            addRow(name, url, new Runnable() {
                @Override
                public void run() {
                    DataStoreHolder.startFileDownload(ext.equals("apk") ? 5000 : 6000, ext, name, url, 0, null);
                }
            });
        }
        // Only cards of view type 1 get rows, the same cards DownloadDialog looks up, and each one
        // starts through prepareTask.
        for (final DownloadTaskInfo t : tasks) {
            if (t.viewType == 1) {
                addRow(t.fileName, t.url, new Runnable() {
                    @Override
                    public void run() {
                        DataStoreHolder.prepareTask(t);
                    }
                });
            }
        }
    }

    private void addRow(String name, String url, final Runnable download) {
        LinearLayout row = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(-1, -2), LinearLayout.HORIZONTAL, null);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = ViewFactory.createLinearLayout(activity, ViewUtils.weightParams(0, -2, 1), LinearLayout.VERTICAL, null);
        texts.addView(line(name, 15));
        texts.addView(line(url, 11));
        row.addView(texts);
        ImageView button = ViewFactory.createImageView(activity, ViewUtils.linearParams(ViewUtils.dp(40), ViewUtils.dp(40)),
                ViewUtils.pressedDrawable(activity, R.mipmap.download_normal, R.mipmap.download_press), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed before the Wi-Fi check, so a confirmation prompt replaces this
                        // dialog.
                        dismiss();
                        DownloadDialog.start(activity, new Runnable() {
                            @Override
                            public void run() {
                                // The toast follows the start, so it shows only when the download
                                // actually ran.
                                download.run();
                                ToastUtils.show(activity, activity.getString(R.string.str_starting_downloading), false);
                            }
                        });
                    }
                });
        button.setScaleType(ImageView.ScaleType.CENTER);
        row.addView(button);
        list.addView(row);
    }

    private TextView line(String s, float size) {
        TextView text = DialogUtils.text(activity, s, size);
        text.setSingleLine();
        // A middle ellipsis keeps both ends of long names and URLs visible, such as the host and
        // the file name.
        text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        return text;
    }
}
