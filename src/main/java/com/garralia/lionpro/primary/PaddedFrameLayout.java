/*
 * A FrameLayout that sets horizontal padding from its own shape whenever its bounds change, then
 * hides itself. It posts a RevealRunnable to show itself again 100 ms later.
 */
package com.garralia.lionpro.primary;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

class PaddedFrameLayout extends FrameLayout {

    PaddedFrameLayout(AcyEvaluate evaluate, Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // setPadding requests another layout. That pass leaves this view's bounds unchanged,
        // arrives with changed false, and so is not re-padded.
        if (changed) {
            int width = getWidth();
            int height = getHeight();
            // Portrait example: 1080x1920 gives 108 px per side. Landscape example: 1920x1080
            // gives (int)(1080*0.35)=378 px per side. Top padding is kept and bottom padding is
            // forced to 0.
            if (width < height) {
                int horizontalPadding = (int) (((float) width) * 0.1f);
                setPadding(horizontalPadding, getPaddingTop(), horizontalPadding, 0);
            } else {
                int horizontalPadding = (int) (((float) height) * 0.35f);
                setPadding(horizontalPadding, getPaddingTop(), horizontalPadding, 0);
            }
            // Hide briefly so the re-padded layout is shown only after it settles
            setVisibility(View.GONE);
            postDelayed(new RevealRunnable(this), 100);
        }
    }
}
