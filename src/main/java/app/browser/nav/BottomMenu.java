/*
 * Builds a centred bar holding one music button that shows the dialog passed in.
 */
package app.browser.nav;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.util.ViewFactory;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;

/**
 * A bar under the page whose button opens the music player dialog.
 */
public class BottomMenu extends LinearLayout {

    /**
     * The same dialog instance is shown on every press and the bar never creates or dismisses it,
     * so its owner keeps its state between openings.
     */
    public BottomMenu(Activity activity, final Dialog musicPlayer) {
        super(activity);
        setGravity(Gravity.CENTER);
        setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
        addView(ViewFactory.createImageView(activity, ViewUtils.linearParams(ViewUtils.dp(45), ViewUtils.dp(40)),
                ViewUtils.pressedDrawable(activity, R.mipmap.icon_music_normal, R.mipmap.icon_music_click), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        musicPlayer.show();
                    }
                }));
    }
}
