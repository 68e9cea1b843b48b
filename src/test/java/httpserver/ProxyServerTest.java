/*
 * Exercises ProxyServer with real HttpURLConnection requests to a free port on 127.0.0.1. Each
 * test gets a new server and temp folder; the listener serves files under /files, whole or by byte
 * range, and answers any other path with a JSON echo of the parsed request. The first test reads
 * that echo to check the parsed path, file name, query parameters and headers. The second checks
 * file and range responses, a 404 when the listener leaves a request unanswered, and that stop
 * calls onServerExit and closes the port.
 */
package httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Real HTTP requests on 127.0.0.1 to the server, answered the way the Wi-Fi share and the player answer. */
@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {
    /**
     * Released by onServerExit; the stop test waits on it for up to 5 seconds.
     */
    private final CountDownLatch exited = new CountDownLatch(1);
    private File dir;
    private ProxyServer server;
    private int port;

    /** Files under /files (206 for a range, as SerWifiShare streams videos); anything else echoes the request as JSON. */
    private final ProxyServer.ProxyServerListener listener = new ProxyServer.ProxyServerListener() {
        @Override
        public void onServerStart() {
        }

        @Override
        public void handleRequest(HttpRequest request, HttpResponse response) throws Exception {
            // A missing file returns without writing anything.
            if (request.path.equals("/files")) {
                File file = new File(dir, request.fileName);
                if (!file.exists()) {
                    return;
                }
                if (request.range == null) {
                    response.sendFile(file);
                    response.finish();
                    return;
                }
                // Clamps to the last byte, so bytes=10- on the 16-byte clip gives 10 to 15, length
                // 6 and "bytes 10-15/16".
                long end = Math.min(request.range.end, file.length() - 1);
                response.setStatus(HttpResponse.HttpStatus.Code_206);
                response.setContentLength(String.valueOf(end - request.range.start + 1));
                response.setContentRange(request.range.start, end, file.length());
                // The headers are finished first, then the body is copied to the raw output stream
                // one byte at a time, from start to end inclusive. That is exactly the
                // Content-Length set above.
                response.finish();
                InputStream is = new FileInputStream(file);
                is.skip(request.range.start);
                OutputStream os = response.getOutputStream();
                for (long i = request.range.start; i <= end; i++) {
                    os.write(is.read());
                }
                is.close();
            } else {
                // String.valueOf turns a null fileName into the text "null", which the parsing
                // test expects for "/ajax".
                JSONObject data = new JSONObject().put("uri", request.uri).put("path", request.path)
                        .put("fileName", String.valueOf(request.fileName))
                        .put("params", new JSONObject(request.params))
                        .put("agent", request.headers.get("User-Agent"));
                response.setStatus(HttpResponse.HttpStatus.Code_200);
                response.addHeader("Access-Control-Allow-Origin", "*");
                response.write(data.toString().getBytes("utf8"));
                response.finish();
            }
        }

        @Override
        public void onServerExit() {
            exited.countDown();
        }
    };

    @Before
    public void startServer() throws IOException {
        dir = Files.createTempDirectory("share").toFile();
        // The socket is closed as soon as its port is read, so ProxyServer can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProxyServer(listener, "127.0.0.1", port);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpURLConnection get(String target) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + target).openConnection();
        // Without this, a 3xx answer would be followed and its status hidden from the asserts.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /**
     * getInputStream throws for error statuses, so this is used only on successful responses.
     */
    private static byte[] body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void requestLineQueryAndHeadersAreParsed() throws Exception {
        // The query decodes %2B to '+', %26 to '&' and '+' to a space, giving "a+b&c d". "token="
        // with nothing after it must parse to an empty string, not be dropped.
        HttpURLConnection c = get("/ajax?command=login&password=a%2Bb%26c+d&token=");
        c.setRequestProperty("user-agent", "Mozilla Mobile");
        assertEquals(200, c.getResponseCode());
        assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
        JSONObject data = new JSONObject(new String(body(c), "utf8"));
        assertEquals("/ajax", data.getString("path"));
        assertEquals("null", data.getString("fileName"));
        assertEquals("login", data.getJSONObject("params").getString("command"));
        assertEquals("a+b&c d", data.getJSONObject("params").getString("password"));
        assertEquals("", data.getJSONObject("params").getString("token"));
        assertEquals("Mozilla Mobile", data.getString("agent"));

        // In the path, %20 decodes to a space but '+' stays as it is, unlike in the query above.
        // The last segment becomes fileName and the rest becomes path.
        data = new JSONObject(new String(body(get("/common/pc%20a+b.html")), "utf8"));
        assertEquals("/common", data.getString("path"));
        assertEquals("pc a+b.html", data.getString("fileName"));
        data = new JSONObject(new String(body(get("/favicon.ico")), "utf8"));
        assertEquals("/", data.getString("path"));
        assertEquals("favicon.ico", data.getString("fileName"));
        // uri keeps the full path even when it has several segments.
        data = new JSONObject(new String(body(get("/m3u8/12/plist")), "utf8"));
        assertEquals("/m3u8/12/plist", data.getString("uri"));
        assertEquals("plist", data.getString("fileName"));
    }

    @Test
    public void filesAndRangesAreServedUntilStop() throws Exception {
        byte[] bytes = "0123456789abcdef".getBytes("utf8");
        Files.write(new File(dir, "clip.mp4").toPath(), bytes);

        HttpURLConnection c = get("/files/clip.mp4");
        assertEquals(200, c.getResponseCode());
        assertEquals("16", c.getHeaderField("Content-Length"));
        // The whole-file answer from sendFile carries the file's length and a type taken from the
        // .mp4 name.
        assertEquals("video/mp4", c.getContentType());
        assertArrayEquals(bytes, body(c));

        c = get("/files/clip.mp4");
        c.setRequestProperty("Range", "bytes=3-6");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 3-6/16", c.getHeaderField("Content-Range"));
        assertEquals("3456", new String(body(c), "utf8"));

        c = get("/files/clip.mp4");
        c.setRequestProperty("Range", "bytes=10-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 10-15/16", c.getHeaderField("Content-Range"));
        assertEquals("abcdef", new String(body(c), "utf8"));

        // Left unanswered by the listener: not found.
        assertEquals(404, get("/files/none.mp4").getResponseCode());

        // After stop, onServerExit must run, and a new connection must fail with an IOException
        // rather than get any answer.
        server.stop();
        assertTrue(exited.await(5, TimeUnit.SECONDS));
        try {
            get("/files/clip.mp4").getResponseCode();
            fail("still listening");
        } catch (IOException expected) {
        }
    }
}
