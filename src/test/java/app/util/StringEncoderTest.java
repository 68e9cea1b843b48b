/*
 * Fixes StringEncoder's rules by example. toUrl turns typed text into a URL, or returns null when
 * the text should be searched instead. normalize pulls a file name out of a Content-Disposition
 * value, and isPlainName and decodeFileName deal with percent-encoded extended names.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules behind the address bar (open or search) and download file names. */
@RunWith(RobolectricTestRunner.class)
public class StringEncoderTest {

    @Test
    public void typedTextBecomesUrlOrSearch() {
        assertEquals("http://www.example.com", StringEncoder.toUrl("www.example.com"));
        assertEquals("http://example.org/a?q=1", StringEncoder.toUrl("  example.org/a?q=1 "));
        assertEquals("https://example.org/x", StringEncoder.toUrl("https://example.org/x"));
        assertEquals("http://127.0.0.1:8080/", StringEncoder.toUrl("127.0.0.1:8080/"));
        assertEquals("http://localhost:8080", StringEncoder.toUrl("localhost:8080"));
        assertEquals("about:blank", StringEncoder.toUrl("about:blank"));
        assertNull(StringEncoder.toUrl("kittens"));
        assertNull(StringEncoder.toUrl("how to cook example.com"));
        assertNull(StringEncoder.toUrl("3.14"));
    }

    @Test
    public void fileNameFromContentDisposition() {
        String plain = StringEncoder.normalize("attachment; filename=\"clip one.mp4\"");
        assertEquals("clip one.mp4", plain);
        assertTrue(StringEncoder.isPlainName(plain));

        // When filename* is present it wins over filename. normalize returns the part after the
        // charset and the empty language, still percent-encoded, and decodeFileName reads it as
        // UTF-8.
        String ext = StringEncoder.normalize("attachment; filename=\"x.mp4\"; filename*=UTF-8''%E4%BD%A0%20b.mp4");
        assertEquals("%E4%BD%A0%20b.mp4", ext);
        assertFalse(StringEncoder.isPlainName(ext));
        assertEquals("\u4f60 b.mp4", StringEncoder.decodeFileName(ext));

        // Path parts before the last slash are dropped, a bare name is returned unchanged, and a
        // value with no name gives null.
        assertEquals("c.mp3", StringEncoder.normalize("inline; filename=a/b/c.mp3"));
        assertEquals("song.mp3", StringEncoder.normalize("song.mp3"));
        assertNull(StringEncoder.normalize("attachment"));
    }
}
