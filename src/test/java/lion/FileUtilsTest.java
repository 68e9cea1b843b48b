/*
 * Checks FileUtils2's text helpers, which format sizes and times and split stored header text, and
 * the FileUtils calls that copy a stream to a file, write a concat list and delete a folder tree.
 */
package lion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /** What the store and the download list show for sizes, speeds and video lengths. */
    @Test
    public void sizesAndDurationsReadAsTheListsShowThem() {
        assertEquals("0 B", FileUtils2.formatSize(0));
        // 1023 is still under 1024, so it stays in bytes.
        assertEquals("1023 B", FileUtils2.formatSize(1023));
        assertEquals("1.5 KB", FileUtils2.formatSize(1536));
        assertEquals("12.25 MB", FileUtils2.formatSize(12845056));
        assertEquals("2 GB", FileUtils2.formatSize(2L << 30));
        // 999 ms is below one second and truncates to zero.
        assertEquals("00:00", FileUtils2.formatDuration(999));
        assertEquals("01:05", FileUtils2.formatDuration(65000));
        assertEquals("59:59", FileUtils2.formatTime(3599000L));
        // 3723000 ms is 1 h 2 min 3 s; the hours field appears only here, unpadded, while the
        // shorter values above show minutes and seconds only.
        assertEquals("1:02:03", FileUtils2.formatDuration(3723000));
    }

    /** The HLS headers are stored as "k[=+v+=]v" pairs joined by "[this<>map<>list]". */
    @Test
    public void headerTextSplitsAtPlainSeparators() {
        // The separators contain [, ], + and <, so they must be matched as literal text.
        String[] list = FileUtils2.splitText("A[=+v+=]1[this<>map<>list]B[=+v+=]2", "[this<>map<>list]", false);
        assertArrayEquals(new String[]{"A[=+v+=]1", "B[=+v+=]2"}, list);
        assertArrayEquals(new String[]{"B", "2"}, FileUtils2.splitText(list[1], "[=+v+=]", false));
        // Text without the separator gives null rather than a one-element array.
        assertNull(FileUtils2.splitText("A[=+v+=]1", "[this<>map<>list]", false));
    }

    /** The Wi-Fi share copies its page out of the assets; the HLS merge joins segments through a concat list. */
    @Test
    public void copyWritesTheStreamAndJoinListsSegmentsInOrder() throws Exception {
        File dir = Files.createTempDirectory("seg").toFile();
        File page = new File(dir, "index.html");
        FileUtils.copy(new ByteArrayInputStream("<html>".getBytes()), page);
        assertEquals("<html>", new String(Files.readAllBytes(page.toPath())));

        File list = new File(dir, "temp.txt");
        FileUtils.joinFiles(Arrays.asList("0", "1", "10"), list.getPath());
        // Names are written in the order given, so "10" stays after "1"; this is the list format
        // of ffmpeg's concat demuxer.
        assertEquals("file '0'\nfile '1'\nfile '10'\n", new String(Files.readAllBytes(list.toPath())));

        assertEquals(true, FileUtils.deleteRecursively(dir));
        assertEquals(false, dir.exists());
    }
}
