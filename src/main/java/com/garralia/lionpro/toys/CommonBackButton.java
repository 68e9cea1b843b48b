/*
 * Draws a left-pointing chevron centred in a square view sized in dp. The stroke is grey and turns
 * darker while the view is pressed: each pressed-state change triggers a redraw, and onDraw picks
 * the colour from isPressed.
 */
package com.garralia.lionpro.toys;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import app.util.ActionCallback;

/** The back arrow at the left of a title bar. A tap runs the page's callback. */
public class CommonBackButton extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path arrow = new Path();

	public CommonBackButton(Context context, final ActionCallback callback) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		// Width 2dp; round caps and joins soften the chevron's ends and its tip.
		paint.setStrokeWidth(dp(2));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onAction();
			}
		});
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The wanted size is 45dp square; resolveSize lets the parent's measure spec cut it down
		// or force it.
		int size = (int) dp(45);
		setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Without this redraw, the colour would not follow the pressed state until something else
		// invalidated the view.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r is half the arrow's height. With r = 8dp the chevron is 16dp tall and 8dp wide, and
		// its tip sits 4dp left of centre.
		float x = getWidth() / 2f, y = getHeight() / 2f, r = dp(8);
		paint.setColor(isPressed() ? 0xFF808080 : 0xFFD0D0D0);
		arrow.reset();
		arrow.moveTo(x + r / 2, y - r);
		arrow.lineTo(x - r / 2, y);
		arrow.lineTo(x + r / 2, y + r);
		canvas.drawPath(arrow, paint);
	}
}
