/*
 * Builds the download and cache settings page shown inside a SlidingFlipper. It has a fixed header
 * with a back button and a title, a scrolling list of rows, and a banner area pinned under the
 * list. The rows cover Wi-Fi-only downloads, m3u8 merging, thread count, export folder and a size
 * filter. Each row reads its starting state from the AppSettings singleton when it is built and
 * writes back from its click, switch or dialog listeners, so the view keeps only the labels it
 * must refresh. Changing the export folder or the download mode also resets AdManager's
 * directories and refreshes DataStoreHolder. Billing LiveData observers and a settings observer,
 * registered while the view is attached, update the subscription flag and what is visible.
 */
package app.browser.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.garralia.lionpro.primary.AdManager;
import com.garralia.lionpro.toys.CommonBackButton;

import hls.download.DataStoreHolder;

import eddy.browser.lionpro.R;

import app.util.SettingsObserver;

import gp.BillingActivity;
import gp.Purchase2;

import java.io.File;
import java.util.List;

import lion.CLActivity;
import lion.FileUtils;

import app.settings.AppSettings;

import app.ui.SlidingFlipper;
import app.ui.SwitchView;

import app.util.ActionCallback;
import app.util.BackListener;
import app.util.ChoiceCallback;
import app.util.DialogUtils;
import app.util.FilePicker;
import app.util.InputCallback;
import app.util.InputDialog;
import app.util.ToastUtils;
import app.util.ViewFactory;
import app.util.ViewUtils;

public class CacheSettingsView extends LinearLayout implements SlidingFlipper.FlipperPage
{
	private CLActivity activity;
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View m)
		{
		}
	};
	private SlidingFlipper presenter;
	/**
	 * Gates the export-folder row: a tap does nothing while this is false. buildLayout sets it
	 * from the download-path-mode setting and then forces it to false when AdManager.isQOrLater()
	 * is true, so on those systems the folder cannot be changed from this page.
	 */
	private boolean directDownload = false;
	/**
	 * Labels and rows kept as fields so that dialog, picker, switch and billing callbacks, which
	 * run after the rows are built, can update their text or visibility.
	 */
	private TextView folderPathText;
	/**
	 * Content and dialog of the thread-count picker, built together on the first open by a
	 * subscriber and reused on every later open.
	 */
	private View vipDialogView;
	private DialogUtils dialog;
	private TextView downloadNameText;
	private TextView maxSizeText;
	private TextView minSizeText;
	/**
	 * Holds the banner added in buildLayout; the purchase-token observer hides it once a
	 * subscription is reported.
	 */
	private LinearLayout extraContainer;
	private ImageView premiumIcon;
	private LinearLayout maxSizeRow;
	private LinearLayout minSizeRow;
	/**
	 * Only read by visibilityListener; the listener does nothing while this is null.
	 */
	private View cacheToggleView;
	/**
	 * Shows or hides cacheToggleView when the observed setting changes, but only while
	 * AppSettings.getReadpoint() returns 1. It is registered in onAttachedToWindow and
	 * unregistered in onDetachedFromWindow, so it fires only while the page is on screen.
	 */
	private SettingsObserver visibilityListener=new SettingsObserver()
	{
		@Override
		public void onChanged(boolean visible)
		{
			if(AppSettings.getInstance().getReadpoint()==1 && cacheToggleView != null)
			{
				cacheToggleView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

		}
	};


	/**
	 * Builds a 45dp header with the back button at the left and the title centred, then a 2px
	 * divider, then hands off to buildLayout for the scrolling body. The back button and the
	 * system back path both end in onBackPressed, which pops this page from the presenter.
	 */
	public CacheSettingsView(CLActivity activity, SlidingFlipper presenter, BackListener backListener)
	{
		super(activity);
		this.activity = activity;
		this.presenter = presenter;
		this.setOrientation(LinearLayout.VERTICAL);
		FrameLayout layout = ViewFactory.createFrameLayout(this.activity, ViewUtils.linearParams(-1, ViewUtils.dp(45f)), 0, null);
		addView(layout);
		CommonBackButton btn_Back = new CommonBackButton(this.activity, new ActionCallback()
		{
			@Override
			public void onAction()
			{
				onBackPressed();
			}
		});
		layout.addView(btn_Back, ViewUtils.frameParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		layout.addView(ViewFactory.createTextView(this.activity, ViewUtils.frameParams(-2, -2, Gravity.CENTER), this.activity.getResources().getText(R.string.str_cache_config).toString(), -3092272, 18.0f, null));
		View v = ViewFactory.createDivider(this.activity, ViewUtils.linearParams(-1, 2), Color.DKGRAY);
		addView(v);
		buildLayout();

	}

	/**
	 * Thread-count row: shows the stored count on the right. It shows a premium icon unless the
	 * user already subscribes. A tap goes through showThreadPicker, whose callback rereads the
	 * count from AppSettings rather than trusting a local value. For example, picking "4" stores 4
	 * and the label then reads "4".
	 */
	private LinearLayout get_Thread()
	{
		LinearLayout layout = ViewFactory.createLinearLayout(this.activity, ViewUtils.linearParams(-1, ViewUtils.dp(50f)), 0, null);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(0xff22282c);
		layout.setClickable(true);
		TextView txt1 = ViewFactory.createTextView(this.activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(15f), 0, 0, 0), this.activity.getResources().getString(R.string.str_thread_num), 0xFFFFFFFF, 14f, null);
		layout.addView(txt1);
		String s = String.valueOf(AppSettings.getInstance().getThreadNumber());
		TextView countText = ViewFactory.createTextView(this.activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(12f), 0, ViewUtils.dp(12f), 0), s, 0xFFFFFFFF, 16f, null);
		countText.setGravity(Gravity.RIGHT);
		layout.addView(countText);
		ImageView image1 = ViewFactory.createImageView(this.activity, ViewUtils.marginParams(-2, -2, 0, 0, ViewUtils.dp(30f), 0), ViewUtils.selectorFromRes(this.activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
		image1.setTouchDelegate(layout.getTouchDelegate());
		layout.addView(image1);
		premiumIcon = ViewFactory.createImageView(this.activity, ViewUtils.marginParams(-2, -2, 0, 0, ViewUtils.dp(15f), 0), ViewUtils.selectorFromRes(this.activity, R.mipmap.iconfont_premium, R.mipmap.iconfont_premium), null);
		image1.setTouchDelegate(layout.getTouchDelegate());
		layout.addView(premiumIcon);
		// Checked only at build time; later subscription changes reach the icon through the
		// purchase-token observer in observeBilling.
		if(AppSettings.getInstance().isSubscription())
			premiumIcon.setVisibility(GONE);
		layout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View m)
			{
				showThreadPicker(new ActionCallback()
				{
					@Override
					public void onAction()
					{
						int i = AppSettings.getInstance().getThreadNumber();
						countText.setText(String.valueOf(i));
					}
				});
			}

		});
		return layout;
	}

	/**
	 * Rounded white background shared by the picker's option list and its cancel box. The eight
	 * radii are x/y pairs for the four corners, 12px each, and the 6dp top and bottom padding
	 * keeps the first and last option off the rounded edge.
	 */
	private Drawable get_bg()
	{
		float[] radii = new float[]{12, 12, 12, 12, 12, 12, 12, 12};
		RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
		shapeDrawable.getPaint().setColor(0xFFFFFFFF);//背景色为白色
		shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
		int padding = ViewUtils.dp(6f);
		shapeDrawable.setPadding(0, padding, 0, padding);
		return shapeDrawable;
	}

	/**
	 * Download-mode row. The first toggle only shows a timed tip, records that the tip was seen
	 * and puts the switch back, leaving the setting unchanged. Later toggles store the mode, reset
	 * AdManager's directories and refresh DataStoreHolder so that downloads use the new location.
	 */
	private LinearLayout get_downloadMode()
	{
		LinearLayout layout = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(-1, ViewUtils.dp(50f)), 0, null);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(0xff22282c);
		TextView txt1 = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(15f), 0, 0, 0), activity.getString(R.string.str_direct_download_tip), 0xFFFFFFFF, 14f, null);
		layout.addView(txt1);
		SwitchView aSwitch = new SwitchView(activity, null);
		LinearLayout.LayoutParams params1 = ViewUtils.marginParams(ViewUtils.dp(46f), ViewUtils.dp(26f), 0, 0, ViewUtils.dp(15f), 0);
		aSwitch.setLayoutParams(params1);
		aSwitch.set_check(AppSettings.getInstance().isDownloadPathMode());
		aSwitch.set_check_listener(new SwitchView.CheckListener()
		{
			@Override
			public void onCheckedChanged(SwitchView switchView, boolean isChecked)
			{
				if(!AppSettings.getInstance().isDownloadPathModeTip())
				{
					DialogUtils.createTimedMessage(activity, activity.getString(R.string.str_new_download_path_tip), 10000L, 1000L, null).show();
					AppSettings.getInstance().setDownloadPathModeTip(true);
					switchView.set_check(!isChecked);
					return;
				}
				directDownload = isChecked;
				AppSettings.getInstance().setDownloadPathMode(directDownload);
				AdManager.resetDirs(AdManager.appContext.getApplicationContext());
				DataStoreHolder.refresh(AdManager.appContext.getApplicationContext());
				if(directDownload)
					downloadNameText.setText(activity.getResources().getString(R.string.str_new_download_name));
				else
					downloadNameText.setText(activity.getResources().getString(R.string.str_new_download_name));

			}
		});
		layout.addView(aSwitch);
		return layout;
	}

	/**
	 * Maximum-size filter row, visible only while the filter switch is on. A stored value of -1
	 * means no upper limit and is shown as "∞", both in the row and as the dialog's starting text.
	 */
	private LinearLayout get_download_max_size()
	{
		LinearLayout layout1 = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(-1, ViewUtils.dp(50f)), 0, null);
		maxSizeRow = layout1;
		if(AppSettings.getInstance().isFilterSwitch())
			layout1.setVisibility(View.VISIBLE);
		else
			layout1.setVisibility(View.GONE);
		layout1.setBackgroundColor(0xff22282c);
		layout1.setClickable(true);
		layout1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				long maxSize = AppSettings.getInstance().getFilterMaxSize();
				InputDialog.create(activity, new InputCallback<String>()
				{
					@Override
					public boolean onInput(String input, String param)
					{
						// A null input leaves the setting unchanged but still returns true. For
						// input "0" or "-5" the code stores -1 and shows "∞". For input "2048" it
						// stores 2048 and shows "2048". Digits too large for a long make
						// Long.valueOf throw NumberFormatException, so they also land on -1 and
						// "∞".
						if(input != null)
						{
							long limit;
							try
							{
								limit = Long.valueOf(input);
							}
							catch(NumberFormatException e)
							{
								// not a number, such as the "∞" an unset maximum shows: -1
								limit = -1;
							}
							if(limit > Long.MAX_VALUE)
							{
								ToastUtils.show(activity, activity.getString(R.string.str_max_number_tip), true);
								return false;
							}
							// zero or below means no upper limit
							if(limit <= 0)
							{
								AppSettings.getInstance().setFilterMaxSize(-1L);
								maxSizeText.setText("∞");
							}
							else
							{
								AppSettings.getInstance().setFilterMaxSize(Long.valueOf(input));
								maxSizeText.setText(input);
							}
						}
						return true;
					}

					@Override
					public void onError(int code, String msg)
					{

					}

				}).setButtons(activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.cancel)).show(activity.getString(R.string.str_filter_max_size), maxSize == -1 ? "∞" : String.valueOf(maxSize));
			}
		});
		layout1.setGravity(Gravity.CENTER_VERTICAL);
		TextView txt1 = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(15f), 0, 0, 0), activity.getString(R.string.str_filter_max_size), 0xFFFFFFFF, 14f, null);
		layout1.addView(txt1);
		long m = AppSettings.getInstance().getFilterMaxSize();
		TextView txt2 = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(12f), 0, ViewUtils.dp(12f), 0), m == -1 ? "∞" : String.valueOf(m), 0xFFFFFFFF, 14f, null);
		txt2.setGravity(Gravity.RIGHT);
		layout1.addView(txt2);
		// Kept so that onInput can update the shown value without rebuilding the row.
		maxSizeText = txt2;
		TextView s = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 0, ViewUtils.dp(12f), 0, ViewUtils.dp(12f), 0), activity.getString(R.string.str_byte), 0xFFFFFFFF, 14f, null);
		txt2.setGravity(Gravity.RIGHT);
		layout1.addView(s);
		return layout1;
	}

	/**
	 * Minimum-size filter row, shown and hidden together with the maximum row through the filter
	 * switch. Unlike the maximum, it has no unlimited marker: the stored number is shown as it is,
	 * and 0 is the smallest value accepted.
	 */
	private LinearLayout get_download_mini_size()
	{
		LinearLayout layout1 = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(-1, ViewUtils.dp(50f)), 0, null);
		minSizeRow = layout1;
		if(AppSettings.getInstance().isFilterSwitch())
			layout1.setVisibility(View.VISIBLE);
		else
			layout1.setVisibility(View.GONE);

		layout1.setBackgroundColor(0xff22282c);
		layout1.setClickable(true);
		layout1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				long miniSize = AppSettings.getInstance().getFilterMiniSize();
				InputDialog.create(activity, new InputCallback<String>()
				{
					@Override
					public boolean onInput(String input, String param)
					{
						// Only a parsable value of zero or more is stored. For example, "abc"
						// parses to -1 and "-5" stays -5; both show the tip and return false.
						// "100" stores 100 and updates the label. A null input also returns false.
						if(input != null)
						{
							long limit;
							try
							{
								limit = Long.valueOf(input);
							}
							catch(NumberFormatException e)
							{
								// not a number, such as the "∞" an unset maximum shows: -1
								limit = -1;
							}
							if(limit < 0 || limit > Long.MAX_VALUE)
							{
								ToastUtils.show(activity, activity.getString(R.string.str_max_number_tip), true);
								return false;
							}
							AppSettings.getInstance().setFilterMiniSize(Long.valueOf(input));
							minSizeText.setText(input);
							return true;
						}
						return false;
					}

					@Override
					public void onError(int code, String msg)
					{

					}

				}).setButtons(activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.cancel)).show(activity.getString(R.string.str_filter_min_size), String.valueOf(miniSize));
			}
		});
		layout1.setGravity(Gravity.CENTER_VERTICAL);
		TextView txt1 = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(15f), 0, 0, 0), activity.getString(R.string.str_filter_min_size), 0xFFFFFFFF, 14f, null);
		layout1.addView(txt1);
		long m = AppSettings.getInstance().getFilterMiniSize();
		TextView txt2 = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(12f), 0, ViewUtils.dp(12f), 0), String.valueOf(m), 0xFFFFFFFF, 14f, null);
		txt2.setGravity(Gravity.RIGHT);
		layout1.addView(txt2);
		minSizeText = txt2;
		TextView s = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 0, ViewUtils.dp(12f), 0, ViewUtils.dp(12f), 0), activity.getString(R.string.str_byte), 0xFFFFFFFF, 14f, null);
		txt2.setGravity(Gravity.RIGHT);
		layout1.addView(s);
		return layout1;
	}

	/**
	 * Export-folder row: the title label plus the current path, which is taken from
	 * AppSettings.getExportDir() and replaced by AdManager.rootDir when that is set. Taps reach
	 * the folder picker only while directDownload is true, and only after write access to external
	 * storage is held or granted.
	 */
	private LinearLayout get_export_folder()
	{
		LinearLayout layout = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(-1, -2), 0, null);
		layout.setClickable(true);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(0xff22282c);
		LinearLayout infoLayout = ViewFactory.createLinearLayout(activity, ViewUtils.weightParams(-2, -2, 1), LinearLayout.VERTICAL, null);
		layout.addView(infoLayout);
		TextView tv_export = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(15f), ViewUtils.dp(10f), 0, 0), activity.getResources().getString(R.string.str_new_download_name), 0xFFFFFFFF, 14f, null);
		infoLayout.addView(tv_export);
		downloadNameText = tv_export;
		String s = AppSettings.getInstance().getExportDir();
		TextView tv_folder_path = ViewFactory.createTextView(activity, ViewUtils.marginParams(-1, -2, ViewUtils.dp(15), ViewUtils.dp(3), 0, ViewUtils.dp(10f)), s, 0xFFFFFFFF, 12f, null);
		infoLayout.addView(tv_folder_path);
		folderPathText = tv_folder_path;
		ImageView image1 = ViewFactory.createImageView(activity, ViewUtils.marginParams(-2, -2, 0, 0, ViewUtils.dp(15f), 0), ViewUtils.selectorFromRes(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
		image1.setTouchDelegate(layout.getTouchDelegate());
		image1.setVisibility(View.INVISIBLE);
		layout.addView(image1);
		if(AdManager.rootDir != null)
			tv_folder_path.setText(AdManager.rootDir.getAbsolutePath());
		layout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if(!directDownload)
					return;
				// With write access missing, both branches below ask for it the same way. A result
				// of 0, which equals PackageManager.PERMISSION_GRANTED, opens the picker; anything
				// else shows the storage tip instead.
				if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					// Should we show an explanation?
					if(ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						activity.requestPermissionsWithCallback(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new CLActivity.PermissionCallback()
						{
							@Override
							public void onResult(String[] permissions, int[] grantResult)
							{
								if(grantResult[0] == 0)
								{
									showDirectoryPicker();
								}
								else

								{
									DialogUtils.createMessage(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
								}
							}
						});
					}
					else
					{
						// No explanation needed, we can request the permission.
						activity.requestPermissionsWithCallback(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new CLActivity.PermissionCallback()
						{
							@Override
							public void onResult(String[] permissions, int[] grantResult)
							{
								if(grantResult[0] == 0)
								{
									showDirectoryPicker();
								}
								else
								{
									DialogUtils.createMessage(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
								}
							}
						});
					}
				}
				else
				{
					ViewUtils.log("write external storage is granted");
					showDirectoryPicker();
				}

			}
		});
		return layout;
	}

	/**
	 * Filter switch row: it stores the switch state and shows or hides both size rows at once. The
	 * size rows read the same setting when they are built, so the rows and the switch start out
	 * matching.
	 */
	private LinearLayout get_filter_title()
	{
		LinearLayout layout = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(-1, ViewUtils.dp(50f)), 0, null);
		layout.setClickable(true);
		layout.setBackgroundColor(0xff22282c);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		TextView txt1 = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(15f), 0, 0, 0), activity.getString(R.string.str_sniffer_filter), 0xFFFFFFFF, 14f, null);
		layout.addView(txt1);
		SwitchView aSwitch = new SwitchView(activity, null);
		LinearLayout.LayoutParams params1 = ViewUtils.marginParams(ViewUtils.dp(46f), ViewUtils.dp(26f), 0, 0, ViewUtils.dp(15f), 0);
		aSwitch.setLayoutParams(params1);
		aSwitch.set_check(AppSettings.getInstance().isFilterSwitch());
		aSwitch.set_check_listener(new SwitchView.CheckListener()
		{
			@Override
			public void onCheckedChanged(SwitchView switchView, boolean isChecked)
			{
				AppSettings.getInstance().setFilterSwitch(isChecked);
				// buildLayout creates the size rows after this row, so this check matters only if
				// the switch changes before they exist.
				if(maxSizeRow != null && minSizeRow != null)
				{
					if(isChecked)
					{
						minSizeRow.setVisibility(VISIBLE);
						maxSizeRow.setVisibility(VISIBLE);
					}
					else
					{
						minSizeRow.setVisibility(GONE);
						maxSizeRow.setVisibility(GONE);
					}
				}

			}
		});
		layout.addView(aSwitch);
		return layout;
	}

	/**
	 * m3u8 merge row. As with the download-mode row, the first toggle only shows a timed tip,
	 * marks it as seen and reverts the switch. The merge setting changes only from the second
	 * toggle on.
	 */
	private LinearLayout get_m3u8_merge()
	{
		LinearLayout layout = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(-1, ViewUtils.dp(50f)), 0, null);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(0xff22282c);
		TextView txt1 = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(15f), 0, 0, 0), activity.getString(R.string.str_merge_m3u8), 0xFFFFFFFF, 14f, null);
		layout.addView(txt1);
		SwitchView aSwitch = new SwitchView(activity, null);
		LinearLayout.LayoutParams params1 = ViewUtils.marginParams(ViewUtils.dp(46f), ViewUtils.dp(26f), 0, 0, ViewUtils.dp(15f), 0);
		aSwitch.setLayoutParams(params1);
		aSwitch.set_check(AppSettings.getInstance().isM3u8MergeMod());
		aSwitch.set_check_listener(new SwitchView.CheckListener()
		{
			@Override
			public void onCheckedChanged(SwitchView switchView, boolean isChecked)
			{
				if(!AppSettings.getInstance().isM3u8MergeTip())
				{
					DialogUtils.createTimedMessage(activity, activity.getString(R.string.str_merge_m3u8_tip), 10000L, 1000L, null).show();
					AppSettings.getInstance().setM3u8MergeTip(true);
					switchView.set_check(!isChecked);
				}
				else
					AppSettings.getInstance().setM3u8MergeMod(isChecked);

			}
		});
		layout.addView(aSwitch);
		return layout;
	}

	/**
	 * Wi-Fi-only row: the switch state is written straight to AppSettings, with no other side
	 * effect on this page.
	 */
	private LinearLayout get_only_wifi()
	{
		LinearLayout layout = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(-1, ViewUtils.dp(50f)), 0, null);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(0xff22282c);
		TextView txt1 = ViewFactory.createTextView(activity, ViewUtils.weightMarginParams(-2, -2, 1, ViewUtils.dp(15f), 0, 0, 0), this.activity.getResources().getString(R.string.only_wifi), 0xFFFFFFFF, 14f, null);
		layout.addView(txt1);
		SwitchView aSwitch = new SwitchView(activity, null);
		LinearLayout.LayoutParams params1 = ViewUtils.marginParams(ViewUtils.dp(46f), ViewUtils.dp(26f), 0, 0, ViewUtils.dp(15f), 0);
		aSwitch.setLayoutParams(params1);
		aSwitch.set_check(AppSettings.getInstance().isOnlyWifi());
		aSwitch.set_check_listener(new SwitchView.CheckListener()
		{
			@Override
			public void onCheckedChanged(SwitchView switchView, boolean isChecked)
			{
				AppSettings.getInstance().setOnlyWifi(isChecked);
			}
		});
		layout.addView(aSwitch);
		return layout;
	}

	/**
	 * Full-width centred text button with a white background that turns light grey while pressed.
	 * It is used for every option and for the cancel button in the thread picker.
	 */
	private TextView createButton(Context context, String text, OnClickListener listener)
	{
		TextView tvButton = ViewFactory.createClickableText(context, ViewUtils.linearParams(-1, -2), text, context.getResources().getColor(R.color.colorPrimary3), 16, ViewUtils.selectorFromDrawables(new ColorDrawable(0xffffffff), new ColorDrawable(0xffe0e0e0)), listener);
		tvButton.setPadding(0, ViewUtils.dp(10), 0, ViewUtils.dp(10));
		tvButton.setGravity(Gravity.CENTER);
		return tvButton;
	}

	/**
	 * Runs once from buildLayout and does nothing if BillingActivity.viewModel is still null at
	 * that moment. Both observers use the activity as lifecycle owner, so they follow the activity
	 * rather than this view.
	 */
	private void observeBilling()
	{
		if(BillingActivity.viewModel != null)
		{
			BillingActivity.viewModel.purchases.observe(activity, new Observer<List<Purchase2>>()
			{
				@Override
				public void onChanged(List<Purchase2> purchases)
				{
					// Any change to the purchases list clears the subscription flag.
					AppSettings.getInstance().setSubscription(false);
				}
			});
			BillingActivity.viewModel.purchaseToken.observe(activity, new Observer<String>()
			{
				@Override
				public void onChanged(String ref)
				{
					// A purchase token sets the flag. It then hides the banner container and the
					// premium icon, if both exist, so the page matches a subscribed user without
					// being rebuilt.
					AppSettings.getInstance().setSubscription(true);
					if(extraContainer != null && premiumIcon != null)
					{
						extraContainer.setVisibility(View.GONE);
						premiumIcon.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Puts the rows in a ScrollView with weight 1, so it fills whatever height the header leaves.
	 * extraContainer is added to this view outside the scroll, which keeps the banner pinned under
	 * the list. observeBilling runs last because its token observer needs extraContainer and
	 * premiumIcon to already exist.
	 */
	private void buildLayout()
	{
		ScrollView scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(ViewUtils.weightParams(-1, -1, 1));
		addView(scrollView);
		LinearLayout layout3 = new LinearLayout(activity);
		layout3.setOrientation(LinearLayout.VERTICAL);
		layout3.setClickable(true);
		scrollView.addView(layout3);

		layout3.addView(get_only_wifi());
		layout3.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));
		layout3.addView(get_m3u8_merge());
		layout3.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));
		layout3.addView(get_Thread());
		layout3.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));
		layout3.addView(get_export_folder());

		layout3.addView(ViewFactory.createDivider(activity, ViewUtils.linearParams(-1, 1), 0xff323232));
		// Assigned after the folder row is built; that is enough, because the row's click listener
		// reads the field only when tapped.
		directDownload = AppSettings.getInstance().isDownloadPathMode();
		if(AdManager.isQOrLater())
			directDownload = false;

		layout3.addView(get_filter_title());
		layout3.addView(get_download_mini_size());
		layout3.addView(get_download_max_size());
		layout3.addView(ViewFactory.createDivider(activity, ViewUtils.linearParams(-1, 1), 0xff323232));

		extraContainer = new LinearLayout(activity);
		extraContainer.setOrientation(LinearLayout.VERTICAL);
		extraContainer.setLayoutParams(ViewUtils.layoutParams(-1, -2));
		addView(extraContainer);
		int bannerAd = AppSettings.getInstance().getAdsPos();
		int adType = AppSettings.getInstance().getBannerType();
		// The stored ad position is mapped to 0 when it equals 1 and to 1 for any other value
		// before AdManager.addBannerToGroup receives it.
		AdManager.addBannerToGroup(activity, extraContainer, bannerAd == 1 ? 0 : 1, adType, null);
		observeBilling();
	}

	/**
	 * Needs an SD card, otherwise it only shows a message. The picker receives the current export
	 * path and the external storage root. A chosen path is applied only if it exists: it is saved,
	 * shown in the row, and followed by the same directory reset and DataStoreHolder refresh that
	 * the download-mode switch triggers.
	 */
	private void showDirectoryPicker()
	{
		if(!FileUtils.hasSdCard())
		{
			DialogUtils.createMessage(activity, activity.getResources().getString(R.string.not_found_SD)).show();
			return;
		}
		String currentPath = new File(AppSettings.getInstance().getExportDir()).getAbsolutePath();
		String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		FilePicker filePicker = new FilePicker(activity, true, new String[]{currentPath, storagePath}, new ChoiceCallback<String>()
		{
			@Override
			public void onChoice(String path)
			{
				File dir = new File(path);
				if(dir.exists())
				{
					AppSettings.getInstance().setExportDir(dir.getAbsolutePath());
					folderPathText.setText(dir.getAbsolutePath());
					AdManager.resetDirs(AdManager.appContext.getApplicationContext());
					DataStoreHolder.refresh(AdManager.appContext.getApplicationContext());
				}

			}
		});
		filePicker.setStyle(R.style.pop_from_bottom, R.mipmap.icon_folder, R.mipmap.icon_folder_add_normal, R.mipmap.icon_folder_add_click);
		filePicker.show();
	}

	/**
	 * A user without a subscription is sent to BillingActivity with request code 10004 and sees no
	 * picker. For subscribers the option list is built on the first call only, so the callback
	 * captured then is the one every later selection runs. Each option's tag holds its count: the
	 * fourth button, i = 3, is tagged 4 and stores 4 through setThreadNumber.
	 */
	private void showThreadPicker(final ActionCallback callback)
	{
		if(!AppSettings.getInstance().isSubscription())
		{
			activity.startActivityForResult(new Intent(activity, BillingActivity.class), 10004);
			return;
		}
		if(vipDialogView == null)
		{
			LinearLayout versionLayout = ViewFactory.createLinearLayout(activity, ViewUtils.fillParams(), LinearLayout.VERTICAL, null);
			versionLayout.setPadding(ViewUtils.dp(15f), 0, ViewUtils.dp(15f), 0);
			versionLayout.setClickable(true);
			LinearLayout options = ViewFactory.createLinearLayout(activity, ViewUtils.linearParams(-1, -2), LinearLayout.VERTICAL, null);
			options.setBackground(get_bg());
			options.setGravity(Gravity.CENTER);
			versionLayout.addView(options);
			// one option per thread count, 1 to 8
			for(int i = 0; i < 8; i++)
			{
				if(i != 0)
				{
					View space1 = ViewFactory.createDivider(activity, ViewUtils.linearParams(-1, 1), 0xffdadada);
					options.addView(space1);
				}
				final TextView builtIn = createButton(activity, String.valueOf(i + 1), new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						Integer number = (Integer)v.getTag();
						AppSettings.getInstance().setThreadNumber(number);
						if(callback != null)
							callback.onAction();
					}
				});
				builtIn.setTag(new Integer(i + 1));
				options.addView(builtIn);
			}
			LinearLayout cancelcontainer = ViewFactory.createLinearLayout(activity, ViewUtils.marginParams(-1, -2, 0, ViewUtils.dp(12f), 0, ViewUtils.dp(12f)), LinearLayout.VERTICAL, null);
			cancelcontainer.setBackground(get_bg());
			cancelcontainer.setGravity(Gravity.CENTER);
			cancelcontainer.setPadding(ViewUtils.dp(6f), 0, ViewUtils.dp(6f), 0);
			versionLayout.addView(cancelcontainer);
			TextView tvButton = createButton(activity, activity.getResources().getString(R.string.cancel), new OnClickListener()
			{
				@Override
				public void onClick(View m)
				{
					dialog.dismiss();
				}
			});
			tvButton.setTextColor(activity.getResources().getColor(R.color.colorPrimary3));
			tvButton.setPadding(0, 0, 0, 0);
			cancelcontainer.addView(tvButton);
			vipDialogView = versionLayout;
			dialog = DialogUtils.createBottomDialog(activity, vipDialogView);
		}
		dialog.show();
	}

	@Override
	public void onPaused()
	{

	}

	@Override
	public void onResumed()
	{

	}

	@Override
	public void onRemoved()
	{

	}

	/**
	 * Removes this page from the SlidingFlipper that showed it; the header's back button routes
	 * here too.
	 */
	@Override
	public void onBackPressed()
	{
		presenter.popView(this);
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 页面可见时注册观察者
		visibilityListener.register(activity);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// 页面不可见时取消注册观察者
		visibilityListener.unregister();
	}


}
