package hls.download;

import java.util.Locale;

/**
 * Type codes of the store: 1000 picture, 1005 GIF, 2000 video, 3000 audio, 4000 document, 5000
 * APK, 6000 other, 8000 HLS (2006 an HLS stream offered for merging). Format codes (subType):
 * 2001 MP4, 2002 3GP, 2004 MKV, 2005 WEBM, 3001 MP3, 3002 M4A, 3003 OGG, 3004 WAV, 3005 FLAC.
 */
public class DownloadTask {

    private static final int[] FORMATS = {2001, 2002, 2004, 2005, 3001, 3002, 3003, 3004, 3005, 2000, 8000, 3000, 5000};
    private static final String[] EXTENSIONS = {"mp4", "3gp", "mkv", "webm", "mp3", "m4a", "ogg", "wav", "flac", "mp4", "mp4", "mp3", "apk"};

    /**
     * One record of the store: a sniffed card (viewType 1), the spacer (2) or a task row (3) of the
     * download panel; a finished row stays a record of the store pages after it is cleared from
     * the panel (viewType 0).
     */
    public static class DownloadTaskInfo {
        public int viewType;
        public String id;
        public String title;
        public String fileName;
        /** The file, or for HLS the folder of segments until they are joined. */
        public String path;
        public String url;
        /** Request headers: entries separated by "[this<>map<>list]", key and value by "[=+v+=]". */
        public String headers;
        public int type;
        public int subType;
        public String suffix;
        public boolean completed;
        public String duration;
        public long size;
        /** Progress: bytes, or for HLS segments done of segments in all. */
        public long downloadedBytes;
        public long totalBytes;
        public long lastModified;
        /** Threads an HLS download may use without a subscription ("speed" download). */
        public int threadHint;
        public int position;
        public String query;
        public boolean adEnabled;
        public boolean selected;
        public transient DownloadWorker worker;
    }

    /** The file extension for a MIME subtype, for example "x-matroska" gives "mkv". */
    public static String cleanName(String ext) {
        String e = ext.toLowerCase(Locale.US);
        if (e.indexOf(';') >= 0) {
            e = e.substring(0, e.indexOf(';'));
        }
        e = e.trim();
        if (e.startsWith("x-")) {
            e = e.substring(2);
        }
        if (e.equals("matroska")) return "mkv";
        if (e.equals("3gpp")) return "3gp";
        if (e.equals("quicktime")) return "mov";
        if (e.equals("mpeg")) return "mp3";
        if (e.equals("wave")) return "wav";
        return e.replaceAll("[^a-z0-9]", "");
    }

    /** The format code of an extension within a type (2000 or 3000), 0 when unknown. */
    public static int formatOf(int type, String ext) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] % 1000 != 0 && FORMATS[i] / 1000 == type / 1000 && EXTENSIONS[i].equalsIgnoreCase(ext)) {
                return FORMATS[i];
            }
        }
        return 0;
    }

    /** The extension of a format or type code, "" when unknown. */
    public static String getExtension(int code) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] == code) return EXTENSIONS[i];
        }
        return "";
    }

    public static String typeName(int code) {
        return getExtension(code).toUpperCase(Locale.US);
    }
}
