/*
 * Shows an update prompt as a rounded card centred inside a PaddedLayout. Its single Yes button
 * opens the store page for the package name in AppSettings. Every exit path posts
 * "group_app_status" with 80001 on the EventBus and finishes the activity. These paths are back,
 * Yes, a failed store launch and returning to the screen after it was paused. onPause records a
 * timestamp that onRestart uses to decide whether to call setEvaluate(true).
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

import app.util.EventBus;
import app.util.ViewFactory;
import app.util.ViewUtils;

public class UpdateActivity extends Activity
{
    private FrameLayout contentFrame;
    private long lastPauseTime = 0;
    /**
     * Builds the card container with a filled rounded-rectangle background; the eight radii give
     * four corners an 8 px x/y radius each.
     */
    private LinearLayout createCardLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        RoundRectShape shape = new RoundRectShape(new float[]{8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f}, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(-1);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        layout.setBackgroundDrawable(drawable);
        return layout;
    }

    @Override
    public void onBackPressed() {
        // Posted before finishing, so listeners learn the prompt has closed; the Yes path posts
        // the same event itself.
        EventBus.instance().post("group_app_status", 80001);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.contentFrame = new PaddedLayout(this, this);
        this.contentFrame.setBackgroundColor(570425344);
        this.setContentView(this.contentFrame);
        LinearLayout card = this.createCardLayout(this);
        card.setGravity(1);
        card.setOrientation(1);
        card.setClickable(true);
        this.contentFrame.addView(card, ViewUtils.frameParams(-1, -2, 17));
        TextView titleView = new TextView(this);
        titleView.setLayoutParams(ViewUtils.marginParams(-2, -2, 0, ViewUtils.dp(12.0F), 0, ViewUtils.dp(12.0F)));
        titleView.setText(R.string.dialog_title_tip);
        titleView.setTextColor(-14342875);
        titleView.setTextSize(18.0F);
        card.addView(titleView);
        TextView messageView = new TextView(this);
        messageView.setLayoutParams(ViewUtils.marginParams(-1, -2, ViewUtils.dp(15.0F), ViewUtils.dp(2.0F), ViewUtils.dp(15.0F), ViewUtils.dp(18.0F)));
        messageView.setText(this.getResources().getString(R.string.desc_update));
        messageView.setTextColor(-13406128);
        messageView.setTextSize(16.0F);
        messageView.setMinLines(2);
        card.addView(messageView);
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setLayoutParams(ViewUtils.marginParams(-1, -2, 0, 0, ViewUtils.dp(6.0F), ViewUtils.dp(8.0F)));
        buttonRow.setOrientation(0);
        buttonRow.setGravity(5);
        card.addView(buttonRow);

        // On success it posts the close event and finishes. If starting the activity throws, for
        // example when no app handles the market: URI, it falls back to onBackPressed, which posts
        // the same event and finishes.
        ViewFactory.ButtonView yesButton = ViewFactory.createButton(this, ViewUtils.sizeParams(-2, ViewUtils.dp(35.0F)), this.getString(R.string.yes), 16.0F, -65536, -1426128896, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(Build.VERSION.SDK_INT >= 24) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppSettings.getInstance().getUpdatePackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppSettings.getInstance().getUpdatePackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    EventBus.instance().post("group_app_status", 80001);
                    UpdateActivity.this.finish();
                } catch(Exception e) {
                    UpdateActivity.this.onBackPressed();
                }
            }
        });
        yesButton.setColors(0xffffff, -2960686);
        yesButton.setMinimumWidth(ViewUtils.dp(80.0F));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(params);
        yesButton.setId(1001);
        layout.addView(yesButton);
        buttonRow.addView(layout);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        lastPauseTime = System.currentTimeMillis();
    }

    /**
     * Any restart after a pause closes the prompt. If more than 6000 ms have passed since onPause,
     * setEvaluate(true) runs first: away for 7000 ms, it runs; away for exactly 6000 ms, it does
     * not.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (lastPauseTime > 0)
        {
            long now = System.currentTimeMillis();
            if (now - lastPauseTime > 6000)
                AppSettings.getInstance().setEvaluate(true);
            onBackPressed();
        }

    }

}
