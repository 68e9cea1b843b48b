/*
 * Builds a bottom navigation bar: a 1dp dark divider above a horizontal row of back, forward,
 * home, favorites and multi-window buttons, with the multi-window icon stacked under a small
 * page-count label. All taps go through one shared click listener to the ToolbarListener passed
 * in. Back and forward taps are passed on only after set_can_back or set_can_forward has enabled
 * them, and those setters also swap the icons. Button widths start at screen width divided by
 * tabCount, and onLayout later resets them from the toolbar's own width. On attach, while the
 * "type_fav" flag is unset, a delayed tip dialog points at the favorites button, and its callback
 * stores the flag and then opens the guide dialog.
 */
package app.browser.nav;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.AppSettings;
import app.ui.GuideDialogFragment;
import app.util.ActionCallback;
import app.util.DialogUtils2;
import app.util.ViewFactory;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;

public class BrowserToolbar extends LinearLayout
{
	/**
	 * Number of equal slots the row is split into, one per button, so a 1080px width gives each
	 * button 1080 / 5 = 216px.
	 */
	private int tabCount = 5;
	/**
	 * Both gates start false, so back and forward taps are ignored until the owner calls the
	 * setters with true.
	 */
	private boolean canBack;
	private boolean canForward;
	/**
	 * May be null; both click listeners check for null before calling it.
	 */
	private ToolbarListener listener;
	
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView favButton;
	/**
	 * Assigned once in the constructor and rewritten only through setPageCount.
	 */
	private final TextView pageCountText;
	private AppCompatActivity activity;
	private ImageView multiWinButton;
	private ImageView menuButton;
	private ImageView homeButton;

	/**
	 * The context is cast to AppCompatActivity, so any other Activity throws ClassCastException
	 * here; the tip later needs its support fragment manager.
	 */
	public BrowserToolbar(Activity context, ToolbarListener listener)
	{
		super(context);
		this.activity = (AppCompatActivity) context;
		this.listener = listener;

		this.setOrientation(LinearLayout.VERTICAL);
		this.addView(ViewFactory.createColorView(this.activity, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1f)), 0xff2c2c2c));
		LinearLayout rootLL =  new LinearLayout(this.activity);	
		rootLL.setOrientation(LinearLayout.HORIZONTAL);
		rootLL.setGravity(Gravity.CENTER);
		rootLL.setLayoutParams(ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.addView(rootLL);
		rootLL.setBackgroundColor(context.getResources().getColor(R.color.bg_main));
		// Only a first guess from the screen width; onLayout replaces it with the toolbar's real
		// width divided by tabCount.
		int btn_w = ViewUtils.getScreenWidth(this.activity) / tabCount;
		// A height of -1 is MATCH_PARENT. Every button gets the same click listener, which tells
		// them apart by object identity.
		backButton = ViewFactory.createImageView(this.activity, ViewUtils.linearParams(btn_w, -1), null, this.toolbarClickListener);
		// Starts with the same icon that set_can_back(false) uses, matching the initial canBack of
		// false.
		backButton.setImageDrawable(this.activity.getResources().getDrawable( R.mipmap.toolbar_back2));
		backButton.setScaleType(ScaleType.CENTER);
		forwardButton = ViewFactory.createImageView(this.activity, ViewUtils.linearParams(btn_w, -1), null, this.toolbarClickListener);
		// Starts with the icon that set_can_forward(false) uses, matching canForward.
		forwardButton.setImageDrawable(this.activity.getResources().getDrawable( R.mipmap.toolbar_forward2));
		forwardButton.setScaleType(ScaleType.CENTER);
		homeButton = ViewFactory.createImageView(this.activity, ViewUtils.linearParams(btn_w, -1), null, this.toolbarClickListener);
		homeButton.setImageDrawable(ViewUtils.createPressDrawable(this.activity, R.mipmap.home_normal, R.mipmap.home_press));
		homeButton.setScaleType(ScaleType.CENTER);
		favButton = ViewFactory.createImageView(this.activity, ViewUtils.linearParams(btn_w, -1), null, this.toolbarClickListener);
		favButton.setImageDrawable(this.activity.getResources().getDrawable( R.mipmap.toolbar_fav));
		favButton.setScaleType(ScaleType.CENTER);
		// A long press goes to its own listener and never reaches toolbarClickListener.
		favButton.setLongClickable(true);
		favButton.setOnLongClickListener(this.favLongClickListener);
		
		// The frame lets the count label sit on top of the multi-window icon in the same slot.
		FrameLayout multiFrame = new FrameLayout(this.activity);
		multiFrame.setLayoutParams(ViewUtils.frameParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));
		
		multiWinButton = ViewFactory.createImageView(this.activity, ViewUtils.linearParams(btn_w, -1), null, this.toolbarClickListener);
		
		multiWinButton.setImageDrawable(ViewUtils.createPressDrawable(this.activity, R.mipmap.multi_win_normal, R.mipmap.multi_win_press));
		multiWinButton.setScaleType(ScaleType.CENTER);
		
		LinearLayout.LayoutParams lp = (LayoutParams) backButton.getLayoutParams();
		lp.gravity = Gravity.CENTER;
		backButton.setLayoutParams(lp);
		
		rootLL.addView(backButton);
		rootLL.addView(forwardButton);
		rootLL.addView(homeButton);
		rootLL.addView(favButton);
		multiFrame.addView(multiWinButton);
		// Starts at "1" in 9sp light grey, centered over the icon, until setPageCount changes it.
		pageCountText = ViewFactory.createTextView(this.activity, ViewUtils.frameParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER), "1", 0xffd0d0d0, 9f, null);
		multiFrame.addView(pageCountText);
		rootLL.addView(multiFrame);
	}
	
	/**
	 * The value is shown as given with no range check, so 0 shows "0".
	 */
	public void setPageCount(int count)
	{
		this.pageCountText.setText(String.valueOf(count));
	}
	@Override
	protected void onAttachedToWindow()
	{
		// The flag is read again on each attach, so the tip is scheduled on every attach until the
		// dialog callback has stored it.
		super.onAttachedToWindow();

		// check whether the favorites tip was already shown
		if (!AppSettings.getInstance().getFlag("type_fav"))
		{
			// A Handler built here uses the looper of the UI thread that runs onAttachedToWindow.
			// The same handler is reused for the guide delay below.
			Handler handler = new Handler();
			// show the favorites tip
			handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// The width is read one second after attach, by which time the toolbar
							// has normally been laid out.
							int w = getWidth();
							LinearLayout root = new LinearLayout(activity);
							root.setOrientation(LinearLayout.VERTICAL);
							root.setGravity(Gravity.RIGHT);
							// Eight radii give an x and y radius of 32px for each of the four
							// corners.
							RoundRectShape rr = new RoundRectShape(new float[] { 32, 32, 32, 32, 32, 32, 32, 32 }, null, null);
							ShapeDrawable bgDrawable = new ShapeDrawable(rr);
							Paint paint = bgDrawable.getPaint();
							paint.setColor(0xff378d39);
							paint.setStyle(Paint.Style.FILL);
							bgDrawable.setPadding(ViewUtils.dpToPx(8f), ViewUtils.dpToPx(8f), ViewUtils.dpToPx(8f), ViewUtils.dpToPx(8f));

							// The bubble is half the toolbar wide, and a tenth of the width goes
							// in as a margin; for w = 1080 that is 540px wide and 108px of margin.
							// The root's RIGHT gravity pushes the bubble toward the favorites
							// side.
							TextView tv = ViewFactory.createTextView(activity, ViewUtils.marginParams(w * 5 / 10, -2, 0, 0, w / 10, 0), activity.getResources().getString(R.string.tip_fav), 0xffffffff, 14f, null);
							tv.setBackgroundDrawable(bgDrawable);

							root.addView(tv);

							// copy of the toolbar where only the favorites button is visible
							LinearLayout llayout = new LinearLayout(activity);
							// Fixed at 45dp tall and split into the same w / tabCount slots, so
							// the copied favorites icon lines up over the real fourth button.
							llayout.setLayoutParams(ViewUtils.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(45f)));
							llayout.setOrientation(LinearLayout.HORIZONTAL);
							llayout.setGravity(Gravity.CENTER_HORIZONTAL);

							llayout.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
							root.addView(llayout);

							int btnw = w / tabCount;
							ImageView backButton = ViewFactory.createImageView(activity, ViewUtils.linearParams(btnw, -1), null, null);
							backButton.setImageDrawable(activity.getResources().getDrawable( R.mipmap.toolbar_back2));
							backButton.setScaleType(ScaleType.CENTER);
							// INVISIBLE rather than GONE keeps each slot's space, so the visible
							// favorites icon stays in the fourth position.
							backButton.setVisibility(View.INVISIBLE);
							
							ImageView forwardButton = ViewFactory.createImageView(activity, ViewUtils.linearParams(btnw, -1), null, null);
							forwardButton.setImageDrawable(activity.getResources().getDrawable( R.mipmap.toolbar_forward2));
							forwardButton.setScaleType(ScaleType.CENTER);
							forwardButton.setVisibility(View.INVISIBLE);
							
							ImageView homeButton = ViewFactory.createImageView(activity, ViewUtils.linearParams(btnw, -1), null, null);
							homeButton.setImageDrawable(ViewUtils.createPressDrawable(activity, R.mipmap.home_normal, R.mipmap.home_press));
							homeButton.setScaleType(ScaleType.CENTER);
							homeButton.setVisibility(View.INVISIBLE);
							
							ImageView favButton = ViewFactory.createImageView(activity, ViewUtils.linearParams(btnw, -1), null, null);
							favButton.setImageDrawable(activity.getResources().getDrawable( R.mipmap.toolbar_fav));
							favButton.setScaleType(ScaleType.CENTER);

							// Only its space matters, since it is hidden; it fills the fifth slot
							// where the real toolbar holds the multi-window button.
							ImageView management = ViewFactory.createImageView(activity, ViewUtils.linearParams(btnw, -1), null, null);
							management.setImageDrawable(ViewUtils.createPressDrawable(activity, R.mipmap.toolbal_store_normal, R.mipmap.toolbal_store_click));
							management.setScaleType(ScaleType.CENTER);
							management.setVisibility(View.INVISIBLE);

							llayout.addView(backButton);
							llayout.addView(forwardButton);
							llayout.addView(homeButton);
							llayout.addView(favButton);
							llayout.addView(management);
	
							// The dialog content is full width and placed at the bottom, over the
							// real toolbar.
							DialogUtils2.createDialog(root, 
									ViewUtils.frameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM),
									new ActionCallback()
									{
										@Override
										public void onAction()
										{
											// Storing the flag here is what stops the tip on later
											// attaches.
											AppSettings.getInstance().setFlag("type_fav", true);
											// The guide opens 300ms after the callback, using the
											// activity's support fragment manager with the tag
											// "guide".
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													new GuideDialogFragment().show(activity.getSupportFragmentManager(), "guide");
												}
											}, 300);
										}
									}).show();
						}
					}, 1000);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		// For example, a 720px toolbar gives each button 144px.
		int w = getWidth() / tabCount;
		// Setting the same width again would ask for another layout, and so on without end.
		if (backButton.getLayoutParams().width == w)
			return;
		
		ViewGroup.LayoutParams lp = backButton.getLayoutParams();
		lp.width = w;
		backButton.setLayoutParams(lp);
		
		lp = forwardButton.getLayoutParams();
		lp.width = w;
		forwardButton.setLayoutParams(lp);
		
		lp = this.homeButton.getLayoutParams();
		lp.width = w;
		this.homeButton.setLayoutParams(lp);
		
		lp = favButton.getLayoutParams();
		lp.width = w;
		favButton.setLayoutParams(lp);
		
		// The multi-window button's frame wraps its content, so this width also sizes the frame.
		lp = this.multiWinButton.getLayoutParams();
		lp.width = w;
		multiWinButton.setLayoutParams(lp);
	}
	
	/**
	 * Stores the gate read by toolbarClickListener and swaps the icon to match.
	 */
	public void set_can_back(boolean flag)
	{
		this.canBack = flag;
		if (flag)
			this.backButton.setImageDrawable(this.activity.getResources().getDrawable( R.mipmap.toolbar_back));
		else
			this.backButton.setImageDrawable(this.activity.getResources().getDrawable( R.mipmap.toolbar_back2));
	}
	
	public void set_can_forward(boolean flag)
	{
		this.canForward = flag;
		if (flag)
			this.forwardButton.setImageDrawable(this.activity.getResources().getDrawable( R.mipmap.toolbar_forward));
		else
			this.forwardButton.setImageDrawable(this.activity.getResources().getDrawable( R.mipmap.toolbar_forward2));
	}
	
	/**
	 * Only the icon changes; a tap on favorites reaches onFav whatever this state is.
	 */
	public void set_fav_state(boolean isFav)
	{
		if (isFav)
			this.favButton.setImageDrawable(this.activity.getResources().getDrawable( R.mipmap.toolbar_fav2));
		else
			this.favButton.setImageDrawable(this.activity.getResources().getDrawable( R.mipmap.toolbar_fav));
	}
	
	/**
	 * Back and forward taps are dropped without any callback while their gate is false.
	 */
	private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			if(listener == null) return;
			if (v == backButton)
			{
				if (canBack)
				{
					listener.onBack();
				}
			}
			else if (v == forwardButton)
			{
				if(canForward)
				{
					listener.onForward();
				}
			}
			else if(v == favButton)
			{
				listener.onFav();
			}
			else if (v == menuButton)
			{
				listener.onMenu();
			}
			else if (v == homeButton)
			{
				listener.onHome();
			}
			else if (v == multiWinButton)
			{
				listener.onMultiWin();
			}
		}
	};
	
	/**
	 * Returns true even when there is no listener, so the long press is consumed and no click
	 * follows it.
	 */
	private View.OnLongClickListener favLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if(listener != null)
				listener.onFavLongPress();
			return true;
		}
	};

	/**
	 * Callbacks for the toolbar buttons; each is called on the UI thread from a click or
	 * long-click handler.
	 */
	public static interface ToolbarListener
	{
		public void onBack();
		public void onForward();
		public void onFav();
		public void onMenu();
		public void onHome();
		public void onFavLongPress();
		public void onMultiWin();
	}
}
