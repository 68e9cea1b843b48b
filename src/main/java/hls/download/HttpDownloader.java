/*
 * Downloads info.url into info.path on a background thread. start() creates a thread that first
 * waits for the previous transfer, then runs download(). download() sends the browser user agent,
 * the task's stored headers and a Range header starting at the current file length. The thread
 * field acts as a token: pause() and cleanup() clear it, and a transfer thread that finds itself
 * replaced stops at its next read. Other threads read statusCode, downloaded and speed while the
 * transfer thread writes them.
 */
package hls.download;

import com.garralia.lionpro.primary.AdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Downloads one file over HTTP into info.path. A file already partly there is continued with a
 * Range request; a server that answers the whole file (200) has it written anew.
 */
public class HttpDownloader extends DownloadWorker {
    /** The thread of the current transfer; null while stopped. */
    private volatile Thread thread;
    /**
     * The most recently started transfer thread, kept after a pause so the next start() can join
     * it.
     */
    private Thread last;
    /**
     * Set only by cleanup(); once true, start() does nothing.
     */
    private boolean stopped = false;
    private long downloaded = 0;
    private int speed = 0;

    public HttpDownloader(DownloadTask.DownloadTaskInfo inf) {
        super(inf);
        // Progress starts at the length of any partial file, or 0 when there is none.
        downloaded = new File(inf.path).length();
    }

    @Override
    public synchronized void start() {
        // A transfer already running, or a worker that was cleaned up, ignores start();
        // synchronized so two calls cannot both create threads.
        if (thread != null || stopped) return;
        statusCode = 5001;
        if (listener != null) listener.onStatusChanged(info, 5001);
        // A transfer paused a moment ago may still be in its last read: the new one waits for it.
        final Thread previous = last;
        thread = last = new Thread() {
            @Override
            public void run() {
                try {
                    if (previous != null) previous.join();
                } catch (InterruptedException e) {
                }
                download(this);
            }
        };
        thread.start();
    }

    private void download(Thread self) {
        File file = new File(info.path);
        long have = file.length();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
            conn.setConnectTimeout(8 * 1000);
            conn.setReadTimeout(10 * 1000);
            // The browser's chosen user agent, as M3u8Downloader sends it.
            if (AdManager.currentUserAgent != null) conn.setRequestProperty("User-Agent", AdManager.currentUserAgent);
            if (info.headers != null && info.headers.length() > 0) {
                // An entry that does not split into exactly one key and one value is skipped.
                for (String entry : info.headers.split(Pattern.quote("[this<>map<>list]"))) {
                    String[] pair = entry.split(Pattern.quote("[=+v+=]"));
                    if (pair.length == 2) conn.setRequestProperty(pair[0], pair[1]);
                }
            }
            if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
            int code = conn.getResponseCode();
            // 416: nothing is left past what is already there.
            if (code != 416) {
                if (code != 200 && code != 206) {
                    conn.disconnect();
                    if (listener != null) listener.onError(info, code);
                    throw new IOException("http " + code);
                }
                // 200 means the server ignored the Range, so counting restarts at zero and the
                // file is opened without append.
                if (code == 200) have = 0;
                long length = conn.getContentLengthLong();
                // With 1000 bytes on disk and a Content-Length of 4000, the total is 5000; an
                // unknown length (-1) falls back to info.size.
                info.totalBytes = length < 0 ? info.size : have + length;
                downloaded = have;
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(file, code == 206);
                long startedAt = System.currentTimeMillis();
                long reportedAt = 0;
                byte[] buf = new byte[16384];
                int n;
                // Checked before each read, so pause(), cleanup() or a newer start() ends the loop
                // within one buffer.
                while (thread == self && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    if (now > reportedAt + 1000) {
                        reportedAt = now;
                        // Counts only bytes from this request: 2,000,000 bytes in 4000 ms gives
                        // 500,000 bytes per second; max() avoids dividing by zero.
                        speed = (int) ((downloaded - have) * 1000 / Math.max(1, now - startedAt));
                        info.downloadedBytes = downloaded;
                        if (listener != null) listener.onProgress(info, downloaded, speed);
                    }
                }
                out.close();
                in.close();
                conn.disconnect();
                // A pause (thread null) reports 5002; a thread replaced by a newer start() returns
                // silently so only the new one reports.
                if (thread != self) {
                    if (thread == null) {
                        statusCode = 5002;
                        if (listener != null) listener.onStatusChanged(info, 5002);
                    }
                    return;
                }
                // Goes to the catch below and reports 5002, leaving the partial file to be
                // continued with a Range later.
                if (info.totalBytes > 0 && downloaded < info.totalBytes) {
                    throw new IOException("short read");
                }
            }
            thread = null;
            // Also reached after 416, so totals come from the file on disk rather than from the
            // response.
            info.downloadedBytes = info.totalBytes = downloaded = file.length();
            DataStoreHolder.saveTask(info);
            statusCode = 5003;
            if (listener != null) listener.onStatusChanged(info, 5003);
        } catch (IOException e) {
            // A stale thread that fails after a pause must not clear a newer transfer's thread or
            // status.
            if (thread == self) {
                thread = null;
                statusCode = 5002;
                if (listener != null) listener.onStatusChanged(info, 5002);
            }
        }
    }

    @Override
    public void pause() {
        // Does not interrupt; the running thread sees the change at its next read and reports 5002
        // itself.
        thread = null;
    }

    @Override
    public void cleanup() {
        thread = null;
        stopped = true;
        if (listener != null) listener.onStopped(info, true);
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public long getDownloaded() {
        return downloaded;
    }
}
