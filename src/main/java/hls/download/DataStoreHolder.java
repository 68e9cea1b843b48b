package hls.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import hls.download.DownloadTask.DownloadTaskInfo;

/**
 * Holds the one download store, the sniffer and the music player, and is how the app reaches
 * them. Listeners may be added before init; the store exists from init on.
 */
public class DataStoreHolder {

    public interface TaskListener {
        /** The panel's list; may be called off the UI thread. */
        void onTasksUpdated(CopyOnWriteArrayList<DownloadTaskInfo> tasks);
    }

    private static final ArrayList<TaskListener> taskListeners = new ArrayList<>();
    private static final SniffManager sniffer = new SniffManager();
    private static DataStore store;
    private static MusicPlayer player;

    public static synchronized void init(Context context) {
        if (store == null) {
            store = new DataStore(context);
            player = new MusicPlayer();
            player.refresh();
        } else {
            store.setRoots();
            store.save(null);
        }
    }

    public static void refresh(Context context) {
        init(context);
    }

    public static DataStore get() {
        return store;
    }

    public static MusicPlayer getPlayer() {
        return player;
    }

    public static void addListener(TaskListener listener) {
        synchronized (taskListeners) {
            taskListeners.add(listener);
        }
        if (store != null) listener.onTasksUpdated(store.tasks);
    }

    public static void removeListener(TaskListener listener) {
        synchronized (taskListeners) {
            taskListeners.remove(listener);
        }
    }

    static void tasksUpdated(CopyOnWriteArrayList<DownloadTaskInfo> tasks) {
        synchronized (taskListeners) {
            for (TaskListener l : taskListeners) l.onTasksUpdated(tasks);
        }
        // The player's list follows the store's finished and removed songs, on the main thread its dialog needs.
        if (player != null) new Handler(Looper.getMainLooper()).post(player::refresh);
    }

    public static void setListener(SniffManager.SniffListener listener) {
        sniffer.setListener(listener);
    }

    public static void postEvent(SniffManager.SniffEvent event) {
        sniffer.post(event);
    }

    /** A sniffed video (2000) or audio (3000) becomes a card of the panel. */
    public static void startMedia(int type, String ext, String fileName, String url, long contentSize, String referrer, Object extra) {
        store.addTask(1, type, ext, fileName, url, contentSize, referrer(referrer));
    }

    /** A sniffed HLS playlist becomes a card; one whose audio is a stream of its own is offered for merging (2006). */
    public static void startM3u8(String fileName, String url, String referrer, String streamUrl, Boolean merge) {
        store.addTask(1, Boolean.TRUE.equals(merge) ? 2006 : 8000, "m3u8", fileName, streamUrl != null ? streamUrl : url, 0, referrer(referrer));
    }

    /** A file the page asked to download (5000 APK, 4000 document, 6000 other) starts at once; pictures and GIFs go to their own folders. */
    public static void startFileDownload(int type, String ext, String fileName, String url, int contentLength, String referrer) {
        String e = ext.toLowerCase();
        int kind = e.equals("gif") ? 1005 : e.matches("jpe?g|png|webp|bmp") ? 1000 : type;
        store.prepareTask(store.addTask(1, kind, e, fileName, url, contentLength, referrer(referrer)));
    }

    private static String referrer(String referrer) {
        return referrer == null || referrer.length() == 0 ? null : "Referer[=+v+=]" + referrer;
    }

    /** Gives a card its file and worker, and starts it. */
    public static void prepareTask(DownloadTaskInfo task) {
        store.prepareTask(task);
    }

    public static void clearCompleted() {
        store.clearCompleted();
    }

    public static void removeTask(DownloadTaskInfo task) {
        store.removeTask(task);
    }

    public static void saveTask(DownloadTaskInfo task) {
        store.saveTask(task);
    }

    public static void commitTask(DownloadTaskInfo task) {
        store.save(task);
    }

    public static void detachTask(DownloadTaskInfo task) {
        store.detachTask(task);
    }

    public static void rename(DownloadTaskInfo task, String title) {
        store.rename(task, title);
    }

    public static void flush() {
        store.save(null);
    }
}
