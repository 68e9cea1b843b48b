/*
 * Shows bookmarks as a five-column grid of icon-and-title cells above a native ad area, as one
 * page of a SlidingFlipper. Items come from two sources in order: entries parsed from a JSON asset
 * at AdManager.bookmarksPath, then those returned by BookmarkStore.getBookmarks. loadBookmarks
 * fills the list during construction, and reloadBookmarks clears and rebuilds it when a 60001
 * event arrives on the group_main_menu channel. Each cell stores its list index as its tag, and a
 * tap posts the item's url to the group_open_url channel. FileItem fields are reused: filePath
 * holds the name, dateText the icon asset path and sizeText the url.
 */
package app.browser.main;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralia.lionpro.primary.AcyMain;
import com.garralia.lionpro.primary.AdManager;

import eddy.browser.lionpro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.browser.nav.SelectBar;
import app.browser.nav.ThumbGridView;
import app.settings.BookmarkStore;
import app.settings.AppSettings;
import app.settings.FileItem;
import app.ui.SlidingFlipper;

import app.ads.NativeAdHolder;

import app.util.EventBus;
import app.util.ResultCallback;
import app.util.ViewFactory;
import app.util.ViewUtils;
import app.util.ActionCallback;

public class BookmarkPanel extends LinearLayout implements SlidingFlipper.FlipperPage, NativeAdHolder.NativeAdCallback
{
	private AcyMain activity;
	private FrameLayout root;
	private LinearLayout listContainer;
	private ThumbGridView grid;
	private BookmarkAdapter gridAdapter;
    private BookmarkStore bookmarkStore;
	private SlidingFlipper presenter;
    /**
     * Shared by the adapter, the click listener and both loaders; asset entries always come before
     * stored ones.
     */
    private ArrayList<FileItem> items = new ArrayList<>();
    private android.widget.FrameLayout adContainer;
	/**
	 * Read once, when initViews calls setNumColumns, so changing it afterwards does not change the
	 * grid.
	 */
	private int columns = 5;
	private float iconPadding = ViewUtils.density;
	private ResultCallback.ResultListener resultListener = new ResultCallback.ResultListener()
	{
		@Override
		public void onLoaded(String callId, String jobId, Bitmap result, Object tag)
		{
		}	
		@Override
		public void onFailed(String callId, Object tag)
		{

		}
	};
	private SelectBar.SelectBarListener selectBarListener = new SelectBar.SelectBarListener()
	{
        @Override
        public void onDelete()
        {
        }

        @Override
        public void onSelectAll(boolean selected)
        {
        }

		@Override
		public void onCancel()
		{
		}
	};
	

	
	/**
	 * The tag is the adapter position written by bind. The url in sizeText is posted with code
	 * 20002, and whoever listens on that channel opens it.
	 */
	private OnClickListener itemClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
		    Integer position = (Integer)v.getTag();
            FileItem item = items.get(position);
            EventBus.instance().post("group_open_url", 20002, item.sizeText);
		}
	};

	private OnLongClickListener itemLongClickListener = new OnLongClickListener()
	{
		public boolean onLongClick(View v)
		{
			return true;
		}
	};

	/**
	 * Reads the asset line by line and joins the lines with no separator, so line breaks vanish.
	 * On an IOException the partial text is dropped and an empty string is returned; the JSON
	 * parse that follows then fails, and only stored bookmarks are shown.
	 */
	private static String readAssetText(Context context, String assetPath)
	{
		StringBuilder sb = new StringBuilder();
		AssetManager am = context.getAssets();

		try (BufferedReader br = new BufferedReader(new InputStreamReader(am.open(assetPath))))
		{
			String next = "";
			while (null != (next = br.readLine())){
				sb.append(next);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			sb.delete(0, sb.length());
		}
		return sb.toString().trim();
	}

	/**
	 * gridAdapter must exist before loadBookmarks runs, because loading ends with
	 * notifyDataSetChanged on it. The ad container is added after the grid, so it sits below it in
	 * listContainer, and both carry weight 1.
	 */
	private void initViews()
	{
		this.setOrientation(VERTICAL);
		this.root = new FrameLayout(activity);
        this.root.setLayoutParams(ViewUtils.linearParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(this.root);
		this.listContainer = new LinearLayout(activity);
		this.listContainer.setOrientation(VERTICAL);
		this.listContainer.setLayoutParams(ViewUtils.frameMarginParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0,0, 0, 0));
		this.listContainer.setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
        this.root.addView(this.listContainer);
		this.grid = new ThumbGridView(activity);
		this.grid.setMotionEventSplittingEnabled(false);
        this.grid.setLayoutParams(ViewUtils.weightMarginParams(-1, -1, 1, 0, ViewUtils.dp(10), 0, ViewUtils.dp(8)));
        this.grid.setCacheColorHint(0);
        this.grid.setSelector(new ColorDrawable(0));
        int vspace = ViewUtils.dp(4);
        this.grid.setHorizontalSpacing(vspace);
        this.grid.setVerticalSpacing(vspace);
        this.grid.setPadding(vspace, vspace, vspace, vspace);
        this.gridAdapter = new BookmarkAdapter();
        this.grid.setAdapter(this.gridAdapter);
        this.grid.setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
		this.grid.setNumColumns(columns);

        this.listContainer.addView(this.grid);


		loadBookmarks();

        adContainer = new FrameLayout(activity);
        adContainer.setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
        LinearLayout.LayoutParams lp = ViewUtils.weightMarginParams(-1,-1,1,(int)ViewUtils.dpFloat(20.0f),(int)ViewUtils.dpFloat(10.0f),(int)ViewUtils.dpFloat(20.0f),(int)ViewUtils.dpFloat(10.0f));

        adContainer.setLayoutParams(lp);
        this.listContainer.addView(adContainer);
        // The panel passes itself as the callback, so onAdShown runs when AdManager reports the ad
        // as shown.
        AdManager.loadNativeAd(activity,adContainer,this);




	}

    @Override
    public void onAdShown(View container)
    {
     // Only announces the ad on the group_main_ui channel with code 70004; the container passed in
     // is not used.
     EventBus.instance().post("group_main_ui", 70004, 0);
    }



    /**
     * Ignores the event type and its parameters, so any delivery rebuilds the whole list.
     */
    private EventBus.UiEventListener refreshListener= new EventBus.UiEventListener()
    {
        @Override
        public void onEvent(int type, Object... param)
        {
           reloadBookmarks();
        }
    };

    /**
     * Carriage returns and tabs are stripped before parsing. Each entry needs name, image and url,
     * and if getString throws, only that entry is skipped. A JSONException on the outer object or
     * on the bookmarks array drops all asset entries, but stored bookmarks are still appended.
     */
    private void loadBookmarks(){
        // bookmarks bundled in the assets
        this.bookmarkStore = new BookmarkStore();
        String page = readAssetText(activity, AdManager.bookmarksPath).
                replaceAll("\r","").replaceAll("\t","");

        try {
            JSONObject booksJson = new JSONObject(page);
            JSONArray bookmarks = booksJson.getJSONArray("bookmarks");
            for (int i = 0; i < bookmarks.length(); i++)
            {
                JSONObject json = bookmarks.getJSONObject(i);
                try{
                    String name = json.getString("name");
                    String icon = json.getString("image");
                    String url = json.getString("url");
                    FileItem item = new FileItem();
                    item.filePath = name;
                    item.dateText = icon;
                    item.sizeText = url;
                    items.add(item);
                } catch (Exception e){

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ArrayList<FileItem> list = this.bookmarkStore.getBookmarks(getContext());
        items.addAll(list);

        this.gridAdapter.notifyDataSetChanged();
    }




    public BookmarkPanel(AcyMain activity, SlidingFlipper presenter, ActionCallback setDefActionCallback)
	{
		super(activity);
		this.activity = activity;
		this.presenter = presenter;
		this.initViews();

		// Registered for event 60001 only, for the life of the panel; nothing in this class
		// unregisters it.
		EventBus.instance().register("group_main_menu", refreshListener, 60001);

	}



    /**
     * Rows come straight from items. getItem and getItemId return placeholders, so cells find
     * their data through the position tag rather than through the adapter.
     */
    private class BookmarkAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = new BookmarkItemView(activity);
            }
            BookmarkItemView itemView = (BookmarkItemView) convertView;
            try
            {
                // If position is past the end of items, the cell shows the first item but keeps
                // the requested position as its tag; with no items at all, the method returns
                // null.
                itemView.bind(items.get(position), position);
            }
            catch (IndexOutOfBoundsException e)
            {
                if (items.size() > 0)
                {
                    itemView.bind(items.get(0), position);
                }
                else
                {
                    return null;
                }
            }

            return convertView;
        }
    }

    /**
     * A vertical cell with a 36dp icon over a single-line centered title, which sends taps to
     * itemClickListener.
     */
    private class BookmarkItemView extends LinearLayout
    {
        private FileItem item;
        private ImageView icon;
        private TextView title;

        public BookmarkItemView(Context context){
            super(context);
            this.setClickable(true);
            this.setLongClickable(true);
            this.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
            this.setOnClickListener(itemClickListener);

            this.setOrientation(VERTICAL);
            this.icon = ViewFactory.createImageView(activity,ViewUtils.linearParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(36)),null, null);
            addView(icon);
            this.title = ViewFactory.createTextView(activity, ViewUtils.weightParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 51), "", 0xFFFFFFFF, 12, null);
            title.setMaxLines(1);
            title.setGravity(Gravity.CENTER);
            title.setPadding(ViewUtils.dp(3), ViewUtils.dp(3), ViewUtils.dp(3), ViewUtils.dp(3));
            addView(title);
        }

        public void bind(FileItem item, int position){
            this.item = item;
            // Set before the icon, so a cell whose icon asset cannot be opened still has its own
            // title and tag.
            this.title.setText(this.item.filePath);
            this.setTag(position);
            // Failures to open or decode are swallowed by the catch below, so a recycled cell
            // whose new icon fails keeps the drawable it showed before.
            try {
                // An icon path ending in ".png" is opened from the assets. Any other value, or none
                // (a stored bookmark), is overwritten in the item with AdManager.defaultIconPath.
                if(item.dateText != null && item.dateText.endsWith(".png")){
                    InputStream in=activity.getAssets().open(item.dateText);
                    Drawable d = Drawable.createFromStream(in, null);
                    in.close();
                    icon.setImageDrawable(d);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    item.dateText = AdManager.defaultIconPath;
                    InputStream in=activity.getAssets().open(item.dateText);
                    Drawable d =Drawable.createFromStream(in,null);
                    in.close();
                    icon.setImageDrawable(d);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            } catch (Exception e){

            }
        }
    }

	/**
	 * GONE removes the ad area from layout instead of leaving an empty gap.
	 */
	public void setAdVisible(boolean isVisible){
        if(isVisible==true){
            this.adContainer.setVisibility(View.VISIBLE);
        }else{
            this.adContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Only ever hides: the container is set GONE when AppSettings reports a subscription, and is
     * otherwise left as it is.
     */
    public void hideAdIfAdFree(){
        if(this.adContainer != null){
            AppSettings as = AppSettings.getInstance();
            if(as.isSubscription()==true){
                this.adContainer.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Runs the same steps as loadBookmarks after clearing items, so a reload does not duplicate
     * entries, and it creates a fresh BookmarkStore each time.
     */
    public void reloadBookmarks(){
       items.clear();
        this.bookmarkStore = new BookmarkStore();
        String page = readAssetText(activity, AdManager.bookmarksPath).
                replaceAll("\r","").replaceAll("\t","");

        try {
            JSONObject booksJson = new JSONObject(page);
            JSONArray bookmarks = booksJson.getJSONArray("bookmarks");
            for (int i = 0; i < bookmarks.length(); i++)
            {
                JSONObject json = bookmarks.getJSONObject(i);
                try{
                    String name = json.getString("name");
                    String icon = json.getString("image");
                    String url = json.getString("url");
                    FileItem item = new FileItem();
                    item.filePath = name;
                    item.dateText = icon;
                    item.sizeText = url;
                    items.add(item);
                } catch (Exception e){

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ArrayList<FileItem> list = this.bookmarkStore.getBookmarks(getContext());
        items.addAll(list);
        this.gridAdapter.notifyDataSetChanged();
    }


	@Override
	public void onBackPressed()
	{
            // Hands this page to the flipper to be removed, in the same way AboutPage does.
            presenter.popView(this);
	}
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();		
	}

    /**
     * The grid is refreshed only through the event listener, so these lifecycle hooks have nothing
     * to do.
     */
    @Override
    public void onPaused() {}

    @Override
    public void onResumed() {}

    @Override
    public void onRemoved() {}


}
