/*
 * A text view that states used and free space and fills its background from the left in proportion
 * to the used share.
 */
package app.browser.nav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

import eddy.browser.lionpro.R;
import lion.FileUtils2;

/** The store's footer: used and free space, the used part drawn as a bar behind the text. */
public class StorageInfoView extends TextView {
    private final Paint usedPaint = new Paint();
    private float usedPart;

    public StorageInfoView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFD0D0D0);
        setTextSize(12);
        usedPaint.setColor(0xFF2E6B4F);
    }

    public void setStorage(long total, long available) {
        // E.g. a total of 100 with 25 available gives 0.75; a total of 0 gives 0 rather than
        // dividing by zero.
        usedPart = total > 0 ? (float) (total - available) / total : 0;
        setText(getContext().getString(R.string.storage_info, FileUtils2.formatSize(total - available), FileUtils2.formatSize(available)));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before super.onDraw so the text lies on top of the bar.
        canvas.drawRect(0, 0, getWidth() * usedPart, getHeight(), usedPaint);
        super.onDraw(canvas);
    }
}
