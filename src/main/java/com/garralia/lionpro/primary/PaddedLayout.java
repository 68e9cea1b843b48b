/*
 * Frame used as UpdateActivity's root. After each layout change it sets side padding in proportion
 * to its size, clears the bottom padding, hides itself, and uses ShowLayoutRunnable to show itself
 * again after 100 ms.
 */
package com.garralia.lionpro.primary;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

class PaddedLayout extends FrameLayout {

    PaddedLayout(UpdateActivity activity, Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int width = this.getWidth();
            int height = this.getHeight();
            // Portrait uses 10% of the width on each side, so 1080 px wide gives 108. Landscape
            // uses 35% of the height, so 1080 px tall gives 378. Top padding is kept and bottom
            // padding is set to zero.
            if (width < height) {
                int padding = (int)((float)width * 0.1F);
                this.setPadding(padding, this.getPaddingTop(), padding, 0);
            } else {
                int padding = (int)((float)height * 0.35F);
                this.setPadding(padding, this.getPaddingTop(), padding, 0);
            }

            // Hidden briefly after a layout change, then shown again
            this.setVisibility(View.GONE);
            this.postDelayed(new ShowLayoutRunnable(this), 100L);
        }

    }

}
