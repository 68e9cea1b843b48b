/*
 * Boots the app as Android would: the Application class from the manifest, then a launcher intent
 * to the main activity, which can carry a start URL from a system property. It checks that the
 * browser screen has its red-dot view and saves a picture of the screen. Native graphics mode is
 * needed so drawing into the bitmap produces real pixels.
 */
package com.garralia.lionpro.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the Application from the manifest, then the launcher activity, as Android starts the
 * app. `mvn -B test -Dtest=AppStartTest [-Dstart.url=URL]` also saves the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startShowsTheBrowser() throws Exception {
        // Robolectric creates the manifest's Application class before the test runs, so this
        // checks that the manifest names Mainly.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Mainly);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AcyMain.class);
        String url = System.getProperty("start.url");
        // A missing or empty property leaves the launch intent without data.
        if (url != null && url.length() > 0) launch.setData(Uri.parse(url));
        ActivityController<AcyMain> controller = Robolectric.buildActivity(AcyMain.class, launch).setup();
        ShadowLooper.idleMainLooper();
        View screen = controller.get().getWindow().getDecorView();
        assertNotNull(screen.findViewById(eddy.browser.lionpro.R.id.view_red_point));

        // createBitmap throws if the screen was never laid out and has a zero size. The file goes
        // under target in the working directory, and the write fails if that folder does not
        // exist.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
        assertEquals(View.VISIBLE, screen.getVisibility());
    }
}
