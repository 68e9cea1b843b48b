/*
 * The constructor picks the folders, reads tasks.json into items and builds the lists. addTask
 * puts a card at the front of cards. prepareTask turns a card into a task row, gives it a path and
 * a worker, and starts it. The other mutators change cards or items and then call save. save
 * writes items to tasks.json and calls changed, which rebuilds tasks and results. changed then
 * hands tasks to DataStoreHolder and tells every DataListener. Most instance methods that touch
 * the lists are synchronized on the store.
 */
package hls.download;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import app.settings.ScanResult;
import eddy.browser.lionpro.R;
import hls.download.DownloadTask.DownloadTaskInfo;
import lion.FileUtils2;

/**
 * The download store: the download panel's list (sniffed cards, a spacer, then the task rows),
 * the finished files by category for the store pages and the Wi-Fi share, and the category
 * folders under the app's download folder. Rows and finished files are kept in tasks.json.
 */
public class DataStore {

    /**
     * onDataChanged follows every rebuild; onError gets 1 when writing tasks.json fails and 2 when
     * reading it fails.
     */
    public interface DataListener {
        void onDataChanged();

        void onError(int error);
    }

    /**
     * Static and shared by all stores; adding, removing and iterating all lock this list.
     */
    private static final ArrayList<DataListener> dataListeners = new ArrayList<>();
    /**
     * Seeded with the clock in milliseconds and raised by one for each card, so ids stay distinct
     * within the process.
     */
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /**
     * Parallel to FOLDERS: type CATEGORIES[i] goes in folder FOLDERS[i], so 1005 goes in "gif".
     */
    private static final int[] CATEGORIES = {1000, 1005, 2000, 3000, 4000, 5000, 6000};
    private static final String[] FOLDERS = {"picture", "gif", "video", "music", "doc", "apk", "other"};
    /** Store page categories (ScanResult.taskId 1 to 7) and the types they hold. */
    private static final int[] PAGE_TYPES = {2000, 3000, 1000, 1005, 4000, 5000, 6000};
    /**
     * Parallel to PAGE_TYPES: page i has taskId i + 1 and the title PAGE_NAMES[i].
     */
    private static final int[] PAGE_NAMES = {R.string.store_video, R.string.store_music, R.string.store_image,
            R.string.store_gif, R.string.store_doc, R.string.store_apk, R.string.store_other};

    public static void addListener(DataListener listener) {
        synchronized (dataListeners) {
            dataListeners.add(listener);
        }
    }

    public static void removeListener(DataListener listener) {
        synchronized (dataListeners) {
            dataListeners.remove(listener);
        }
    }

    private final Context context;
    private File root;
    private File fallbackRoot;
    /**
     * Sniffed cards not yet started (viewType 1), newest first; save does not write them, so they
     * last only as long as this store.
     */
    private final ArrayList<DownloadTaskInfo> cards = new ArrayList<>();
    /** Task rows (viewType 3) and finished files cleared from the panel (viewType 0), newest first. */
    private final ArrayList<DownloadTaskInfo> items = new ArrayList<>();
    /**
     * The panel's list as changed last built it, handed to task listeners; copy-on-write lets
     * readers iterate while it is replaced.
     */
    final CopyOnWriteArrayList<DownloadTaskInfo> tasks = new CopyOnWriteArrayList<>();
    /**
     * A single viewType 2 entry that changed puts between the cards and the first task row.
     */
    private final DownloadTaskInfo spacer = new DownloadTaskInfo();
    /**
     * changed replaces this list instead of editing it, so a list already returned by getResults
     * does not change under its holder.
     */
    private ArrayList<ScanResult> results = new ArrayList<>();

    DataStore(Context context) {
        this.context = context.getApplicationContext();
        spacer.viewType = 2;
        setRoots();
        // Folders are set first because changed lists the picture and GIF folders; changed runs
        // last so tasks and results reflect what was loaded.
        load();
        changed();
    }

    /** The download folder is under the app's external files, else under its own files. */
    synchronized void setRoots() {
        // DataStoreHolder.init calls this again, so the root moves to external storage once it
        // becomes available.
        fallbackRoot = new File(context.getFilesDir(), "download");
        File external = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available; root and
        // fallbackRoot are then the same folder.
        root = external == null ? fallbackRoot : new File(external, "download");
    }

    public File getCategoryDir(int type) {
        return categoryDir(root, type);
    }

    public File getFallbackCategoryDir(int type) {
        return categoryDir(fallbackRoot, type);
    }

    private static File categoryDir(File base, int type) {
        for (int i = 0; i < CATEGORIES.length; i++) {
            // HLS types 8000 and 2006 go in the video folder. mkdirs makes the folder on each call
            // if it is missing.
            if (CATEGORIES[i] == (type == 8000 || type == 2006 ? 2000 : type)) {
                File dir = new File(base, FOLDERS[i]);
                dir.mkdirs();
                return dir;
            }
        }
        // Any other type goes to "other"; the recursion ends because 6000 is in CATEGORIES.
        return categoryDir(base, 6000);
    }

    public synchronized ArrayList<ScanResult> getResults() {
        return results;
    }

    synchronized DownloadTaskInfo addTask(int viewType, int type, String ext, String fileName, String url, long size, String headers) {
        // The same url among the cards returns that card unchanged, with no notification; task
        // rows are not searched.
        for (DownloadTaskInfo c : cards) {
            if (c.url.equals(url)) return c;
        }
        DownloadTaskInfo t = new DownloadTaskInfo();
        t.viewType = viewType;
        t.id = String.valueOf(ids.incrementAndGet());
        t.type = type;
        t.suffix = ext;
        t.subType = DownloadTask.formatOf(type, ext);
        // Characters not allowed in file names become "_": "a/b?.mp4" turns into "a_b_.mp4". The
        // extension test lowercases the name, so "Clip.MP4" with ext "mp4" is kept as "Clip".
        String name = fileName == null || fileName.length() == 0 ? t.id : fileName.replaceAll("[/\\\\:*?\"<>|]", "_");
        // The name goes without its extension, which the file, the list's label and the Wi-Fi share add.
        t.fileName = ext.length() > 0 && name.toLowerCase().endsWith("." + ext) ? name.substring(0, name.length() - ext.length() - 1) : name;
        t.url = url;
        t.size = size;
        t.headers = headers;
        cards.add(0, t);
        changed();
        return t;
    }

    /** A card becomes a task row with its file (for HLS, its folder) and worker, and starts. */
    synchronized void prepareTask(DownloadTaskInfo t) {
        // Only a card gets a path and a row; a row that already has one, such as an unfinished one
        // loaded from disk, goes straight to starting its worker.
        if (t.viewType == 1) {
            cards.remove(t);
            t.viewType = 3;
            if (t.type == 8000 || t.type == 2006) {
                // An HLS download gets a folder named by its id under the video folder, not a
                // single file.
                t.path = new File(getCategoryDir(2000), t.id).getPath();
            } else {
                File dir = getCategoryDir(t.type);
                String ext = t.suffix.length() == 0 ? "" : "." + t.suffix;
                File f = new File(dir, t.fileName + ext);
                // The first free name is kept: if "clip.mp4" exists, "clip(1).mp4" is tried, then
                // "clip(2).mp4".
                for (int i = 1; f.exists(); i++) {
                    f = new File(dir, t.fileName + "(" + i + ")" + ext);
                }
                t.path = f.getPath();
            }
            t.worker = newWorker(t);
            items.add(0, t);
            // save writes the new row to tasks.json and calls changed, which moves it from the
            // cards to the rows of the panel.
            save(t);
        }
        if (t.worker == null) t.worker = newWorker(t);
        if (t.worker != null) t.worker.start();
    }

    static DownloadWorker newWorker(DownloadTaskInfo t) {
        // Types 8000 and 2006 are HLS and get an M3u8Downloader; every other type gets an
        // HttpDownloader.
        if (t.type != 8000 && t.type != 2006) return new HttpDownloader(t);
        return new M3u8Downloader(t);
    }

    /** Takes a task out of the list while its file and type change; saveTask puts it back. */
    synchronized void detachTask(DownloadTaskInfo t) {
        // No save or rebuild happens here, so the panel's list keeps the task until the next save.
        items.remove(t);
    }

    /** Records a finished task. */
    synchronized void saveTask(DownloadTaskInfo t) {
        t.completed = true;
        // A task taken out by detachTask comes back at the front.
        if (!items.contains(t)) items.add(0, t);
        save(t);
    }

    /** Drops a card, a row or a finished file's record; the part of an unfinished download goes too. */
    synchronized void removeTask(DownloadTaskInfo t) {
        cards.remove(t);
        items.remove(t);
        // The worker is paused before its file or folder is deleted.
        if (t.worker != null) t.worker.pause();
        // A finished file stays on disk; only its record goes.
        if (!t.completed && t.path != null) delete(new File(t.path));
        save(null);
    }

    private static void delete(File f) {
        // Children are deleted first because a folder must be empty to delete; listFiles gives
        // null for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }

    synchronized void clearCompleted() {
        for (DownloadTaskInfo t : items) {
            // A cleared row stays in items and in tasks.json, so the store pages still count it,
            // but changed leaves viewType 0 off the panel.
            if (t.completed && t.viewType == 3) t.viewType = 0;
        }
        save(null);
    }

    synchronized void rename(DownloadTaskInfo t, String title) {
        t.title = title;
        save(null);
    }

    /** Writes the store to disk, after reading a finished task's size and date from its file. */
    public synchronized void save(DownloadTaskInfo t) {
        if (t != null && t.completed && t.path != null && new File(t.path).isFile()) {
            t.size = new File(t.path).length();
            t.lastModified = new File(t.path).lastModified();
        }
        try {
            JSONArray array = new JSONArray();
            // Each public, non-static, non-transient field of DownloadTaskInfo is written under
            // its own name; only items are written.
            for (DownloadTaskInfo item : items) {
                JSONObject o = new JSONObject();
                for (Field f : fields()) {
                    o.put(f.getName(), f.get(item));
                }
                array.put(o);
            }
            // The whole file is rewritten on each save.
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "tasks.json"));
            out.write(array.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            synchronized (dataListeners) {
                // Listeners get the error, and changed still runs after it, so the lists in memory
                // stay current.
                for (DataListener l : dataListeners) l.onError(1);
            }
        }
        changed();
    }

    /** Unfinished rows get a stopped worker, to be resumed from the panel. */
    private void load() {
        File file = new File(context.getFilesDir(), "tasks.json");
        // On first run there is no file and items stays empty.
        if (!file.exists()) return;
        try {
            FileInputStream in = new FileInputStream(file);
            JSONArray array = new JSONArray(new String(FileUtils2.readStream(in), "UTF-8"));
            in.close();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                DownloadTaskInfo t = new DownloadTaskInfo();
                for (Field f : fields()) {
                    // Keys missing from the JSON leave the field at its default.
                    if (o.has(f.getName())) f.set(t, o.get(f.getName()));
                }
                if (t.viewType == 3 && !t.completed) t.worker = newWorker(t);
                items.add(t);
            }
        } catch (Exception e) {
            // Reading stops at the first failure and the rows read so far are kept. This runs from
            // the constructor, so only listeners registered before it hear the error.
            synchronized (dataListeners) {
                for (DataListener l : dataListeners) l.onError(2);
            }
        }
    }

    /**
     * Built again on each call, the same way for both writing and reading, so the two always agree
     * on the fields.
     */
    private static ArrayList<Field> fields() {
        ArrayList<Field> list = new ArrayList<>();
        for (Field f : DownloadTaskInfo.class.getFields()) {
            if (!Modifier.isTransient(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) list.add(f);
        }
        return list;
    }

    /** Rebuilds the panel's list and the store pages' results and tells every listener. */
    private void changed() {
        ArrayList<DownloadTaskInfo> list = new ArrayList<>(cards);
        for (DownloadTaskInfo t : items) {
            if (t.viewType == 3) {
                // The spacer goes in once, just before the first row, and only when there are
                // cards. Cards [A, B] and rows [R1, R2] give [A, B, spacer, R1, R2]; with no cards
                // the list is [R1, R2], and with no rows it is [A, B].
                if (list.size() == cards.size() && cards.size() > 0) list.add(spacer);
                list.add(t);
            }
        }
        synchronized (tasks) {
            tasks.clear();
            tasks.addAll(list);
        }
        ArrayList<ScanResult> pages = new ArrayList<>();
        for (int i = 0; i < PAGE_TYPES.length; i++) {
            ScanResult r = new ScanResult();
            r.taskId = i + 1;
            r.name = context.getString(PAGE_NAMES[i]);
            if (PAGE_TYPES[i] == 1000 || PAGE_TYPES[i] == 1005) {
                r.files = new ArrayList<>();
                // Picture and GIF pages list the files in both folders on disk, not records.
                // contains keeps a file from being counted twice when both folders are the same.
                for (File dir : new File[]{getCategoryDir(PAGE_TYPES[i]), getFallbackCategoryDir(PAGE_TYPES[i])}) {
                    File[] files = dir.listFiles();
                    for (int j = 0; files != null && j < files.length; j++) {
                        if (files[j].isFile() && !r.files.contains(files[j])) {
                            r.files.add(files[j]);
                            r.size += files[j].length();
                        }
                    }
                }
                r.count = r.files.size();
            } else {
                r.items = new ArrayList<>();
                for (DownloadTaskInfo t : items) {
                    // The other pages count finished records whose type equals the page's type,
                    // with sizes as save last read them.
                    if (t.completed && t.type == PAGE_TYPES[i]) {
                        r.items.add(t);
                        r.size += t.size;
                    }
                }
                r.count = r.items.size();
            }
            pages.add(r);
        }
        results = pages;
        // DataStoreHolder hands the list to its task listeners and has the music player refresh on
        // the main thread; DataListeners are told after.
        DataStoreHolder.tasksUpdated(tasks);
        synchronized (dataListeners) {
            for (DataListener l : dataListeners) l.onDataChanged();
        }
    }
}
