/*
 * Drives the download store screens of AcyStorage end to end on real files. setUp resets the
 * AppSettings and DataStoreHolder singletons. Each test then writes files into a category
 * directory and saves matching finished tasks through finished(). Only after that does it open the
 * store, so the screens read that state. Helpers find views by text or type, climb to the
 * clickable item, and delete through the select bar. The helpers wait on the background delete by
 * sleeping, scrolling the lists and idling the main looper until the bar hides. Assertions check
 * the files on disk, the per-category counts and the player's playlist.
 */
package app.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.garralia.lionpro.primary.AcyStorage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.browser.nav.SelectBar;
import app.settings.AppSettings;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask.DownloadTaskInfo;
import lion.FileUtils2;

/** The store (D1-D4) and the music dialog (E1), driven through AcyStorage's screens. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Both singletons are nulled before their init calls, so each test sees only the files and
        // tasks it creates itself.
        for (Field f : new Field[]{AppSettings.class.getDeclaredField("instance"), DataStoreHolder.class.getDeclaredField("store")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        AppSettings.init(app);
        DataStoreHolder.init(app);
        // Each flag is set true before any screen is built, so every test runs with the same flag
        // values.
        for (String tipShown : new String[]{"type_item", "type_video", "type_play_list"})
            AppSettings.getInstance().setFlag(tipShown, true);
    }

    /**
     * Writes a zero-filled file of the given size into the category directory and saves a finished
     * task pointing at it. The id, file name and visible name are all the same string, so views
     * are later found by that name.
     */
    private DownloadTaskInfo finished(int type, String name, int bytes) throws Exception {
        File file = new File(DataStoreHolder.get().getCategoryDir(type), name);
        Files.write(file.toPath(), new byte[bytes]);
        DownloadTaskInfo t = new DownloadTaskInfo();
        t.id = name;
        t.type = type;
        t.fileName = name;
        t.path = file.getPath();
        t.viewType = 3;
        DataStoreHolder.saveTask(t);
        // Registers the path with Robolectric's media player shadow: a 60000 ms duration and no
        // preparation delay, so the music player can prepare these empty files.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return t;
    }

    /** The last view showing this text. */
    private static View find(View root, String text) {
        // Unlike the other finders this keeps the last match in depth-first order, since later
        // matches overwrite earlier ones. The page drawn last in the window therefore wins over an
        // earlier one showing the same text.
        View found = root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? root : null;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null)
                found = v;
        }
        return found;
    }

    /** The tappable row, tile or cell that shows this text. */
    private static View item(View root, String text) {
        View v = find(root, text);
        // Walks up from the text view to the nearest clickable ancestor, which is the item that
        // takes clicks and long presses.
        while (!v.isClickable())
            v = (View) v.getParent();
        return v;
    }

    /**
     * Returns the first view of the type in depth-first order, or null.
     */
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = find(((ViewGroup) root).getChildAt(i), type);
            if (v != null)
                return v;
        }
        return null;
    }

    private static void idle() {
        // Runs main-looper tasks due within one second of virtual time, so delayed posts such as
        // page transitions complete.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Long-presses the item with this label and picks Select, then deletes through the select bar. */
    private static void selectAndDelete(View page, String label) throws Exception {
        item(page, label).performLongClick();
        find(dialog(), "Select").performClick();
        delete(page);
    }

    private static void delete(View page) throws Exception {
        SelectBar bar = find(page, SelectBar.class);
        // Child 2 of the select bar is the delete action.
        bar.getChildAt(2).performClick();
        // The page's delete thread works while its list is scrolled.
        Thread.sleep(200);
        scroll(page);
        // The bar hides when deletion ends. The loop polls up to 250 times at 20 ms each, about
        // five seconds, idling the looper each time so the thread's posted results run.
        for (int i = 0; i < 250 && bar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        idle();
    }

    private static void scroll(View v) {
        // Scrolls every visible AbsListView in the tree by its own height, recursing into all
        // children.
        if (v instanceof AbsListView && v.isShown())
            ((AbsListView) v).scrollListBy(v.getHeight());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            scroll(((ViewGroup) v).getChildAt(i));
    }

    private View openStore(String category) {
        // The activity is built fresh on every call, so it shows the files written before the
        // call.
        View home = Robolectric.buildActivity(AcyStorage.class).setup().get().getWindow().getDecorView();
        idle();
        if (category != null) {
            // category is the tile's label, such as "Videos"; null stays on the home screen.
            item(home, category).performClick();
            idle();
        }
        return home;
    }

    @Test
    public void homeCountsEachCategoryAndStorage() throws Exception {
        finished(2000, "clip.mp4", 2048);
        finished(4000, "a.pdf", 100);
        finished(4000, "b.txt", 300);
        // This GIF is written straight into the directory with no saved task, yet the home screen
        // must still count it.
        Files.write(new File(DataStoreHolder.get().getCategoryDir(1005), "x.gif").toPath(), new byte[50]);
        // Writes the saved tasks out before the store is opened.
        DataStoreHolder.flush();
        View home = openStore(null);
        assertNotNull(find(home, "1 (" + FileUtils2.formatSize(2048) + ")"));
        // The two documents are summed: 100 + 300 = 400 bytes, shown as "2 (" plus the formatted
        // size.
        assertNotNull(find(home, "2 (" + FileUtils2.formatSize(400) + ")"));
        assertNotNull(find(home, "1 (" + FileUtils2.formatSize(50) + ")"));
        assertTrue(((TextView) find(home, app.browser.nav.StorageInfoView.class)).getText().toString().startsWith("Used "));
    }

    @Test
    public void videoGridRenamesThenDeletes() throws Exception {
        DownloadTaskInfo video = finished(2000, "clip.mp4", 2048);
        View home = openStore("Videos");
        item(home, "clip.mp4").performLongClick();
        find(dialog(), "Rename").performClick();
        find(dialog(), EditText.class).setText("Holiday");
        find(dialog(), "OK").performClick();
        // Rename must change the title on the same task object finished() saved, not on a copy.
        assertEquals("Holiday", video.title);
        assertNotNull(find(home, "Holiday"));

        selectAndDelete(home, "Holiday");
        assertFalse(new File(video.path).exists());
        // Entry 0 of getResults is the count this test expects to drop to zero once the only video
        // is gone.
        assertEquals(0, DataStoreHolder.get().getResults().get(0).count);
    }

    @Test
    public void aCancelledSelectionIsNotDeletedLater() throws Exception {
        DownloadTaskInfo kept = finished(2000, "a.mp4", 10);
        DownloadTaskInfo deleted = finished(2000, "b.mp4", 10);
        View home = openStore("Videos");
        // a.mp4 is selected and then long-pressed again; the later delete of b.mp4 must leave
        // a.mp4 on disk.
        item(home, "a.mp4").performLongClick();
        find(dialog(), "Select").performClick();
        item(home, "a.mp4").performLongClick();
        selectAndDelete(home, "b.mp4");
        assertTrue(new File(kept.path).exists());
        assertFalse(new File(deleted.path).exists());
    }

    @Test
    public void documentsListedAndOneDeleted() throws Exception {
        DownloadTaskInfo pdf = finished(4000, "a.pdf", 100);
        finished(4000, "b.txt", 300);
        View home = openStore("Documents");
        assertNotNull(find(home, "b.txt"));
        selectAndDelete(home, "a.pdf");
        assertFalse(new File(pdf.path).exists());
        assertEquals(1, DataStoreHolder.get().getResults().get(4).count);
        assertEquals(null, find(home, "a.pdf"));
    }

    /** Selects every item of a long list through the select bar and deletes them. */
    private void selectAllAndDelete(int type, String ext, String category) throws Exception {
        for (int i = 0; i < 16; i++)
            finished(type, i + "." + ext, 10);
        View home = openStore(category);
        // 15 is the last name written; long-pressing it enters selection mode.
        item(home, "15." + ext).performLongClick();
        find(dialog(), "Select").performClick();
        SelectBar bar = find(home, SelectBar.class);
        // Child 0 of the bar selects all, and child 1 must then show the count, 16.
        bar.getChildAt(0).performClick();
        assertEquals("16", ((TextView) bar.getChildAt(1)).getText().toString());
        delete(home);
        assertEquals(0, DataStoreHolder.get().getCategoryDir(type).list().length);
    }

    @Test
    public void selectAllDeletesEveryDocumentAndVideo() throws Exception {
        selectAllAndDelete(4000, "pdf", "Documents");
        // Both runs share one test, so the video store is opened after every document was deleted.
        selectAllAndDelete(2000, "mp4", "Videos");
    }

    @Test
    public void videoGridDetachedAndAttachedAgainLaysOut() throws Exception {
        finished(2000, "clip.mp4", 2048);
        View home = openStore("Videos");
        DownloadGridView page = find(home, DownloadGridView.class);
        ViewGroup host = (ViewGroup) page.getParent();
        // Any running animation is cleared before the page is removed and re-added to the same
        // parent.
        page.clearAnimation();
        host.removeView(page);
        host.addView(page);
        idle();
        assertTrue(page.isAttachedToWindow());
    }

    @Test
    public void musicPagePlaysASongAndTheDialogGoesToTheNext() throws Exception {
        finished(3000, "one.mp3", 10);
        finished(3000, "two.mp3", 10);
        View home = openStore("Music");
        // Songs finished after the store's start are in the player's list.
        assertEquals(2, DataStoreHolder.getPlayer().getPlaylist().size());
        // Clicking a song starts it and opens the music dialog.
        item(home, "one.mp3").performClick();
        idle();
        assertEquals("one.mp3", DataStoreHolder.getPlayer().getCurrentSong().fileName);
        // The now-playing bar (below the playlist): title, then play/pause and next.
        TextView title = (TextView) find(dialog(), "one.mp3");
        ((ViewGroup) title.getParent().getParent()).getChildAt(2).performClick();
        idle();
        assertEquals("two.mp3", DataStoreHolder.getPlayer().getCurrentSong().fileName);
        // After the jump to the next song, getState must read 2.
        assertEquals(2, DataStoreHolder.getPlayer().getState());
        // The same title view is updated in place, so the dialog is reused rather than shown
        // again.
        assertEquals("two.mp3", title.getText().toString());
    }
}
