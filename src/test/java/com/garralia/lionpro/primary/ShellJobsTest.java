/*
 * Robolectric tests that start the app's activities and service from intents the way the system
 * would, then check the page shown, the intents started, toasts and whether activities finish.
 * Static state (the AppSettings instance, the DataStoreHolder store and AdManager's fields) lives
 * in the single JVM across tests, so endProcess clears it after each test. Intents started by the
 * app queue on the application's shadow, and nextActivity pops them one by one. start drains the
 * main looper after set-up, and web and page read the URL of whichever BrowserWebView is shown.
 * Two tests sleep on the real clock because the windows they check are measured in wall time.
 */
package com.garralia.lionpro.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.browser.main.BrowserLayout;
import app.settings.AppSettings;
import app.ui.BrowserWebView;
import eddy.browser.lionpro.R;
import hls.download.DataStoreHolder;

/** Jobs A2-A6: each driven from the app's start (Mainly, then AcyMain) through its own classes. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * The Robolectric application; its shadow records every started activity and service, and the
     * tests pop them in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endProcess() throws Exception {
        // One JVM runs every test here: clear what the next test's process would not hold yet.
        for (Field f : new Field[]{AppSettings.class.getDeclaredField("instance"), DataStoreHolder.class.getDeclaredField("store")}) {
            // The fields are reached by reflection, so setAccessible allows the write whatever
            // their declared access.
            f.setAccessible(true);
            // A null receiver is used because the fields are static; the next test then re-creates
            // both objects from scratch.
            f.set(null, null);
        }
        // a6 checks that these fields are filled after start, so leftovers from an earlier test
        // would let it pass without the set-up running.
        AdManager.mainActivity = null;
        AdManager.rootDir = AdManager.thumbDir = AdManager.downloadDir = null;
    }

    private AcyMain start(Intent intent) {
        // setup() runs create, start and resume before the activity is returned.
        AcyMain main = Robolectric.buildActivity(AcyMain.class, intent).setup().get();
        // Runs tasks already due on the main looper; tasks posted with a delay stay queued, which
        // is why a6 still sees no store right after start.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The tab on show: the browser's visible BrowserWebView. */
    private static BrowserWebView web(View v) {
        // The search is depth-first and only a shown view counts, so a hidden tab's BrowserWebView
        // is skipped.
        if (v instanceof BrowserWebView && v.isShown()) return (BrowserWebView) v;
        BrowserWebView found = null;
        // The loop stops at the first match; a leaf that is not a ViewGroup adds no children, so
        // its branch yields null.
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = web(((ViewGroup) v).getChildAt(i));
        return found;
    }

    private static String page(Activity a) {
        // Throws NullPointerException when no shown BrowserWebView exists.
        return web(a.getWindow().getDecorView()).getUrl();
    }

    private Intent nextActivity() {
        // Each call removes the intent it returns, and it returns null once the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void a2LinkFromAnotherAppOpensInTheBrowser() {
        // The two URLs differ in scheme and port, so each assertion shows which link was loaded.
        String first = "http://127.0.0.1:8080/first.html", second = "https://127.0.0.1:8443/second.html";
        // Another app's link resolves to AcyIntent; on a cold start it hands the URL to AcyMain as data.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(first)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest's intent filter routes a browsable VIEW link to AcyIntent.
        assertEquals(AcyIntent.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(AcyIntent.class, link).setup();
        Intent handed = nextActivity();
        assertEquals(AcyMain.class.getName(), handed.getComponent().getClassName());
        ActivityController<AcyMain> mainController = Robolectric.buildActivity(AcyMain.class, handed).setup();
        AcyMain main = mainController.get();
        assertEquals(first, page(main));
        // AcyMain runs: the URL arrives by the "cl_open_url" broadcast.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(AcyIntent.class, new Intent(Intent.ACTION_VIEW, Uri.parse(second))).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(second, page(main));
        // An activity is still started (otherwise getData would throw), but it carries no URL
        // because the running AcyMain already has it.
        assertNull(nextActivity().getData());
        // After the user left AcyMain (it is destroyed), the next link starts it again with the URL.
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Once AcyMain is destroyed, the third link has to take the cold-start path again.
        mainController.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(AcyIntent.class, link).setup();
        handed = nextActivity();
        assertEquals(first, handed.getDataString());
        assertEquals(first, page(start(handed)));
    }

    /** Runs the frames of a drawer's slide: the framework calls computeScroll as it draws each one. */
    private static void slide(View drawers) {
        // Thirty frames of 20 ms each advance 600 ms of looper time. After each step computeScroll
        // moves the drawer as a drawn frame would.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawers.computeScroll();
        }
    }

    @Test
    public void a3BackClosesDrawerThenHistoryThenExitsOnSecondPress() throws Exception {
        AcyMain main = start(new Intent(app, AcyMain.class));
        // The menu button is reached as the parent of the red-point view.
        View menuButton = (View) main.findViewById(R.id.view_red_point).getParent();
        View v = menuButton;
        while (!(v instanceof BrowserLayout)) v = (View) v.getParent();
        BrowserLayout browser = (BrowserLayout) v;
        menuButton.performClick();
        slide(browser);
        assertTrue(browser.isDrawerOpen(Gravity.LEFT));
        main.onBackPressed();
        slide(browser);
        assertFalse(browser.isDrawerOpen(Gravity.LEFT));
        String first = "http://127.0.0.1:8080/1.html", second = "http://127.0.0.1:8080/2.html";
        // Two entries are recorded so that one back has a previous page to return to.
        for (String url : new String[]{first, second}) {
            browser.loadUrl(url);
            shadowOf(web(browser)).pushEntryToHistory(url); // what a real WebView keeps as the page loads
        }
        main.onBackPressed();
        // With history left, back goes to the previous page, shows no toast and keeps the activity
        // running.
        assertEquals(first, page(main));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(main.isFinishing());
        // No more history: a back warns, and only a second one within 2 s (wall clock) exits.
        main.onBackPressed();
        assertEquals(main.getString(R.string.tip_exit), ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s lets the window lapse, so the next press only warns again; the press after
        // it comes at once and exits.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void a4ForcedUpdateOpensStoreAndClosesTheApp() {
        // commit writes the preferences synchronously, so AcyMain reads these values when it is
        // created.
        app.getSharedPreferences("clsetting", 0).edit().putInt("update", 1).putInt("update_count", 2)
                .putInt("run_count", 3).putString("update_packagename", "com.example.newer").commit();
        AcyMain main = start(new Intent(app, AcyMain.class));
        Intent prompt = nextActivity();
        assertEquals(UpdateActivity.class.getName(), prompt.getComponent().getClassName());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, prompt).setup().get();
        assertFalse(main.isFinishing());
        update.findViewById(1001).performClick();
        assertEquals("market://details?id=com.example.newer", nextActivity().getDataString());
        // Runs the posted work that finishes both the prompt and AcyMain.
        ShadowLooper.idleMainLooper();
        assertTrue(update.isFinishing());
        assertTrue(main.isFinishing());
        // Leaving the prompt another way (Home) and coming back closes it as well.
        ActivityController<UpdateActivity> again = Robolectric.buildActivity(UpdateActivity.class, prompt).setup();
        again.pause().stop().restart();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void a5RatingPromptFromSerMainRecordsAStayInTheStore() throws Exception {
        // run_count is set before start so the check made when SerMain is bound sees it.
        app.getSharedPreferences("clsetting", 0).edit().putInt("run_count", 5).commit();
        start(new Intent(app, AcyMain.class));
        // Starting AcyMain also starts SerMain, and the shadow keeps that intent for the test to
        // replay.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(SerMain.class.getName(), bound.getComponent().getClassName());
        // The prompt intent comes from SerMain's create and bind, not from AcyMain.
        Robolectric.buildService(SerMain.class, bound).create().bind();
        Intent prompt = nextActivity();
        assertEquals(AcyEvaluate.class.getName(), prompt.getComponent().getClassName());
        ActivityController<AcyEvaluate> evaluateController = Robolectric.buildActivity(AcyEvaluate.class, prompt).setup();
        AcyEvaluate evaluate = evaluateController.get();
        evaluate.findViewById(1001).performClick();
        // The store intent sits inside the started intent as its EXTRA_INTENT parcelable.
        Intent store = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // Back from the store after more than 1.5 s (wall clock): the rating is recorded, the prompt closes.
        evaluateController.pause().stop();
        Thread.sleep(1600);
        // The restart comes more than 1.6 s after the stop, which is what records the rating.
        evaluateController.restart();
        // Reads the AppSettings singleton that endProcess clears between tests.
        assertTrue(AppSettings.getInstance().isEvaluate());
        assertTrue(evaluate.isFinishing());
    }

    @Test
    public void a6FoldersAndDownloadStoreAreSetUpAfterStart() {
        AcyMain main = start(new Intent(app, AcyMain.class));
        assertNull(DataStoreHolder.get());
        // Advancing the looper clock by 500 ms runs the delayed set-up that creates the store and
        // the folders.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(DataStoreHolder.get());
        assertEquals(app.getExternalFilesDir(null), AdManager.rootDir);
        // Both folders must exist on disk, not merely be assigned.
        assertTrue(AdManager.thumbDir.isDirectory() && AdManager.downloadDir.isDirectory());
    }
}
