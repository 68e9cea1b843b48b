/*
 * Exercises three custom widgets through their public calls and touch events: SwitchView's tap
 * against its programmatic check, PlaybackSeekBar's progress values and drag reports, and
 * HeaderFooterRecyclerView's mapping of inner-adapter updates to rows after its header. Listeners
 * append to the events list and each test compares it as one string. JUnit makes a new instance
 * for each test, so the list starts empty every time.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.browser.nav.HeaderFooterRecyclerView;

/** The settings switches (F1, F2), the video player's seek bar (C6) and the list with header rows. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<String> events = new ArrayList<>();

    @Test
    public void tapFlipsTheSwitchAndTellsTheListenerButSetCheckDoesNot() {
        SwitchView sw = new SwitchView(context, null);
        // set_check is called before any listener exists, and the final assertion shows that
        // set_check calls never reach the listener.
        sw.set_check(true);
        sw.set_check_listener(new SwitchView.CheckListener() {
            @Override
            public void onCheckedChanged(SwitchView view, boolean isChecked) {
                events.add("checked " + isChecked);
                // As the download settings do when they first show their tip: undo the tap.
                view.set_check(!isChecked);
            }
        });
        // The check is true, so the tap flips it to false and reports false; the listener then
        // sets it back to true without a second report. After set_check(false), the next tap flips
        // it to true and reports true, which gives exactly two events.
        sw.performClick();
        sw.set_check(false);
        sw.performClick();
        assertEquals("[checked false, checked true]", events.toString());
    }

    @Test
    public void seekBarReportsDragOnlyOnceClickable() {
        PlaybackSeekBar bar = new PlaybackSeekBar(context, new PlaybackSeekBar.SeekListener() {
            @Override
            public void onSeekStart(float progress) {
                events.add("start " + progress);
            }

            @Override
            public void onSeekEnd(float progress) {
                events.add("end " + progress);
            }
        });
        // The layout gives the bar its 200 pixel width, which the touch x positions below are
        // measured against.
        bar.layout(0, 0, 200, 20);
        // 30000 of 60000 gives a major progress of 0.5, and a buffer value of 75 gives a minor
        // progress of 0.75, so the buffer is taken as a percentage.
        bar.updateProgress(30000, 60000);
        bar.set_buff_data(75);
        assertEquals(0.5f, bar.get_process_major(), 0f);
        assertEquals(0.75f, bar.get_process_minor(), 0f);

        // A down touch while the bar is not clickable reports nothing.
        bar.setClickable(false);
        touch(bar, MotionEvent.ACTION_DOWN, 20);
        bar.setClickable(true);
        // A down touch at x 20 of 200 starts a seek at 0.1. The move and the updateProgress(0,
        // ...) during the drag add no event. Release at x 150 ends the seek at 0.75, and the major
        // progress afterwards is that release point, not the 0 set mid-drag.
        touch(bar, MotionEvent.ACTION_DOWN, 20);
        touch(bar, MotionEvent.ACTION_MOVE, 100);
        bar.updateProgress(0, 60000);
        touch(bar, MotionEvent.ACTION_UP, 150);
        assertEquals("[start 0.1, end 0.75]", events.toString());
        assertEquals(0.75f, bar.get_process_major(), 0f);
    }

    @Test
    public void headerFooterListUpdatesTheRowsAfterItsHeader() {
        ArrayList<String> rows = new ArrayList<>(Arrays.asList("a", "b"));
        RecyclerView.Adapter<RecyclerView.ViewHolder> inner = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(context)) {};
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(rows.get(position));
            }

            public int getItemCount() {
                return rows.size();
            }
        };
        HeaderFooterRecyclerView list = new HeaderFooterRecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // With no item animator, the next layout shows changed rows at once instead of animating
        // them.
        list.setItemAnimator(null);
        list.setAdapter(inner);
        // The header is an empty TextView, so it prints as the empty first entry and every inner
        // position moves down one row.
        list.addHeaderView(new TextView(context));
        assertEquals("[, a, b]", rows(list));
        rows.set(0, "x");
        // Inner position 0 must refresh list row 1, and the insert at inner positions 2 to 4 must
        // add rows 3 to 5.
        inner.notifyItemChanged(0);
        rows.addAll(Arrays.asList("c", "d", "e"));
        inner.notifyItemRangeInserted(2, 3);
        assertEquals("[, x, b, c, d, e]", rows(list));
        rows.subList(1, 3).clear();
        // Removing inner positions 1 and 2 (b and c) leaves x, d and e after the header.
        inner.notifyItemRangeRemoved(1, 2);
        assertEquals("[, x, d, e]", rows(list));
    }

    /**
     * Measures and lays out at a fixed 400 by 2000 so every row fits and becomes a child, then
     * reads each child's text in order. Every child is assumed to be a TextView.
     */
    private static String rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts.toString();
    }

    /**
     * Builds a single-pointer event at the given x and a fixed y of 10, with the down time and
     * event time both now, and sends it through the normal touch dispatch.
     */
    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
    }
}
