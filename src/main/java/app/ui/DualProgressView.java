/*
 * Draws a rounded horizontal bar with two fill levels: a full-height major fill and, when enabled,
 * a thin minor strip along the bottom edge. Both levels are fractions of the width, clamped by
 * setProgress, which then asks for a redraw.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DualProgressView extends View {
	private int backgroundColor = Color.GRAY;
	private int majorColor = 0xFF0075A9;
	private int minorColor = 0xFFC0D62D;
	private float majorProgress;
	private float minorProgress;
	private boolean showMinor;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();
	public DualProgressView(Context context){
		super(context);
	}
	public void setProgress(float major, float minor) {
		majorProgress = major;
		minorProgress = minor;
		// Each value is clamped to 0..1 on its own, so setProgress(1.4f, -0.2f) stores 1.0 and 0.
		if (major < 0) {
			majorProgress = 0;
		} else if (major > 1.0f) {
			majorProgress = 1.0f;
		}
		
		if (minor < 0) {
			minorProgress = 0;
		} else if (minor > 1.0f) {
			minorProgress = 1.0f;
		}
		postInvalidate();
	}
	
	@Override
	public void draw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		// Half the height as the corner radius makes both ends of the bar full semicircles.
		float radius = height / 2f;
		paint.setColor(backgroundColor);
		rect.set(0, 0, width, height);
		canvas.drawRoundRect(rect, radius, radius, paint);
		if (majorProgress > 0) {
			canvas.save();
			paint.setColor(majorColor);
			// The clip cuts the full-size rounded rect instead of drawing a shorter one, so the
			// fill keeps its rounded left end but gets a square right edge; at 0.5 on a 200 px
			// width the clip ends at x = 100.
			canvas.clipRect(0, 0, majorProgress * width, height);
			canvas.drawRoundRect(rect, radius, radius, paint);
			canvas.restore();
		}
		if (showMinor) {
			if (minorProgress > 0) {
				canvas.save();
				paint.setColor(minorColor);

				// Only the bottom 14% of the bar is painted: with height 50 the strip runs from y
				// = 43 to 50.
				canvas.clipRect(0, height * 0.86f, minorProgress * width, height);
				canvas.drawRoundRect(rect, radius, radius, paint);
				canvas.restore();
			}
		}
	}
	
	public float get_process_major() {
		return majorProgress;
	}

	public float get_process_minor() {
		return minorProgress;
	}

	public void set_show_minor(boolean b) {
		showMinor = b;
	}
}
