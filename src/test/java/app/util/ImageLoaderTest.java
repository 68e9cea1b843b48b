/*
 * Checks that ImageLoader builds a fixed-size thumbnail from an image file, writes it into a cache
 * folder under the image's file name, and reports through LoadCallback. A file that is not an
 * image goes to onFailed with its tag. A second loader then returns the cached thumbnail after the
 * source has been deleted. The callbacks come from another thread, so latches let the test wait
 * for them.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The download store's thumbnails: made off the UI thread, cut to size, kept on disk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    @Test
    public void thumbnailOfAnImageIsSizedAndCached() throws Exception {
        File dir = Files.createTempDirectory("thumbs").toFile();
        File image = new File(dir, "photo.png");
        // A 400 by 200 image in solid red, saved as PNG, so any pixel of the thumbnail should be
        // red.
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File notImage = new File(dir, "notes.txt");
        Files.write(notImage.toPath(), "text".getBytes());
        File cacheDir = new File(dir, "cache");

        // One-element arrays let the anonymous callback store results that the test reads after
        // the latch opens.
        final Bitmap[] loaded = new Bitmap[1];
        final String[] thumbPath = new String[1];
        final Object[] failedTag = new Object[1];
        final CountDownLatch done = new CountDownLatch(2);
        // The requested 100 by 80 is the exact size checked below, even though the source's 2 to 1
        // shape differs.
        ImageLoader loader = new ImageLoader(100, 80);
        ImageLoader.LoadCallback callback = new ImageLoader.LoadCallback() {
            @Override
            public void onLoaded(String path, String thumb, Bitmap bitmap, Object tag) {
                loaded[0] = bitmap;
                thumbPath[0] = thumb;
                done.countDown();
            }

            @Override
            public void onFailed(String path, Object tag) {
                failedTag[0] = tag;
                done.countDown();
            }
        };
        loader.load(image.getAbsolutePath(), cacheDir.getAbsolutePath(), "img", callback);
        loader.load(notImage.getAbsolutePath(), cacheDir.getAbsolutePath(), "txt", callback);
        // Waits up to ten seconds for both loads, one success and one failure.
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals(100, loaded[0].getWidth());
        assertEquals(80, loaded[0].getHeight());
        int pixel = loaded[0].getPixel(50, 40);
        // Allows for small color shifts from scaling or encoding, requiring only near-pure red.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);
        // The thumbnail sits in the cache folder under the source's own name, and that path is
        // what onLoaded reports as thumb.
        assertTrue(new File(cacheDir, "photo.png").isFile());
        assertEquals(new File(cacheDir, "photo.png").getAbsolutePath(), thumbPath[0]);
        assertEquals("txt", failedTag[0]);

        // A later loader reuses the thumbnail on disk even when the image is gone.
        assertTrue(image.delete());
        loaded[0] = null;
        final CountDownLatch again = new CountDownLatch(1);
        // The source was deleted above, so the bitmap must come from the cache. onFailed also
        // opens the latch, so a failure shows up as a NullPointerException on the width check.
        new ImageLoader(100, 80).load(image.getAbsolutePath(), cacheDir.getAbsolutePath(), "img", new ImageLoader.LoadCallback() {
            @Override
            public void onLoaded(String path, String thumb, Bitmap bitmap, Object tag) {
                loaded[0] = bitmap;
                again.countDown();
            }

            @Override
            public void onFailed(String path, Object tag) {
                again.countDown();
            }
        });
        assertTrue(again.await(10, TimeUnit.SECONDS));
        assertEquals(100, loaded[0].getWidth());
    }
}
