package app.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The menu button's icon: three bars at offset 0 that turn into a back arrow at offset 1 while the
 * drawer slides. Once opened, closing keeps turning the same way round instead of back again.
 */
public class MenuIconDrawable extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int size;
	private final float half;
	private final float gap;
	private float offset;
	private boolean opened;

	public MenuIconDrawable(Resources res) {
		float d = res.getDisplayMetrics().density;
		size = Math.round(24 * d);
		half = 8 * d;
		gap = 5 * d;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * d);
		paint.setColor(0xFFFFFFFF);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	/** 0 shows the bars, 1 the arrow. */
	public void setOffset(float offset) {
		this.offset = Math.max(0, Math.min(1, offset));
		invalidateSelf();
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float p = offset;
		// The arrow is drawn pointing right and turned half a turn, so it points left when open.
		float head = half * 0.7f;
		float y = gap + (head - gap) * p;
		float x0 = -half + (2 * half - head) * p;
		canvas.save();
		canvas.translate(b.exactCenterX(), b.exactCenterY());
		canvas.rotate(opened ? 360 - 180 * p : 180 * p);
		canvas.drawLine(x0, -y, half, -gap * (1 - p), paint);
		canvas.drawLine(-half, 0, half, 0, paint);
		canvas.drawLine(x0, y, half, gap * (1 - p), paint);
		canvas.restore();
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
