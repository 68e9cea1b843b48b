/*
 * Builds the storage browser screen: a header with a back button, a title and a music icon that
 * opens a player dialog; a grid of category tiles; a footer showing storage sizes; and, depending
 * on settings, an ad banner. Tiles come from the ScanResult list held by the DataStore. A listener
 * registered once in the constructor swaps in a fresh list and refreshes the grid, and it is
 * removed when the view is detached. Tapping a tile pushes that category's page onto the
 * SlidingFlipper. Each page is created on first use and reused afterwards, and it gets
 * refreshListener so it can ask the grid to redraw.
 */
package app.browser.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.nav.MusicPlayerDialog;
import app.browser.nav.StorageInfoView;
import app.browser.nav.ThumbGridView;
import app.settings.AppSettings;
import app.settings.ScanResult;
import app.ui.SlidingFlipper;
import app.util.ActionCallback;
import app.util.BackListener;
import app.util.ToastUtils;
import app.util.ViewFactory;
import app.util.ViewUtils;

import com.garralia.lionpro.primary.AdManager;
import com.garralia.lionpro.toys.CommonBackButton;

import eddy.browser.lionpro.R;

import hls.download.DataStore;
import hls.download.DataStoreHolder;

import java.util.ArrayList;

import lion.CLActivity;
import lion.FileUtils;
import lion.FileUtils2;

public class StoreView extends LinearLayout {
    private BackListener backHandler;
    private CLActivity activity;
    private SlidingFlipper pageHost;
    private FrameLayout headerBar;
    private ThumbGridView gridView;
    private GridAdapter adapter;
    /**
     * Each category page field stays null until its tile is first tapped; after that one instance
     * is reused and only re-pointed at the tapped item.
     */
    private DownloadGridView videoPage;
    private MusicListPage musicPage;
    private PictureListPage picturePage;
    private GifListPage gifPage;
    private ApkListPage apkPage;
    /**
     * Documents and other files share the FileGroupView class but keep separate instances with
     * different titles.
     */
    private FileGroupView docPage;
    private FileGroupView otherPage;
    private StorageInfoView storageInfoView;
    // Shared by both border drawables; created by whichever draws first, each sets its own width
    private Paint borderPaint;
    /**
     * playerDialog is assigned later in the constructor, but no tap can arrive before the constructor
     * returns.
     */
    private OnClickListener menuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            playerDialog.show();
        }
    };
    private MusicPlayerDialog playerDialog;

    /**
     * Children are added in order: header, divider, grid, footer, then the optional banner. The
     * grid has weight 1, so it takes the height the fixed-size bars leave.
     */
    public StoreView(CLActivity ctx, SlidingFlipper host, BackListener back) {
        super(ctx);
        this.activity = ctx;
        this.pageHost = host;
        this.backHandler = back;
        setOrientation(LinearLayout.VERTICAL);
        headerBar = ViewFactory.createFrame(ctx, ViewUtils.sizeParams(-1, ViewUtils.dp(45)), 0, null);
        addView(headerBar);
        headerBar.addView(new CommonBackButton(ctx, new ActionCallback() {
            public void onAction() {
                backHandler.onBack();
            }
        }), ViewUtils.frameParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        headerBar.addView(ViewFactory.createText(ctx, ViewUtils.frameParams(-2, -2, Gravity.CENTER), ctx.getResources().getText(R.string.store_title).toString(), 0xFFD0D0D0, 18, null));
        addView(ViewFactory.createDivider(ctx, ViewUtils.sizeParams(-1, 2), 0xFF444444));

        ImageView menu = ViewFactory.createImage(ctx, ViewUtils.frameParamsWithMargins(ViewUtils.dp(60), ViewUtils.dp(36), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, ViewUtils.dp(2), 0, 0), null, menuClickListener);
        menu.setImageDrawable(ViewUtils.selectorDrawable(ctx, R.mipmap.icon_music_click, R.mipmap.icon_music_normal));
        menu.setScaleType(ImageView.ScaleType.FIT_CENTER);
        headerBar.addView(menu);
        gridView = new ThumbGridView(ctx);
        gridView.setLayoutParams(ViewUtils.weightParams(-1, -2, 1));
        gridView.setCacheColorHint(0);
        gridView.setVerticalSpacing(0);
        gridView.setHorizontalSpacing(0);
        // A transparent selector leaves press feedback to the tiles' own border drawables.
        gridView.setSelector(new ColorDrawable(0));
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
        addView(gridView);

        LinearLayout footBar = new LinearLayout(ctx);
        footBar.setLayoutParams(ViewUtils.linearParams(-1, ViewUtils.dp(36)));
        footBar.setOrientation(LinearLayout.HORIZONTAL);
        footBar.setBackgroundColor(0xFF444444);
        footBar.setPadding(ViewUtils.dp(4), ViewUtils.dp(4), ViewUtils.dp(4), ViewUtils.dp(4));
        footBar.setGravity(Gravity.CENTER);
        addView(footBar);
        // Runs after the footer has been added, so it receives this layout as the root.
        addAdIfNeeded(this);

        storageInfoView = new StorageInfoView(activity);
        storageInfoView.setLayoutParams(ViewUtils.weightParams(-2, -1, 1));
        footBar.addView(storageInfoView);
        loadStorageSize();
        // Assigned only here, so menuClickListener must not fire before this line; no tap can
        // reach it while the constructor is still running.
        playerDialog = new MusicPlayerDialog(ctx);
        DataStore.addListener(dataListener);

        // If no store exists yet, items stays null and the adapter reports zero tiles until
        // onDataChanged delivers data.
        DataStore store = DataStoreHolder.get();
        if (store != null) {
            items = store.getResults();
        }
    }

    /**
     * The banner appears only when the storage threshold is nonzero and the run count has reached
     * it. For example, with a threshold of 3, run count 2 shows nothing and run count 3 shows the
     * banner. A threshold of 0 turns the banner off.
     */
    private void addAdIfNeeded(ViewGroup root) {
        int count = AppSettings.getInstance().getRunCount();
        if (AppSettings.getInstance().getPosStorageState() != 0 && count >= AppSettings.getInstance().getPosStorageState()) {
            int pos = AppSettings.getInstance().getNineAdsPos();
            int type = AppSettings.getInstance().getBannerType2();
            AdManager.addBannerToGroup(activity, root, pos, type, null);
        }
    }

    private void loadStorageSize() {
        // Reads only the first two entries of the returned array and passes them unchanged to the
        // storage view.
        long[] all = FileUtils.getStorageSizes(activity);
        storageInfoView.setStorage(all[0], all[1]);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops DataStore callbacks from touching this view's adapter once it leaves the window.
        DataStore.removeListener(dataListener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Columns are recomputed only when the bounds change. Wider than tall gives 4 columns; a
        // square or portrait view gives 3, because the test is strictly greater.
        if (changed) {
            if (getWidth() > getHeight()) {
                gridView.setNumColumns(4);
            } else {
                gridView.setNumColumns(3);
            }
        }
    }

    /**
     * Draws a 1px outline around the canvas clip bounds for a tile at rest.
     */
    private ColorDrawable normalBorder = new ColorDrawable() {
        public void draw(Canvas canvas) {
            if (borderPaint == null) {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(0xFF626262);
            }
            // The stroke width is set on every draw because selectedBorder uses the same Paint and
            // sets it to 2.
            borderPaint.setStrokeWidth(1.0f);
            Rect bounds = canvas.getClipBounds();
            canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, borderPaint);
        }
    };
    /**
     * Fills the clip area with a lighter grey and then strokes a 2px outline, for a tile in its
     * selected state.
     */
    private ColorDrawable selectedBorder = new ColorDrawable() {
        public void draw(Canvas canvas) {
            if (borderPaint == null) {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(0xFF626262);
            }
            borderPaint.setStrokeWidth(2.0f);
            canvas.drawColor(0xFF777777);
            Rect r = canvas.getClipBounds();
            canvas.drawRect(r.left, r.top, r.right, r.bottom, borderPaint);
        }
    };

    private DataStore.DataListener dataListener = new DataStore.DataListener() {
        public void onDataChanged() {
            // The new list and notifyDataSetChanged run together in one task on pageHost's
            // handler, so the adapter never counts a list it was not notified about.
            pageHost.handler.post(new Runnable() {

                public void run() {
                    DataStore ds = DataStoreHolder.get();
                    if (ds != null) {
                        items = ds.getResults();
                        adapter.notifyDataSetChanged();
                        ViewUtils.log("rstorage data size:" + items.size());
                    }
                }

            });
        }
        public void onError(final int error) {
            // Unlike onDataChanged, this shows the toast directly without posting to the handler.
            ToastUtils.show(activity, "error:" + error, true);
        }
    };

    /**
     * Replaced as a whole on each data change, never edited in place. Null means no store was
     * available.
     */
    private ArrayList<ScanResult> items;
    /**
     * One grid tile. The item it shows is read back by itemClickListener to decide which page to
     * open.
     */
    private class ItemView extends FrameLayout {
        private ScanResult item;
        private ImageView icon;
        private TextView nameView;
        private TextView infoView;

        public ItemView(Context ctx) {
            super(ctx);
            // The tile's background switches between normalBorder and selectedBorder.
            setBackgroundDrawable(ViewUtils.borderDrawable(normalBorder, selectedBorder));
            setClickable(true);
            setOnClickListener(itemClickListener);

            LinearLayout p = new LinearLayout(ctx);
            p.setOrientation(LinearLayout.VERTICAL);
            p.setGravity(Gravity.CENTER_HORIZONTAL);
            // A 28dp top margin and a 22dp bottom margin center the icon and text block vertically
            // inside the tile.
            p.setLayoutParams(ViewUtils.frameParamsWithMargins(-1, -1, Gravity.FILL, 0, ViewUtils.dp(28), 0, ViewUtils.dp(22)));
            addView(p);

            icon = ViewFactory.createImage(activity, ViewUtils.defaultParams(), null, null);
            p.addView(icon);
            nameView = ViewFactory.createText(activity, ViewUtils.marginParams(-2, -2, 0, ViewUtils.dp(5), 0, ViewUtils.dp(2)), "", 0xFFF1F1F1, 14, null);
            nameView.setSingleLine();
            p.addView(nameView);
            infoView = ViewFactory.createText(activity, ViewUtils.defaultParams(), "", 0xFFF1F1F1, 12, null);
            p.addView(infoView);
        }

        /**
         * Picks the icon from taskId. Ids 1 to 7 each have their own icon, and 100 reuses the
         * video icon. Any other id leaves the background as it was, so a recycled tile keeps its
         * previous icon.
         */
        public void bind(ScanResult item) {
            this.item = item;
            if (item.taskId == 1) {
                icon.setBackgroundResource(R.mipmap.res_icon_video);
            } else if (item.taskId == 2) {
                icon.setBackgroundResource(R.mipmap.res_icon_music);
            } else if (item.taskId == 3) {
                icon.setBackgroundResource(R.mipmap.res_icon_picture);
            } else if (item.taskId == 4) {
                icon.setBackgroundResource(R.mipmap.res_icon_gif);
            } else if (item.taskId == 5) {
                icon.setBackgroundResource(R.mipmap.res_icon_doc);
            } else if (item.taskId == 6) {
                icon.setBackgroundResource(R.mipmap.res_icon_apk);
            } else if (item.taskId == 7) {
                icon.setBackgroundResource(R.mipmap.res_icon_other);
            } else if (item.taskId == 100) {
                icon.setBackgroundResource(R.mipmap.res_icon_video);
            }
            nameView.setText(this.item.name);
            // An item with count 12 shows as "12 (" followed by the size FileUtils2 formats and a
            // closing parenthesis.
            infoView.setText(item.count + " (" + FileUtils2.formatSize(item.size) + ")");
        }
    }

    /**
     * Dispatches on the tapped tile's taskId for ids 1 to 7. Id 100 and any other id open nothing.
     * The item is set on the page before every push, so a reused page shows the tile just tapped.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only ItemView tiles carry an item; clicks from any other view are ignored.
            if (v instanceof ItemView) {
                ScanResult item = ((ItemView)v).item;
                if (item.taskId == 1) {
                    if (videoPage == null)
                        videoPage = new DownloadGridView(activity, pageHost, refreshListener);
                    videoPage.setTaskInfo(item);
                    pageHost.pushView(videoPage);
                } else if (item.taskId == 2) {
                    if (musicPage == null)
                        musicPage = new MusicListPage(activity, pageHost, refreshListener);
                    musicPage.setTaskInfo(item);
                    pageHost.pushView(musicPage);
                } else if (item.taskId == 3) {
                    if (picturePage == null)
                        picturePage = new PictureListPage(activity, pageHost, refreshListener);
                    picturePage.setTaskInfo(item);
                    pageHost.pushView(picturePage);
                } else if (item.taskId == 4) {
                    if (gifPage == null)
                        gifPage = new GifListPage(activity, pageHost, refreshListener);
                    gifPage.setTaskInfo(item);
                    pageHost.pushView(gifPage);
                } else if (item.taskId == 5) {
                    if (docPage == null)
                        docPage = new FileGroupView(activity, pageHost, activity.getResources().getString(R.string.store_doc), refreshListener);
                    docPage.setFileGroup(item);
                    pageHost.pushView(docPage);
                } else if (item.taskId == 6) {
                    if (apkPage == null)
                        apkPage = new ApkListPage(activity, pageHost, refreshListener);
                    apkPage.setTaskInfo(item);
                    pageHost.pushView(apkPage);
                } else if (item.taskId == 7) {
                    if (otherPage == null)
                        otherPage = new FileGroupView(activity, pageHost, activity.getResources().getString(R.string.store_other), refreshListener);
                    otherPage.setFileGroup(item);
                    pageHost.pushView(otherPage);
                }
            }
        }
    };

    /**
     * Item lookup and ids are not used: getItem returns null and getItemId returns 0, and getView
     * reads items directly.
     */
    private class GridAdapter extends BaseAdapter {
        public int getCount() {
            // A null list counts as empty, so the grid can be attached before any data arrives.
            return items == null ? 0 : items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled tiles are reused as they are and rebound on every call.
            if (convertView == null) {
                convertView = new ItemView(activity);
            }
            ((ItemView)convertView).bind(items.get(position));
            return convertView;
        }
    }

    /**
     * Handed to every category page. It only redraws tiles from the current items and does not
     * fetch a new list from the DataStore.
     */
    private ActionCallback refreshListener = new ActionCallback() {

        @Override
        public void onAction() {
            adapter.notifyDataSetChanged();
        }
    };

}
