/*
 * Draws a two-part tab strip with favIcon on the left half and historyIcon on the right, and
 * reports taps that change the chosen half. onTouchEvent records which half was pressed, drops the
 * press once the finger drifts past the touch slop, and on release updates selectedIndex and calls
 * ModeSwitchListener. onDraw reads the same fields to paint the press highlight and to slide an
 * underline toward the selected half, one frame at a time.
 */
package app.browser.nav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import eddy.browser.lionpro.R;

import app.util.ViewUtils;

public class ModeSwitchView extends View {

    /**
     * Movement beyond 15 dp on either axis cancels a press.
     */
    private final float touchSlop;
    /**
     * Distance the underline travels on each frame.
     */
    private final float slideStep;

    /**
     * 0 for none, 1 for the left half, 2 for the right half.
     */
    private int pressedSide;
    private PointF downPoint;
    private long touchTime;
    private int selectedIndex;
    /**
     * Left edge of the underline: 0 under the left half, half the width under the right half.
     */
    private float xpos;
    private Paint paint;

    private Drawable favIcon;
    private Drawable historyIcon;

    private ModeSwitchListener listener;

    public interface ModeSwitchListener {
        void onLeftSelected();
        void onRightSelected();
    }

    public ModeSwitchView(Context context, ModeSwitchListener listener) {
        super(context);
        touchSlop = ViewUtils.dpToPx(15.0F);
        slideStep = ViewUtils.dpToPx(8.0F);
        pressedSide = 0;
        downPoint = new PointF();
        touchTime = 0;
        // Starts on the left half without calling the listener.
        selectedIndex = 1;
        xpos = 0;
        this.listener = listener;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        favIcon = context.getResources().getDrawable(R.mipmap.fh_icon_fav);
        historyIcon = context.getResources().getDrawable(R.mipmap.fh_icon_history);
    }

    public int get_selected_index() {
        return selectedIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF202529);
        int width = getWidth();
        int height = getHeight();
        float half = (float) (width / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF303539);
        float pad = ViewUtils.dpToPx(10.0F);
        // The highlight waits until 200 ms after the touch, so a quick tap does not flash it; it
        // shows on the first redraw after that, such as one from a move event.
        boolean pressedValid = (pressedSide == 1 || pressedSide == 2) && System.currentTimeMillis() - touchTime > 200;
        if (pressedSide == 1 && pressedValid) {
            canvas.drawRect(pad, pad, half - pad, height - pad, paint);
        } else if (pressedSide == 2 && pressedValid) {
            canvas.drawRect(pad + half, pad, width - pad, height - pad, paint);
        }
        int fav_left = (int) ((half - (float) favIcon.getIntrinsicWidth()) / 2.0F);
        int fav_top = (height - favIcon.getIntrinsicHeight()) / 2;
        favIcon.setBounds(fav_left, fav_top, fav_left + favIcon.getIntrinsicWidth(), fav_top + favIcon.getIntrinsicHeight());
        // Centers the icon in the right half: width 400, half 200 and an icon 40 wide give 400 -
        // 100 - 20 = 280.
        int history_left = (int) (((float) width) - (half / 2.0F) - ((float) (historyIcon.getIntrinsicWidth() / 2)));
        int history_top = (height - historyIcon.getIntrinsicHeight()) / 2;
        historyIcon.setBounds(history_left, history_top, history_left + historyIcon.getIntrinsicWidth(), history_top + historyIcon.getIntrinsicHeight());
        favIcon.draw(canvas);
        historyIcon.draw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0F);
        paint.setColor(0xFF313131);
        canvas.drawLine(half, ViewUtils.dpToPx(10.0F), half, (float) (height - ViewUtils.dpToPx(10.0F)), paint);
        canvas.drawLine(0.0F, (float) (height - 1), (float) width, (float) (height - 1), paint);
        paint.setColor(0xFF8A8000);
        paint.setStrokeWidth(6.0F);
        float offset = ViewUtils.dpToPx(8.0F);
        // Slide the underline step by step toward the selected half
        if (selectedIndex == 1) {
            if (xpos > 0) {
                xpos -= slideStep;
                if (xpos < 0) {
                    xpos = 0;
                }
                invalidate();
            } else if (xpos < 0) {
                xpos = 0;
            }
        } else if (selectedIndex == 2) {
            if (xpos < half) {
                xpos += slideStep;
                if (xpos > half) {
                    xpos = half;
                }
                invalidate();
            } else if (xpos > half) {
                xpos = half;
            }
        }
        // The line spans the selected half, less 8 dp at each end.
        canvas.drawLine(xpos + offset, (float) (height - 6), (xpos + half) - offset, (float) (height - 6), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            downPoint.x = x;
            downPoint.y = y;
            // A touch exactly at the middle counts as the left half.
            if (x > ((float) (getWidth() / 2))) {
                pressedSide = 2;
            } else {
                pressedSide = 1;
            }
            touchTime = System.currentTimeMillis();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pressedSide == 0) {
                return true;
            }
            if (Math.abs(x - downPoint.x) > touchSlop || Math.abs(y - downPoint.y) > touchSlop) {
                pressedSide = 0;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (pressedSide == 1) {
                // The listener is called before selectedIndex changes, so get_selected_index still
                // returns the old half inside the callback; tapping the current half does nothing.
                if (selectedIndex != 1) {
                    if (listener != null) {
                        listener.onLeftSelected();
                    }
                    selectedIndex = 1;
                }
            } else if (pressedSide == 2 && selectedIndex != 2) {
                if (listener != null) {
                    listener.onRightSelected();
                }
                selectedIndex = 2;
            }
            pressedSide = 0;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pressedSide = 0;
        }
        // Redraws after every event so the highlight and the underline follow the press state.
        invalidate();
        return true;
    }

    public void set_selected_index(int index) {
        // Out-of-range values and the current index are ignored; this path calls no listener and
        // only starts the underline moving.
        if (selectedIndex != index && index >= 1 && index <= 2) {
            selectedIndex = index;
            invalidate();
        }
    }
}
