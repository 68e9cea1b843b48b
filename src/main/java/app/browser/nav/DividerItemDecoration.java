/*
 * Draws divider strips between RecyclerView items. getItemOffsets reserves dividerHeight pixels
 * under every item, and onDraw paints into that space before the items themselves are drawn. A
 * strip is painted with the drawable, the paint, or both, whichever is non-null.
 */
package app.browser.nav;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Selects the branch in onDraw: 1 draws vertical strips to the right of each child, and any
     * other value draws horizontal strips below each child.
     */
    private int orientation;
    private Drawable divider;

    private Paint dividerPaint;

    /**
     * Thickness of each strip in pixels; the constructor replaces the default of 2.
     */
    private int dividerHeight=2;

    // The orientation argument is not applied; dividers are drawn below each item.
    public DividerItemDecoration(int orientation, Drawable divider, int dividerHeight) {
        this.divider = divider;
        this.dividerHeight = dividerHeight;
    }

    /**
     * Each strip spans the padded height of the parent and starts at the child's right edge plus
     * its right margin. For example, right 300, margin 8 and dividerHeight 2 give x from 308 to
     * 310.
     */
    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + params.rightMargin;
            int right = left + dividerHeight;
            // The drawable and paint checks are independent, so with both set the paint rectangle
            // is drawn over the drawable.
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    /**
     * Only attached children get strips. For example, a child with bottom 120, margin 0 and
     * dividerHeight 2 fills rows 120 to 122, exactly the gap reserved by getItemOffsets.
     */
    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + dividerHeight;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Overwrites any offsets from super and reserves only a bottom gap, so every item,
        // including the last, gets one.
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == 1) {
            drawVerticalDividers(c, parent);
        } else {
            drawHorizontalDividers(c, parent);
        }
    }
}
