/*
 * Shows the storage screen in the same way: a SlidingFlipper padded below the status bar hosts a
 * StoreView, and both the flipper's action callback and the panel's back listener finish the
 * activity.
 */
package com.garralia.lionpro.primary;

import android.os.Bundle;

import app.browser.main.StoreView;

import eddy.browser.lionpro.R;

import lion.CLActivity;

import app.util.ActionCallback;
import app.util.BackListener;
import app.util.ViewUtils;

import app.ui.SlidingFlipper;

public class AcyStorage extends CLActivity {
    private SlidingFlipper contentView;
    private StoreView storagePanel;

    private BackListener backListener = new BackListener() {
        @Override
        public void onBack() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int top = ViewUtils.getStatusBarHeight(getWindow());

        contentView = new SlidingFlipper(this, new ActionCallback() {
            @Override
            public void onAction() {
                finish();
            }
        });
        contentView.setBackgroundColor(getResources().getColor(R.color.bg_main));
        contentView.setPadding(0, top, 0, 0);
        setContentView(contentView);

        // The panel gets the flipper that holds it and backListener, so its back action ends this
        // activity.
        storagePanel = new StoreView(this, contentView, backListener);
        contentView.addView(storagePanel);
    }

    /**
     * Adds nothing to the base class's resume handling.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
