/*
 * Runs the download panel against a local HTTP server that streams fixed-size bodies slowly, so
 * downloads can be watched while they are still in progress. Each test clears the static data
 * store and its listener list, builds a bare Activity that holds a fresh DownloadListView, and
 * adds media through DataStoreHolder. It then taps rows through their private button fields, read
 * by reflection. The helpers idle the main looper after each tap so posted work runs before the
 * assertions, and await polls a condition for about ten seconds while background downloads move
 * on.
 */
package app.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralia.lionpro.primary.AcyMain;
import com.garralia.lionpro.primary.AdManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.browser.nav.DownloadPanelButton;
import app.browser.nav.AudioTaskDialog;
import app.settings.AppSettings;
import eddy.browser.lionpro.R;
import gp.BillingActivity;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask.DownloadTaskInfo;

/** The download panel: sniffed cards, task rows and their dialog, and the speed-download gate. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListViewTest {
    /**
     * Bound to port 0 so the system picks a free port; base is built from the port actually given.
     */
    private HttpServer server;
    private String base;
    private Activity activity;
    private DownloadListView panel;

    @Before
    public void setUp() throws Exception {
        // Files of 300 000 bytes sent over a second; playlists never answer; /missing is not there.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path, and each exchange runs on its own pool thread, so several
        // slow transfers can proceed at once.
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Every non-digit is stripped from the Range header, so "bytes=150000-" gives 150000
            // and the reply below is a 206 carrying the remaining 150000 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            try {
                if (ex.getRequestURI().getPath().equals("/missing")) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                // A playlist request waits 30 seconds before any reply, so a playlist task never
                // gets data during a test; the interrupt from stopping the server is swallowed
                // below.
                if (ex.getRequestURI().getPath().endsWith(".m3u8")) Thread.sleep(30_000);
                // The declared length is what is left from the requested offset, which lets a
                // resumed download finish at exactly 300 000 bytes.
                ex.sendResponseHeaders(from > 0 ? 206 : 200, 300_000 - from);
                OutputStream out = ex.getResponseBody();
                // Sends 3000-byte chunks 10 ms apart: 100 chunks, about one second for a whole
                // file, which leaves time to see a partial download.
                for (int i = from; i < 300_000; i += 3000) {
                    out.write(new byte[Math.min(3000, 300_000 - i)]);
                    Thread.sleep(10);
                }
                out.close();
            } catch (InterruptedException e) {
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The static store is set to null so that init below builds a new one, and tasks from an
        // earlier test do not carry over.
        Field store = DataStoreHolder.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        ((List<?>) get(DataStoreHolder.class, "taskListeners")).clear();
        DataStoreHolder.init(RuntimeEnvironment.getApplication());
        AppSettings.init(RuntimeEnvironment.getApplication());
        // setup() takes the Activity through create, start and resume before the panel is
        // attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        panel = new DownloadListView(activity, new DownloadPanelButton(activity));
        activity.setContentView(panel);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for slow exchanges still
        // streaming.
        server.stop(0);
    }

    @Test
    public void cardsAndRowsPauseResumeDeleteAndClear() throws Exception {
        // Adds two mp4 cards and, below, one mp3 card; nothing downloads until a card's download
        // button is tapped.
        for (String name : new String[]{"gone", "clip"}) DataStoreHolder.startMedia(2000, "mp4", name, base + "/" + name, 300_000, null, null);
        DataStoreHolder.startMedia(3000, "mp3", "song", base + "/song", 300_000, null, null);
        // The card labels its type in upper case, and while only undownloaded cards exist, the
        // empty-task text stays in the view tree.
        View gone = row("gone");
        assertEquals("MP4", ((TextView) get(gone, "typeLabel")).getText().toString());
        assertNotNull(((View) get(panel, "emptyTaskText")).getParent());
        click(gone, "deleteButton");
        assertNull(task("gone"));

        // Starting the download is checked through viewType 3, worker status 5001 and some bytes
        // received, all awaited together because the worker runs off the main thread.
        click(row("clip"), "downloadButton");
        DownloadTaskInfo clip = task("clip");
        await(() -> clip.viewType == 3 && clip.worker.getStatus() == 5001 && clip.downloadedBytes > 0);
        assertTrue(((TextView) get(row("clip"), "nameText")).getText().toString().endsWith("/S"));
        assertEquals(View.VISIBLE, ((View) get(panel, "clearIcon")).getVisibility());
        // A second tap on the action button must leave the worker at status 5002 with fewer than
        // 300 000 bytes, so the transfer halted partway.
        click(row("clip"), "actionButton");
        await(() -> clip.worker.getStatus() == 5002);
        assertTrue(clip.worker.getDownloaded() < 300_000);

        // An unfinished audio row opens its dialog; Delete there drops the task and its part file.
        click(row("song"), "downloadButton");
        DownloadTaskInfo song = task("song");
        await(() -> song.worker != null && song.downloadedBytes > 0);
        // A tap on the row itself, not on a button, opens the task dialog for this unfinished
        // audio task.
        row("song").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AudioTaskDialog && d.isShowing() && ((AudioTaskDialog) d).getTask() == song);
        text(d.getWindow().getDecorView(), "song");
        // The last ImageView in the dialog's tree, in depth-first order, is taken as its Delete
        // button, so this depends on the dialog's layout order.
        List<View> buttons = views(d.getWindow().getDecorView(), ImageView.class);
        buttons.get(buttons.size() - 1).performClick();
        // Idling lets the posted dismissal and removal run before they are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertNull(task("song"));
        assertFalse(new File(song.path).exists());

        // Resuming sends a Range from the bytes already saved, so the file reaches exactly 300 000
        // bytes only if the new data is appended and not restarted; the finished row then hides
        // its action button.
        click(row("clip"), "actionButton");
        await(() -> clip.completed && clip.worker.getStatus() == 5003);
        assertEquals(View.GONE, ((View) get(row("clip"), "actionButton")).getVisibility());
        assertEquals(300_000, new File(clip.path).length());

        ((View) get(panel, "clearIcon")).performClick();
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        await(() -> task("clip") == null);
        assertNotNull(((View) get(panel, "emptyTaskText")).getParent());
    }

    @Test
    public void aDownloadFinishedWhileThePanelIsClosedIsCompleted() throws Exception {
        // Setting the flag to false first lets the end of the test prove that finishing the
        // download sets it back to true.
        AppSettings.getInstance().setFirstDownload(false);
        DataStoreHolder.startMedia(2000, "mp4", "clip", base + "/clip", 300_000, null, null);
        click(row("clip"), "downloadButton");
        DownloadTaskInfo clip = task("clip");
        // Replacing the content view detaches the panel, yet the task must still reach status 5003
        // and update the flag.
        activity.setContentView(new View(activity));
        await(() -> clip.worker.getStatus() == 5003 && AppSettings.getInstance().isFirstDownload());
    }

    @Test
    public void aDownloadTheServerRefusesShowsItsErrorAndStops() throws Exception {
        // The server answers /missing with 404, so the task ends at status 5002 with a toast
        // naming the code and file (note the two spaces).
        DataStoreHolder.startMedia(2000, "mp4", "missing", base + "/missing", 300_000, null, null);
        click(row("missing"), "downloadButton");
        DownloadTaskInfo missing = task("missing");
        await(() -> missing.worker.getStatus() == 5002);
        assertTrue(ShadowToast.showedToast("error:404  missing"));
    }

    @Test
    public void speedDownloadTakesFreeCreditsThenRewardedAdThenPurchaseScreen() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        // One free credit, and ad slots emptied, so the speed option moves from free credit to
        // rewarded ad to purchase as each is used up.
        settings.setFreeNumber(1);
        settings.setFirstDownload(true);
        // The main activity is only built, not set up; it is assigned because the ad and billing
        // paths below use AdManager.mainActivity.
        AdManager.mainActivity = Robolectric.buildActivity(AcyMain.class).get();
        AdManager.rewardedAd = null;
        AdManager.rewardedInterstitialAd = null;
        AdManager.interstitialAd = null;
        // Playlist tasks never receive data from this server, so the checks see only threadHint
        // and viewType, not a transfer.
        for (String name : new String[]{"vip", "ad", "free"}) DataStoreHolder.startM3u8(name, base + "/" + name + ".m3u8", null, null, false);

        // With one credit the label must contain the free-try text followed by "1"; taking it
        // brings the count to 0 and starts the task with threadHint 4.
        speed("free", activity.getString(R.string.str_try_free_download) + 1);
        assertEquals(0, settings.getFreeNumber());
        assertEquals(4, task("free").threadHint);
        assertEquals(3, task("free").viewType);

        // Loading an ad, then idling, makes a rewarded ad available; the task stays at viewType 1
        // until the dialog's OK is tapped.
        AdManager.loadRewarded(activity);
        ShadowLooper.idleMainLooper();
        speed("ad", activity.getString(R.string.str_have_ad));
        assertEquals(1, task("ad").viewType);
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, task("ad").threadHint);
        assertEquals(3, task("ad").viewType);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.str_starting_downloading)));

        // With no credit and no ad, the option shows "(VIP)" and starts the billing activity for a
        // result with request code 2000, while the task stays at viewType 1.
        AdManager.rewardedAd = null;
        speed("vip", "(VIP)");
        ShadowActivity.IntentForResult billing = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BillingActivity.class.getName(), billing.intent.getComponent().getClassName());
        assertEquals(2000, billing.requestCode);
        assertEquals(1, task("vip").viewType);
    }

    /** Taps the card's download button, then the speed option, whose label must hold the text. */
    private void speed(String name, String label) {
        click(row(name), "downloadButton");
        // The option is found by prefix, because its label carries a suffix that changes with the
        // gate.
        TextView option = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.str_speed_download));
        assertTrue(option.getText().toString(), option.getText().toString().contains(label));
        option.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so that task-list updates posted to the main thread have landed, then scans by
     * file name; returns null when no task matches.
     */
    private DownloadTaskInfo task(String fileName) {
        ShadowLooper.idleMainLooper();
        for (Object t : (List<?>) get(panel, "tasks")) {
            if (fileName.equals(((DownloadTaskInfo) t).fileName)) return (DownloadTaskInfo) t;
        }
        return null;
    }

    /** The panel's row bound to the task, after a layout pass. */
    private View row(String fileName) {
        DownloadTaskInfo t = task(fileName);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at 480×1600 makes the RecyclerView bind its children; without
        // this pass getChildCount would be zero.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView list = (RecyclerView) get(panel, "taskList");
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Plain TextView children carry no task field, and get would throw on them, so they
            // are skipped; a row matches only by identity with the task.
            if (!(v instanceof TextView) && get(v, "task") == t) return v;
        }
        throw new AssertionError("no row for " + fileName);
    }

    private void click(View row, String button) {
        ((View) get(row, button)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Passing a Class reads a static field; otherwise the field is looked up only among the
     * object's own class's declared fields, not its superclasses'.
     */
    private static Object get(Object o, String name) {
        try {
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects matches depth first in pre-order, the root included, which fixes the order that
     * callers index into.
     */
    private static List<View> views(View v, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    /**
     * Returns the first TextView, in pre-order, whose text starts with the prefix; it fails the
     * test when none does.
     */
    private static TextView text(View root, String prefix) {
        for (View v : views(root, TextView.class)) {
            if (((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        }
        throw new AssertionError("no text " + prefix);
    }

    /**
     * Up to 500 rounds of 20 ms, about ten seconds, then one last idle so that a result posted at
     * the very end is seen before asserting.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }
}
