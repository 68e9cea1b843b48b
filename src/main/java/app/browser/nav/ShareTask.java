/*
 * Copies the files on a background thread into a share folder under the app cache. It turns each
 * copy into a content URI through the app's FileProvider, then posts the list back to the main
 * looper. Only there is the loading dialog dismissed, the chooser started and the callback run, so
 * file work stays off the main thread and UI work stays on it.
 */
package app.browser.nav;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import app.util.ActionCallback;
import app.util.DialogUtils;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;
import lion.FileUtils;

/**
 * Shares files with another app through the system chooser, each under its own name: the files
 * are copied under those names into the cache while a spinner shows, then the chooser opens and
 * the callback runs.
 */
public class ShareTask {
    public static class ShareItem {
        public String name;
        public String path;
    }

    private final Context context;
    private final ArrayList<ShareItem> items;
    private final ActionCallback callback;

    public ShareTask(Context context, ArrayList<ShareItem> items, ActionCallback callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    public void show() {
        final DialogUtils loading = DialogUtils.createLoading(context);
        loading.show();
        new Thread() {
            @Override
            public void run() {
                final ArrayList<Uri> uris = new ArrayList<>();
                File dir = new File(context.getCacheDir(), "share");
                // The previous share's files are deleted first, so this call's folder holds only
                // its own copies; listFiles gives null when the folder does not exist yet.
                File[] old = dir.listFiles();
                for (int i = 0; old != null && i < old.length; i++)
                    old[i].delete();
                dir.mkdirs();
                for (ShareItem item : items) {
                    // A page may give no name (a file never renamed): the file keeps its own.
                    File copy = new File(dir, item.name != null ? item.name : new File(item.path).getName());
                    try {
                        // A failed copy or URI is logged and that item is left out, while the rest
                        // are still shared. Two items with the same name map to the same file
                        // here.
                        FileUtils.copy(new FileInputStream(item.path), copy);
                        uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", copy));
                    } catch (Exception e) {
                        ViewUtils.log("share copy error:" + e);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        // When every copy failed there is nothing to send and no chooser opens,
                        // but the callback below still runs.
                        if (!uris.isEmpty()) {
                            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
                            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(Intent.createChooser(send, context.getString(R.string.share)));
                        }
                        callback.onAction();
                    }
                });
            }
        }.start();
    }
}
