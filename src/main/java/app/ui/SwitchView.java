/*
 * Holds one boolean and redraws on every change. Clicks flip it and then notify the listener,
 * while set_check only stores and redraws.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track with a round thumb, right and blue when on. A tap flips it
 * and tells the listener; set_check changes it without telling.
 */
public class SwitchView extends View {

    public interface CheckListener {
        void onCheckedChanged(SwitchView view, boolean isChecked);
    }

    private boolean checked;
    private CheckListener listener;
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is flipped before the listener runs, so the listener receives the new
                // value.
                set_check(!checked);
                if (listener != null) {
                    listener.onCheckedChanged(SwitchView.this, checked);
                }
            }
        });
    }

    public void set_check(boolean b) {
        checked = b;
        invalidate();
    }

    public void set_check_listener(CheckListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // With the radius at half the height the track has round ends. A 40 by 20 view gives r 10
        // and a thumb centred at x 10 or 30 with radius 8, leaving a 2 px rim.
        float r = h / 2f;
        rect.set(0, 0, w, h);
        paint.setColor(checked ? 0xFF0075A9 : Color.GRAY);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(checked ? w - r : r, r, r * 0.8f, paint);
    }
}
