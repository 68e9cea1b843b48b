/*
 * Shows favorites and history in a translucent full-screen dialog that slides up from the bottom
 * and slides back down before it really closes. Content owns the layout: a ModeSwitchView header,
 * a two-page ViewPager holding a FavoritesView and a HistoryView, and a bottom bar with an arrow.
 * The header and the pager keep each other in step through tabListener and pageChangeListener.
 * dismiss only sets closing and starts the hide animation; that animation's end listener performs
 * the real Dialog dismissal, and show clears closing again. While a saved flag is unset, show also
 * schedules a one-time tip.
 */
package app.browser.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.browser.nav.FavoritesView;
import app.browser.nav.HistoryView;
import app.browser.nav.ModeSwitchView;
import app.settings.AppSettings;

import eddy.browser.lionpro.R;

import app.util.ActionCallback;
import app.util.DialogUtils2;
import app.util.ViewFactory;
import app.util.ViewUtils;

public class BookmarkDialog extends Dialog
{

	/**
	 * Guards dismiss against a second call while the hide animation is running; show resets it so
	 * a reused dialog can close again.
	 */
	private boolean closing = false;
	/**
	 * Attached only to hideAnimation, so its end callback fires once per slide out and never after
	 * a slide in.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		@Override
		public void onAnimationRepeat(Animation animation)
		{	
		}
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Calls Dialog.dismiss directly. This class's own dismiss() would return early here,
			// because closing is already true.
			BookmarkDialog.super.dismiss();
		}
	};
    private Content content;
    private Activity activity;


	/**
	 * Content is built here rather than in onCreate, so slideIn and slideOut always have a view to
	 * animate.
	 */
	public BookmarkDialog( Activity activity)
	{
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);

		this.activity = activity;
		content = new Content(getContext());
	}

	/**
	 * Back presses, taps on the content and outside callers all end here, so every close is
	 * animated.
	 */
	@Override
	public void dismiss()
	{
		// already closing
		if(closing == true)
		{
			return;
		}

		// slide out, the real dismiss runs when the animation ends
		this.closing = true;
        content.slideOut();
	}



	@Override
	public void onBackPressed()
	{
		this.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);

        // Top padding equal to ViewUtils.statusBarHeight of this window pushes the header down by
        // that many pixels.
        int statusHeight = ViewUtils.statusBarHeight(this.getWindow());
        content.setPadding(0, statusHeight, 0, 0);
        this.setContentView(content);

	}


	@Override
	public void show()
	{
		super.show();
		// Cleared after super.show so that a dialog closed earlier accepts dismiss again.
		this.closing = false;

		// slide in
        content.slideIn();

		// The tip is built only while this flag is false, and in this class only the tip dialog's
		// callback sets it.
		boolean tipSeen = AppSettings.getInstance().getFlag("type_fav_history");
		if(tipSeen == false){

			// The Handler is bound to the looper of the thread calling show, and the 500 ms delay
			// is longer than the 200 ms slide in.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					LinearLayout tip = new LinearLayout(activity);
					tip.setOrientation(LinearLayout.VERTICAL);
					tip.setGravity(Gravity.RIGHT);
					// Eight radii form four corner pairs, so every corner is rounded by 32 px in
					// both directions; the 12dp drawable padding keeps the text off the green
					// edge.
					RoundRectShape roundRect = new RoundRectShape(new float[] { 32, 32, 32, 32, 32, 32, 32, 32 },
							null, null);
					ShapeDrawable drawable = new ShapeDrawable(roundRect);
					drawable.getPaint().setColor(0xff378d39);
					drawable.getPaint().setStyle(Paint.Style.FILL);
					drawable.setPadding(ViewUtils.dp(12), ViewUtils.dp(12), ViewUtils.dp(12), ViewUtils.dp(12));
					String ss = activity.getResources().getString(R.string.tip_can_check);
					TextView text;
					text = ViewFactory.createTextView(activity, ViewUtils
									.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), ss,
							0xffffffff, 14, null);
					text.setBackgroundDrawable(drawable);
					tip.addView(text);

					// Until this callback runs, every show schedules the tip again.
					Dialog tipDialog= DialogUtils2.create(tip,
							ViewUtils.frameParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER), new ActionCallback() {
								@Override
								public void onAction() {
									AppSettings.getInstance().setFlag("type_fav_history", true);
								}
							});
					tipDialog.show();

				}
			}, 500);
		}


	}






    /**
     * Root view of the dialog. Because it is clickable and its listener calls dismiss, any tap
     * that no child consumes closes the dialog.
     */
    private class Content extends LinearLayout
    {
        private TranslateAnimation showAnimation;
        private TranslateAnimation hideAnimation;
        private ModeSwitchView header;
        private FrameLayout pagerContainer;
        private ViewPager pager;
        private FavoritesView favoritesView;
        private HistoryView historyView;

        public Content(Context context){
            super(context);

            this.setClickable(true);
            this.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    BookmarkDialog.this.dismiss();
                }
            });

            // With splitting off, a second finger cannot send touches to a different child, such
            // as the header, while the pager is being dragged.
            this.setMotionEventSplittingEnabled(false);
            this.setOrientation(VERTICAL);
            this.setGravity(Gravity.CENTER_HORIZONTAL);
            setBackgroundColor(context.getResources().getColor(R.color.bg_main));




            // The header is 63dp. The pager container takes the remaining weight above a 1px line
            // and a 40dp bar with the down arrow.
            header = new ModeSwitchView(context, tabListener);
            header.setLayoutParams(ViewUtils.linearParams(-1, ViewUtils.dp(63)));
            this.addView(header);

            pagerContainer = new FrameLayout(context	);
            pagerContainer.setLayoutParams(ViewUtils.weightParams(-1, -2, 1.0f));
            this.addView(pagerContainer);

            this.addView(ViewFactory.createColorView(context,	ViewUtils.linearParams(-1, 1), 0xff313131));

            FrameLayout bottomBar = new FrameLayout(context);
            bottomBar.setLayoutParams(ViewUtils.layoutParams(-2, ViewUtils.dp(40)));
            bottomBar.addView(ViewFactory.createImageView(activity, ViewUtils.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER), context.getResources().getDrawable(R.mipmap.down_arrow), null));
            this.addView(bottomBar);

            // Both pages are created once here, and the adapter reuses them for positions 0 and 1.
            favoritesView = new FavoritesView(context);
            historyView = new HistoryView(context);


            pager = new ViewPager(context);
            pager.setLayoutParams(ViewUtils.frameParams(-1, -1, Gravity.FILL));
            pager.addOnPageChangeListener(pageChangeListener);
            pager.setAdapter(new TabPagerAdapter());
            pagerContainer.addView(pager);


            /* animations */
            this.showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0);
            this.showAnimation.setDuration(200);
            this.hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            this.hideAnimation.setDuration(200);
            this.hideAnimation.setAnimationListener(animationListener);

        }

        private void slideOut(){
            startAnimation(hideAnimation);
        }

        private void slideIn(){
            startAnimation(showAnimation);
        }


        private ModeSwitchView.ModeSwitchListener tabListener = new ModeSwitchView.ModeSwitchListener()
        {
            @Override
            public void onLeftSelected()
            {
                // arrowScroll asks the pager to move one page in that direction, so the pager, not
                // the header, decides whether a move happens.
                pager.arrowScroll(View.FOCUS_LEFT);
            }

            @Override
            public void onRightSelected()
            {
                pager.arrowScroll(View.FOCUS_RIGHT);
            }
        };

        /**
         * Fixed at two pages: position 0 is favorites and any other position is history. Each page
         * object is the view itself, which is why isViewFromObject compares by identity.
         */
        private class TabPagerAdapter extends PagerAdapter
        {
            @Override
            public int getCount()
            {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                FrameLayout view = null;

                if(position == 0)
                {
                    view = favoritesView;
                }
                else
                {
                    view = historyView;
                }
                container.addView(view);
                return view;
            }
        }

        private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }
            @Override
            public void onPageSelected(int position)
            {
                // Header indices are offset by one from pager positions: page 0 selects 1 and page
                // 1 selects 2.
                header.set_selected_index(position+1);
            }
        };




    }







}
