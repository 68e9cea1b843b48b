/*
 * Makes its PaddedFrameLayout visible again. PaddedFrameLayout posts it with a delay after hiding
 * itself.
 */
package com.garralia.lionpro.primary;

import android.view.View;

class RevealRunnable implements Runnable {
    final PaddedFrameLayout owner;

    RevealRunnable(PaddedFrameLayout paddedFrameLayout) {
        this.owner = paddedFrameLayout;
    }

    @Override
    public void run() {
        this.owner.setVisibility(View.VISIBLE);
    }
}
