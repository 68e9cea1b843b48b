/*
 * Shows a centered white card asking the user to rate the app, with cancel and confirm buttons.
 * Confirm opens the app's market listing and stores the launch time in marketOpenTime. When the
 * activity restarts after the market, onRestart compares that time with the current time and may
 * mark the app as evaluated in AppSettings. Every close path goes through onBackPressed, which
 * also notifies SerMain and suppresses the exit animation.
 */
package com.garralia.lionpro.primary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eddy.browser.lionpro.R;

import app.settings.AppSettings;

import app.util.ViewFactory;
import app.util.ViewUtils;

public class AcyEvaluate extends Activity {

    private FrameLayout root;
    /**
     * Zero means the market was never opened from this dialog. The confirm click sets it, and
     * onRestart reads it.
     */
    private long marketOpenTime = 0L;

    /**
     * The eight radii are x/y pairs for the four corners, so every corner is rounded by 8 px. The
     * null inner arguments make the filled shape solid.
     */
    private LinearLayout createCardLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        RoundRectShape roundRectShape = new RoundRectShape(new float[]{8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f}, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(-1);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        linearLayout.setBackgroundDrawable(shapeDrawable);
        return linearLayout;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SerMain.onDialogClosed();
        // Called after super, which finishes the activity, so the close animation is replaced by
        // an instant switch.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The root re-pads itself on each size change and hides briefly while doing so.
        this.root = new PaddedFrameLayout(this, this);
        this.root.setBackgroundColor(570425344);
        setContentView(this.root);

        LinearLayout cardLayout = createCardLayout(this);
        cardLayout.setGravity(1);
        cardLayout.setOrientation(1);
        // Being clickable, the card consumes touches that land on it.
        cardLayout.setClickable(true);
        // Full width (MATCH_PARENT), content height (WRAP_CONTENT), centered (Gravity.CENTER)
        // inside the padded root.
        this.root.addView(cardLayout, ViewUtils.frameParams(-1, -2, 17));
        TextView titleTextView = new TextView(this);
        titleTextView.setLayoutParams(ViewUtils.linearParamsWithMargins(-2, -2, 0, ViewUtils.dpToPx(12.0f), 0, ViewUtils.dpToPx(12.0f)));
        titleTextView.setText(R.string.dialog_title_tip);
        titleTextView.setTextColor(-14342875);
        titleTextView.setTextSize(18.0f);
        cardLayout.addView(titleTextView);
        TextView descTextView = new TextView(this);
        descTextView.setLayoutParams(ViewUtils.linearParamsWithMargins(-1, -2, ViewUtils.dpToPx(15.0f), ViewUtils.dpToPx(2.0f), ViewUtils.dpToPx(15.0f), ViewUtils.dpToPx(18.0f)));
        descTextView.setText(getResources().getString(R.string.desc_goto_comment));
        descTextView.setTextColor(-13406128);
        descTextView.setTextSize(16.0f);
        // Two minimum lines keep the card height steady for a short description.
        descTextView.setMinLines(2);
        cardLayout.addView(descTextView);
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setLayoutParams(ViewUtils.linearParamsWithMargins(-1, -2, 0, 0, ViewUtils.dpToPx(6.0f), ViewUtils.dpToPx(8.0f)));
        buttonLayout.setOrientation(0);
        // Gravity.RIGHT pushes both buttons to the card's right edge.
        buttonLayout.setGravity(5);
        cardLayout.addView(buttonLayout);
        ViewFactory.ButtonView btnCancel = ViewFactory.createButton(this, ViewUtils.linearParamsWithMargins(-2, ViewUtils.dpToPx(35.0f), 0, 0, ViewUtils.dpToPx(6.0f), 0), getString(R.string.cancel), 16.0f, -16754560, -16738340, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the same way as the back key, so SerMain is notified and
                // marketOpenTime stays 0.
                onBackPressed();
            }
        });
        btnCancel.setBackgroundColors(16777215, -2960686);
        btnCancel.setMinimumWidth(ViewUtils.dpToPx(80.0f));
        buttonLayout.addView(btnCancel);
        ViewFactory.ButtonView btnConfirm = ViewFactory.createButton(this, ViewUtils.linearParams(-2, ViewUtils.dpToPx(35.0f)), getString(R.string.yes), 16.0f, -65536, -1426128896, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // From API 24 the market intent is wrapped in a chooser; older versions start
                    // it directly. NEW_TASK is added on both paths.
                    if (Build.VERSION.SDK_INT >= 24) {
                        String marketUrl = "market://details?id=" + AcyEvaluate.this.getPackageName();
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse(marketUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AcyEvaluate.this.startActivity(Intent.createChooser(intent, ""));
                    } else {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + AcyEvaluate.this.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AcyEvaluate.this.startActivity(intent);
                    }
                    // Reached only if startActivity did not throw. If nothing handles the market
                    // scheme, the exception closes the dialog with no timestamp, so onRestart does
                    // nothing.
                    marketOpenTime = System.currentTimeMillis();
                } catch (Exception e) {
                    onBackPressed();
                }
            }
        });
        btnConfirm.setBackgroundColors(16777215, -2960686);
        btnConfirm.setMinimumWidth(ViewUtils.dpToPx(80.0f));
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        btnConfirm.setId(1001);
        relativeLayout.addView(btnConfirm);
        buttonLayout.addView(relativeLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs when the user returns after this activity was stopped. For example,
        // opening at t and returning at t+2000 gives 2000 > 1500, so the app is marked evaluated.
        // Returning at t+800 closes the dialog without marking it.
        if (this.marketOpenTime > 0) {
            // Staying in the market for more than 1.5 seconds counts as having rated the app
            if (System.currentTimeMillis() - marketOpenTime > 1500){
                AppSettings.getInstance().setEvaluate(true);
            }
            onBackPressed();
        }
    }
}
