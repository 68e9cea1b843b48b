/*
 * setProgress stores a percent and asks for a redraw. onDraw paints the full grey track, then a
 * blue part from the left edge.
 */
package com.garralia.lionpro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A thin bar under a download row, filled to its progress in percent. */
public class ProgressBar extends View {
	private final Paint paint = new Paint();
	private int progress;

	public ProgressBar(Context context) {
		super(context);
	}

	public void setProgress(int percent) {
		progress = percent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(0xFF444444);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(0xFF0075A9);
		// The fill width scales with the percent: a 300px-wide bar at 40 fills 120px.
		canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
	}
}
