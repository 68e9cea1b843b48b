/*
 * Builds a rounded dark bar with a select-all check, a count, a delete icon and a cancel text, and
 * passes their taps to a SelectBarListener. The bar tracks only the select-all state. The page
 * sets the count with set_number and can reset the check with setSelectAllChecked without the
 * listener hearing of it.
 */
package app.browser.nav;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ViewFactory;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;

/**
 * The bar a page shows while its items are selected: a select-all check, the number selected,
 * delete and cancel.
 */
public class SelectBar extends LinearLayout {
    public interface SelectBarListener {
        void onDelete();

        void onSelectAll(boolean selectAll);

        void onCancel();
    }

    private final ImageView checkAll;
    private final TextView number;
    /**
     * Mirrors the check's icon and is changed only through setSelectAllChecked, so the two never
     * disagree.
     */
    private boolean allChecked;

    public SelectBar(Context context, final SelectBarListener listener) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        // The bar is clickable, so touches on its background stop at the bar instead of reaching
        // the views beneath it.
        setClickable(true);
        setPadding(ViewUtils.dp(10), ViewUtils.dp(4), ViewUtils.dp(14), ViewUtils.dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE1E1E1E);
        background.setCornerRadius(ViewUtils.dp(22));
        setBackground(background);

        checkAll = ViewFactory.createImageView(context, ViewUtils.linearParams(ViewUtils.dp(30), ViewUtils.dp(30)), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state first, then reports the new value: a tap on an unchecked box
                // sends true.
                setSelectAllChecked(!allChecked);
                listener.onSelectAll(allChecked);
            }
        });
        addView(checkAll);
        number = ViewFactory.createTextView(context, ViewUtils.marginParams(-2, -2, ViewUtils.dp(6), 0, ViewUtils.dp(10), 0), "0", 0xFFFFFFFF, 15, null);
        addView(number);
        addView(ViewFactory.createImageView(context, ViewUtils.linearParams(ViewUtils.dp(36), ViewUtils.dp(36)), ViewUtils.stateDrawable(context, R.mipmap.delete_normal, R.mipmap.delete_press), new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete();
            }
        }));
        addView(ViewFactory.createTextView(context, ViewUtils.marginParams(-2, -2, ViewUtils.dp(10), 0, 0, 0), context.getString(R.string.cancel), 0xFFFFFFFF, 15, new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        }));
        // The check is created with no image; this call sets the unchecked icon and state.
        setSelectAllChecked(false);
    }

    public void set_number(int count) {
        // Shows the count as given; the bar keeps no count of its own.
        number.setText(String.valueOf(count));
    }

    public void setSelectAllChecked(boolean checked) {
        allChecked = checked;
        checkAll.setImageResource(checked ? R.mipmap.comm_select_2 : R.mipmap.comm_select_1);
    }
}
