package app.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The browser's main column (title bar first, then the page). A vertical drag that starts below
 * the title bar slides the bar out of view with a negative top margin as the page is pushed up,
 * and back in as it is pulled down; the page's progress then shows in the thin bar instead.
 */
public class ContentLayout extends LinearLayout {

    private float lastY;
    private boolean sliding;

    /**
     * The browser is the drawer this column sits in.
     */
    public ContentLayout(Activity activity, DrawerLayout browser) {
        super(activity);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View bar = getChildAt(0);
        if (bar != null) {
            float y = ev.getRawY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    sliding = ev.getY() > bar.getBottom();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (sliding) {
                        LayoutParams lp = (LayoutParams) bar.getLayoutParams();
                        int margin = (int) Math.max(-bar.getHeight(), Math.min(0, lp.topMargin + y - lastY));
                        if (margin != lp.topMargin) {
                            lp.topMargin = margin;
                            bar.setLayoutParams(lp);
                        }
                    }
                    break;
            }
            lastY = y;
        }
        return super.dispatchTouchEvent(ev);
    }
}
