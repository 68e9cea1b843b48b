/*
 * Builds a fixed about screen as a vertical stack: a 45dp header with a back button on the left
 * and the localized about title centered, a 2px grey divider, then a weighted area that centers
 * the app icon above a version line. The page lives inside a SlidingFlipper, and both the header
 * button and the flipper's back handling go through onBackPressed, which asks the presenter to pop
 * this page. Nothing is refreshed after construction, so the paused, resumed and removed hooks
 * have no work.
 */
package app.browser.main;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralia.lionpro.toys.CommonBackButton;

import app.util.StringEncoder;

import eddy.browser.lionpro.R;

import lion.CLActivity;

import app.ui.SlidingFlipper;

import app.util.ActionCallback;
import app.util.ViewFactory;
import app.util.ViewUtils;

public class AboutPage extends LinearLayout implements SlidingFlipper.FlipperPage {

     private CLActivity activity;
     private SlidingFlipper presenter;


      public AboutPage( CLActivity activity,  SlidingFlipper presenter){
        super(activity);
        this.activity = activity;
        this.presenter = presenter;

		this.setOrientation(VERTICAL);

		/* header */
		FrameLayout header = ViewFactory.createFrameLayout(activity, ViewUtils.layoutParams(
				LayoutParams.MATCH_PARENT, ViewUtils.dp(45 )), 0, null);
		this.addView(header);

		// The callback goes through onBackPressed rather than calling popView itself, so a tap on
		// the button and the back key leave the page the same way.
		CommonBackButton btn = new CommonBackButton(activity,
                new ActionCallback()
                {
                    @Override
                    public void onAction()
                    {
                        onBackPressed();
                    }
                });
		header.addView(btn, ViewUtils.frameParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

		header.addView(ViewFactory
				.createTextView(activity, ViewUtils.frameParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER), activity
						.getResources().getText(R.string.about).toString(), 0xffd0d0d0,
                        18.0f, null));

		View line = ViewFactory.createColorView(activity, ViewUtils.layoutParams(
						LayoutParams.MATCH_PARENT, 2), 0xff444444);
		this.addView(line);

		// The 96dp bottom margin lifts the centered column above the true middle of the weighted
		// container.
		LinearLayout main = ViewFactory
				.createLinearLayout(
						activity,
						ViewUtils.frameMarginParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0,
								0, 0, ViewUtils.dp(96)),
						LinearLayout.VERTICAL, null);
		main.setGravity(Gravity.CENTER);
        // Weight 1 lets this container take all the height left under the header and divider, and
        // the column inside is centered in it.
        FrameLayout container = new FrameLayout(activity);
        container.setLayoutParams(ViewUtils.weightParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
   		this.addView(container);
		container.addView(main);



		int iconSize = ViewUtils.dp(96);
		ImageView icon = ViewFactory.createImageView(activity,
				ViewUtils.layoutParams(
						iconSize, iconSize), activity
						.getResources().getDrawable(R.mipmap.icon_app), null);
		main.addView(icon);

        // The text is built once as the letter V, a space and StringEncoder.versionName(activity),
        // so it does not change while the page exists.
        TextView versionText = ViewFactory
                .createTextView(activity,
                        ViewUtils.linearMarginParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT, 0, ViewUtils.dp(8), 0, 0), "V "+ StringEncoder.versionName(activity),
                        0xffffffff, 18.0f, null);
        main.addView(versionText);

	}



    @Override
    public void onBackPressed(){
        // The flipper is given this page so it knows which page to remove.
        presenter.popView(this);
    }



    @Override
    public void onPaused() {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onRemoved() {
    }

}
