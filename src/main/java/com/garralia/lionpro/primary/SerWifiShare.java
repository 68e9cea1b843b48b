/*
 * Runs an HTTP server inside an Android service so that clients reaching the device on PORT can
 * list and fetch the pictures, gifs, videos, music, documents, apks and other files found by the
 * store's scan. onCreate builds a single static ShareServer and holds a partial wake lock.
 * startServer then sets it up on a background thread: it copies the bundled web page files into
 * internal storage, copies the store's scan results into per-category lists and starts a
 * ProxyServer that hands each request to handleRequest. With a password set, the login command
 * trades the password for a random token held in memory, and later data and file requests must
 * carry that token. stopServer stops the listener and forgets all tokens, and onDestroy also drops
 * the static instance, so the next onCreate builds a new server.
 */
package com.garralia.lionpro.primary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import eddy.browser.lionpro.R;

import hls.download.DataStore;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask;
import hls.download.DownloadTask.DownloadTaskInfo;

import app.settings.ScanResult;

import lion.FileUtils;
import lion.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ConfirmCallback;
import app.util.Logger;

import httpserver.HttpRequest;
import httpserver.HttpResponse;
import httpserver.HttpResponse.HttpStatus;
import httpserver.ProxyServer;
import httpserver.ProxyServer.ProxyServerListener;

/**
 * Started service that owns the share server, with static entry points to start and stop it.
 * onBind returns null, so clients cannot bind to it and must control it through startServer and
 * stopServer after the service exists.
 */
public class SerWifiShare extends Service {

    /** The share listens on this port of every address; the video player's server keeps 8200. */
    public static final int PORT = 8090;
    /**
     * Static so that the static startServer and stopServer reach the instance made in onCreate; it
     * is null before onCreate and again after onDestroy, and both static methods then do nothing.
     */
    private static ShareServer server;
    /**
     * Partial wake lock taken when the server is created, which keeps the CPU running while the
     * screen is off; onDestroy releases it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Application context saved in onCreate; the setup thread reads assets and the files dir
     * through it, and getAppString resolves text through it.
     */
    private Context context;

    /**
     * ProxyServer listener that holds the share state (password, tokens, category lists,
     * directories) and routes each request by its path. startSession must finish its background
     * setup before the lists and directories are filled, and handleRequest reads them without
     * checking.
     */
    private class ShareServer implements ProxyServerListener {
        /**
         * Replaced by a new ProxyServer on every startSession; stopSession stops whichever one was
         * set last.
         */
        private ProxyServer webServer;

        /**
         * A null password means no login is needed: the auth gate is skipped and login issues a
         * token without asking.
         */
        private String password = null;
        /**
         * Callback from the caller of startSession; onConfirm fires once the server reports that
         * it started, and onResult(-1, ...) fires when setup throws.
         */
        private ConfirmCallback listener = null;

        /**
         * Tokens issued by login, kept only in memory. A client sends one back as the "token"
         * parameter, and stopSession clears the set, so every client must log in again after a
         * restart.
         */
        private Set<String> tokens = new HashSet<>();
        /**
         * Each list points to the items or files of the scan result whose taskId maps to it in
         * startSession, and it keeps its earlier value (null the first time) when no result
         * carries that id.
         */
        private ArrayList<File> pictures;
        private ArrayList<File> gifs;
        private ArrayList<DownloadTaskInfo> videos;
        private ArrayList<DownloadTaskInfo> music;
        private ArrayList<DownloadTaskInfo> docs;
        private ArrayList<DownloadTaskInfo> apks;
        private ArrayList<DownloadTaskInfo> others;
        /**
         * Data store read at startup; the picture and gif routes ask it for their category
         * directories on each request.
         */
        private DataStore store;
        /**
         * Thumbnail directory taken from AdManager.thumbDir at startup; video and apk thumbs are
         * only served from inside it.
         */
        private File thumbDir;
        /**
         * Internal copy of the bundled "common" assets; favicon and /common requests are served
         * only from inside it.
         */
        private File commonDir;

        /**
         * Puts the localized label of each of the seven categories under its tip_ key, so every
         * successful login reply carries the labels along with the token.
         */
        private void putCategoryTips(JSONObject data) throws Exception {
            data.put("tip_video", getAppString(R.string.store_video))
                    .put("tip_music", getAppString(R.string.store_music))
                    .put("tip_picture", getAppString(R.string.store_image))
                    .put("tip_gif", getAppString(R.string.store_gif))
                    .put("tip_doc", getAppString(R.string.store_doc))
                    .put("tip_apk", getAppString(R.string.store_apk))
                    .put("tip_other", getAppString(R.string.store_other));
        }

        /**
         * Tells whether a requested path is exactly the path of an entry in a scanned list.
         * Playback and download requests use it to accept only paths the scan produced, and it
         * compares strings as they are, so "/a/../a.mp4" does not match "/a.mp4". A null list or
         * null path gives false.
         */
        private boolean isListed(ArrayList<DownloadTaskInfo> list, String path) {
            if (list == null || path == null) {
                return false;
            }
            for (DownloadTaskInfo info : list) {
                if (path.equals(info.path)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks that file lies strictly below dir once both are made canonical, which resolves
         * "..", "." and symlinks. The separator is appended before the prefix test: with base
         * "/x/common", a target "/x/commonX/a" fails the test on "/x/common/", and the directory
         * itself ("/x/common") fails as well. A null dir returns false, so a directory that was
         * never set blocks every lookup in it.
         */
        private boolean isInside(File dir, File file) throws IOException {
            if (dir == null) {
                return false;
            }
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }

        /**
         * Called by the ProxyServer once it is running; this is when the caller learns that
         * startSession worked.
         */
        @Override
        public void onServerStart() {
            Logger.log("web server was start");
            if (listener != null) {
                listener.onConfirm();
            }
        }

        /**
         * Routes one request on its exact path. Where the response is sent it gets a status,
         * headers and body and then finish(). A request that matches no branch, or whose file or
         * parameters are missing, returns without any body being written here.
         */
        @Override
        public void handleRequest(HttpRequest request, HttpResponse response)
                throws Exception {
            // With a password set, only the page and the login calls go without a logged-in token.
            boolean open = request.path.equals("/") || request.path.equals("/common")
                    || request.path.equals("/ajax") && !"data".equals(request.params.get("command"));
            // Every other path (/picture, /gif, /video, /music, /apk, /download) and the "data"
            // command need a token from the set once a password is set.
            if (password != null && !open && !tokens.contains(request.params.get("token"))) {
                return;
            }

            // Root path: a favicon.ico request gets favicon.png from the common directory, and any
            // other request is redirected to /common/pc.html.
            if (request.path.equals("/")) {
                if (request.fileName != null && request.fileName.equals("favicon.ico")) {
                    File file = new File(commonDir, "favicon.png");
                    if (file.exists()) {
                        response.sendFile(file);
                        response.finish();
                    }
                } else {
                    String userAgent = request.headers.get("User-Agent");
                    if (userAgent != null && !userAgent.toLowerCase().contains("mobile")) {
                        response.redirect("/common/pc.html");
                    } else {
                        response.redirect("/common/pc.html");
                    }
                }
            } else if (request.path.equals("/common")) {
                // Serves the page files copied from assets; isInside keeps names with ".." from
                // leaving commonDir.
                if (request.fileName != null) {
                    File file = new File(commonDir, request.fileName);
                    if (isInside(commonDir, file) && file.exists()) {
                        response.sendFile(file);
                        response.finish();
                    }
                }
            } else if (request.path.equals("/ajax")) {
                // Ajax commands: need_login and verification report whether a token is still
                // valid, login issues tokens, and data lists one category as JSON. Replies carry
                // "Access-Control-Allow-Origin: *" so pages from any origin may read them.
                if (request.params.containsKey("command")) {
                    String command = request.params.get("command");
                    Logger.log("++++++++++ on ajax request ++++++++++:" + command);
                    if (command.equals("need_login")) {
                        String token = request.params.get("token");
                        Logger.log("need login:" + token);
                        for (String session : tokens) {
                            Logger.log("session:" + session);
                        }
                        // A token that is already in the set never needs a login, whether or not a
                        // password is set.
                        if (token != null && tokens.contains(token)) {
                            Logger.log("need login false");
                            response.setStatus(HttpStatus.Code_200);
                            response.addHeader("Access-Control-Allow-Origin",
                                    "*");

                            JSONObject data = new JSONObject();
                            data.put("need_login", false);

                            response.write(data.toString().getBytes("utf8"));

                            response.finish();
                        } else {
                            // With no password set, every client is told it needs no login, even
                            // with no token or an unknown one.
                            if (password == null) {
                                Logger.log("need login false");
                                response.setStatus(HttpStatus.Code_200);
                                response.addHeader(
                                        "Access-Control-Allow-Origin", "*");

                                JSONObject data = new JSONObject();
                                data.put("need_login", false);

                                response.write(data.toString().getBytes("utf8"));

                                response.finish();
                            } else {
                                Logger.log("need login true");
                                response.setStatus(HttpStatus.Code_200);
                                response.addHeader(
                                        "Access-Control-Allow-Origin", "*");

                                // The password prompt's title and button text come with the reply,
                                // so the page needs no text of its own for them.
                                JSONObject data = new JSONObject();
                                data.put("need_login", true)
                                        .put("tip_title",
                                                getAppString(R.string.tip_web_enter_pwd))
                                        .put("tip_yes",
                                                getAppString(R.string.yes));
                                response.write(data.toString().getBytes("utf8"));

                                response.finish();
                            }
                        }
                    } else if (command.equals("login")) {
                        String pwd = request.params.get("password");
                        String token = request.params.get("token");
                        Logger.log("login token:" + token);
                        if (password != null) {
                            // A client that already has a valid token gets that same token back
                            // with status true, without sending the password again.
                            if (token != null && tokens.contains(token)) {
                                response.setStatus(HttpStatus.Code_200);
                                response.addHeader("Access-Control-Allow-Origin",
                                        "*");

                                JSONObject data = new JSONObject();
                                data.put("status", true);
                                data.put("token", token);
                                putCategoryTips(data);
                                response.write(data.toString().getBytes("utf8"));

                                response.finish();

                                Logger.log("login 1");
                            } else {
                                // A wrong or missing password gets status false and no token;
                                // nothing counts or limits the attempts.
                                if (pwd == null || !pwd.equals(password)) {
                                    response.setStatus(HttpStatus.Code_200);
                                    response.addHeader(
                                            "Access-Control-Allow-Origin", "*");

                                    JSONObject data = new JSONObject();
                                    data.put("status", false);
                                    response.write(data.toString().getBytes(
                                            "utf8"));
                                    response.finish();

                                    Logger.log("login 3");
                                } else {
                                    response.setStatus(HttpStatus.Code_200);
                                    response.addHeader(
                                            "Access-Control-Allow-Origin", "*");

                                    JSONObject data = new JSONObject();
                                    data.put("status", true);
                                    // The new token is the md5 of the current time joined with a
                                    // SecureRandom long; it is added to the set before it is sent,
                                    // so the client's next request is accepted.
                                    String newToken = FileUtils2.md5(System
                                            .currentTimeMillis()
                                            + ""
                                            + new SecureRandom().nextLong());
                                    tokens.add(newToken);
                                    data.put("token", newToken);
                                    putCategoryTips(data);
                                    response.write(data.toString().getBytes(
                                            "utf8"));
                                    response.finish();

                                    Logger.log("login 2");
                                }
                            }
                        } else {
                            // With no password set, each login call mints a fresh token and adds
                            // it, so the set grows by one per call until stopSession clears it.
                            response.setStatus(HttpStatus.Code_200);
                            response.addHeader("Access-Control-Allow-Origin",
                                    "*");
                            JSONObject data = new JSONObject();
                            data.put("status", true);
                            String newToken = FileUtils2.md5(System
                                    .currentTimeMillis()
                                    + ""
                                    + new SecureRandom().nextLong());
                            tokens.add(newToken);
                            data.put("token", newToken);
                            putCategoryTips(data);
                            response.write(data.toString().getBytes("utf8"));
                            response.finish();

                            Logger.log("login 22");
                        }
                    } else if (command.equals("verification")) {
                        // Only checks whether the token is in the set, without looking at the
                        // password, so with no password set a client with no token still gets
                        // need_login true here.
                        String token = request.params.get("token");
                        response.setStatus(HttpStatus.Code_200);
                        response.addHeader("Access-Control-Allow-Origin", "*");
                        JSONObject data = new JSONObject();
                        if (token == null || !tokens.contains(token)) {
                            data.put("need_login", true);
                        } else {
                            data.put("need_login", false);
                        }
                        response.write(data.toString().getBytes("utf8"));
                        response.finish();
                    } else if (command.equals("data")) {
                        // Each category builds {"datas":[...]} from its list, one object per
                        // entry; an unknown category writes nothing.
                        String category = request.params.get("category");
                        Logger.log("" + category);
                        if (category == null) {
                            return;
                        }
                        if (category.equals("video")) {
                            response.setStatus(HttpStatus.Code_200);
                            response.addHeader("Access-Control-Allow-Origin",
                                    "*");
                            JSONObject data = new JSONObject();
                            JSONArray datas = new JSONArray();
                            data.put("datas", datas);
                            for (int i = 0; i < videos.size(); i++) {
                                DownloadTaskInfo info = videos.get(i);

                                JSONObject _data = new JSONObject();
                                // Display name is the title, or the file name when there is no
                                // title; the download name below reuses it.
                                _data.put("name", info.title == null ? info.fileName
                                        : info.title);
                                // The thumb name is the full path with each '/' turned into '_',
                                // so "/sdcard/a.mp4" looks up "_sdcard_a.mp4" directly inside
                                // thumbDir.
                                _data.put("thumb", "/video?category=thumb&path="
                                        + Uri.encode(info.path.replace('/', '_')));
                                _data.put("src_path", "/video?category=play&path="
                                        + Uri.encode(info.path));
                                // The "name" parameter becomes the attachment file name in
                                // /download, and for videos and music the extension comes from the
                                // entry's type.
                                _data.put("download_url",
                                        "/download?path="
                                                + Uri.encode(info.path)
                                                + "&name="
                                                + Uri.encode(_data.getString("name"))
                                                + "."
                                                + DownloadTask
                                                .getExtension(info.type));
                                datas.put(_data);
                            }

                            response.write(data.toString().getBytes("utf8"));

                            response.finish();
                        } else if (category.equals("music")) {
                            response.setStatus(HttpStatus.Code_200);
                            response.addHeader("Access-Control-Allow-Origin",
                                    "*");
                            JSONObject data = new JSONObject();
                            JSONArray datas = new JSONArray();
                            data.put("datas", datas);
                            for (int i = 0; i < music.size(); i++) {
                                DownloadTaskInfo info = music.get(i);

                                JSONObject _data = new JSONObject();
                                _data.put("name", info.title == null ? info.fileName
                                        : info.title);
                                // Music entries have no thumbnail; their src_path streams through
                                // /music, which supports byte ranges.
                                _data.put("src_path", "/music?path=" + Uri.encode(info.path));
                                _data.put("download_url",
                                        "/download?path="
                                                + Uri.encode(info.path)
                                                + "&name="
                                                + Uri.encode(_data.getString("name"))
                                                + "."
                                                + DownloadTask
                                                .getExtension(info.type));
                                datas.put(_data);
                            }

                            response.write(data.toString().getBytes("utf8"));

                            response.finish();
                        } else if (category.equals("picture")) {
                            response.setStatus(HttpStatus.Code_200);
                            response.addHeader("Access-Control-Allow-Origin",
                                    "*");
                            JSONObject data = new JSONObject();
                            JSONArray datas = new JSONArray();
                            data.put("datas", datas);
                            for (int i = 0; i < pictures.size(); i++) {
                                File file = pictures.get(i);

                                JSONObject _data = new JSONObject();
                                // Pictures and gifs are addressed by file name alone, and /picture
                                // and /gif look the name up again in the store's directories, so
                                // two pictures with the same name in different folders map to one
                                // URL.
                                _data.put("src_path", "/picture/"
                                        + Uri.encode(file.getName()));

                                datas.put(_data);
                            }

                            response.write(data.toString().getBytes("utf8"));

                            response.finish();
                        } else if (category.equals("gif")) {
                            response.setStatus(HttpStatus.Code_200);
                            response.addHeader("Access-Control-Allow-Origin",
                                    "*");
                            JSONObject data = new JSONObject();
                            JSONArray datas = new JSONArray();
                            data.put("datas", datas);
                            for (int i = 0; i < gifs.size(); i++) {
                                File file = gifs.get(i);

                                JSONObject _data = new JSONObject();
                                _data.put("src_path", "/gif/"
                                        + Uri.encode(file.getName()));

                                datas.put(_data);
                            }

                            response.write(data.toString().getBytes("utf8"));

                            response.finish();
                        } else if (category.equals("doc")) {
                            response.setStatus(HttpStatus.Code_200);
                            response.addHeader("Access-Control-Allow-Origin",
                                    "*");
                            JSONObject data = new JSONObject();
                            JSONArray datas = new JSONArray();
                            data.put("datas", datas);
                            for (int i = 0; i < docs.size(); i++) {
                                DownloadTaskInfo info = docs.get(i);

                                JSONObject _data = new JSONObject();
                                _data.put("name", info.title == null ? info.fileName
                                        : info.title);
                                // Documents and other files take their extension from the entry's
                                // suffix, while apks always get ".apk".
                                _data.put("download_url",
                                        "/download?path="
                                                + Uri.encode(info.path)
                                                + "&name="
                                                + Uri.encode(_data.getString("name"))
                                                + "."
                                                + info.suffix);
                                datas.put(_data);
                            }

                            response.write(data.toString().getBytes("utf8"));

                            response.finish();
                        } else if (category.equals("apk")) {
                            response.setStatus(HttpStatus.Code_200);
                            response.addHeader("Access-Control-Allow-Origin",
                                    "*");
                            JSONObject data = new JSONObject();
                            JSONArray datas = new JSONArray();
                            data.put("datas", datas);
                            for (int i = 0; i < apks.size(); i++) {
                                DownloadTaskInfo info = apks.get(i);

                                JSONObject _data = new JSONObject();
                                _data.put("name", info.title == null ? info.fileName
                                        : info.title);
                                _data.put("thumb", "/apk?category=thumb&path="
                                        + Uri.encode(info.path.replace('/', '_')));
                                _data.put("download_url",
                                        "/download?path="
                                                + Uri.encode(info.path)
                                                + "&name="
                                                + Uri.encode(_data.getString("name"))
                                                + ".apk");
                                datas.put(_data);
                            }

                            response.write(data.toString().getBytes("utf8"));

                            response.finish();
                        } else if (category.equals("other")) {
                            response.setStatus(HttpStatus.Code_200);
                            response.addHeader("Access-Control-Allow-Origin",
                                    "*");
                            JSONObject data = new JSONObject();
                            JSONArray datas = new JSONArray();
                            data.put("datas", datas);
                            for (int i = 0; i < others.size(); i++) {
                                DownloadTaskInfo info = others.get(i);

                                JSONObject _data = new JSONObject();
                                _data.put("name", info.title == null ? info.fileName
                                        : info.title);
                                _data.put("download_url",
                                        "/download?path="
                                                + Uri.encode(info.path)
                                                + "&name="
                                                + Uri.encode(_data.getString("name"))
                                                + "."
                                                + info.suffix);
                                datas.put(_data);
                            }

                            response.write(data.toString().getBytes("utf8"));

                            response.finish();
                        }
                    }
                }
            } else if (request.path.equals("/picture")) {
                if (request.fileName != null) {
                    boolean found = false;
                    // 1000 is the picture category of the store
                    File dir = store.getCategoryDir(1000);
                    if (dir != null) {
                        File file = new File(dir, request.fileName);
                        if (isInside(dir, file) && file.exists()) {
                            found = true;
                            response.setContentType("image/*");
                            response.sendFile(file);
                            response.finish();
                        }
                    }
                    if (!found) {
                        File fallbackDir = store
                                .getFallbackCategoryDir(1000);
                        if (fallbackDir != null) {
                            File file = new File(fallbackDir,
                                    request.fileName);
                            if (isInside(fallbackDir, file) && file.exists()) {
                                response.setContentType("image/*");
                                response.sendFile(file);
                                response.finish();
                            }
                        }
                    }
                }
            } else if (request.path.equals("/gif")) {
                if (request.fileName != null) {
                    boolean found = false;
                    // 1005 is the gif category of the store
                    File dir = store.getCategoryDir(1005);
                    if (dir != null) {
                        File file = new File(dir, request.fileName);
                        if (isInside(dir, file) && file.exists()) {
                            found = true;
                            response.setContentType("image/*");
                            response.sendFile(file);
                            response.finish();
                        }
                    }
                    if (!found) {
                        File fallbackDir = store.getFallbackCategoryDir(1005);
                        if (fallbackDir != null) {
                            File file = new File(fallbackDir,
                                    request.fileName);
                            if (isInside(fallbackDir, file) && file.exists()) {
                                response.setContentType("image/*");
                                response.sendFile(file);
                                response.finish();
                            }
                        }
                    }
                }
            } else if (request.path.equals("/video")) {
                String category = request.params.get("category");
                String path = request.params.get("path");
                if (category == null) {
                    return;
                }
                if (category.equals("thumb")) {
                    Logger.log("video thumb:" + path);
                    // Here the path parameter is only a file name, the '_' form built by the
                    // listing, and isInside keeps it within thumbDir.
                    File file = new File(thumbDir, path);
                    if (isInside(thumbDir, file) && file.exists()) {
                        response.setContentType("image/*");
                        response.sendFile(file);
                        response.finish();
                    }
                } else if (category.equals("play")) {
                    Logger.log("video play:" + path);
                    // Playback takes a full file path but serves it only when it exactly equals a
                    // scanned video's path.
                    File file = new File(path);
                    if (isListed(videos, path) && file.exists()) {
                        // With no Range header the whole file is sent; with one, a 206 partial
                        // response carries just the asked-for bytes.
                        if (request.range == null) {
                            response.setContentType("video/mp4");
                            response.sendFile(file);
                            response.finish();
                        } else {

                            // An open or oversized end is clamped to the last byte, so on a
                            // 1000-byte file the range 100-5000 becomes 100-999.
                            if (request.range.end > (file.length() - 1)) {
                                request.range.end = file.length() - 1;
                            }

                            // A start past the end of the file, such as 2000 on a 1000-byte file
                            // (end clamped to 999), leaves end below start, and nothing is sent.
                            if (request.range.end < request.range.start) {
                                return;
                            }

                            // Both ends are inclusive, so 100-999 is 900 bytes, the value sent as
                            // Content-Length.
                            long len = request.range.end - request.range.start
                                    + 1;
                            response.setStatus(HttpStatus.Code_206);
                            response.setContentLength(String.valueOf(len));
                            response.setContentRange(request.range.start,
                                    request.range.end, file.length());
                            response.setContentType("video/mp4");
                            // The headers are finished first, and the body is then written
                            // straight to the response's output stream.
                            response.finish();

                            InputStream is = new FileInputStream(file);
                            OutputStream os = response.getOutputStream();
                            int length = 65536;
                            byte[] buffer = new byte[length];
                            int c = 0;
                            long readSize = 0;
                            // Moves to the first asked-for byte, then copies in 64 KiB chunks.
                            is.skip(request.range.start);
                            while ((c = is.read(buffer)) != -1) {
                                readSize += c;
                                // When the running total passes len, only the part of this chunk
                                // up to len is written. For a range of 0-99 where a read returns
                                // 1000 bytes, readSize is 1000 and cc = 1000 - 900 = 100.
                                if (readSize >= len) {
                                    int cc = c - (int) (readSize - len);
                                    os.write(buffer, 0, cc);
                                    break;
                                }
                                os.write(buffer, 0, c);
                            }
                            is.close();
                        }
                    }
                }
            } else if (request.path.equals("/music")) {
                // Music streams the same way as video playback, with audio content types, and the
                // path must match a scanned music entry.
                String path = request.params.get("path");
                if (path == null) {
                    return;
                }
                Logger.log("music play:" + path);
                File file = new File(path);
                if (isListed(music, path) && file.exists()) {
                    if (request.range == null) {
                        response.setContentType("audio/*");
                        response.sendFile(file);
                        response.finish();
                    } else {
                        // Same clamp as video: the end is capped at the last byte, and a start
                        // beyond it sends nothing.
                        if (request.range.end > (file.length() - 1)) {
                            request.range.end = file.length() - 1;
                        }
                        if (request.range.end < request.range.start) {
                            return;
                        }

                        long len = request.range.end - request.range.start + 1;
                        response.setStatus(HttpStatus.Code_206);
                        response.setContentLength(String.valueOf(len));
                        response.setContentRange(request.range.start,
                                request.range.end, file.length());
                        response.setContentType("audio/*");
                        response.finish();

                        // Copies exactly len bytes from the range start, cutting the last chunk
                        // short as in video playback.
                        InputStream is = new FileInputStream(file);
                        OutputStream os = response.getOutputStream();
                        int length = 65536;
                        byte[] buffer = new byte[length];
                        int c = 0;
                        long readSize = 0;
                        is.skip(request.range.start);
                        while ((c = is.read(buffer)) != -1) {
                            readSize += c;
                            if (readSize >= len) {
                                int cc = c - (int) (readSize - len);
                                os.write(buffer, 0, cc);
                                break;
                            }
                            os.write(buffer, 0, c);
                        }
                        is.close();
                    }
                }
            } else if (request.path.equals("/apk")) {
                String category = request.params.get("category");
                String path = request.params.get("path");
                // Apk thumbs use the same '_' file names inside thumbDir as video thumbs.
                if (category != null && category.equals("thumb") && path != null) {
                    Logger.log("apk thumb:" + path);
                    File file = new File(thumbDir, path);
                    if (isInside(thumbDir, file) && file.exists()) {
                        response.setContentType("image/*");
                        response.sendFile(file);
                        response.finish();
                    }
                }
            } else if (request.path.equals("/download")) {
                String path = request.params.get("path");
                String name = request.params.get("name");
                Logger.log("download : " + path);
                Logger.log("downlaod : " + name);
                File file = new File(path);
                // A download is allowed only when the path exactly matches an entry in one of the
                // five DownloadTaskInfo lists; pictures and gifs are served only through their own
                // routes.
                boolean listed = isListed(videos, path) || isListed(music, path)
                        || isListed(docs, path) || isListed(apks, path)
                        || isListed(others, path);
                if (listed && file.exists()) {
                    // The client-chosen name goes into the attachment header, so the browser saves
                    // the file under the listing's title and extension.
                    response.addHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
                    response.setContentType("*/*");
                    response.sendFile(file);
                    response.finish();
                }
            }
        }

        @Override
        public void onServerExit() {
            Logger.log("web server was exit");
        }

        /**
         * Stops the current listener and forgets every token; the category lists and directories
         * are kept until the next startSession refills them.
         */
        public void stopSession() {
            if (webServer != null) {
                webServer.stop();
            }
            tokens.clear();
        }

        /**
         * Creates the ProxyServer right away but does the rest on a new thread, so this returns
         * before the server runs; the outcome reaches the caller through listener.onConfirm or
         * listener.onResult.
         */
        public void startSession(final String password, ConfirmCallback listener) {
            this.webServer = new ProxyServer(this, "0.0.0.0", PORT);
            new Thread() {
                @Override
                public void run() {
                    try {
                        // This local commonDir shadows the field, which is set only after the copy
                        // ends, so requests cannot see a half-filled directory through it.
                        File commonDir = new File(context.getFilesDir(), "common");
                        if (!commonDir.exists()) {
                            commonDir.mkdir();
                        }
                        AssetManager am = context.getAssets();
                        String[] names = am.list("common");
                        for (int i = 0; i < names.length; i++) {
                            File f = new File(commonDir, names[i]);
                            // Only files that are missing get copied, so an existing copy is kept
                            // across restarts.
                            if (!f.exists()) {
                                InputStream fis = am.open("common/" + names[i]);
                                FileUtils.copy(fis, f);
                            }
                        }
                        ShareServer.this.commonDir = commonDir;
                        ShareServer.this.thumbDir = AdManager.thumbDir;
                        ShareServer.this.store = DataStoreHolder.get();
                        // The lists are taken from the store's latest scan results when the
                        // session starts; results added later only show up after the next
                        // startSession.
                        ArrayList<ScanResult> results = ShareServer.this.store.getResults();
                        // map each scan result id to its category list
                        for (int i = 0; i < results.size(); i++) {
                            ScanResult result = results.get(i);
                            // taskId 3 fills pictures and 4 fills gifs from result.files, while 1,
                            // 2, 5, 6 and 7 fill videos, music, docs, apks and others from
                            // result.items; any other id is ignored.
                            if (result.taskId == 3) {
                                ShareServer.this.pictures = result.files;
                            } else if (result.taskId == 1) {
                                ShareServer.this.videos = result.items;
                            } else if (result.taskId == 4) {
                                ShareServer.this.gifs = result.files;
                            } else if (result.taskId == 2) {
                                ShareServer.this.music = result.items;
                            } else if (result.taskId == 5) {
                                ShareServer.this.docs = result.items;
                            } else if (result.taskId == 6) {
                                ShareServer.this.apks = result.items;
                            } else if (result.taskId == 7) {
                                ShareServer.this.others = result.items;
                            }
                        }

                        // Password and listener are set only after all setup succeeds and before
                        // start, so onServerStart and the auth gate see this session's values.
                        ShareServer.this.password = password;
                        ShareServer.this.listener = listener;
                        webServer.start();
                    } catch (Exception e) {
                        Logger.logError("copy file error:" + e.toString(), e);
                        // Any failure in copying, reading the store or starting reports -1 with
                        // "init fail", and the server is not started.
                        if (listener != null) {
                            listener.onResult(-1, "init fail");
                        }
                    }
                }
            }.start();
        }
    }

    public static void stopServer() {
        if (server != null) {
            server.stopSession();
        }
    }

    /**
     * Does nothing until onCreate has made the server, so the service must be created before this
     * call.
     */
    public static void startServer(final String password, final ConfirmCallback listener) {
        if (server != null) {
            server.startSession(password, listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String getAppString(int resId) {
        return context.getResources().getString(resId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives this service instance, which the setup thread and
        // getAppString rely on.
        context = getApplicationContext();
        // The server and wake lock are created only when no static server exists, so a second
        // onCreate while one is alive keeps the old server.
        if (server == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire();
            server = new ShareServer();
            Logger.log("Wifi share Server was create!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the wake lock, stops the server and clears the static reference, so a later
        // startServer does nothing until onCreate runs again.
        wakeLock.release();
        stopServer();
        server = null;
        Logger.log("Wifi share Server was destory!");
    }
}
