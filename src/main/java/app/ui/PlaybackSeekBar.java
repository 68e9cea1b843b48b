package app.ui;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The player's position bar: the major fill is the played share, the minor strip the buffered
 * share. While it is clickable, a drag reports where it started and where it ended as a share of
 * the width, and player updates wait until the finger lifts.
 */
public class PlaybackSeekBar extends DualProgressView {

    public interface SeekListener {
        void onSeekStart(float progress);

        void onSeekEnd(float progress);
    }

    private SeekListener listener;
    private boolean dragging;

    public PlaybackSeekBar(Context context, SeekListener listener) {
        super(context);
        this.listener = listener;
        set_show_minor(true);
    }

    public void updateProgress(int position, int duration) {
        if (!dragging && duration > 0) {
            setProgress((float) position / duration, get_process_minor());
        }
    }

    public void set_buff_data(int percent) {
        setProgress(get_process_major(), percent / 100f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return false;
        }
        setProgress(event.getX() / getWidth(), get_process_minor());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                listener.onSeekStart(get_process_major());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                listener.onSeekEnd(get_process_major());
                break;
        }
        return true;
    }
}
