/*
 * Checks that the settings screen writes each choice into AppSettings and that the pages it opens
 * show their content. Each test starts from a fresh AppSettings and a freshly built AcySetting
 * activity. The test searches that activity's view tree by visible text. Then it clicks rows,
 * fills the dialogs they open and reads the stored values back through AppSettings getters. Text
 * matching is exact, so a renamed label or button breaks the search with a NullPointerException
 * rather than a failed assertion.
 */
package app.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garralia.lionpro.primary.AcySetting;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.settings.AppSettings;

/** Settings rows (F1) and download settings (F2) store the values their readers read; F3's pages open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Root of the activity's whole window: later pages open inside this same window, so every
     * search starts here.
     */
    private View screen;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance field by reflection before init runs, so a test never starts
        // from the settings object an earlier test in the same JVM left behind.
        Field f = AppSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so the rows are inflated
        // before any test searches them.
        screen = Robolectric.buildActivity(AcySetting.class).setup().get().getWindow().getDecorView();
    }

    /**
     * Depth-first, parent before children: returns the first TextView whose whole text equals the
     * label, or null. The loop condition ends at once for a plain view, so only ViewGroups are
     * descended.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null)
                return v;
        }
        return null;
    }

    private static View dialog() {
        // Always the most recently shown dialog, so each call must come after the click that opens
        // the wanted dialog.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The control (switch) beside a row's label, or the row itself. */
    private View beside(String label) {
        // Takes the second child of the label's parent, so the row layout must keep the control
        // directly after the label; an unknown label fails with a NullPointerException.
        return ((ViewGroup) find(screen, label).getParent()).getChildAt(1);
    }

    /**
     * Opens the row's dialog, then finds the same label inside the dialog and treats its next
     * sibling as the input. The dialog layout must therefore keep the label and its EditText side
     * by side.
     */
    private void enter(String row, String text) {
        ((View) find(screen, row).getParent()).performClick();
        EditText input = (EditText) ((ViewGroup) find(dialog(), row).getParent()).getChildAt(1);
        input.setText(text);
        find(dialog(), "OK").performClick();
    }

    @Test
    public void rowsStoreWhatTheBrowserReads() {
        ((View) find(screen, "Browser identity").getParent()).performClick();
        find(dialog(), "Desktop").performClick();
        // Picking Desktop must store 102, the value this test expects getUserAgent to return; the
        // row must then show "Desktop" as its current value.
        assertEquals(102, AppSettings.getInstance().getUserAgent());
        assertNotNull(find(screen, "Desktop"));

        // The leading space and trailing newline must be dropped: the stored page and the row's
        // text are both the bare URL.
        enter("Home page", " https://example.org\n");
        assertEquals("https://example.org", AppSettings.getInstance().getMainPage());
        assertNotNull(find(screen, "https://example.org"));

        // One click must leave landscape on, so the reset in setUp is expected to leave it off.
        beside("Landscape browsing").performClick();
        assertTrue(AppSettings.getInstance().isHorizontal());
    }

    @Test
    public void downloadSettingsStoreTheirValues() {
        ((View) find(screen, "Download settings").getParent()).performClick();
        // Runs the work posted by the click so the download page is in the window before it is
        // searched.
        ShadowLooper.idleMainLooper();
        beside("Download on Wi-Fi only").performClick();
        assertTrue(AppSettings.getInstance().isOnlyWifi());
        beside("Filter found files by size").performClick();
        assertTrue(AppSettings.getInstance().isFilterSwitch());

        // An unset maximum shows "∞"; confirming it keeps no limit instead of failing.
        enter("Largest file size", "∞");
        assertEquals(-1, AppSettings.getInstance().getFilterMaxSize());
        enter("Largest file size", "5000");
        assertEquals(5000, AppSettings.getInstance().getFilterMaxSize());
        // Text that is not a number leaves the minimum at 0 instead of throwing.
        enter("Smallest file size", "abc");
        assertEquals(0, AppSettings.getInstance().getFilterMiniSize());
        enter("Smallest file size", "100");
        assertEquals(100, AppSettings.getInstance().getFilterMiniSize());
    }

    @Test
    public void downloadSettingsOpenInRedPointMode() {
        // With the value set to 1 before opening, the download page must still build its rows.
        AppSettings.getInstance().setReadpoint(1);
        ((View) find(screen, "Download settings").getParent()).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(screen, "Download on Wi-Fi only"));
    }

    @Test
    public void aboutAndPrivacyPagesOpenFromTheirRows() {
        ((View) find(screen, "About").getParent()).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(screen, "V 1.0"));

        ((View) find(screen, "Privacy policy").getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // The policy text is long, so only its opening, including the period, space and newline,
        // is matched.
        assertNotNull(findStart(screen, "Privacy policy. \nThis browser keeps your bookmarks"));
    }

    /**
     * Same walk as find, but it accepts any TextView whose text starts with the given prefix.
     */
    private static View findStart(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = findStart(((ViewGroup) root).getChildAt(i), text);
            if (v != null)
                return v;
        }
        return null;
    }
}
