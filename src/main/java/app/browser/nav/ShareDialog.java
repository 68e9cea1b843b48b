/*
 * Copies a list of files into a picked folder on a background thread while a non-cancelable dialog
 * shows the current file and a progress bar. shareTo must run before show, which starts the
 * thread. UI updates go through a main-thread Handler, and when the loop ends the dialog dismisses
 * itself and reports DONE or FAILED through Codes.
 */
package app.browser.nav;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.util.Codes;
import app.util.ToastUtils;
import app.util.ViewFactory;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;
import storage.DocumentNode;

/**
 * Copies the selected files into a folder picked through the system picker, showing which file
 * it is at, and reports the result to the pages registered with Codes (DONE or FAILED).
 */
public class ShareDialog extends Dialog {
    /**
     * Bound to the main looper so the worker thread can post UI changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView fileText;
    private final ProgressBar progressBar;
    private DocumentNode folder;
    private ArrayList<ShareTask.ShareItem> items;

    public ShareDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so it stays up until the copy thread dismisses it.
        setCancelable(false);
        LinearLayout card = ViewFactory.createLinearLayout(context, null, LinearLayout.VERTICAL, null);
        card.setPadding(ViewUtils.dp(20), ViewUtils.dp(16), ViewUtils.dp(20), ViewUtils.dp(16));
        card.setMinimumWidth(ViewUtils.dp(280));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF2C2C2C);
        background.setCornerRadius(ViewUtils.dp(8));
        card.setBackground(background);
        fileText = ViewFactory.createTextView(context, ViewUtils.linearParams(-1, -2), "", 0xFFD0D0D0, 15, null);
        fileText.setSingleLine();
        card.addView(fileText);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        card.addView(progressBar, ViewUtils.marginParams(-1, -2, 0, ViewUtils.dp(10), 0, 0));
        setContentView(card);
    }

    public void shareTo(DocumentNode folder, ArrayList<ShareTask.ShareItem> items) {
        this.folder = folder;
        this.items = items;
        // The maximum is the number of files; with 3 files the bar goes through 0, 1 and 2 as each
        // copy begins.
        progressBar.setMax(items.size());
    }

    /** Starts the copy; the dialog closes itself when it is done. */
    @Override
    public void show() {
        super.show();
        new Thread() {
            @Override
            public void run() {
                int result = Codes.DONE;
                // The loop stops at the first failing file: later files are not copied, and
                // earlier copies stay in the folder.
                for (int i = 0; i < items.size() && result == Codes.DONE; i++) {
                    showProgress(i);
                    try {
                        copy(items.get(i));
                    } catch (Exception e) {
                        ViewUtils.log("export error:" + e);
                        result = Codes.FAILED;
                    }
                }
                final boolean failed = result == Codes.FAILED;
                // The dismiss and the failure toast run on the main thread; Codes.report is called
                // on the worker thread right after posting.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        if (failed)
                            ToastUtils.show(getContext(), getContext().getString(R.string.tip_operation_fail), true);
                    }
                });
                Codes.report(result, null);
            }
        }.start();
    }

    private void showProgress(final int index) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Shows a 1-based position, such as "2/5  photo.jpg" for index 1 of 5.
                fileText.setText((index + 1) + "/" + items.size() + "  " + items.get(index).name);
                progressBar.setProgress(index);
            }
        });
    }

    private void copy(ShareTask.ShareItem item) throws Exception {
        // Each file is created in the picked folder under its own name with a generic binary type,
        // then streamed in 64 KB chunks. The try-with-resources closes both streams even when a
        // read or write throws.
        Uri target = folder.createFile("application/octet-stream", item.name);
        try (InputStream in = new FileInputStream(item.path); OutputStream out = getContext().getContentResolver().openOutputStream(target)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        }
    }
}
