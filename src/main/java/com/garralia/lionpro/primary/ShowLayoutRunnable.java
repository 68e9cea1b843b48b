/*
 * Delayed task posted by PaddedLayout that makes the layout visible again.
 */
package com.garralia.lionpro.primary;

import android.view.View;

class ShowLayoutRunnable implements Runnable {
    final PaddedLayout owner;

    ShowLayoutRunnable(PaddedLayout owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.setVisibility(View.VISIBLE);
    }

}
