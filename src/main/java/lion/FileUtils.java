package lion;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Storage checks and file copying for the store, the downloads and the Wi-Fi share. */
public class FileUtils {
    /** Whether the shared storage is mounted and writable. */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasSdCard() {
        return isStorageReady();
    }

    /** {total, available} bytes of the storage that holds the downloads. */
    public static long[] getStorageSizes(Context context) {
        File root = isStorageReady() ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        StatFs fs = new StatFs(root.getPath());
        return new long[]{fs.getTotalBytes(), fs.getAvailableBytes()};
    }

    /** Copies the stream into the file and closes the stream. */
    public static void copy(InputStream in, File target) throws IOException {
        try (InputStream src = in; FileOutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = src.read(buf)) != -1)
                out.write(buf, 0, n);
        }
    }

    /**
     * Joins the segment files, named relative to the list file's folder, in the given order into
     * a concat list that the merge service hands to FFmpeg.
     */
    public static void joinFiles(List<String> names, String listFile) throws IOException {
        try (FileWriter out = new FileWriter(listFile)) {
            for (String name : names)
                out.write("file '" + name + "'\n");
        }
    }

    /**
     * Clears away a stopped download's file or folder with everything in it. True when it is
     * gone, so the task can be dropped from the store.
     */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        return file.delete() || !file.exists();
    }
}
