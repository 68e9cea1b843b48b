/*
 * Downloads an HLS stream into a task directory with several worker threads, then joins the
 * segments into one .mp4 file, with pause and resume. start() launches a parse thread that fetches
 * the playlist, following the first variant of a master playlist. It caches the playlist as om3u8
 * and turns it into a JSON config and a file_count file, both reused on later runs. The config's
 * segments fill a shared queue that threadCount SegmentDownloader threads drain, each writing
 * segment i to a file named i through a temp file and decrypting keyed segments with AES-CBC. The
 * volatile running flag halts every thread on pause or failure, and the worker that finishes last
 * writes a local playlist, checks each segment file and either concatenates them itself or queues
 * them for merging.
 */
package hls.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import app.settings.AppSettings;
import com.garralia.lionpro.primary.AdManager;
import app.util.ViewUtils;
import lion.FileUtils;
import lion.FileUtils2;
import media.SegmentNames;

/**
 * 多线程文件下载，可暂停、继续
 */
public class M3u8Downloader extends DownloadWorker {
    /**
     * Shared stop flag: workers check it between reads and between segments, and the parse thread
     * checks it when deciding whether to retry. It is cleared by pause(), cleanup(), a worker that
     * runs out of retries and a final parse failure; volatile makes a write by one thread visible
     * to the others.
     */
    private volatile boolean running = true;
    /**
     * Set true only by cleanup(); once set, start() and pause() return at once and workers leave
     * their loops.
     */
    private boolean stopped = false;
    /**
     * Keeps start() from launching a second parse thread while a run is active; cleared by
     * pause(), by final failures and just before a parse retry.
     */
    private boolean started = false;
    /**
     * Passed to listener.onProgress, zeroed by start() and set to the bytes received in this run
     * just before the segments are joined.
     */
    private long totalBytes = 0;
    private long startedAt = 0;
    /**
     * Bytes per second last computed by a worker as downloadedBytes over the seconds since
     * downloadStartedAt; the parse thread sets it to 100 for its resume report, and getSpeed
     * returns it outside status 5001.
     */
    private int speed;
    /**
     * One limit used in two places: by the parse thread for restarts of start(), and by each
     * worker for consecutive failed attempts on a segment.
     */
    private int maxRetries = 300;
    /**
     * Counts parse-thread restarts only; workers keep their own count in retries.
     */
    private int retryCount = 0;
    /**
     * JSON form of the config file, set by the parse thread before the workers start and read by
     * the last worker when it writes the local playlist.
     */
    private JSONObject playlist = null;

    /**
     * Filled from info.headers by the parse thread, never with a Range entry; the same map is
     * applied to playlist, key and segment requests, and when it is empty the shared user agent is
     * sent instead.
     */
    private Map<String, String> requestHeaders = new HashMap<>();

    /**
     * Final segment files in playlist order: entry i points to file i in the task directory, and
     * both the final existence check and the join walk it in this order.
     */
    private ArrayList<Segment> tsSegments = new ArrayList<>();

    /**
     * threadCount's field initializer of 1 runs before this body, so the count stays 1 when the
     * subscription branch is not taken and threadHint is zero or negative.
     */
    public M3u8Downloader(DownloadTask.DownloadTaskInfo inf) {
        super(inf);
        AtomicInteger count = new AtomicInteger(0);

        if(AppSettings.getInstance().isSubscription()){
            this.threadCount = AppSettings.getInstance().getThreadNumber();
        }else{
            if(this.info.threadHint > 0){
                this.threadCount = this.info.threadHint;
            }
        }

    }

    /**
     * Work item taken from segmentQueue: the absolute URL, the file name (its playlist index), an
     * optional byte range "start-end" for the Range header and the key to decrypt with.
     */
    private class SegmentInfo {
        public KeyInfo key;
        public String fileName;
        public String url;
        public String range;
    }

    /**
     * Where playlist position i ends up on disk; path is the file that must exist before the join.
     */
    private class Segment {
        public KeyInfo key;
        public String path;
        public int index = -2;
    }

    /**
     * Key location and IV for a segment; keyBytes starts null and is filled by the worker that
     * downloads the key for this object. Each queued segment gets its own KeyInfo, so the key is
     * fetched once per segment.
     */
    private class KeyInfo extends JSONObject {
        public String iv;
        public String url;
        public byte[] keyBytes;
    }

    /**
     * Shared work list filled by parseSegments; workers remove from its head under the "signal"
     * lock, so each segment goes to exactly one worker and segments are taken in playlist order.
     */
    private ArrayList<SegmentInfo> segmentQueue;

    /**
     * Runs once for each start() call that gets past its guards: prepares the directory and
     * headers, obtains the playlist and config, then starts the workers. Any exception ends in the
     * catch at the end of run, which chooses between a retry and a final 5002.
     */
    private class PlaylistParser extends Thread {
        /**
         * Not reassigned anywhere in this class, so every failure within the retry limit leads to
         * a restart.
         */
        Boolean retryOnFailure = true;

        /**
         * Each config item holds its URL under the key equal to its own array index ("0", "1",
         * ...), which matches how the parser writes it. Every position is queued for download
         * into its own file named by its index, a repeated URL included, so each position's
         * Segment path is that file. Returns null on any JSON error.
         */
        private ArrayList<Segment> parseSegments(JSONArray array) {
            try {
                // A fresh queue replaces any left from an earlier run, so a restart queues every
                // position again; workers then skip those whose final file already exists.
                segmentQueue = new ArrayList<>();
                ArrayList<Segment> segments = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String url = item.getString("" + i);
                    // The null fallback leaves range null for items without "r", which later means
                    // no Range header is sent.
                    String range = item.optString("r", null);

                    SegmentInfo info = new SegmentInfo();
                    info.url = url;
                    info.range = range;
                    info.fileName = String.valueOf(i);

                    // The KeyInfo built here goes with the work item; a separate one is built for
                    // the Segment below, and only the work item's copy ever receives keyBytes.
                    if (item.has("key")) {
                        int key = item.getInt("key");
                        KeyInfo keyInfo = new KeyInfo();
                        keyInfo.iv = item.getString("iv");
                        keyInfo.url = item.getString("url");
                        info.key = keyInfo;
                    }

                    segmentQueue.add(info);

                    Segment seg = new Segment();

                    if (item.has("key")) {
                        seg.key = new KeyInfo();
                        seg.key.iv = item.getString("iv");
                        seg.key.url = item.getString("url");
                    }

                    // The local SegmentInfo named info shadows the task's field here, hence the
                    // qualified this for the directory path.
                    seg.path = M3u8Downloader.this.info.path + File.separator + info.fileName;

                    segments.add(seg);
                }
                // segmentCount is the number of playlist positions queued, and it is reported as
                // totalCount in progress.
                segmentCount = segmentQueue.size();
                return segments;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        public void run() {
            try {
                ViewUtils.log("m3u8 downloader was start...");
                // info here is the task's field; the directory is created on the first run and
                // reused when the task resumes.
                File rootDir = new File(info.path);
                if (!rootDir.exists()) {
                    rootDir.mkdirs();
                }

                // Counts files already in the directory, apart from the bookkeeping names skipped
                // below, to show progress for a resumed task before any download starts.
                int existCount = 0;
                File[] files = rootDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isFile()) {
                            continue;
                        }
                        String name = file.getName();
                        if (name.equalsIgnoreCase("om3u8") || name.equalsIgnoreCase("config") || name.equalsIgnoreCase("file_count")) {
                            continue;
                        }
                        if (name.equalsIgnoreCase("f_tmp")) {
                            continue;
                        }
                        if (name.equalsIgnoreCase("playlist")) {
                            continue;
                        }
                        existCount++;
                    }
                }
                int totalCount = 0;
                // file_count holds the segment count written when the config was built; without it
                // the task is treated as new and a fixed 5 of 100 is shown instead.
                File file = new File(rootDir, "file_count");
                if (file.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String s = reader.readLine();
                    reader.close();
                    // Shown only when at least one file exists and the stored count is not blank;
                    // the values are file and segment counts rather than bytes, and speed is fixed
                    // at 100 for this first report.
                    if (existCount > 0 && !s.isEmpty()) {
                        existCount = existCount + 1;
                        totalCount = Integer.valueOf(s);
                        info.downloadedBytes = existCount;
                        info.totalBytes = totalCount;
                        speed = 100;
                        if (listener != null) listener.onProgress(info, totalBytes, speed);
                    }
                } else {
                    info.downloadedBytes = 5;
                    info.totalBytes = 100;
                    speed = 100;
                    if (listener != null) {
                        listener.onProgress(info, totalBytes, speed);
                    }
                }
                // Shared by the master and variant fetches below.
                InputStream inputStream = null;
                HttpURLConnection conn = null;
                FileOutputStream outStream = null;

                // 请求头:多个头之间和键值之间各有分隔符
                requestHeaders.clear();
                // info.headers holds key[=+v+=]value pairs joined by [this<>map<>list]; when
                // splitText gives null, the whole string is taken as a single pair. A Range header
                // is never copied, so playlist and key requests fetch whole files and only
                // segments with a byte range send one.
                if(info.headers!=null && info.headers.length()>0){
                    String[] headersArray = FileUtils2.splitText(info.headers, "[this<>map<>list]", false);
                    if(headersArray!=null){
                        for(int i=0;i<headersArray.length;i++){
                            String[] pair = FileUtils2.splitText(headersArray[i], "[=+v+=]", false);
                            String key = pair[0];
                            String value = pair[1];
                            if(key.compareTo("Range")==0) continue;
                            requestHeaders.put(key, value);
                        }
                    }else{
                        String[] pair = FileUtils2.splitText(info.headers, "[=+v+=]", false);
                        String key = pair[0];
                        String value = pair[1];
                        if(key.compareTo("Range")!=0){
                            requestHeaders.put(key, value);
                        }
                    }
                }

                // om3u8 caches the media playlist; once it exists, later runs skip both network
                // fetches and parse the cached copy.
                File om3u8File = new File(rootDir, "om3u8");
                if (!om3u8File.exists()) {

                    if (info.url.startsWith("http://")) {
                        conn = (HttpURLConnection) new URL(info.url).openConnection();
                    } else if (info.url.startsWith("https://")) {
                        conn = (HttpsURLConnection) new URL(info.url).openConnection();
                    }

                    // Eight-second connect and read limits; a timeout throws and goes to the retry
                    // logic in the catch at the end of run.
                    conn.setConnectTimeout(8 * 1000);
                    conn.setReadTimeout(8 * 1000);

                    // 有HTTP头时,就添加
                    if(info.headers!=null && info.headers.length()>0){
                        if(requestHeaders.size()>0){
                            for(Map.Entry<String, String> entity: requestHeaders.entrySet()) {
                                conn.setRequestProperty(entity.getKey(), entity.getValue());
                            }
                        }
                    }else{
                        conn.setRequestProperty("User-Agent",  AdManager.currentUserAgent);
                    }

                    conn.connect();
                    inputStream = conn.getInputStream();
                    // The fetched playlist is stored in om3u8 before it is scanned, and replaced
                    // below when it names a variant.
                    outStream = new FileOutputStream(om3u8File);

                    int readLength = 0;
                    byte[] buf = new byte[10240];
                    while ((readLength = inputStream.read(buf)) != -1) {
                        outStream.write(buf, 0, readLength);
                    }
                    inputStream.close();
                    conn.disconnect();
                    outStream.flush();
                    outStream.close();

                    // Scans for the first #EXT-X-STREAM-INF tag and stops on the line right after
                    // it, which is taken as the variant URI. If the file has no such tag, line
                    // ends null and the file itself is used as the media playlist.
                    BufferedReader reader = new BufferedReader(new FileReader(om3u8File));
                    String scheme = FileUtils2.scheme(info.url);
                    // upperUrl keeps everything up to and including the last slash, the base for
                    // relative URIs; hostUrl is scheme and host only, the base for URIs that start
                    // with a slash.
                    String upperUrl = info.url.substring(0, info.url.lastIndexOf('/') + 1);
                    String hostUrl = (scheme == null ? "" : scheme) + "://" + FileUtils2.host(info.url);
                    String line = null;
                    boolean variantFollows = false;
                    while (true) {
                        if ((line = reader.readLine()) != null) {
                            if (variantFollows) {
                                break;
                            }
                            if (line.trim().toUpperCase().startsWith("#EXT-X-STREAM-INF")) {
                                variantFollows = true;
                            }
                            continue;
                        }
                        break;
                    }
                    reader.close();

                    if (line != null) {
                        if (!line.startsWith("http://") && !line.startsWith("https://")) {
                            if (line.indexOf("/") != 0) {
                                line = upperUrl + line;
                            } else {
                                line = hostUrl + line;
                            }
                        }
                        if (line != null) {
                            if (line.startsWith("http://")) {
                                conn = (HttpURLConnection) new URL(line).openConnection();
                            } else if (line.startsWith("https://")) {
                                conn = (HttpsURLConnection) new URL(line).openConnection();
                            } else {
                                conn = null;
                            }

                            conn.setConnectTimeout(8 * 1000);
                            conn.setReadTimeout(8 * 1000);

                            // 有HTTP头时,就添加
                            if(requestHeaders.size()>0){
                                for(Map.Entry<String, String> entity: requestHeaders.entrySet()) {
                                    String key = entity.getKey();
                                    String value = entity.getValue();
                                    if(key.compareTo("Range")==0) continue;
                                    conn.setRequestProperty(key, value);
                                }
                            }else{
                                conn.setRequestProperty("User-Agent",  AdManager.currentUserAgent);
                            }

                            // Without om3u8 a failed variant fetch is retried from the master.
                            om3u8File.delete();
                            conn.connect();
                            inputStream = conn.getInputStream();
                            outStream = new FileOutputStream(om3u8File);

                            readLength = 0;
                            buf = new byte[10240];
                            while ((readLength = inputStream.read(buf)) != -1) {
                                outStream.write(buf, 0, readLength);
                            }
                            inputStream.close();
                            conn.disconnect();
                            outStream.flush();
                            outStream.close();
                            // The media playlist's own URL is the base of its segment and key URIs.
                            info.url = line;
                        }
                    }
                }

                // config is the parsed playlist as JSON; it is written only when #EXT-X-ENDLIST is
                // reached, so a missing config means the playlist is parsed again from om3u8.
                File configFile = new File(rootDir, "config");
                if (!configFile.exists()) {
                    String scheme = FileUtils2.scheme(info.url);
                    String host = FileUtils2.host(info.url);
                    String upperUrl = info.url.substring(0, info.url.lastIndexOf('/') + 1);
                    String hostUrl = (scheme == null ? "" : scheme) + "://" + host;
                    BufferedReader reader = new BufferedReader(new FileReader(om3u8File));

                    // Sum of all #EXTINF durations in milliseconds, formatted into info.duration
                    // once the whole playlist has been read.
                    int durationMilliseconds = 0;
                    JSONObject playlistJsonObject = null;
                    JSONArray segmentArray = null;
                    KeyInfo keyInfo = null;
                    // A playlist that never reaches #EXT-X-ENDLIST is rejected after the loop; no
                    // config is written for it, so each retry parses it again.
                    boolean containsEndList = false;

                    String line = null;
                    // Position of the next segment entry; it also becomes the entry's key and is
                    // added to the media sequence to form a missing IV.
                    int idx = 0;
                    String mediaSequence = null;
                    // Offset just past the last byte range, carried from segment to segment so
                    // that a range without @offset continues where the previous one ended.
                    long rangeEnd = 0;
                    while ((line = reader.readLine()) != null) {
                        String lineLowerCase = line.trim().toLowerCase();

                        // Tags are matched case-insensitively on the trimmed line. The JSON object
                        // only exists after #EXTM3U, so without that line no target duration is
                        // stored and the config is never written, which makes reading it below
                        // throw.
                        if (lineLowerCase.equals("#extm3u")) {
                            playlistJsonObject = new JSONObject();
                        } else if (lineLowerCase.startsWith("#ext-x-media-sequence")) {
                            // Kept as text; it is parsed to a number only when an IV has to be
                            // derived.
                            mediaSequence = line.substring(lineLowerCase.indexOf(":") + 1);
                        } else if (lineLowerCase.startsWith("#ext-x-targetduration") && playlistJsonObject != null) {
                            playlistJsonObject.put("#ext-x-targetduration", line.substring(lineLowerCase.indexOf(":") + 1).trim());
                        } else if (lineLowerCase.equals("#ext-x-endlist")) {
                            if (playlistJsonObject != null) {
                                if (segmentArray != null) {
                                    playlistJsonObject.put("as", segmentArray);

                                    //ts 文件数量
                                    File countFile = new File(rootDir, "file_count");
                                    FileOutputStream outputStream = new FileOutputStream(countFile);
                                    outputStream.write(String.valueOf(segmentArray.length()).getBytes("utf8"));
                                    outputStream.flush();
                                    outputStream.close();

                                }
                                FileOutputStream configFileOutputStream = new FileOutputStream(configFile);
                                configFileOutputStream.write(playlistJsonObject.toString().getBytes("utf8"));
                                configFileOutputStream.close();
                            }
                            containsEndList = true;
                        } else if (lineLowerCase.startsWith("#ext-x-key:")) {
                            // Attributes are read by position: the first must hold METHOD, the
                            // second URI, the third IV. The key then applies to every following
                            // segment, until METHOD=NONE.
                            String[] keys = line.split(",");
                            if (keys.length > 0 && keys[0].contains("METHOD=")) {
                                if (keys[0].contains("NONE")) {
                                    keyInfo = null;
                                    continue;
                                }
                                keyInfo = new KeyInfo();
                                if (keys.length > 1 && keys[1].startsWith("URI")) {
                                    // For URI="keys/k.bin" the text between the first and the last
                                    // quote is keys/k.bin, which is then resolved against upperUrl
                                    // or hostUrl like a segment URI.
                                    String url = keys[1].substring(keys[1].indexOf("\"") + 1, keys[1].lastIndexOf("\""));
                                    if (!url.startsWith("http")) {
                                        if (!url.startsWith("/")) {
                                            url = upperUrl + url;
                                        } else {
                                            url = hostUrl + url;
                                        }
                                    }
                                    keyInfo.url = url;
                                }
                                if (keys.length > 2 && keys[2].startsWith("IV")) {
                                    // The IV keeps any 0x prefix, which hexToBytes strips.
                                    keyInfo.iv = keys[2].replace("IV=", "");
                                }
                            }
                        } else if (lineLowerCase.startsWith("#extinf")) {
                            // The array is created at the first #EXTINF, so a playlist without
                            // segments stores no "as" entry and parseSegments is not called for
                            // it.
                            if (segmentArray == null) {
                                segmentArray = new JSONArray();
                            }
                            JSONObject segObject = new JSONObject();

                            //检测EXT-X-BYTERANGE 断行
                            // Other tags before the URI are passed over. A byte range
                            // "length[@offset]" makes the segment that part of the URI; without an
                            // offset it follows the previous part.
                            String nextLine = reader.readLine();
                            String range = null;
                            while (nextLine != null && nextLine.startsWith("#")) {
                                if (nextLine.startsWith("#EXT-X-BYTERANGE")) {
                                    String[] r = nextLine.substring(nextLine.indexOf(":") + 1).trim().split("@");
                                    if (r.length > 1) rangeEnd = Long.parseLong(r[1]);
                                    // Example: 1000@500 gives range 500-1499 and sets rangeEnd to
                                    // 1500; a following 200 without offset then gives 1500-1699
                                    // and rangeEnd 1700.
                                    range = rangeEnd + "-" + (rangeEnd + Long.parseLong(r[0]) - 1);
                                    rangeEnd += Long.parseLong(r[0]);
                                }
                                nextLine = reader.readLine();
                            }
                            // An #EXTINF with no URI after it, or a blank line where the URI
                            // should be, aborts the parse and goes to the retry logic.
                            if (TextUtils.isEmpty(nextLine)) {
                                throw new RuntimeException("parse error");
                            }

                            // Example: #EXTINF:9.009, splits at the colon into 9.009, and dropping
                            // the last character and cutting at a comma gives 9.009, which adds
                            // 9009 ms and is stored as "d". A line with a second colon does not
                            // split into two parts and stores no "d".
                            String[] array = line.split(":");
                            if (array != null && array.length == 2) {
                                String[] array2 = array[1].substring(0, array[1].length() - 1).split(",");
                                try {
                                    durationMilliseconds += (int) (Double.parseDouble(array2[0]) * 1000);
                                } catch (Exception ex) {
                                    durationMilliseconds = 0;
                                }

                                segObject.put("d", array2[0]);
                            }

                            // Segment URIs are resolved like the variant URI: against upperUrl, or
                            // against hostUrl when they start with a slash.
                            if (!nextLine.startsWith("http")) {
                                if (!nextLine.startsWith("/")) {
                                    nextLine = upperUrl + nextLine;
                                } else {
                                    nextLine = hostUrl + nextLine;
                                }
                            }
                            // The key is idx, not the loop position. idx only advances when an
                            // entry is written, so item i always holds key "i".
                            segObject.put("" + idx, nextLine);
                            if (range != null) {
                                segObject.put("r", range);
                            }
                            // While a key is in force, each entry records key 1 plus the key URL
                            // and IV, which parseSegments turns back into a KeyInfo. Example of a
                            // derived IV: media sequence 10 and idx 3 give 13 as 32 hex digits, 31
                            // zeros then d, which hexToBytes turns into 15 zero bytes and 0x0d.
                            if (keyInfo != null) {
                                segObject.put("key", 1);
                                segObject.put("url", keyInfo.url);
                                // Without an IV the segment's media sequence number is the IV.
                                segObject.put("iv", keyInfo.iv != null ? keyInfo.iv
                                        : String.format("%032x", (mediaSequence == null ? 0 : Long.parseLong(mediaSequence.trim())) + idx));
                            }
                            // idx advances only here, after the entry has been stored under its
                            // old value.
                            idx++;
                            segmentArray.put(segObject);
                        }
                    }
                    reader.close();

                    // Only a complete playlist updates info.duration and commits the task; one
                    // without the end tag throws into the retry logic.
                    if (!containsEndList) {
                        throw new RuntimeException("illegal format:no end");
                    } else {
                        info.duration = FileUtils2.formatDuration(durationMilliseconds);
                        DataStoreHolder.commitTask(info);
                    }
                }

                // From here on the run always works from the config on disk, whether it was just
                // written or left by an earlier run.
                FileInputStream configInputStream = new FileInputStream(configFile);
                ByteArrayOutputStream configOutputStream = new ByteArrayOutputStream();

                int readLength = 0;
                byte[] buf = new byte[20480];
                while ((readLength = configInputStream.read(buf)) != -1) {
                    configOutputStream.write(buf, 0, readLength);
                }
                configInputStream.close();
                configOutputStream.flush();
                byte[] configData = configOutputStream.toByteArray();
                configOutputStream.close();

                playlist = new JSONObject(new String(configData, "utf8"));

                ArrayList<KeyInfo> keys = new ArrayList<>();

                if (playlist.has("as")) {
                    JSONArray segmentArray = playlist.getJSONArray("as");
                    tsSegments = parseSegments(segmentArray);
                }

                // A null result ends the task with 5002 without a retry, because running and
                // retryCount are cleared here rather than in the catch.
                if (tsSegments == null) {
                    retryCount = 0;
                    running = false;
                    statusCode = 5002;
                    if (listener != null) {
                        listener.onStatusChanged(info, 5002);
                    }
                } else {
                    // Counters are reset for every run because a resumed task reuses this object:
                    // the last worker compares finishedThreads with threadCount, and reported
                    // speed is measured from downloadStartedAt.
                    downloadStartedAt = System.currentTimeMillis();
                    lastReportTime = downloadStartedAt;
                    completedSegments.set(0);
                    downloadedBytes.set(0);
                    averageSpeed = 0;
                    statusText = "";
                    finishedThreads = 0;
                    // Every worker gets the same directory and shares the queue; exactly
                    // threadCount are started, which is the number the finish check in the workers
                    // waits for.
                    for (int i = 0; i < threadCount; i++) {
                        (new Thread(new SegmentDownloader(rootDir))).start();
                    }
                }

            } catch (Exception ex) {
                // A failure while paused, or after start() was not in progress, is reported as 5002
                // with no retry. Otherwise start() is called again after 300 ms, up to maxRetries
                // times. started must be cleared first, because start() returns immediately while it
                // is true. retryCount carries over between attempts and is reset only when the
                // task finally fails.
                if (!started || !running) {
                    retryCount = 0;
                    statusCode = 5002;
                    if (listener != null) {
                        listener.onStatusChanged(info, 5002);
                    }
                    return;
                }
                if (retryCount++ < maxRetries) {
                    ViewUtils.log("count = " + retryCount);

                    if (retryOnFailure) {
                        try {
                            Thread.sleep(300);
                        } catch (Exception ex2) {
                        }
                        started = false;
                        ViewUtils.log("M3U8Downloader.this.start()");
                        M3u8Downloader.this.start();
                        return;
                    }
                }
                retryCount = 0;
                running = false;
                started = false;
                statusCode = 5002;
                if (listener != null) {
                    listener.onStatusChanged(info, 5002);
                }
            }
        }
    }

    /**
     * Deletes children depth first and then the directory itself; the first entry that cannot be
     * deleted stops the walk and returns false, leaving what remains in place.
     */
    private boolean deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * After this, start() and pause() do nothing. onStopped(true) is sent only for status 5002 or
     * 5003 and only when deleteRecursively removes the directory.
     */
    @Override
    public void cleanup() {
        // Clearing running makes workers leave their loops; stopped then makes later start() and
        // pause() calls return at once.
        running = false;
        stopped = true;
        // Only these two statuses lead to deleting the task directory.
        if(statusCode==5003
            || statusCode==5002){
            File file = new File(info.path);
            if(file.exists() && FileUtils.deleteRecursively(file)) {
                if (listener != null) {
                    listener.onStopped(info, true);
                }
            }
        }
    }

    /**
     * One worker thread; several run at once over the shared segmentQueue, and the one that
     * finishes last does the join.
     */
    private class SegmentDownloader extends Thread {
        /**
         * Consecutive failures of this worker; it is reset whenever bytes arrive, so only attempts
         * without progress count toward maxRetries.
         */
        private int retries = 0;
        private File dir;

        /**
         * Accepts exactly 32 hex digits after an optional "0x" or "0X" prefix, filled from the
         * last byte backwards. For example, "0x" followed by 31 zeros and a 1 gives 15 zero bytes
         * and a final byte of 1. Any other length gives 16 zero bytes.
         */
        public byte[] hexToBytes(String ivHex) {
            byte[] output = new byte[16];

            if (ivHex.startsWith("0x") || ivHex.startsWith("0X")) {
                ivHex = ivHex.substring(2);
            }

            if (ivHex.length() != 32) {
                for (int i = 0; i < 16; i++) {
                    output[i] = 0;
                }
                return output;
            }

            String sv = null;
            // cur starts at the last byte and moves back one byte per digit pair; with 32 digits
            // ix goes 32, 30, down to 2, so digits 30 and 31 land in byte 15 and digits 0 and 1 in
            // byte 0.
            int cur = output.length - 1;

            // 从末尾开始每两个十六进制字符转换成一个字节
            for (int ix = ivHex.length(); ix > 0; ix -= 2) {
                if (ix - 2 >= 0) {
                    sv = ivHex.substring(ix - 2, ix);
                } else {
                    sv = String.valueOf(ivHex.charAt(ix));
                }
                output[cur--] = (byte) (Integer.parseInt(sv, 16) & 0xFF);
            }

            return output;
        }

        /**
         * Decrypts with AES/CBC into the input's name plus "2" beside it, removing the PKCS#7
         * padding, and deletes the input. The caller renames the result to the segment name.
         */
        public File decryptFile(File file, byte[] keyBytes, byte[] ivBytes) throws Exception {
            // The key bytes are used as downloaded, so their length sets the AES key size; the IV
            // is always 16 bytes, since hexToBytes always returns a 16-byte array.
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            FileInputStream in = new FileInputStream(file);

            // Example: a temp file 3f_tmp is decrypted into 3f_tmp2, which the caller then renames
            // to 3.
            File decrypted = new File(file.getParent(), file.getName() + "2");

            FileOutputStream out = new FileOutputStream(decrypted);

            byte[] buf = new byte[10240];
            int len;
            while ((len = in.read(buf)) != -1) {
                // update can return null while a block is still incomplete, so only non-null
                // output is written; doFinal emits the last block without its padding and throws
                // on bad padding, which the caller counts as a failed attempt.
                byte[] update = cipher.update(buf, 0, len);
                if (update != null) out.write(update, 0, update.length);
            }
            out.write(cipher.doFinal());
            in.close();
            out.close();
            // The encrypted temp file is removed only after decryption has completed.
            file.delete();

            return decrypted;
        }

        /**
         * A single file is just renamed. Otherwise every source must exist before anything is
         * written. Sources are appended in array order to the target, which is opened afresh so
         * what a failed earlier attempt left in it is dropped. Sources are deleted only on success.
         */
        public boolean concatFiles(String[] files, String target) {
            if (files == null || files.length < 1 || TextUtils.isEmpty(target)) {
                return false;
            }

            // With one source a rename is enough and no bytes are copied.
            if (files.length == 1) {
                return (new File(files[0])).renameTo(new File(target));
            }

            File[] resFiles = new File[files.length];
            for (int i = 0; i < files.length; i++) {
                resFiles[i] = new File(files[i]);

                if (TextUtils.isEmpty(files[i]) || !resFiles[i].exists() || !resFiles[i].isFile()) {
                    return false;
                }
            }

            File tarFile = new File(target);
            try {
                FileInputStream fi;
                FileChannel fic;
                FileChannel tic = new FileOutputStream(tarFile).getChannel();
                for (int i = 0; i < files.length; i++) {
                    fi = new FileInputStream(resFiles[i]);
                    fic = fi.getChannel();
                    // Each source is appended at the target's current size, so sources of 100 and
                    // 200 bytes put the second at offset 100, for 300 bytes in all.
                    tic.transferFrom(fic, tic.size(), fic.size());
                    fic.close();
                    fi.close();
                }
                tic.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            for (int i = 0; i < files.length; i++) {
                resFiles[i].delete();
            }

            return true;
        }

        /**
         * Hands the join to the merge server instead of doing it here: collects the segment files
         * in path, sorts them by number, passes the sorted names with temp.txt under targetPath to
         * FileUtils.joinFiles, and queues that file with the .mp4 target and the task. A failed
         * directory listing, no segment files or a join error each report 5002.
         */
        public void mergeVideo(String path, String targetPath) {
            File sFile = new File(path);
            String tempTarget = targetPath + File.separator + "temp.txt";
            ViewUtils.log("Milo videoMerge2 1=" + tempTarget);

            File dstFile = new File(targetPath, "target");
            // The output sits beside the segment directory, at the directory path plus .mp4.
            String target = targetPath + ".mp4";
            ViewUtils.log("Milo videoMerge2 2=" + target);


            File[] files = sFile.listFiles();
            List<String> tsFileList = new ArrayList<String>();

            if (files == null) {
                statusCode = 5002;
                if (listener != null) {
                    listener.onStatusChanged(info, 5002);
                }
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    continue;
                }
                String name = files[i].getName();
                if (SegmentNames.isSegmentName(name)) {
                    tsFileList.add(name);
                }
            }
            if(tsFileList.size() == 0) {
                statusCode = 5002;
                if (listener != null) {
                    listener.onStatusChanged(info, 5002);
                }
                return;
            }

            // Sorted by numeric value so 1, 2, 10 keep playlist order; a plain string sort would
            // give 1, 10, 2.
            Collections.sort(tsFileList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return (int) (Long.parseLong(o1) - Long.parseLong(o2));
                }
            });

            List<String> sortFiles=new ArrayList<String>();
            for(String name:tsFileList){
                sortFiles.add(name);
            }
            try {
                FileUtils.joinFiles(sortFiles,tempTarget);
            } catch (IOException e) {
                statusCode = 5002;
                if (listener != null)
                    listener.onStatusChanged(info, statusCode);
                return;
            }

            // An existing target .mp4 is removed first; then the list file, the target path and
            // the task are queued on AdManager.mergeServer.
            File tempFile=new File(target);
            if(tempFile.exists()){
                 tempFile.delete();
            }
            if(tempFile.exists()==false){
                AdManager.mergeServer.enqueue(tempTarget, target, info);
            }else {
                String dstPath = info.path;
                DataStoreHolder.detachTask(info);

                info.viewType = 3;
                info.type = 2000;
                info.subType = 2001;
                info.path = dstPath + ".mp4";

                DataStoreHolder.saveTask(info);
                // 进捍提醒用户下载成功了
                if (listener != null) {
                    listener.onStatusChanged(info, 5003);
                }
                 //删除下载的ts文件
                 File dirFile = new File(dstPath);
                 deleteRecursive(dirFile);
            }

        }

        private SegmentDownloader(File dir) {
            this.dir = dir;
        }

        /**
         * Worker loop: takes segments from the shared queue until it is empty or the task stops. A
         * segment whose final file already exists is counted as done without any request, which is
         * how a resumed task skips finished work. Each download is written to a temp file named
         * from the segment's index plus "f_tmp" and only renamed to the final index name when
         * complete, so a half-written segment never carries the final name.
         */
        @Override
        public void run() {
            while (running) {
                SegmentInfo seg = null;
                // String literals are interned, so every worker locks the same object and each
                // segment is removed by exactly one of them.
                synchronized ("signal") {
                    if (!segmentQueue.isEmpty()) {
                        seg = segmentQueue.remove(0);
                    }
                }
                // An empty queue ends this worker's loop and sends it to the finish logic below.
                if (seg == null) {
                    break;
                }

                File file = new File(dir, seg.fileName);
                if (!file.exists()) {
                    // Retries this one segment until it succeeds, the task stops or the failures
                    // exceed maxRetries.
                    while (running) {
                        try {
                            KeyInfo key = seg.key;
                            if (key != null) {
                                // The key is downloaded only once per KeyInfo and kept in
                                // keyBytes, so a retry of the same segment reuses it.
                                if (key.keyBytes == null) {
                                    HttpURLConnection conn = (HttpURLConnection) new URL(key.url).openConnection();

                                    conn.setConnectTimeout(8 * 1000);
                                    conn.setReadTimeout(8 * 1000);
                                    // 有HTTP头时,就添加
                                    if(requestHeaders.size()>0){
                                        for(Map.Entry<String, String> entity: requestHeaders.entrySet()) {
                                            conn.setRequestProperty(entity.getKey(), entity.getValue());
                                        }
                                    }else{
                                        // Without custom headers the key request sends the shared
                                        // user agent and keep-alive.
                                        conn.setRequestProperty("User-Agent",  AdManager.currentUserAgent);
                                        conn.setRequestProperty("Connection", "keep-alive");
                                    }

                                    conn.connect();
                                    InputStream inputStream = conn.getInputStream();

                                    key.keyBytes = FileUtils2.readStream(inputStream);
                                    inputStream.close();
                                    conn.disconnect();
                                }
                            }

                            File tmp = new File(dir, seg.fileName + "f_tmp");
                            HttpURLConnection segConn = (HttpURLConnection) new URL(seg.url).openConnection();

                            // Segments get a shorter connect limit and a longer read limit than
                            // the playlist requests.
                            segConn.setConnectTimeout(6 * 1000);
                            segConn.setReadTimeout(10 * 1000);

                            // 有HTTP头时,就添加
                            if(requestHeaders.size()>0){
                                for(Map.Entry<String, String> entity: requestHeaders.entrySet()) {
                                    String key2 = entity.getKey();
                                    String value2 = entity.getValue();
                                    if(key2.compareTo("Range")==0) continue;
                                    segConn.setRequestProperty(key2, value2);
                                }
                            }else{
                                segConn.setRequestProperty("User-Agent",  AdManager.currentUserAgent);
                                segConn.setRequestProperty("Connection", "keep-alive");
                            }

                            // Example: a range stored as 500-1499 is sent as Range:
                            // bytes=500-1499.
                            if (seg.range != null) {
                                segConn.setRequestProperty("Range", "bytes=" + seg.range);
                            }
                            segConn.connect();
                            InputStream segInputStream = segConn.getInputStream();
                            FileOutputStream segOutputStream = new FileOutputStream(tmp);
                            byte[] buf = new byte[20480];

                            int readLength = 0;
                            // The read stops early once running is false; the partial data stays
                            // under the temp name and is overwritten by the next attempt.
                            while ((readLength = segInputStream.read(buf)) != -1 && running) {
                                segOutputStream.write(buf, 0, readLength);
                                // downloadedBytes counts every byte received in this run,
                                // including bytes of attempts that later fail.
                                downloadedBytes.addAndGet(readLength);
                                if (retries != 0) {
                                    retries = 0;
                                }

                                // Progress is sent at most about once a second across all workers:
                                // whichever first finds more than 1000 ms since lastReportTime
                                // sends it. Example: 2,000,000 bytes after 4 s give a speed of
                                // 500,000; info.downloadedBytes and info.totalBytes carry
                                // completed and total segment counts, such as 30 of 120.
                                synchronized ("signal2") {
                                    long currentTime = System.currentTimeMillis();
                                    if (currentTime > lastReportTime + 1000) {
                                        ViewUtils.log("Milo3 this ============> this = " + this);
                                        ViewUtils.log("Milo3 this ============> downloadCount = " + downloadedBytes.get() + "this = " + this);
                                        lastReportTime = currentTime;
                                        speed = (int) (downloadedBytes.get() / ((currentTime - downloadStartedAt) / 1000.0f));
                                        info.downloadedBytes = completedSegments.get();
                                        info.totalBytes = segmentCount;
                                        if (listener != null) {
                                            listener.onProgress(info, totalBytes, speed);
                                        }
                                    }
                                }
                            }
                            segInputStream.close();
                            segConn.disconnect();
                            segOutputStream.flush();
                            segOutputStream.close();

                            // A pause or stop leaves the temp file unrenamed, so this segment is
                            // downloaded again on resume.
                            if (!running || stopped) {
                                break;
                            }

                            KeyInfo decKey = seg.key;
                            // Decryption happens only when the segment has a key and its bytes
                            // were fetched; the decrypted file then replaces tmp for the rename.
                            if (decKey != null && decKey.keyBytes != null) {
                                tmp = decryptFile(tmp, decKey.keyBytes, hexToBytes(decKey.iv));
                            }

                            // A failed rename deletes the temp file and throws, which counts as a
                            // failed attempt and retries the segment.
                            if (tmp.renameTo(file)) {
                                completedSegments.addAndGet(1);
                                synchronized ("signal2") {
                                    long currentTime = System.currentTimeMillis();
                                    if (currentTime > lastReportTime + 1000) {
                                        lastReportTime = currentTime;
                                        speed = (int) (downloadedBytes.get() / ((currentTime - downloadStartedAt) / 1000.0f));
                                        info.downloadedBytes = completedSegments.get();
                                        info.totalBytes = segmentCount;
                                        if (listener != null) {
                                            listener.onProgress(info, totalBytes, speed);
                                        }
                                    }
                                }
                            } else {
                                // 文件删除
                                if (tmp.exists()) {
                                    tmp.delete();
                                }
                                throw new RuntimeException("download file error");
                            }
                            // Success leaves the retry loop for this segment.
                            break;
                        } catch (Exception ex) {
                            ViewUtils.log("Milo3 this ========================================>" + this);
                            ViewUtils.log("Milo3 exception =" + ex);

                            ViewUtils.log("Milo3 count =" + retryCount);
                            // Up to maxRetries consecutive failures are retried 100 ms apart; the
                            // next one clears running, which stops the other workers too, and with
                            // a listener reports 5002.
                            if (retries++ < maxRetries) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ex2) {
                                }
                                continue;
                            }
                            running = false;
                            if (listener != null) {
                                started = false;
                                statusCode = 5002;
                                listener.onStatusChanged(info, 5002);
                            }
                            return;
                        }
                    }
                } else {
                    // A segment already on disk is counted and reported at once, without the
                    // one-second limit, so a resumed task shows its stored progress quickly.
                    synchronized ("signal2") {
                        completedSegments.addAndGet(1);
                        long currentTime = System.currentTimeMillis();
                        lastReportTime = currentTime;
                        speed = (int) (downloadedBytes.get() / ((currentTime - downloadStartedAt) / 1000.0f));
                        info.downloadedBytes = completedSegments.get();
                        info.totalBytes = segmentCount;
                        if (listener != null) {
                            listener.onProgress(info, totalBytes, speed);
                        }
                    }
                }
                if (!running || stopped) {
                    break;
                }
            }

            // Reached when the queue is empty; only the worker whose increment makes
            // finishedThreads equal threadCount goes on, and the others return.
            if (running && !stopped) {
                // 所有下载线程都结束后才进行合并
                synchronized ("signal") {
                    finishedThreads++;
                    if (finishedThreads != threadCount) {
                        return;
                    }
                }

                // If cleanup() set stopped after the check above, the directory is removed, 5002
                // is reported and onStopped is sent instead of joining.
                if (stopped) {
                    if (dir != null && dir.exists()) {
                        if (FileUtils.deleteRecursively(dir)) {
                            if (listener != null) {
                                listener.onStopped(info, true);
                            }
                            totalBytes = 0;
                        }
                    }
                    if (listener != null) {
                        started = false;
                        statusCode = 5002;
                        listener.onStatusChanged(info, 5002);
                        listener.onStopped(info, false);
                    }
                    return;
                }

                if(!running) {
                    if (listener != null) {
                        started = false;
                        statusCode = 5002;
                        listener.onStatusChanged(info, 5002);
                    }
                    return;
                }

                // Writes a local playlist named playlist, listing each segment's duration and file
                // name in order, once per directory; any error while writing it is ignored and
                // does not prevent the join.
                try {
                    File playlistFile = new File(dir, "playlist");
                    if (!playlistFile.exists()) {
                        FileOutputStream outputStream = new FileOutputStream(playlistFile);
                        outputStream.write("#EXTM3U\r\n".getBytes("utf8"));
                        if (playlist.has("#ext-x-targetduration")) {
                            outputStream.write(("#EXT-X-TARGETDURATION:" + playlist.get("#ext-x-targetduration") + "\r\n").getBytes("utf8"));
                        }

                        if (playlist.has("as")) {
                            JSONArray segmentArray = playlist.getJSONArray("as");

                            for (int i = 0; i < segmentArray.length(); i++) {
                                JSONObject item = segmentArray.getJSONObject(i);

                                String duration = item.getString("d");
                                // The name is the segment's index, so entry i points to file i in
                                // the same directory.
                                String name = new File(tsSegments.get(i).path).getName();

                                outputStream.write(("#EXTINF:" + duration + ",\r\n").getBytes("utf8"));
                                outputStream.write(name.getBytes("utf8"));
                                outputStream.write("\r\n".getBytes("utf8"));
                            }
                        }

                        outputStream.write("#EXT-X-ENDLIST\r\n".getBytes("utf8"));
                        outputStream.close();
                    }
                } catch (Exception ex) {
                }

                // Every position must have its final file; a single missing file ends the run with
                // 5002 before anything is joined.
                for (int i = 0; i < tsSegments.size(); i++) {
                    Segment seg = tsSegments.get(i);
                    File tempFile = new File(dir, i + ".ts");
                    File targetFile = new File(seg.path);
                    if (!targetFile.exists()) {
                        started = false;
                        statusCode = 5002;
                        listener.onStatusChanged(info, 5002);
                        return;
                    }

                    int segNum = seg.index;
                }

                // subType is set to 2006 and reported with the current status before the join
                // starts.
                info.subType = 2006;
                if (listener != null) {
                    listener.onStatusChanged(info, statusCode);
                }

                // Paths are collected in playlist order, the order in which concatFiles appends
                // them.
                String[] array = new String[tsSegments.size()];
                int oft = 0;
                for (Segment seg : tsSegments) {
                    array[oft] = seg.path;
                    oft++;
                }
                // totalBytes becomes the bytes received in this run and is copied into
                // info.totalBytes when joining directly.
                totalBytes = downloadedBytes.get();

                // In direct mode the segments are concatenated into path + ".mp4", the task is
                // saved as finished, and the segment directory is deleted. Otherwise mergeVideo
                // handles the merge.
                if(! AppSettings.getInstance().isM3u8MergeMod()) {
                    // The output sits beside the directory, so a directory .../task gives
                    // .../task.mp4; concatFiles deletes the segment files only on success.
                    if (!concatFiles(array, dir.getAbsolutePath() + ".mp4")) {
                        started = false;
                        statusCode = 5002;
                        if (listener != null)
                            listener.onStatusChanged(info, 5002);
                        return;
                    }
                    // The task is detached, given its finished type fields and the .mp4 path, and
                    // saved again before 5003 is reported; the directory with its bookkeeping
                    // files is then removed.
                    DataStoreHolder.detachTask(info);
                    info.viewType = 3;
                    info.type = 2000;
                    info.subType = 2001;
                    info.path = dir.getAbsolutePath() + ".mp4";
                    info.totalBytes = totalBytes;

                    DataStoreHolder.saveTask(info);
                    // 进捍提醒用户下载成功了
                    statusCode = 5003;
                    if (listener != null)
                        listener.onStatusChanged(info, 5003);

                    //删除下载的ts文件
                    deleteRecursive(dir.getAbsoluteFile());
                }else {
                    mergeVideo(dir.getAbsolutePath(), dir.getAbsolutePath());
                }
                return;
            }

            // A thread that leaves on a pause reports the stop, unless start() has since resumed
            // the task: running is set again and the status belongs to the new run.
            if (running) return;
            started = false;
            statusCode = 5002;
            listener.onStatusChanged(info, 5002);
        }
    }

    /**
     * Static handler bound to the main looper, so its work runs on the UI thread. msg.obj must be
     * the task info and arg1 selects the case; a null obj or any other arg1 does nothing. For arg1
     * 200 the task's worker must be an M3u8Downloader, since it is cast to reach deleteRecursive.
     */
    public static Handler uiHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            Object obj = msg.obj;
            if(obj==null) return;
            DownloadTask.DownloadTaskInfo inf = (DownloadTask.DownloadTaskInfo)obj;

            // Sets the finished type fields and reports 5004; the task is not saved again and no
            // files are deleted.
            if(msg.arg1==100){ //下载失败
                inf.viewType = 3;
                inf.type = 2000;
                inf.subType = 2001;

                if(inf.worker.listener!=null){
                    //提醒用户，下载进度出错
                    inf.worker.listener.onStatusChanged(inf, 5004);
                }
            }else if(msg.arg1==200){//下载成功

                // 下载路径
                String dstPath = inf.path;

                // The record is detached before its type fields and path change and saved after,
                // so the stored task carries the .mp4 path.
                DataStoreHolder.detachTask(inf);

                inf.viewType = 3;
                inf.type = 2000;
                inf.subType = 2001;
                // dstPath is read before path changes, so the segment directory can still be
                // deleted afterwards.
                inf.path = dstPath + ".mp4";

                DataStoreHolder.saveTask(inf);
                // 进捍提醒用户下载成功了
                if (inf.worker.listener != null) {
                    inf.worker.listener.onStatusChanged(inf, 5003);
                }

                //删除下载的ts文件
                M3u8Downloader m3U8Downloader = (M3u8Downloader) inf.worker;
                File dirFile = new File(dstPath);
                m3U8Downloader.deleteRecursive(dirFile);
            }
        }
    };

    /**
     * While downloading (5001), this returns average bytes per second since start(). For example,
     * 3,000,000 bytes after 6 s gives 500,000. Otherwise it returns the last computed speed.
     */
    @Override
    public int getSpeed() {
        if(statusCode==5001){
            long nowTime = System.currentTimeMillis();
            long elapsed= nowTime-startedAt;
            // When no time has passed, seconds is 0: zero bytes give NaN, which casts to 0, and
            // any bytes give Infinity, which casts to Integer.MAX_VALUE.
            float seconds = elapsed/1000.0f;
            return (int)(downloadedBytes.get()/seconds);
        } else {
            return speed;
        }
    }

    @Override
    public int getStatus() {
        return statusCode;
    }

    @Override
    public long getDownloaded() {
        // Bytes received in the current run only; the parse thread resets it before starting the
        // workers.
        return downloadedBytes.get();
    }

    /**
     * This does nothing after cleanup(), and it does nothing again while a run is already started.
     * The parse thread calls it to retry, so it must stay re-entrant from a background thread.
     * startedAt is the base for the speed in getSpeed.
     */
    @Override
    public void start() {
        if(stopped) return;

        if (started) {
            return;
        } else {
            started = true;
        }
        running = true;

        if (info == null) return;

        // A missing path reports error 10 and clears started, so a later call can try again.
        if (info.path == null) {
            if (listener != null) {
                listener.onError(info, 10);
            }
            started = false;
            return;
        }

        // Status 5001 is reported before any network work; the parse thread does the rest off the
        // calling thread.
        statusCode = 5001;
        if (null != listener) {
            listener.onStatusChanged(info, 5001);
        }

        stopped = false;
        // Listener totals and speed start from zero each run; byte and segment counters are reset
        // later by the parse thread.
        totalBytes = 0;
        speed = 0;
        startedAt = System.currentTimeMillis();

        (new PlaylistParser()).start();
    }

    /**
     * Threads see running become false and exit. Clearing started lets start() resume. Files on disk
     * are kept and skipped on resume.
     */
    @Override
    public void pause() {
        if(stopped) return;

        running = false;
        started = false;
    }

    /**
     * Segments finished or found on disk during the current run; this count, not bytes, is what
     * goes into info.downloadedBytes.
     */
    private AtomicLong completedSegments = new AtomicLong(0);
    /**
     * Start of the current worker phase and the base for the speed that workers report.
     */
    private long downloadStartedAt;
    /**
     * Time of the last progress report, shared by all workers under the "signal2" lock.
     */
    private long lastReportTime;
    private final AtomicLong downloadedBytes = new AtomicLong(0);
    private float averageSpeed;
    private String statusText;
    /**
     * Number of playlist positions, set by parseSegments and sent as info.totalBytes.
     */
    private int segmentCount;
    /**
     * Workers that reached the finish check in this run, counted under the "signal" lock and reset
     * to 0 before the workers start.
     */
    private int finishedThreads;
    /**
     * Number of worker threads; the constructor may replace this default of 1.
     */
    private int threadCount = 1;
}
