/*
 * Tests the two pages of the favourites/history dialog on their own, each set as an activity's
 * content. Entries are written through BookmarkStore and HistoryRecorder and then shown by
 * FavoritesView or HistoryView. Rows are clicked to open and long-pressed then confirmed to
 * delete. A listener on three EventBus groups logs each event code with its first argument, so the
 * tests check both storage and events. The static find and click are also used by
 * BookmarkEditorDialogTest.
 */
package app.browser.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.settings.BookmarkStore;
import app.settings.FileItem;
import app.settings.HistoryRecorder;
import app.settings.SuggestionRepository;
import app.util.EventBus;

/** B8: the two pages of the favourites/history dialog open and delete their entries. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesHistoryTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    private final EventBus.UiEventListener listener = new EventBus.UiEventListener() {
        public void onEvent(int code, Object... args) {
            events.add(code + (args.length > 0 ? " " + args[0] : ""));
        }
    };

    @Before
    public void listen() {
        // Codes: 20001 for opening a URL, 60001 for the main menu, 10002 for favourites.
        EventBus.instance().register("group_open_url", listener, 20001);
        EventBus.instance().register("group_main_menu", listener, 60001);
        EventBus.instance().register("group_favorite", listener, 10002);
    }

    @After
    public void stop() {
        EventBus.instance().unregister("group_open_url", listener);
        EventBus.instance().unregister("group_main_menu", listener);
        EventBus.instance().unregister("group_favorite", listener);
    }

    /** The text view showing text, or null. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    static void click(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
        // Idles after the click so the dialog's posted work runs before the test checks results.
        ShadowLooper.idleMainLooper();
    }

    private View row(View page, String title) {
        // A row is the title view's parent, the view that takes clicks.
        return (View) find(page, title).getParent();
    }

    @Test
    public void bookmarkOpensAndIsDeletedOnlyAfterConfirm() {
        BookmarkStore store = new BookmarkStore();
        store.add(activity, "Alpha", "http://a.example/");
        // With an empty title the row shows the URL, so the row is found by its URL.
        store.add(activity, "", "http://b.example/");
        FavoritesView page = new FavoritesView(activity);
        activity.setContentView(page);

        row(page, "http://b.example/").performClick();
        assertEquals("[20001 http://b.example/]", events.toString());

        row(page, "Alpha").performLongClick();
        // Cancel in the confirm dialog must keep both bookmarks.
        click(ShadowDialog.getLatestDialog(), "Cancel");
        assertEquals(2, store.getBookmarks(activity).size());
        row(page, "Alpha").performLongClick();
        click(ShadowDialog.getLatestDialog(), "OK");
        ArrayList<FileItem> left = store.getBookmarks(activity);
        assertEquals(1, left.size());
        // sizeText holds the bookmark's URL.
        assertEquals("http://b.example/", left.get(0).sizeText);
        assertNull(find(page, "Alpha"));
        // The menus reload and the browser re-checks its star.
        assertEquals("[20001 http://b.example/, 60001, 10002]", events.toString());
    }

    @Test
    public void historyListsNewestFirstOpensAndDeletes() {
        HistoryRecorder history = new HistoryRecorder();
        history.record(activity, "One", "http://one.example/", null);
        history.record(activity, "Two", "http://two.example/", null);
        // Same URL as "One", recorded last, so it is the newest entry.
        history.record(activity, "One again", "http://one.example/", null);
        HistoryView page = new HistoryView(activity);
        activity.setContentView(page);
        ViewGroup list = (ViewGroup) row(page, "Two").getParent();
        // The newest record is the first row of the list.
        assertEquals(row(page, "One again"), list.getChildAt(0));
        assertEquals(View.GONE, find(page, "No history yet").getVisibility());

        row(page, "Two").performClick();
        row(page, "One again").performLongClick();
        // Deleting the newest row must also drop the older visit to the same URL: only Two's URL
        // is left in the suggestions.
        click(ShadowDialog.getLatestDialog(), "OK");
        ArrayList<FileItem> left = new SuggestionRepository().query(activity, "");
        assertEquals(1, left.size());
        assertEquals("http://two.example/", left.get(0).sizeText);
        // Only the click posts an event; deletes here post none.
        assertEquals("[20001 http://two.example/]", events.toString());

        row(page, "Two").performLongClick();
        click(ShadowDialog.getLatestDialog(), "OK");
        // The empty label shows once the last entry is deleted.
        assertEquals(View.VISIBLE, find(page, "No history yet").getVisibility());
    }
}
