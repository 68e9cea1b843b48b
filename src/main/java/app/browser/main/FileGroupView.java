/*
 * Shows the files of one ScanResult group as a page inside a SlidingFlipper, and lets the user
 * open, rename, multi-select, delete and share them. setFileGroup has to be called before the view
 * is attached, because onAttachedToWindow reads fileGroup.items without checking fileGroup for
 * null. Taps go through itemClickListener: outside select mode they open the file, and inside it
 * they toggle the item's selected flag and the shared selectedCount shown on the SelectBar. A long
 * press shows a popup menu and records the pressed row in selectedView, which the rename and check
 * entries then act on. Deletion runs on a worker thread and posts its results back through
 * presenter.handler.
 */
package app.browser.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.browser.nav.SelectBar;
import app.browser.nav.ShareTask;
import app.settings.AppSettings;
import app.settings.ScanResult;
import app.ui.SlidingFlipper;

import com.garralia.lionpro.primary.AdManager;
import com.garralia.lionpro.toys.CommonBackButton;

import eddy.browser.lionpro.R;

import hls.download.DataStoreHolder;
import hls.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;

import lion.CLActivity;
import lion.FileUtils2;

import app.util.ActionCallback;
import app.util.DialogUtils;
import app.util.DialogUtils2;
import app.util.EventBus;
import app.util.InputCallback;
import app.util.InputDialog;
import app.util.ToastUtils;
import app.util.ViewFactory;
import app.util.ViewUtils;

/**
 * Of the FlipperPage callbacks, only onBackPressed does work here: it pops this page from
 * presenter.
 */
public class FileGroupView extends LinearLayout implements SlidingFlipper.FlipperPage
{
	/**
	 * Runs on the handler thread after a delete loop ends without an exception, once the store has
	 * been flushed. It may be null.
	 */
	private ActionCallback finishCallback;
	private View.OnClickListener exportClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Both branches request the same permission with the same callback. Sharing starts at
			// once when the permission is already granted, or on Q and later, which have none.
			if (!AdManager.isQOrLater() && ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
			{
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE"))
				{
					activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new CLActivity.PermissionCallback()
					{
						@Override
						public void onResult(String[] permissions, int[] grantResults)
						{
							// Only one permission is requested, so index 0 holds its result.
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
							{
								shareSelected();
							} else
							{
								DialogUtils.create(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
							}
						}
					});
				} else
				{
					activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new CLActivity.PermissionCallback()
					{
						@Override
						public void onResult(String[] permissions, int[] grantResults)
						{
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
							{
								shareSelected();
							} else
							{
								DialogUtils.create(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
							}
						}
					});
				}

			} else
			{
				ViewUtils.log("write external storage is granted");
				shareSelected();
			}
		}
	};

	/**
	 * While true, every row shows a check icon and a tap toggles selection instead of opening the
	 * file.
	 */
	private boolean selectMode = false;
	/**
	 * Counts toggled-on items and is shown on the select bar. When untoggling brings it to zero,
	 * select mode ends.
	 */
	private int selectedCount = 0;

	private View.OnClickListener renameClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
			// The long-press listener sets selectedView before it shows the popup, so this is the
			// row whose menu entry was tapped.
			final DownloadTask.DownloadTaskInfo info = ((FileItemView) selectedView).item;
			InputDialog.create(activity, new InputCallback<String>()
			{
				@Override
				public boolean onInput(String input, String param)
				{
					// Entering the current name changes nothing. The dialog is shown with the old
					// title filled in.
					if (input.equals(info.title))
						return false;
					// The store is updated while info still holds the old name; info.title is
					// assigned only afterwards.
					DataStoreHolder.rename(info, input);
					info.title = input;
					((FileItemView) selectedView).nameLabel.setText(input);
					// Other listeners are told of the new name keyed by its id.
					EventBus.instance().post("group_update_name", 40001, info.id, input);
					return false;
				}

				@Override
				public void onError(int errCode, String param)
				{

				}
			}).setButtons(activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.cancel))
					.showWithText(activity.getResources().getString(R.string.rename), info.title, null);
		}
	};
	/**
	 * The popup menu built once in buildLayout. It is shown on a long press outside select mode.
	 */
	private DialogUtils dialog;
	private View.OnClickListener checkClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
			// Enters select mode, shows the bar and the export button (which exists only on Q or
			// later), and grows them with the shared scale animation.
			selectMode = true;
			selectBar.setVisibility(View.VISIBLE);
			selectBar.startAnimation(scaleAnimation);
			if (exportButton != null)
			{
				exportButton.setVisibility(View.VISIBLE);
				exportButton.startAnimation(scaleAnimation);
			}
			// Runs the tap handler on the long-pressed row, so it becomes the first selected item
			// and selectedCount becomes 1.
			itemClickListener.onClick(selectedView);
			// Redraws every row so each one now shows its check icon.
			adapter.notifyDataSetChanged();
		}
	};
	private LinearLayout popupMenu;
	private SelectBar.SelectBarListener selectBarListener = new SelectBar.SelectBarListener()
	{
		@Override
		public void onDelete()
		{
			// This loading dialog is dismissed in the finally post, whether or not the deletion
			// throws.
			final DialogUtils loading = DialogUtils.createLoading(activity);
			loading.show();
			// Deletes the selected files off the UI thread, then resets the selection on it
			new Thread()
			{
				@Override
				public void run()
				{
					// Collects the handled entries so the UI thread can drop them from the list in
					// a single removeAll.
					final ArrayList<DownloadTask.DownloadTaskInfo> removed = new ArrayList<>();
					try
					{
						// This runs on a worker thread and only reads fileGroup.items: the selected
						// entries are collected and taken out of it on the handler thread below, and
						// count and size are reduced to match.
						for (int i = 0; i < fileGroup.items.size(); i++)
						{
							DownloadTask.DownloadTaskInfo info = fileGroup.items.get(i);
							if (!info.selected) continue;
							File file = new File(info.path);
							// A missing file or a failed delete only skips the log line; the task
							// is still removed from the store and from the list.
							if (file.exists() && file.delete())
							{
								ViewUtils.log("delete file success");
							}
							// The thumbnail lives in AdManager.thumbDir under the item's path
							// with every '/' turned into '_'.
							file = new File(AdManager.thumbDir, info.path.replace('/', '_'));
							if (file.exists() && file.delete())
							{
								ViewUtils.log("delete thum success");
							}
							DataStoreHolder.removeTask(info);
							removed.add(info);
							fileGroup.count--;
							// Example: a group of 3 items totalling 10 MB, after deleting a 4 MB
							// item, has count 2 and size 6 MB.
							fileGroup.size -= info.size;
						}
						// Flush and finishCallback run only when the loop completes without an
						// exception.
						presenter.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								DataStoreHolder.flush();
								if (finishCallback != null) finishCallback.onAction();
							}
						});
					} catch (Exception e)
					{
						ViewUtils.log("delete error:" + e.toString());
					} finally
					{
						// Posted from finally, so the UI resets even after an exception; entries
						// handled before the failure are already in removed and leave the list.
						presenter.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								loading.dismiss();
								fileGroup.items.removeAll(removed);
								selectMode = false;
								selectedCount = 0;
								selectBar.set_number(0);
								selectBar.setVisibility(GONE);
								selectBar.setSelectAllChecked(false);
								if (exportButton != null) exportButton.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
							}
						});
					}

				}
			}.start();
		}

		@Override
		public void onSelectAll(boolean selectAll)
		{
			// Sets the flag on every item, so the count is either the list size or 0. Example: 5
			// items with all selected gives 5.
			for (int i = 0; i < fileGroup.items.size(); i++)
				fileGroup.items.get(i).selected = selectAll;
			selectedCount = selectAll ? fileGroup.items.size() : 0;
			selectBar.set_number(selectedCount);
			adapter.notifyDataSetChanged();
			// The export button, when present, follows the select-all state without animating.
			if (selectAll)
			{
				if (exportButton != null) exportButton.setVisibility(View.VISIBLE);
			} else
			{
				if (exportButton != null) exportButton.setVisibility(View.GONE);
			}
		}

		@Override
		public void onCancel()
		{
			// Leaves select mode and clears every item's selected flag.
			selectMode = false;
			selectedCount = 0;
			selectBar.setVisibility(GONE);
			selectBar.setSelectAllChecked(false);
			for (int i = 0; i < fileGroup.items.size(); i++)
			{
				DownloadTask.DownloadTaskInfo info = fileGroup.items.get(i);
				info.selected = false;
			}
			adapter.notifyDataSetChanged();
		}
	};
	private ScaleAnimation scaleAnimation;
	private CLActivity activity;
	private SlidingFlipper presenter;
	private View selectedView;
	private String title;
	private ScanResult fileGroup;
	private FileListAdapter adapter;
	/**
	 * The single click handler shared by every FileItemView row.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (selectMode)
			{
				if (v instanceof FileItemView)
				{
					FileItemView view = (FileItemView) v;
					// Flips the row's flag and adjusts the count by one in the same direction.
					view.item.selected = !view.item.selected;
					if (view.item.selected)
					{
						view.checkIcon.setBackgroundResource(R.mipmap.comm_select_2);
						selectedCount++;
					} else
					{
						view.checkIcon.setBackgroundResource(R.mipmap.comm_select_1);
						selectedCount--;
						// Untoggling the last selected item leaves select mode completely.
						// Example: with two selected, tapping both gives counts 1 and then 0, and
						// the bar hides.
						if (selectedCount == 0)
						{
							selectMode = false;
							selectBar.setSelectAllChecked(false);
							selectBar.setVisibility(GONE);
							if (exportButton != null) exportButton.setVisibility(View.GONE);
							for (int i = 0; i < fileGroup.items.size(); i++)
							{
								DownloadTask.DownloadTaskInfo info = fileGroup.items.get(i);
								info.selected = false;
							}
							adapter.notifyDataSetChanged();
						}
					}
					// Runs after every toggle, including the one that leaves select mode, which
					// sets it to 0.
					selectBar.set_number(selectedCount);
				}
			} else
			{
				if (v instanceof FileItemView)
				{
					FileItemView view = (FileItemView) v;
					File file = new File(view.item.path);
					// The file's existence is checked first; a missing file shows a toast instead
					// of calling open.
					if (file.exists())
					{
						open(view.item);
					} else
					{
						ToastUtils.show(activity, activity.getResources().getString(R.string.tip_file_not_exists2), true);
					}
				}
			}
		}
	};
	private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			// In select mode a long press cancels the whole selection instead of showing the menu.
			if (selectMode)
			{
				selectMode = false;
				selectedCount = 0;
				selectBar.setSelectAllChecked(false);
				selectBar.setVisibility(GONE);
				if (exportButton != null) exportButton.setVisibility(View.GONE);
				for (int i = 0; i < fileGroup.items.size(); i++)
				{
					DownloadTask.DownloadTaskInfo info = fileGroup.items.get(i);
					info.selected = false;
				}
				adapter.notifyDataSetChanged();
			} else
			{
				dialog.show();
				// Recorded for the rename and check listeners, which act on this row.
				selectedView = v;
			}
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	};
	private ListView listView;
	private ImageView exportButton;
	private SelectBar selectBar;

	/**
	 * Builds the whole layout at once. The data arrives later through setFileGroup.
	 */
	public FileGroupView(CLActivity activity, SlidingFlipper presenter, String title, ActionCallback finishCallback)
	{
		super(activity);
		this.activity = activity;
		this.presenter = presenter;
		this.title = title;
		this.finishCallback = finishCallback;
		buildLayout();
	}

	private void buildLayout()
	{
		setOrientation(VERTICAL);
		FrameLayout topBar = ViewFactory.frameLayout(activity, ViewUtils.sizeParams(-1, ViewUtils.dp(45)), 0, null);
		addView(topBar);
		View back = new CommonBackButton(activity, new ActionCallback()
		{
			@Override
			public void onAction()
			{
				onBackPressed();
			}
		});
		topBar.addView(back, ViewUtils.gravityParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		TextView label = ViewFactory.textView(activity, ViewUtils.gravityParams(-2, -2, Gravity.CENTER), title, 0xFFD0D0D0, 18, null);
		topBar.addView(label);

		View div = ViewFactory.divider(activity, ViewUtils.sizeParams(-1, 2), Color.DKGRAY);
		addView(div);
		FrameLayout container = new FrameLayout(activity);
		// Weight 1 lets the container take the height left below the top bar and the divider.
		container.setLayoutParams(ViewUtils.weightParams(-1, -2, 1));
		addView(container);

		ImageView emptyView = new ImageView(activity);
		emptyView.setLayoutParams(ViewUtils.gravityParams(-2, -2, Gravity.CENTER));
		emptyView.setBackgroundResource(R.mipmap.no_data);
		container.addView(emptyView);

		listView = new ListView(activity);
		listView.setLayoutParams(ViewUtils.matchParams());
		listView.setCacheColorHint(0);
		listView.setDivider(new ColorDrawable(0xFF313131));
		listView.setDividerHeight(1);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		// The no_data image shows whenever the adapter count is 0, including when fileGroup is
		// null.
		listView.setEmptyView(emptyView);
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);
		container.addView(listView);

		selectBar = new SelectBar(activity, selectBarListener);
		selectBar.setLayoutParams(ViewUtils.gravityMargins(-2, -2, Gravity.RIGHT | Gravity.BOTTOM, 0, 0,
				ViewUtils.dp(22), ViewUtils.dp(22)));
		// Hidden until select mode starts.
		selectBar.setVisibility(GONE);
		container.addView(selectBar);

		// The bar is measured here only to learn its height.
		// The export button's bottom margin adds it, so the button sits above the select bar, at
		// dp(36) plus the bar height.
		selectBar.measure(0, 0);
		int barHeight = selectBar.getMeasuredHeight();

		// The export button is created only on Q or later; on other versions exportButton stays
		// null, which is why every use checks it first.
		if (AdManager.isQOrLater())
		{
			exportButton = new ImageView(activity);
			Drawable drawable = ViewUtils.stateBackground(activity, R.mipmap.icon_export_normal, R.mipmap.icon_export_click);
			exportButton.setImageDrawable(drawable);
			exportButton.setLayoutParams(ViewUtils.gravityMargins(-2, -2, Gravity.RIGHT | Gravity.BOTTOM, 0, 0,
					ViewUtils.dp(22), ViewUtils.dp(36) + barHeight));
			exportButton.setClickable(true);
			exportButton.setOnClickListener(exportClickListener);
			exportButton.setVisibility(View.GONE);
			container.addView(exportButton);
		}

		popupMenu = ViewFactory.menuLayout(activity, null, LinearLayout.VERTICAL, 0xFF1E1E1E, null);
		popupMenu.setClickable(true);
		TextView rename = ViewFactory.textView(activity, ViewUtils.sizeParams(ViewUtils.dp(220), ViewUtils.dp(50)),
				activity.getResources().getString(R.string.rename), Color.WHITE, 15, renameClickListener);
		rename.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		rename.setPadding(ViewUtils.dp(12), 0, ViewUtils.dp(12), 0);
		popupMenu.addView(rename);
		div = ViewFactory.divider(activity, ViewUtils.sizeParams(-1, 1), 0xFF313131);
		popupMenu.addView(div);
		TextView checkedView = ViewFactory.textView(activity, ViewUtils.sizeParams(ViewUtils.dp(220), ViewUtils.dp(50)),
				activity.getResources().getString(R.string.check), Color.WHITE, 15, checkClickListener);
		checkedView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		checkedView.setPadding(ViewUtils.dp(12), 0, ViewUtils.dp(12), 0);
		popupMenu.addView(checkedView);
		// The menu is wrapped once in a reusable dialog that each long press shows again.
		dialog = DialogUtils.createFromView(activity, popupMenu);

		// Scales from 20% to full size around the view's centre over 400 ms. Both the bar and the
		// export button use it when select mode starts.
		scaleAnimation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(400);
	}

	/**
	 * Gathers the selected items whose files still exist. Example: if 3 are selected and one file
	 * is gone, 2 items are shared; if none remain, a toast is shown and nothing is shared.
	 */
	private void shareSelected()
	{
		ArrayList<ShareTask.ShareItem> items = new ArrayList<>();
		for (int i = 0; i < fileGroup.items.size(); i++)
		{
			DownloadTask.DownloadTaskInfo info = fileGroup.items.get(i);
			if (!info.selected) continue;
			File file = new File(info.path);
			if (!file.exists()) continue;
			ShareTask.ShareItem item = new ShareTask.ShareItem();
			item.path = info.path;
			item.name = info.title;
			items.add(item);
		}
		if (items.size() == 0)
		{
			ToastUtils.show(activity, activity.getResources().getString(R.string.tip_file_not_exists), true);
			return;
		}

		// The callback ends select mode and clears every item's selected flag.
		new ShareTask(activity, items, new ActionCallback()
		{
			@Override
			public void onAction()
			{
				selectMode = false;
				selectedCount = 0;
				selectBar.set_number(0);
				selectBar.setSelectAllChecked(false);
				selectBar.setVisibility(GONE);
				if (exportButton != null) exportButton.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				for (int i = 0; i < fileGroup.items.size(); i++)
				{
					DownloadTask.DownloadTaskInfo info = fileGroup.items.get(i);
					info.selected = false;
				}
			}
		}).show();
	}

	/**
	 * Stores the reference only, so selection flags and deletions change the caller's ScanResult
	 * and its items list.
	 */
	public void setFileGroup(ScanResult result)
	{
		this.fileGroup = result;
	}

	/** Opens a tapped file with the app for its type; the music, APK and GIF pages do their own. */
	protected void open(DownloadTask.DownloadTaskInfo item)
	{
		FileUtils2.openFile(activity, item.path);
	}

	@Override
	public void onBackPressed()
	{
		presenter.popView(this);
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

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Redraws with the current group each time the page is attached.
		adapter.notifyDataSetChanged();
		if (fileGroup.items != null && fileGroup.items.size() != 0)
		{
			// One-time hint that items can be selected
			if (!AppSettings.getInstance().getFlag("type_item"))
			{
				// Shown 500 ms later on the presenter's handler.
				presenter.handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						LinearLayout tip = new LinearLayout(activity);
						tip.setOrientation(LinearLayout.VERTICAL);
						tip.setGravity(Gravity.RIGHT);
						// Eight radii give x and y values for each of the four corners, all 32 px.
						RoundRectShape shape = new RoundRectShape(new float[]{32, 32, 32, 32, 32, 32, 32, 32},
								null, null);
						ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
						shapeDrawable.getPaint().setColor(0xFF378D39);
						shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
						shapeDrawable.setPadding(ViewUtils.dp(12), ViewUtils.dp(12), ViewUtils.dp(12), ViewUtils.dp(12));
						TextView label = ViewFactory.textView(activity, ViewUtils.wrapParams(-2, -2),
								activity.getResources().getString(R.string.tip_can_check), Color.WHITE, 14, null);
						label.setBackgroundDrawable(shapeDrawable);
						tip.addView(label);
						DialogUtils2.create(tip, ViewUtils.gravityParams(-2, -2, Gravity.CENTER), new ActionCallback()
						{
							@Override
							public void onAction()
							{
								AppSettings.getInstance().setFlag("type_item", true);
							}
						}).show();
					}
				}, 500);

			}
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Detaching resets select mode and clears the flags, so the next attach starts with
		// nothing selected.
		super.onDetachedFromWindow();
		selectMode = false;
		selectedCount = 0;
		selectBar.set_number(0);
		selectBar.setSelectAllChecked(false);
		selectBar.setVisibility(GONE);
		if (exportButton != null) exportButton.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		// Unlike onAttachedToWindow, this checks for a missing group or list.
		if (fileGroup != null && fileGroup.items != null)
		{
			for (int i = 0; i < fileGroup.items.size(); i++)
			{
				DownloadTask.DownloadTaskInfo info = fileGroup.items.get(i);
				info.selected = false;
			}
		}
		ViewUtils.log("on detached window");
	}

	/**
	 * A list row that the adapter reuses; bind points it at another item and refreshes its labels.
	 */
	private class FileItemView extends LinearLayout
	{

		/**
		 * Set by bind and read by the click, long-click and rename listeners.
		 */
		private DownloadTask.DownloadTaskInfo item;
		private ImageView typeIcon;
		private ImageView checkIcon;
		private TextView typeLabel;
		private TextView nameLabel;
		private TextView sizeLabel;

		public FileItemView(Context context)
		{
			super(context);
			// Transparent normally, with a tinted background for the pressed state.
			this.setBackgroundDrawable(ViewUtils.stateDrawable(new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(0x993D6F59)));
			this.setPadding(ViewUtils.dp(8), ViewUtils.dp(3), ViewUtils.dp(3), ViewUtils.dp(3));
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setClickable(true);
			setLongClickable(true);
			setOnClickListener(itemClickListener);
			setOnLongClickListener(itemLongClickListener);

			checkIcon = new ImageView(context);
			checkIcon.setLayoutParams(ViewUtils.linearMargins(ViewUtils.dp(30), ViewUtils.dp(30), 0, 0, ViewUtils.dp(8), 0));
			// Stays hidden until bind sees select mode.
			checkIcon.setVisibility(View.GONE);
			addView(checkIcon);

			typeIcon = new ImageView(context);
			typeIcon.setLayoutParams(ViewUtils.linearMargins(ViewUtils.dp(26), ViewUtils.dp(26), 0, 0, ViewUtils.dp(8), 0));
			addView(typeIcon);
			typeLabel = ViewFactory.textView(activity, ViewUtils.linearMargins(ViewUtils.dp(40), -2, 0, 0, 0, 0), "", 0xFFAAAAAA, 13, null);
			typeLabel.getPaint().setFakeBoldText(true);
			addView(typeLabel);

			// Weight 1 lets the name and size column take the width left after the icons and the
			// type label.
			LinearLayout body = ViewFactory.linearLayout(activity, ViewUtils.weightedMargins(-2, -2, 1, 0, ViewUtils.dp(4), 0, ViewUtils.dp(4)), VERTICAL, null);
			addView(body);

			nameLabel = ViewFactory.textView(activity, ViewUtils.fillParams(), "", Color.WHITE, 15, null);
			nameLabel.setSingleLine();
			nameLabel.setEllipsize(TextUtils.TruncateAt.END);
			body.addView(nameLabel);
			sizeLabel = ViewFactory.textView(activity, ViewUtils.weightParams(-2, -2, 1), "", Color.WHITE, 14, null);
			body.addView(sizeLabel);


		}

		/**
		 * Shows the check icon only in select mode, with the selected or unselected image taken
		 * from item.selected.
		 */
		public void bind(DownloadTask.DownloadTaskInfo item)
		{
			this.item = item;
			if (selectMode)
			{
				checkIcon.setVisibility(View.VISIBLE);
				if (this.item.selected)
				{
					checkIcon.setBackgroundResource(R.mipmap.comm_select_2);
				} else
				{
					checkIcon.setBackgroundResource(R.mipmap.comm_select_1);
				}
			} else
			{
				checkIcon.setVisibility(View.GONE);
			}
			// Falls back to fileName when no title has been set.
			nameLabel.setText(this.item.title == null ? this.item.fileName : this.item.title);
			// Only type values 4000 and 6000 set a type icon, using the doc and the other icon,
			// and both also show the suffix.
			if (this.item.type == 4000)
			{
				typeIcon.setBackgroundResource(R.mipmap.res_icon_doc_s);
				typeLabel.setText(item.suffix);
			} else if (this.item.type == 6000)
			{
				typeIcon.setBackgroundResource(R.mipmap.res_icon_other_s);
				typeLabel.setText(item.suffix);
			}
			// The size label is refreshed on every bind, whatever the type.
			sizeLabel.setText(FileUtils2.formatSize(this.item.size));
		}
	}

	/**
	 * Reads fileGroup.items directly. getItem returns null and getItemId returns 0.
	 */
	private class FileListAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Reports no rows until a group with a list has been set.
			if (fileGroup == null || fileGroup.items == null)
			{
				return 0;
			}
			return fileGroup.items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Only FileItemViews are ever created here, so a recycled convertView can always be
			// cast to one.
			convertView = convertView == null ? new FileItemView(activity) : convertView;
			FileItemView view = (FileItemView) convertView;
			view.bind(fileGroup.items.get(position));
			return view;
		}
	}
}
