/*
 * Tests the bookmark editor opened by the star and the two-tab favourites/history dialog. A
 * listener registered on two EventBus groups and an InputCallback both append to one list. The
 * assertions compare that list as a string, so they check which events fire, in what order and
 * with which values. Dialogs are reached through Robolectric's latest-dialog shadow. Taps are sent
 * as raw touch events so the header's own hit testing runs.
 */
package app.browser.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.garralia.lionpro.primary.AcyMain;
import com.garralia.lionpro.primary.AdManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.browser.main.BookmarkDialog;
import app.settings.AppSettings;
import app.settings.BookmarkStore;
import app.settings.FileItem;
import app.util.EventBus;
import app.util.InputCallback;

/** B7: the star's bookmark editor and lookup; B8: the favourites/history dialog's two tabs. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkEditorDialogTest {
    /**
     * Shared log for the bus listener and the star callback; entries keep the exact order of the
     * calls.
     */
    private final List<String> calls = new ArrayList<>();
    private final EventBus.UiEventListener listener = new EventBus.UiEventListener() {
        public void onEvent(int code, Object... args) {
            // Logs the event code, plus the first argument's filePath when one is passed.
            calls.add(code + (args.length > 0 ? " " + ((FileItem) args[0]).filePath : ""));
        }
    };
    private final InputCallback<FileItem> star = new InputCallback<FileItem>() {
        public boolean onInput(FileItem item, String extra) {
            calls.add("found " + item.id + " " + item.filePath + " " + item.sizeText);
            // Reports the input as handled.
            return true;
        }

        public void onError(int code, String msg) {
            calls.add("error " + code);
        }
    };

    @Before
    public void start() {
        AppSettings.init(RuntimeEnvironment.getApplication());
        // The listener receives code 10001 in one group and 60001 in the other; stop() removes it
        // so a later test's bus holds no stale listener.
        EventBus.instance().register("group_favorite", listener, 10001);
        EventBus.instance().register("group_main_menu", listener, 60001);
    }

    @After
    public void stop() {
        EventBus.instance().unregister("group_favorite", listener);
        EventBus.instance().unregister("group_main_menu", listener);
    }

    /**
     * Depth-first search returning the first view of the given type, or null.
     */
    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void starAddsTheEditedBookmarkThenFindsItWithoutTheEditor() {
        AcyMain main = Robolectric.buildActivity(AcyMain.class).setup().get();
        // The static field is pointed at the built AcyMain before the star's lookup runs.
        AdManager.mainActivity = main;
        BookmarkEditor.findBookmark("Example page", "http://x.example/", star);
        Dialog editor = ShadowDialog.getLatestDialog();
        // The title is the page's, and can be changed before saving.
        EditText title = find(editor.getWindow().getDecorView(), EditText.class);
        assertEquals("Example page", title.getText().toString());
        title.setText("X");
        FavoritesHistoryTest.click(editor, "OK");
        // Reads back the stored bookmark so its id can be put into the expected log.
        long id = new BookmarkStore().findByUrl(main, "http://x.example/").id;
        // Expected order: the callback gets the new id with title X and the URL, then the 10001
        // event carries title X, then 60001 fires with no argument.
        assertEquals("[found " + id + " X http://x.example/, 10001 X, 60001]", calls.toString());

        calls.clear();
        // The same URL in different case finds the saved bookmark. No new editor opens: the latest
        // dialog is still the old one.
        BookmarkEditor.findBookmark("Example page", "http://X.example/", star);
        assertSame(editor, ShadowDialog.getLatestDialog());
        BookmarkEditor.findBookmark("Other", "http://y.example/", star);
        FavoritesHistoryTest.click(ShadowDialog.getLatestDialog(), "Cancel");
        // Cancelling a new page's editor reports the negative button through onError, and nothing
        // is stored.
        assertEquals("[found " + id + " X http://x.example/, error " + DialogInterface.BUTTON_NEGATIVE + "]", calls.toString());
        assertEquals(1, new BookmarkStore().getBookmarks(main).size());
    }

    @Test
    public void headerAndPagerSwitchTheTwoTabsTogether() {
        BookmarkDialog dialog = new BookmarkDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        ShadowLooper.idleMainLooper();
        View root = dialog.getWindow().getDecorView();
        ModeSwitchView header = find(root, ModeSwitchView.class);
        ViewPager pager = find(root, ViewPager.class);
        // The pager's second page must be the history list.
        assertEquals(HistoryView.class, pager.getChildAt(1).getClass());

        // A tap in the right quarter selects the second tab; the header's selected index then
        // reads 2.
        tap(header, header.getWidth() * 3 / 4);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, header.get_selected_index());
        tap(header, header.getWidth() / 4);
        assertEquals(0, pager.getCurrentItem());
        // Turning the pager directly must also move the header, so the two stay linked both ways.
        pager.setCurrentItem(1);
        assertEquals(2, header.get_selected_index());

        dialog.dismiss();
        // Runs one second of main-looper time before the dialog's showing state is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }

    private static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same time and point, 10 pixels from the top, reach the view as one
        // tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
        ShadowLooper.idleMainLooper();
    }
}
