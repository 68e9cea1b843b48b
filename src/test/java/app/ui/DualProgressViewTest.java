/*
 * Checks DualProgressView, a bar with a major and a minor progress value: setProgress clamps each
 * value into 0 to 1, and a drawn bar fills a share of its width for each value. Native graphics
 * mode is needed so the drawn pixels can be read back from a real bitmap.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The playback bar under the music player and the video player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DualProgressViewTest {

    @Test
    public void progressIsClampedAndFillsItsShareOfTheWidth() {
        DualProgressView bar = new DualProgressView(RuntimeEnvironment.getApplication());
        // 1.5 clamps to 1 and -0.2 clamps to 0.
        bar.setProgress(1.5f, -0.2f);
        assertEquals(1f, bar.get_process_major(), 0f);
        assertEquals(0f, bar.get_process_minor(), 0f);

        bar.setProgress(0.5f, 0.25f);
        bar.set_show_minor(true);
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 200, 50);
        Bitmap bitmap = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // At width 200, major 0.5 fills to x 100 and minor 0.25 fills to x 50. At mid-height x 60
        // is inside the major fill and x 150 is past it; near the bottom edge x 30 is in the minor
        // fill, and x 80 is past it but still shows the major color.
        assertEquals(0xFF0075A9, bitmap.getPixel(60, 20));
        assertEquals(0xFF888888, bitmap.getPixel(150, 20));
        assertEquals(0xFFC0D62D, bitmap.getPixel(30, 48));
        assertEquals(0xFF0075A9, bitmap.getPixel(80, 48));
    }
}
