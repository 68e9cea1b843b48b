/*
 * Shows downloaded videos from a ScanResult as a thumbnail grid inside a SlidingFlipper page, and
 * lets the user open, rename, select, export and delete them. setTaskInfo turns each
 * DownloadTaskInfo into a VideoEntry in items, and GridAdapter binds those entries to reusable
 * GridItemView cells. A long press opens a rename/check menu. Choosing check enters selection
 * mode, where taps toggle entries and selectedCount drives the SelectBar and, on Android Q or
 * later, an export button. Thumbnails load asynchronously through ImageLoader and are cached on
 * entries under a byte budget. The click listeners, adapter and delete thread share items,
 * selectionMode and selectedCount, with the shared lists changed through host.handler.
 */
package app.browser.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garralia.lionpro.primary.AdManager;
import com.garralia.lionpro.primary.LookVideo;
import com.garralia.lionpro.toys.CommonBackButton;

import app.browser.nav.SelectBar;
import app.browser.nav.ShareDialog;
import app.browser.nav.ShareTask;
import app.browser.nav.ThumbGridView;
import app.settings.AppSettings;
import app.settings.ScanResult;
import app.ui.SlidingFlipper;
import app.util.Codes;
import eddy.browser.lionpro.R;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask;
import hls.download.DownloadTask.DownloadTaskInfo;
import hls.download.MusicPlayer;
import storage.DocumentNode;
import lion.CLActivity;
import lion.FileUtils2;
import app.util.ActionCallback;
import app.util.DialogUtils;
import app.util.DialogUtils2;
import app.util.EventBus;
import app.util.ImageLoader;
import app.util.InputCallback;
import app.util.InputDialog;
import app.util.ToastUtils;
import app.util.ViewFactory;
import app.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Also acts as the InputCallback for exportResults, so export status codes arrive in onInput and
 * onError.
 */
public class DownloadGridView extends LinearLayout implements SlidingFlipper.FlipperPage, InputCallback<Integer> {
	private CLActivity activity;
	private SlidingFlipper host;
	private GridAdapter adapter;
	private ScanResult taskInfo;
	private ThumbGridView gridView;
	/**
	 * One entry per taskInfo.items element, in the same order, appended by setTaskInfo; adapter
	 * positions index straight into this list.
	 */
	private ArrayList<VideoEntry> items = new ArrayList<VideoEntry>();
	private SelectBar checkButton;
	private LinearLayout popupMenu;
	private DialogUtils actionDialog;
	private View selectedView;
	private ScaleAnimation scaleAnimation;
	private ActionCallback onClose;
	/**
	 * Set on detach so thumbnail callbacks that arrive afterwards are dropped instead of touching
	 * released views.
	 */
	private boolean detached = false;
	private ImageLoader imageLoader;
	/**
	 * Set by onLayout from the orientation: 3 columns in landscape, 2 in portrait.
	 */
	private int columnCount = 3;
	/**
	 * Cell height in pixels computed in onLayout; it stays 0 until the first changed layout.
	 */
	private int itemHeight = 0;

	/**
	 * While true, taps toggle selection instead of opening files, and each bound cell shows its
	 * check icon.
	 */
	private boolean selectionMode = false;
	/**
	 * Number of entries whose selected flag is true; a tap that brings it down to 0 leaves
	 * selection mode.
	 */
	private int selectedCount = 0;
	/**
	 * Registered in the constructor with this view as the receiver of export results.
	 */
	private Codes exportResults = new Codes();
	private Handler timeoutHandler = new Handler();
	/**
	 * Runs 10 seconds after startExportTimer unless stopExportTimer removes it first; it hides the
	 * wait indicator and opens the folder picker instead.
	 */
	private Runnable exportTask = new Runnable() {

		@Override
		public void run() {
			AdManager.hideWait();
			pickFolder();
		}

	};

	/**
	 * Display data for one download; thumbBitmap stays null until the loader delivers one and goes
	 * back to null in recycleBitmap.
	 */
	private class VideoEntry {
		private VideoEntry(String name, String path, String format, String modified, String duration, DownloadTaskInfo task) {
			this.name = name;
			this.path = path;
			this.format = format;
			this.modified = modified;
			this.duration = duration;
			this.task = task;
		}

		public String name;
		public String path;
		public String format;
		public String modified;
		public String duration;
		public boolean selected = false;
		public DownloadTaskInfo task;
		public Bitmap thumbBitmap;
	}

	/**
	 * One grid cell, reused by the adapter for different entries; the click listeners read the
	 * current entry through the entry field.
	 */
	private class GridItemView extends FrameLayout {
		private TextView titleLabel;
		private TextView dateLabel;
		private TextView typeLabel;
		private TextView sizeLabel;
		private ImageView thumbnail;
		private ImageView checkIcon;

		private VideoEntry entry;

		public GridItemView(Context context) {
			super(context);
			setClickable(true);
			setLongClickable(true);
			// The grid needs AbsListView.LayoutParams, and bind casts getLayoutParams back to this
			// type.
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

			// All cells share the same listeners, which find the tapped entry through the view
			// they receive.
			setOnClickListener(itemClick);
			setOnLongClickListener(itemLongClick);

			thumbnail = ViewFactory.imageView(activity, ViewUtils.frameParams(-1, -1, Gravity.FILL), null, null);
			thumbnail.setBackgroundColor(Color.GRAY);
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(thumbnail);

			titleLabel = ViewFactory.textView(activity, ViewUtils.frameParams(-1, -2, Gravity.TOP | Gravity.LEFT), "", Color.WHITE,
					12, null);
			titleLabel.setMaxLines(2);
			titleLabel.setEllipsize(TextUtils.TruncateAt.END);
			titleLabel.setBackgroundColor(0xaa000000);
			titleLabel.setPadding(ViewUtils.dp(3), ViewUtils.dp(3), ViewUtils.dp(3), ViewUtils.dp(3));
			addView(titleLabel);

			LinearLayout infoBar = ViewFactory.row(activity, ViewUtils.frameParams(-1, -2, Gravity.BOTTOM), 0, null);
			infoBar.setPadding(ViewUtils.dp(4), ViewUtils.dp(3), ViewUtils.dp(4), ViewUtils.dp(3));
			infoBar.setGravity(Gravity.CENTER_VERTICAL);
			infoBar.setBackgroundColor(0xbb000000);
			addView(infoBar);

			typeLabel = ViewFactory.textView(activity, ViewUtils.linearParams(-2, -2), "", Color.WHITE, 12, null);
			infoBar.addView(typeLabel);

			View div = ViewFactory.divider(activity, ViewUtils.dividerParams(2, -1, ViewUtils.dp(6), 0, ViewUtils.dp(6), 0), Color.BLACK);
			infoBar.addView(div);
			dateLabel = ViewFactory.textView(activity, ViewUtils.wrapParams(-2, -2), "", Color.WHITE, 12, null);
			infoBar.addView(dateLabel);
		
			View div2 = ViewFactory.divider(activity, ViewUtils.dividerParams(2, -1, ViewUtils.dp(6), 0, ViewUtils.dp(6), 0), Color.BLACK);
			infoBar.addView(div2);
			sizeLabel = ViewFactory.textView(activity, ViewUtils.wrapParams(-2, -2), "", Color.WHITE, 12, null);
			infoBar.addView(sizeLabel);

			checkIcon = new ImageView(context);
			// Square icon pinned to the bottom-right corner; bind shows it only in selection mode.
			checkIcon.setLayoutParams(ViewUtils.frameMargins(ViewUtils.dp(30), ViewUtils.dp(30), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, ViewUtils.dp(8),
					ViewUtils.dp(8)));
			addView(checkIcon);
		}

		/**
		 * Points the cell at an entry, resizes it to the current itemHeight, and refreshes labels,
		 * check state and thumbnail.
		 */
		public void bind(VideoEntry item) {
			this.entry = item;
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) getLayoutParams();
			lp.width = -1;
			lp.height = itemHeight;
			setLayoutParams(lp);
			if (selectionMode) {
				checkIcon.setVisibility(View.VISIBLE);
				if (entry.selected)
					checkIcon.setBackgroundResource(R.mipmap.comm_select_2);
				else
					checkIcon.setBackgroundResource(R.mipmap.comm_select_1);
			} else {
				checkIcon.setVisibility(View.GONE);
			}
			titleLabel.setText(entry.name);
			typeLabel.setText(entry.format);
			dateLabel.setText(entry.modified);
			sizeLabel.setText(entry.duration);

			// Cleared first so a reused cell does not keep showing the previous entry's image
			// while a new one loads.
			thumbnail.setImageBitmap(null);
			if (entry.thumbBitmap != null) {
				thumbnail.setImageBitmap(entry.thumbBitmap);
			} else if (entry.path != null && entry.name != null && AdManager.thumbDir != null) {
				// The entry is passed as the tag data; imageCallback later matches the cell by
				// that object and the path.
				imageLoader.load(entry.path, AdManager.thumbDir.getAbsolutePath(), entry, imageCallback);
			}
		}
	}

	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports nothing until setTaskInfo has supplied a ScanResult with a list, even if
			// items already holds entries.
			if (taskInfo != null && taskInfo.items != null)
				return items.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = new GridItemView(activity);
			}
			GridItemView item = (GridItemView) v;
			try {
				item.bind(items.get(position));
			} catch (IndexOutOfBoundsException e) {
				if (items.size() <= 0) {
					return null;
				}
				item.bind(items.get(0));
			}
			return v;
		}
	}

	/**
	 * Recycles every cached thumbnail, which also lowers memoryUsed, then empties items, so the
	 * grid shows no entries until setTaskInfo runs again.
	 */
	private void releaseBitmaps() {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				recycleBitmap(items.get(i));
			}
			items.clear();
			ViewUtils.log("P_memory:" + memoryUsed);
		}
	}

	private int memoryUsed = 0;
	/**
	 * Thumbnail byte budget scaled by screen density; at density 3 it is 3 * 8 * 1024 * 1024 =
	 * 25,165,824 bytes.
	 */
	private final int memoryLimit = (int) (ViewUtils.density * 8 * 1024 * 1024);
	private FrameLayout gridContainer;

	public DownloadGridView(CLActivity hostActivity, SlidingFlipper flipper, ActionCallback callback) {
		super(hostActivity);

		this.activity = hostActivity;
		this.host = flipper;
		this.onClose = callback;
		buildLayout();
		// From here on, export result codes are delivered to onInput and onError.
		exportResults.register(activity, this);
	}

	private ImageView exportButton;

	/**
	 * Builds the header with back button and title, a divider, and a weighted container stacking
	 * the empty image, the grid, the SelectBar and the export button.
	 */
	private void buildLayout() {
		setOrientation(VERTICAL);

		FrameLayout top = ViewFactory.frameLayout(activity, ViewUtils.linearParams(-1, ViewUtils.dp(45)), 0, null);
		addView(top);

		top.addView(new CommonBackButton(activity, new ActionCallback() {

			@Override
			public void onAction() {
				onBackPressed();
			}
		}), ViewUtils.frameParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL));

		top.addView(ViewFactory.textView(activity, ViewUtils.frameParams(-2, -2, Gravity.CENTER),
				activity.getResources().getText(R.string.store_video).toString(), 0xffd0d0d0, 18, null));

		View div = ViewFactory.divider(activity, ViewUtils.linearParams(-1, 2), 0xff444444);
		addView(div);

		// grid view
		gridContainer = new FrameLayout(activity);
		// Weight 1 gives the container all the height left under the 45dp header and the divider.
		gridContainer.setLayoutParams(ViewUtils.weightParams(-1, -2, 1));
		addView(gridContainer);

		ImageView emptyView = new ImageView(activity);
		emptyView.setLayoutParams(ViewUtils.frameParams(-2, -2, Gravity.CENTER));
		emptyView.setBackgroundResource(R.mipmap.no_data);
		gridContainer.addView(emptyView);

		gridView = new ThumbGridView(activity);
		gridView.setMotionEventSplittingEnabled(false);
		ViewGroup.LayoutParams lp = ViewUtils.frameParams(-1, -1, Gravity.FILL | Gravity.TOP);
		gridView.setLayoutParams(lp);
		gridView.setCacheColorHint(0);
		// The grid hides itself and shows this image whenever the adapter count is 0.
		gridView.setEmptyView(emptyView);

		gridView.setSelector(new ColorDrawable(0));
		int px = ViewUtils.dp(4);
		gridView.setHorizontalSpacing(px);
		gridView.setVerticalSpacing(px);
		gridView.setPadding(px, px, px, px);
		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
		gridContainer.addView(gridView);

		popupMenu = ViewFactory.linearLayout(activity, null, LinearLayout.VERTICAL, 0xff1e1e1e, null);
		popupMenu.setClickable(true);

		TextView renameBtn = ViewFactory.textView(activity, ViewUtils.linearParams(ViewUtils.dp(220), ViewUtils.dp(50)), activity.getResources().getString(R.string.rename), 0xffffffff, 15, renameClick);
		renameBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		renameBtn.setPadding(ViewUtils.dp(12), 0, ViewUtils.dp(12), 0);
		popupMenu.addView(renameBtn);

		View div1 = ViewFactory.divider(activity, ViewUtils.linearParams(-1, 1), 0xff313131);
		popupMenu.addView(div1);

		TextView checkBtn = ViewFactory.textView(activity, ViewUtils.linearParams(ViewUtils.dp(220), ViewUtils.dp(50)), activity.getResources().getString(R.string.check), 0xffffffff, 15, checkClick);

		checkBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		checkBtn.setPadding(ViewUtils.dp(12), 0, ViewUtils.dp(12), 0);
		popupMenu.addView(checkBtn);

		// Popup holding the rename and check actions shown on long press.
		actionDialog = DialogUtils.popupDialog(activity, popupMenu);

		// Grows from 20% to full size around the view's centre over 400 ms; both the SelectBar and
		// the export button use it.
		scaleAnimation = new ScaleAnimation(0.2f, 1, 0.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(400);

		checkButton = new SelectBar(activity, toolbarCallback);
		checkButton.setLayoutParams(ViewUtils.frameMargins(-2, -2, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, ViewUtils.dp(22), ViewUtils.dp(22)));
		checkButton.setVisibility(GONE);
		gridContainer.addView(checkButton);
		// Measured with unspecified specs only to read its height, so the export button can sit
		// 36dp plus that height above the bottom edge.
		checkButton.measure(0, 0);
		int h = checkButton.getMeasuredHeight();

		// The export button exists only on Q or later; everywhere else exportButton stays null,
		// hence the null checks.
		if (AdManager.isQOrLater()) {
			exportButton = new ImageView(activity);
			Drawable d = ViewUtils.stateDrawable(activity, R.mipmap.icon_export_normal, R.mipmap.icon_export_click);
			exportButton.setImageDrawable(d);
			exportButton.setLayoutParams(ViewUtils.frameMargins(-2, -2, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, ViewUtils.dp(22), ViewUtils.dp(36) + h));
			exportButton.setClickable(true);
			exportButton.setOnClickListener(exportClick);
			exportButton.setVisibility(GONE);
			gridContainer.addView(exportButton);
		}
		int runCount = AppSettings.getInstance().getRunCount();
		// A banner is added only for non-subscribers, when the video position state is nonzero and
		// the run count has reached it.
		if (!AppSettings.getInstance().isSubscription() && AppSettings.getInstance().getPosVideoState() != 0 && runCount >= AppSettings.getInstance().getPosVideoState()) {
			int posVideoPos = AppSettings.getInstance().getVideoAdsPos();
			int bannerType = AppSettings.getInstance().getBannerType2();
			AdManager.addBannerToGroup(activity, this, posVideoPos, bannerType, null);
		}
		// The flag is set before posting, so the tip is scheduled at most once; onBackPressed
		// removes it if it has not run yet.
		if (!AppSettings.getInstance().getFlag("type_video") && AdManager.isQOrLater()) {
			AppSettings.getInstance().setFlag("type_video", true);
			delayHandler.postDelayed(tipTask, 300);
		}
	}

	private Handler delayHandler = new Handler();

	Runnable tipTask = new Runnable() {

		@Override
		public void run() {
			showTip();
		}
	};

	/**
	 * Opens the system tree picker, then hands the selected files that still exist to a
	 * ShareDialog aimed at the chosen folder.
	 */
	private void pickFolder() {
		Intent intent;
		intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		activity.startForResult(intent, 666, new CLActivity.ActivityResultCallback() {

			@Override
			public void onActivityResult(int resultCode, Intent data) {
				// -1 is Activity.RESULT_OK; a cancelled pick does nothing.
				if (resultCode == -1 && data != null) {
					Uri treeUri = data.getData();

					DocumentNode tree = DocumentNode.fromTreeUri(activity, treeUri);
					// The folder must exist and be both readable and writable before any copy is
					// offered.
					if (tree != null && tree.canRead() && tree.canWrite() && tree.exists()) {
						ArrayList<ShareTask.ShareItem> toShare = new ArrayList<ShareTask.ShareItem>();
						for (int i = 0; i < items.size(); i++) {
							VideoEntry it = items.get(i);
							if (it.selected && new File(it.path).exists()) {
								ShareTask.ShareItem sm = new ShareTask.ShareItem();
								sm.path = it.path;
								// Export name is title, dot, format label; an entry named "clip"
								// with format "MP4" becomes "clip.MP4".
								sm.name = it.name + "." + it.format;
								toShare.add(sm);
							}
						}
						if (toShare.isEmpty()) {
							return;
						}
						ShareDialog dlg = new ShareDialog(activity);
						dlg.shareTo(tree, toShare);

						dlg.show();
					}
				}
			}
		});
	}

	/**
	 * Arms exportTask to fire after 10 * 1000 = 10,000 ms.
	 */
	public void startExportTimer() {
		if (timeoutHandler != null) {
			timeoutHandler.postDelayed(exportTask, 10 * 1000);
		}
	}

	public void stopExportTimer() {
		if (timeoutHandler != null)
			timeoutHandler.removeCallbacks(exportTask);
	}

	/**
	 * On Q or later this goes straight to the folder picker; otherwise it needs write-storage
	 * permission, asking for it first if not granted, and then exports.
	 */
	private OnClickListener exportClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (AdManager.isQOrLater()) {
				pickFolder();
				return;
			}
			int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (status != PackageManager.PERMISSION_GRANTED) {
				// Whether or not a rationale should be shown, the same permission is requested
				// with the same result handling.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					String[] perms = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					activity.askPermissions(perms, new CLActivity.PermissionCallback() {

						@Override
						public void onResult(String[] permissions, int[] grantResults) {
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								exportSelected();
							} else {
								DialogUtils.createDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
							}

						}
					});

				} else {
					String[] perms = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					activity.askPermissions(perms, new CLActivity.PermissionCallback() {

						@Override
						public void onResult(String[] permissions, int[] grantResults) {
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								exportSelected();
							} else {
								DialogUtils.createDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
							}

						}
					});

				}
			} else {
				ViewUtils.log("write external storage is granted");
				exportSelected();
			}
		}
	};
	/**
	 * In selection mode a long press clears every selection and leaves the mode; otherwise it
	 * opens the action menu and remembers the pressed cell for rename and check.
	 */
	private OnLongClickListener itemLongClick = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (selectionMode) {
				selectionMode = false;
				selectedCount = 0;
				checkButton.setSelectAllChecked(false);
				checkButton.setVisibility(View.GONE);
				if (exportButton != null)
					exportButton.setVisibility(View.GONE);
				for (int i = 0; i < items.size(); i++)
					items.get(i).selected = false;
				adapter.notifyDataSetChanged();
			} else {
				actionDialog.show();
				selectedView = v;
			}
			return true;
		}
	};
	/**
	 * In selection mode a tap flips the entry's selected flag and moves selectedCount by one;
	 * outside it, the tap opens the video.
	 */
	private OnClickListener itemClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (selectionMode) {
				if (v instanceof GridItemView) {
					GridItemView gv = (GridItemView) v;
					gv.entry.selected = !gv.entry.selected;
					if (gv.entry.selected) {
						gv.checkIcon.setBackgroundResource(R.mipmap.comm_select_2);
						selectedCount++;
					} else {
						gv.checkIcon.setBackgroundResource(R.mipmap.comm_select_1);
						selectedCount--;
						// Example: with one entry selected, deselecting it gives 0, which hides
						// the bar and export button and clears every flag.
						if (selectedCount == 0) {
							selectionMode = false;
							checkButton.setSelectAllChecked(false);
							checkButton.setVisibility(View.GONE);
							if (exportButton != null)
								exportButton.setVisibility(GONE);
							for (int i = 0; i < items.size(); i++) {
								items.get(i).selected = false;
							}
							adapter.notifyDataSetChanged();
						}
					}
					checkButton.set_number(selectedCount);
				}
			} else {
				if (v instanceof GridItemView) {
					GridItemView gv = (GridItemView) v;
						// Entries labelled "M3U8" play through LookVideo from a playlist address
						// on the local host built from the last path segment, so a path ending in
						// "/abc" uses "abc".
						if (gv.entry.format.equals("M3U8")) {
							Intent it = new Intent();
							it.setClass(activity, LookVideo.class);
							it.putExtra("m3u8", true);
							it.putExtra("name", gv.entry.name);
							it.putExtra("path",
									"http://127.0.0.1:8200/m3u8/" + gv.entry.path.substring(gv.entry.path.lastIndexOf('/') + 1) + "/plist");
							activity.startActivity(it);
						} else {
							// Any other format opens the file directly by its path.
							FileUtils2.openFile(activity, gv.entry.path);
						}
				}
			}
		}
	};
	/**
	 * Enters selection mode from the menu and selects the long-pressed cell.
	 */
	private OnClickListener checkClick = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (actionDialog != null && actionDialog.isShowing())
				actionDialog.dismiss();
			selectionMode = true;
			checkButton.setVisibility(View.VISIBLE);
			checkButton.startAnimation(scaleAnimation);
			if (exportButton != null) {
				exportButton.setVisibility(View.VISIBLE);
				exportButton.startAnimation(scaleAnimation);
			}
			// selectionMode is already true here, so itemClick takes the toggle branch: the
			// long-pressed entry becomes selected and selectedCount goes up to 1.
			itemClick.onClick(selectedView);
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Asks for a new title for the long-pressed entry with its current title filled in.
	 */
	private OnClickListener renameClick = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (actionDialog != null && actionDialog.isShowing())
				actionDialog.dismiss();

			// ask for the new name
			final VideoEntry entry = ((GridItemView) selectedView).entry;
			InputDialog inputDialog = InputDialog.create(activity, new InputCallback<String>() {
				@Override
				public boolean onInput(String name, String err) {
					// An unchanged name leaves everything as it is.
					if (name.equals(entry.name)) {
						return false;
					}
					// The new name goes to the store first, then to the task, the entry and the
					// visible label, and finally to the event bus along with the task id.
					DataStoreHolder.rename(entry.task, name);
					entry.task.title = name;
					entry.name = name;
					((GridItemView) selectedView).titleLabel.setText(name);

					EventBus.instance().post("group_update_name", 40001, entry.task.id, name);
					return false;
				}

				@Override
				public void onError(int err, String msg) {

				}
			});

			inputDialog.setButtons(activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.cancel));
			inputDialog.showWithText(activity.getResources().getString(R.string.rename), entry.name, null);
		}
	};
	private OnClickListener shareClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Subtracts the bitmap's size from memoryUsed before recycling it; already recycled or missing
	 * bitmaps are skipped, so no size is subtracted twice.
	 */
	private void recycleBitmap(VideoEntry item) {
		if (item == null)
			return;

		if (item.thumbBitmap != null && !item.thumbBitmap.isRecycled()) {
			memoryUsed -= item.thumbBitmap.getByteCount();
			item.thumbBitmap.recycle();
			item.thumbBitmap = null;
		}
	}

	/**
	 * Delivers loaded thumbnails; the work is posted to host.handler so cells, entries and
	 * memoryUsed change on that handler's thread.
	 */
	private ImageLoader.LoadCallback imageCallback = new ImageLoader.LoadCallback() {

		@Override
		public void onLoaded(final String path, String tag, final Bitmap bitmap, final Object data) {
			if (detached)
				return;
			host.handler.post(new Runnable() {

				@Override
				public void run() {
					// search for item view and set bitmap
					boolean success = false;
					for (int i = 0; i < gridView.getChildCount(); i++) {
						View c = gridView.getChildAt(i);
						if (c instanceof GridItemView) {
							GridItemView gv = (GridItemView) c;
							// Matching both the entry object and its path skips a cell that has
							// since been bound to a different entry.
							if (gv.entry == data && gv.entry.path.equals(path)) {
								// Only the first bitmap for an entry is kept; any later one counts
								// as unused.
								if (gv.entry.thumbBitmap == null) {
									gv.entry.thumbBitmap = bitmap;
									gv.thumbnail.setImageBitmap(gv.entry.thumbBitmap);
									success = true;
									memoryUsed += bitmap.getByteCount();
									ViewUtils.log("P_memory:" + memoryUsed);
									break;
								}
							}
						}
					}
					// When over budget, cached bitmaps outside the visible range are recycled from
					// the end of the list back; with 4 to 9 visible, the order is the last index
					// down to 10, then 3 down to 0, stopping once memoryUsed is under memoryLimit.
					if (memoryUsed > memoryLimit) {
						// recycle invisible bitmaps in backward order
						int first = gridView.getFirstVisiblePosition();
						int last = gridView.getLastVisiblePosition();
						for (int i = items.size() - 1; i >= 0; i--) {
							if (i < first || i > last) {
								VideoEntry e = items.get(i);
								recycleBitmap(e);
								if (memoryUsed < memoryLimit) {
									break;
								}
							}
						}
					}

					// A bitmap that was not attached to any cell is recycled here.
					if (!success) {
						bitmap.recycle();
					}
				}
			});
		}

		@Override
		public void onFailed(String path, Object data) {

		}
	};

	/**
	 * Export path used below Q: shares each selected entry whose file still exists through a
	 * ShareTask, or shows a toast when none is left.
	 */
	private void exportSelected() {
		ArrayList<ShareTask.ShareItem> toExport = new ArrayList<ShareTask.ShareItem>();
		for (int i = 0; i < items.size(); i++) {
			VideoEntry it = items.get(i);
			if (it.selected && new File(it.path).exists()) {
				ShareTask.ShareItem sm = new ShareTask.ShareItem();
				sm.path = it.path;
				sm.name = it.name + "." + it.format;
				toExport.add(sm);
			}
		}
		if (toExport.size() == 0) {
			ToastUtils.show(activity, activity.getResources().getString(R.string.tip_file_not_exists), true);
			return;
		}
		ShareTask task = new ShareTask(activity, toExport, new ActionCallback() {

			@Override
			public void onAction() {
				// The ShareTask callback leaves selection mode and clears every flag.
				selectionMode = false;
				selectedCount = 0;
				checkButton.set_number(0);
				checkButton.setSelectAllChecked(false);
				checkButton.setVisibility(View.GONE);
				if (exportButton != null)
					exportButton.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				for (int i = 0; i < items.size(); i++)
					items.get(i).selected = false;
			}

		});
		task.show();
	}

	/**
	 * DONE stops the fallback timer and PICK_FOLDER opens the folder picker; every code hides the
	 * wait indicator and refreshes the grid.
	 */
	@Override
	public boolean onInput(Integer code, String data) {
		AdManager.hideWait();
		if (code.intValue() == Codes.DONE) {
			stopExportTimer();
			AdManager.hideWait();
		} else if (code.intValue() == Codes.CANCELED) {

		} else if (code.intValue() == Codes.PICK_FOLDER) {
			pickFolder();
		}
		adapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * Any error hides the wait indicator and cancels the pending timer before the error code is
	 * checked.
	 */
	@Override
	public void onError(int err, String msg) {
		AdManager.hideWait();
		stopExportTimer();
		// On RETRY the export timer is restarted with the wait indicator shown, and this view
		// stops receiving export results.
		if (err == Codes.RETRY) {
			startExportTimer();
			AdManager.showWait(activity);
			exportResults.unregister(activity, this);
		} else if (err == Codes.FAILED) {
		}
	}

	private SelectBar.SelectBarListener toolbarCallback = new SelectBar.SelectBarListener() {
		// Deletes the selected files on a background thread behind a loading dialog.
		@Override
		public void onDelete() {
			final DialogUtils loading = DialogUtils.loadingDialog(activity);
			loading.show();
			// Files are deleted on a new thread. UI work is posted back through host.handler, and
			// so are the changes to items and taskInfo.items, which the adapter reads.
			Thread thread = new Thread() {

				public void run() {
					// Entries to drop are gathered here and taken out of the lists later, on the
					// handler.
					final ArrayList<VideoEntry> removed = new ArrayList<VideoEntry>();
					try {
						try {
							for (int i = 0; i < items.size(); i++) {
								VideoEntry it = items.get(i);
								if (it.selected) {
									// removedBytes sums the bytes of the files this entry removes. It is
									// subtracted from taskInfo.size, which is clamped at zero.
									long removedBytes = 0;
									if (it.format.equals("M3U8")) {
										// an m3u8 entry is a folder of segment files
										File f = new File(it.path);
										if (f.exists()) {
											File[] ts = f.listFiles();
											// Each segment's length is added before it is deleted,
											// and the folder itself is deleted after its contents.
											for (int j = 0; j < ts.length; j++) {
												File t = ts[j];
												if (t.exists()) {
													removedBytes += t.length();
													t.delete();
												}
											}
											f.delete();
										}
									} else {
										File f = new File(it.path);
										// File.length returns 0 for a missing file, so an already
										// deleted file adds nothing.
										removedBytes += f.length();
										if (f.exists()) {
											if (f.delete()) {
												ViewUtils.log("delete file success");
												// The cached thumbnail has the same file name inside
												// the thumbnail folder and is removed only once the
												// video is gone.
												File t = new File(AdManager.thumbDir, f.getName());
												if (t.exists()) {
													if (t.delete()) {
														ViewUtils.log("delete thum success");
													}
												}
											}
										}
									}
									// Example: size 100 with 150 bytes removed gives -50, which
									// becomes 0.
									taskInfo.count--;
									taskInfo.size -= removedBytes;
									if (taskInfo.size < 0) {
										taskInfo.size = 0;
									}
									removed.add(it);
									// The task leaves the store right away; flush runs later on
									// the handler.
									DataStoreHolder.removeTask(it.task);
								}
							}
							// Posted after the loop: flushes the store, notifies onClose and
							// refreshes any music player.
							host.handler.post(new Runnable() {

								@Override
								public void run() {
									DataStoreHolder.flush();
									if (onClose != null) {
										onClose.onAction();
									}
									MusicPlayer player = DataStoreHolder.getPlayer();
									if (player != null) {
										player.refresh();
									}
								}

							});
						} catch (Exception e) {
							ViewUtils.log("delete error:" + e.toString());
						}
					} finally {
						// Posted from finally, so the dialog is dismissed and selection mode ends
						// even when deleting threw.
						host.handler.post(new Runnable() {

							@Override
							public void run() {
								if (onClose != null) {
									onClose.onAction();
								}
								loading.dismiss();
								// Each entry is removed from both lists so that taskInfo.items and
								// items stay the same length.
								for (VideoEntry it : removed) {
									// Recycled before removal so memoryUsed drops by the bitmap's
									// size.
									recycleBitmap(it);
									items.remove(it);
									taskInfo.items.remove(it.task);
								}
								selectionMode = false;
								selectedCount = 0;
								checkButton.set_number(0);
								checkButton.setVisibility(View.GONE);
								checkButton.setSelectAllChecked(false);
								if (exportButton != null)
									exportButton.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
							}

						});
					}
				}
			};
			thread.start();
		}

		@Override
		public void onSelectAll(boolean hasSelection) {
			for (int i = 0; i < items.size(); i++)
				items.get(i).selected = hasSelection;
			selectedCount = hasSelection ? items.size() : 0;
			checkButton.set_number(selectedCount);
			adapter.notifyDataSetChanged();
			if (hasSelection) {
				if (exportButton != null) {
					exportButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (exportButton != null) {
					exportButton.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onCancel() {
			selectionMode = false;
			selectedCount = 0;
			checkButton.setSelectAllChecked(false);
			checkButton.setVisibility(View.GONE);
			if (exportButton != null)
				exportButton.setVisibility(View.GONE);
			for (int i = 0; i < items.size(); i++)
				items.get(i).selected = false;
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Countdown dialog with 10,000 and 1,000 ms arguments; any exception while showing it is only
	 * printed.
	 */
	protected void showTip() {
		try {
			DialogUtils dlg = DialogUtils.countdownDialog(activity, activity.getResources().getString(R.string.my_download_tip), 10000, 1000, null);
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one VideoEntry per task to items without clearing it first; a null ScanResult or
	 * list adds nothing and leaves the grid as it was.
	 */
	public void setTaskInfo(ScanResult taskInfo) {
		this.taskInfo = taskInfo;
		if (taskInfo != null && taskInfo.items != null) {
			for (int i = 0; i < this.taskInfo.items.size(); i++) {
				DownloadTaskInfo itemInfo = this.taskInfo.items.get(i);
				String fmt;
				// Entries with type 8000 are labelled "M3U8". The click and delete paths test
				// for exactly this string.
				if (itemInfo.type == 8000) {
					fmt = "M3U8";
				} else {
					fmt = DownloadTask.typeName(itemInfo.subType);
				}
				// Falls back to the file name when the task has no title.
				String name = itemInfo.title;
				if (name == null)
					name = itemInfo.fileName;
				VideoEntry entry = new VideoEntry(name, itemInfo.path, fmt, FileUtils2.formatDate(itemInfo.lastModified), itemInfo.duration,
						itemInfo);
				items.add(entry);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cancels the pending first-time tip, then removes this page from the flipper.
	 */
	@Override
	public void onBackPressed() {
		delayHandler.removeCallbacks(tipTask);
		host.popView(this);
	}

	@Override
	public void onPaused() {

	}

	@Override
	public void onRemoved() {

	}

	@Override
	public void onResumed() {

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		int w = ViewUtils.dp(118);
		int h = ViewUtils.dp(118);
		imageLoader = new ImageLoader(w, h);
		detached = false;
		// With no entries there is nothing to select, so the hint is skipped.
		if (items == null || items.size() == 0)
			return;
		if (!AppSettings.getInstance().getFlag("type_item")) {
			host.handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					LinearLayout tip = new LinearLayout(activity);
					tip.setOrientation(VERTICAL);
					tip.setGravity(Gravity.RIGHT);
					float[] borderRadiusArray = new float[]{32, 32, 32, 32, 32, 32, 32, 32};
					RoundRectShape roundRectShape = new RoundRectShape(borderRadiusArray, null, null);
					ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
					Paint paint = shapeDrawable.getPaint();
					paint.setColor(0xff378d39);
					paint.setStyle(Paint.Style.FILL);
					shapeDrawable.setPadding(ViewUtils.dp(12), ViewUtils.dp(12), ViewUtils.dp(12), ViewUtils.dp(12));
					TextView tipText = ViewFactory.textView(activity, ViewUtils.wrapParams(-2, -2), activity.getResources().getString(R.string.tip_can_check), 0xffffffff, 14, null);
					tipText.setBackgroundDrawable(shapeDrawable);
					tip.addView(tipText);
					DialogUtils2.showView(tip, ViewUtils.frameParams(-2, -2, Gravity.CENTER), new ActionCallback() {
						@Override
						public void onAction() {
							// The flag is stored only when the hint's callback runs, so it can
							// appear again until then.
							AppSettings.getInstance().setFlag("type_item", true);
						}
					}).show();
				}
			}, 500);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels loads, releases every thumbnail, empties items and leaves selection mode, so a
		// later attach starts with no entries.
		super.onDetachedFromWindow();
		imageLoader.cancelAll();
		imageLoader.clearCache();
		detached = true;
		releaseBitmaps();
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View c = gridView.getChildAt(i);
			if (c instanceof GridItemView) {
				GridItemView gv = (GridItemView) c;
				gv.thumbnail.setImageBitmap(null);
			}
		}

		selectionMode = false;
		selectedCount = 0;
		checkButton.set_number(0);
		checkButton.setSelectAllChecked(false);
		checkButton.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}
	/**
	 * On a changed layout, picks the column count and sizes cells at 70% of their width: 1080 px
	 * wide in portrait at density 3 gives 1080 - 12 * 3 = 1044, 1044 / 2 = 522 px per cell, and
	 * 522 * 70 / 100 = 365 px high.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			if (getWidth() > getHeight()) {
				columnCount = 3;
				gridView.setNumColumns(3);
			} else {
				columnCount = 2;
				gridView.setNumColumns(2);
			}
			int w = getWidth() - ViewUtils.dp(4) * (columnCount + 1);
			int itemWidth = w / columnCount;
			itemHeight = itemWidth * 70 / 100;
		}

	}
}
