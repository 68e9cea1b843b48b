/*
 * Checks the EventBus singleton, where a listener registers for a group name and a code. A post
 * reaches the listener only when both match. Posts from another thread are delivered later on the
 * main thread, and unregistering from one group stops delivery for that group only. The second
 * test checks SettingsObserver, which reports through onChanged whether the red dot should show,
 * going by three group flags.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /** The rename event: FileGroupView posts it and DownloadListView hears it on the one bus. */
    @Test
    public void postsMeetByGroupAndCodeOnTheMainThreadUntilUnregistered() throws Exception {
        final List<String> heard = new ArrayList<>();
        EventBus.UiEventListener rename = new EventBus.UiEventListener() {
            @Override
            public void onEvent(int code, Object... args) {
                // Each record ends with whether it ran on the main looper, so the expected strings
                // carry true to show the thread.
                heard.add(code + ":" + args[0] + "=" + args[1] + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        EventBus.instance().register("group_update_name", rename, 40001);
        EventBus.instance().register("group_win_event", rename, 50003);

        // Only the first post matches both group and code; the wrong code and the wrong group are
        // dropped. The match is recorded at once, without running the looper.
        EventBus.instance().post("group_update_name", 40001, "a.jpg", "b");
        EventBus.instance().post("group_update_name", 40002, "x", "y");
        EventBus.instance().post("group_main_ui", 40001, "x", "y");
        assertEquals("[40001:a.jpg=btrue]", heard.toString());

        Thread worker = new Thread() {
            @Override
            public void run() {
                EventBus.instance().post("group_win_event", 50003, 1, 2);
            }
        };
        // After join the worker's post has been made, yet heard keeps one entry until the main
        // looper runs, so a post from another thread is queued to the main thread.
        worker.start();
        worker.join();
        assertEquals(1, heard.size());
        ShadowLooper.idleMainLooper();
        assertEquals("50003:1=2true", heard.get(1));

        // The listener stays registered for the window group, so only the next post to the update
        // group is dropped.
        EventBus.instance().unregister("group_update_name", rename);
        EventBus.instance().post("group_update_name", 40001, "a.jpg", "c");
        worker = new Thread() {
            @Override
            public void run() {
                EventBus.instance().post("group_win_event", 50003, 3, 4);
            }
        };
        worker.start();
        worker.join();
        // The worker's post is queued before this unregister, and running the looper afterwards
        // still adds nothing. Unregistering therefore also drops deliveries already queued for
        // that listener.
        EventBus.instance().unregister("group_win_event", rename);
        ShadowLooper.idleMainLooper();
        assertEquals(2, heard.size());
    }

    /** The red dots: shown while any group flag is set, hidden once the update page clears them all. */
    @Test
    public void settingsObserverTellsWhetherTheRedDotShows() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        final List<Boolean> told = new ArrayList<>();
        SettingsObserver dot = new SettingsObserver() {
            @Override
            public void onChanged(boolean show) {
                told.add(show);
            }
        };
        // The first value told is true and the last is false: with all three flags cleared, the
        // dot is hidden.
        dot.register(app);
        SettingsObserver.setGroupFlagA(app, false);
        SettingsObserver.setGroupFlagB(app, false);
        SettingsObserver.setGroupFlagC(app, false);
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, told.get(0));
        assertEquals(Boolean.FALSE, told.get(told.size() - 1));
        // After unregister, setting a flag again tells nothing new.
        dot.unregister();
        SettingsObserver.setGroupFlagB(app, true);
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, told.get(told.size() - 1));
    }
}
