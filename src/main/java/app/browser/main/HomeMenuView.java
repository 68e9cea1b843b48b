/*
 * Builds the browser's side menu as one vertical scrolling list: fixed menu rows, a slot for an
 * optional more-apps row, a divider, then bookmark rows from a bundled JSON asset followed by
 * user-saved bookmarks. All fixed-row taps go through one shared click listener that compares the
 * tapped view with the stored row fields and forwards to the HomeMenuListener. Bookmark taps read
 * the URL stored in the view's tag and call onOpenUrl. A settings observer, registered only while
 * the view is attached to a window, toggles a small red dot on the settings row. Callers invoke
 * refreshMoreApps to add the more-apps row and refreshBookmarks to rebuild the bookmarks.
 */
package app.browser.main;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eddy.browser.lionpro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.SettingsObserver;
import app.settings.AppSettings;
import app.settings.BookmarkStore;
import app.settings.FileItem;
import app.util.EventBus;
import app.util.ViewFactory;
import app.util.ViewUtils;
import com.garralia.lionpro.primary.AdManager;

/**
 * 
 * Home menu view
 */
public class HomeMenuView extends LinearLayout
{
    /**
     * Receives every menu action; may be null, in which case each click branch does nothing.
     */
    private HomeMenuListener listener;
    
    private Context context;
    
    /**
     * Assigned only by refreshMoreApps; before that it is null, so the click handler's identity
     * test against it cannot match a real view.
     */
    private RelativeLayout moreAppsItem;
    private RelativeLayout shortcutOne;
    private RelativeLayout shortcutTwo;
    private LinearLayout homeItem;
    private LinearLayout musicItem;
    private LinearLayout wifiItem;
    private LinearLayout downloadItem;
    private LinearLayout shareItem;
    private LinearLayout feedbackItem;
    private LinearLayout settingsItem;
    private LinearLayout removeAdItem;
    
    /**
     * Holds at most one child, the more-apps row, because refreshMoreApps clears it before adding.
     */
    private LinearLayout moreAppsContainer;
    private LinearLayout listContainer;

    /**
     * 8dp dot inside the settings row; it starts INVISIBLE and only redPointListener changes it.
     */
    private View redPointView;

    /**
     * Rebuilt wholesale by refreshBookmarks: asset bookmarks first, then user bookmarks, each
     * followed by a 1dp divider.
     */
    private LinearLayout bookmarksContainer;
    private BookmarkStore bookmarkStore;

    private SettingsObserver redPointListener = new SettingsObserver()
    {
        @Override
        public void onChanged(boolean redPointShowState)
        {
            // The observer's show state is applied only when the stored setting equals 1;
            // otherwise the dot keeps whatever visibility it had.
            if(AppSettings.getInstance().getReadpoint() == 1) {
                redPointView.setVisibility(redPointShowState ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Rebuilds the bookmark rows on any event, ignoring the event id and data.
     */
    private EventBus.UiEventListener bookmarkListener = new EventBus.UiEventListener() {
        @Override
        public void onEvent(int eventId, Object... eventData) {
            refreshBookmarks();
        }
    };

    public HomeMenuView(Context context, HomeMenuListener listener)
    {
        super(context);
        this.context = context;
        this.listener = listener;
        
        // Focusable and clickable so the menu takes focus and consumes taps on its empty areas
        // instead of letting them reach views behind it.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setBackgroundColor(0xFF202020);
        
        this.setPadding(0, ViewUtils.dpToPx(6), 0, 0);
        this.setClickable(true);

        bookmarkStore = new BookmarkStore();
        
        // A ScrollView takes a single child, so every row goes into listContainer.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(ViewUtils.matchParentParams());
        this.addView(scrollView);
        
        listContainer = ViewFactory.createLinearLayout(context, ViewUtils.matchParentParams(), LinearLayout.VERTICAL, null);
        scrollView.addView(listContainer);
        // itemClickListener is declared below the constructor, but as an instance field
        // initializer it is assigned before this body runs, so each row receives a non-null
        // handler.
        homeItem = this.createMenuItem(R.mipmap.icon_home_normal, R.mipmap.icon_home_click, R.string.main_page);
        listContainer.addView(homeItem);
        musicItem = this.createMenuItem(R.mipmap.icon_music_normal, R.mipmap.icon_music_click, R.string.music_player_list);
        listContainer.addView(musicItem);
        wifiItem = this.createMenuItem(R.mipmap.icon_wifi_normal, R.mipmap.icon_wifi_click, R.string.wifi_share);
        listContainer.addView(wifiItem);
        downloadItem = this.createMenuItem(R.mipmap.icon_mydownload_normal, R.mipmap.icon_mydownload_click, R.string.store_title);
        listContainer.addView(downloadItem);
        shareItem = this.createMenuItem(R.mipmap.icon_share_normal, R.mipmap.icon_share_click, R.string.share);
        listContainer.addView(shareItem);
        feedbackItem = this.createMenuItem(R.mipmap.icon_feedback_normal, R.mipmap.icon_feedback_click, R.string.feedback);
        listContainer.addView(feedbackItem);
        settingsItem = this.createMenuItem(R.mipmap.icon_setting_normal, R.mipmap.icon_setting_click, R.string.settings);
        listContainer.addView(settingsItem);
        removeAdItem = this.createMenuItem(R.mipmap.icon_ad_normal, R.mipmap.icon_ad_click, R.string.remove_ad);
        listContainer.addView(removeAdItem);

        // Empty placeholder kept in list order between the fixed rows and the divider;
        // refreshMoreApps fills it later.
        moreAppsContainer = new LinearLayout(context);
        moreAppsContainer.setOrientation(LinearLayout.VERTICAL);
        moreAppsContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        listContainer.addView(moreAppsContainer);

        // The dot gets an id from resources, is 8dp square, and is offset with 12dp margins, one
        // of them negative, inside the settings row.
        redPointView = new View(context);
        redPointView.setId(R.id.view_red_point);
        final int widthHeight = (int) ViewUtils.dpToPxRaw(8);
        ViewGroup.LayoutParams params = ViewUtils.gravityParamsWithMargins(widthHeight, widthHeight, Gravity.LEFT, (int)ViewUtils.dpToPxRaw(12), -(int)ViewUtils.dpToPxRaw(12), 0, 0);
        redPointView.setLayoutParams(params);
        redPointView.setBackgroundResource(R.drawable.red_point);
        redPointView.setVisibility(View.INVISIBLE);
        settingsItem.addView(redPointView);

        // 6dp band separating the menu rows from the bookmarks.
        View verticalSeparator = ViewFactory.createDivider(context, new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(6)), 0xFF2C2C2C);
        listContainer.addView(verticalSeparator);

        bookmarksContainer = ViewFactory.createLinearLayout(context, ViewUtils.matchParentParams(), LinearLayout.VERTICAL, null);
        listContainer.addView(bookmarksContainer);
        addBookmarks(bookmarksContainer);
    }

    /**
     * Appends bookmark rows in two passes: entries from the JSON asset, then user bookmarks from
     * BookmarkStore. If the asset cannot be read, readAssetText returns an empty string, the
     * JSONObject constructor throws, the exception is printed and only user bookmarks are added.
     */
    private void addBookmarks(ViewGroup container) {
        String data = readAssetText(context,AdManager.bookmarksPath);
        // Carriage returns and tabs are removed before parsing; readAssetText has already joined
        // the lines with no separator.
        data = data.replaceAll("\r","").replaceAll("\t","");
        try {
            JSONObject json = new JSONObject(data);
            JSONArray bookmarks = json.getJSONArray("bookmarks");
            for(int i = 0; i < bookmarks.length(); i++) {
                JSONObject obj = bookmarks.getJSONObject(i);
                // Each entry needs name, image and url strings; an entry missing one, or whose row
                // fails to build, is skipped on its own while the rest still load.
                try {
                    container.addView(createBookmarkItem(obj.getString("name"),obj.getString("image"),obj.getString("url")));
                    View verticalSeparator = ViewFactory.createDivider(context, new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1)), 0xFF2C2C2C);
                    container.addView(verticalSeparator);
                } catch (Exception e) {
                    // Skip entries that cannot be shown.
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Custom bookmarks
        ArrayList<FileItem> files = bookmarkStore.getBookmarks(getContext());
        // filePath is passed as the row title and sizeText as the URL stored in the tags; every
        // user bookmark shows the default icon.
        if (files != null && !files.isEmpty()) {
            for (FileItem b : files) {
                container.addView(createBookmarkItem(b.filePath, AdManager.defaultIconPath, b.sizeText));
                View verticalSeparator = ViewFactory.createDivider(context, new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1)), 0xFF2C2C2C);
                container.addView(verticalSeparator);
            }
        }
    }

    /**
     * Returns the asset's lines concatenated with no line breaks, trimmed at both ends; for lines
     * "{" and "}" the result is "{}". On any IOException, while opening or reading, partial
     * content is discarded and an empty string is returned.
     */
    public static String readAssetText(Context context, String assetsPath) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(assetsPath)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            stringBuilder.delete(0, stringBuilder.length());
        }
        return stringBuilder.toString().trim();
    }

    /**
     * Builds the more-apps row as a 40dp RelativeLayout wired to itemClickListener; passing -1 for
     * the image or text resource omits that part.
     */
    private RelativeLayout createMoreAppsItem(int imageResIdNormal, int imageResIdClick, int contentResId)
    {
        // main layout
        RelativeLayout layout = ViewFactory.createRelativeLayout(context, ViewUtils.listItemParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(40)), 0, itemClickListener);
        // An empty TextView in the ad-attribution theme is added before the icon and label.
        TextView withNoBg = new TextView(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.AppTheme_AdAttribution));
        layout.addView(withNoBg);
        // image view
        if(imageResIdNormal != -1)
        {
            RelativeLayout.LayoutParams params = ViewUtils.relativeParamsWithMargins(ViewUtils.dpToPx(28), ViewUtils.dpToPx(28), ViewUtils.dpToPx(18), 0 , 0, 0);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            ImageView imageView = ViewFactory.createImageView(context, params, null, null);
            // The fixed id 200 lets the label below be positioned RIGHT_OF the icon.
            imageView.setId(200);
            imageView.setImageDrawable(ViewUtils.pressedSelector(context, imageResIdNormal, imageResIdClick));
            imageView.setTouchDelegate(layout.getTouchDelegate());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(imageView);
        }
        // text view
        if(contentResId != -1)
        {
            RelativeLayout.LayoutParams params = ViewUtils.relativeParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(22), 0, 0, 0);
            params.addRule(RelativeLayout.RIGHT_OF, 200);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            TextView textView = ViewFactory.createTextView(context, params, context.getResources().getString(contentResId), 0xffffffff, 15, null);
            layout.addView(textView);
        }
        return layout;
    }

    /**
     * Builds one bookmark row; the URL becomes the tag of the row, icon and label so
     * bookmarkClickListener can read it from whichever view gets the click. The icon is decoded
     * from the asset named by imageName; if that asset cannot be opened, the row has no icon.
     */
    private LinearLayout createBookmarkItem(String title, String imageName, String url) {

        // main layout
        LinearLayout layout = ViewFactory.createLinearLayout(context, ViewUtils.listItemParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),LinearLayout.HORIZONTAL,
                bookmarkClickListener);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        AssetManager am = context.getAssets();

        // image view
        if(imageName != null)
        {
            try {
                InputStream is = am.open(imageName);
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                LinearLayout.LayoutParams params = ViewUtils.linearParamsWithMargins(ViewUtils.dpToPx(28), ViewUtils.dpToPx(28), ViewUtils.dpToPx(28), 0, 0, 0);
                ImageView imageView = ViewFactory.createImageView(context,params, null, null);
                // These margins replace the 28dp left margin passed above: 10dp left, 5dp top and
                // bottom.
                params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                params.setMargins(ViewUtils.dpToPx(10),ViewUtils.dpToPx(5),0,ViewUtils.dpToPx(5));
                imageView.setImageBitmap(bm);
                imageView.setTouchDelegate(layout.getTouchDelegate());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layout.addView(imageView);
                imageView.setTag(url);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // text view
        if(url != null)
        {
            // The label is added only when url is non-null, although it displays title.
            TextView textView = ViewFactory.createTextView(context, ViewUtils.linearParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(10), 0, 0, 0), title, 0xffffffff, 15, null);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
            // Replaces the 10dp left margin with a 10dp right margin; single-line mode keeps a
            // long title to one row.
            params.setMargins(0,0,ViewUtils.dpToPx(10),0);
            textView.setLayoutParams(params);
            textView.setSingleLine();
            textView.setTouchDelegate(layout.getTouchDelegate());
            layout.addView(textView);
            textView.setTag(url);
        }
        layout.setTag(url);
        return layout;
    }

    /**
     * Builds a 40dp menu row: a 28dp icon with a normal/pressed selector 18dp from the left, then
     * a white size-15 label 22dp further; -1 omits either part.
     */
    private LinearLayout createMenuItem(int imageResIdNormal, int imageResIdClick, int contentResId)
    {
        // main layout
        LinearLayout layout = ViewFactory.createLinearLayout(context, ViewUtils.listItemParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(40)),LinearLayout.HORIZONTAL, itemClickListener);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // image view
        if(imageResIdNormal != -1)
        {
            LinearLayout.LayoutParams params = ViewUtils.linearParamsWithMargins(ViewUtils.dpToPx(28), ViewUtils.dpToPx(28), ViewUtils.dpToPx(18), 0, 0, 0);
            ImageView imageView = ViewFactory.createImageView(context, params, null, null);
            imageView.setImageDrawable(ViewUtils.pressedSelector(context, imageResIdNormal, imageResIdClick));
            imageView.setTouchDelegate(layout.getTouchDelegate());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(imageView);
        }
        // text view
        if(contentResId != -1)
        {
            TextView textView = ViewFactory.createTextView(context, ViewUtils.linearParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(22), 0, 0, 0), context.getResources().getString(contentResId), 0xffffffff, 15, null);
            layout.addView(textView);
        }
        return layout;
    }
    
    /**
     * 
     * Handles item click event.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Dispatches by object identity against the row fields, so only the exact row views
            // built here match; a view matching no field does nothing.
            if(view == homeItem) {
                if(listener != null) {
                    listener.onHome();
                }
            }
            else if(view == musicItem) {
                if(listener != null) {
                    listener.onMusicList();
                }
            }
            else if(view == wifiItem) {
                if(listener != null) {
                    listener.onWifiShare();
                }
            }
            else if(view == downloadItem) {
                if(listener != null) {
                    listener.onDownloads();
                }
            }
            else if(view == settingsItem) {
                if(listener != null) {
                    listener.onSettings();
                }
            }
            else if(view == shareItem) {
                if(listener != null) {
                    listener.onShare();
                }
            }
            else if(view == feedbackItem) {
                if(listener != null) {
                    listener.onFeedback();
                }
            }
            else if(view == shortcutOne) {
                if(listener != null) {
                    listener.onShortcut(1);
                }
            }
            else if(view == shortcutTwo) {
                if(listener != null) {
                    listener.onShortcut(2);
                }
            }
            else if(view == moreAppsItem) {
                // The entry list was attached as the tag by refreshMoreApps, so it reflects the
                // settings at the last refresh, not at click time.
                ArrayList<AppSettings.ListItem> items = (ArrayList<AppSettings.ListItem>) moreAppsItem.getTag();
                if(listener != null) {
                    listener.onMoreApps(items);
                }
            }
            else if(view == removeAdItem) {
                if(listener != null) {
                    listener.onRemoveAd();
                }
            }
        }
    };


    private View.OnClickListener bookmarkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            // Null or empty tags are ignored, so rows without a URL do nothing when tapped.
            if(url != null && !url.isEmpty()) {
                if(listener != null) {
                    listener.onOpenUrl(url);
                }
            }
        }
    };

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registered on attach and unregistered on detach, so the dot receives updates only while
        // the view is in a window.
        redPointListener.register(context);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        redPointListener.unregister();
    }

    /**
     * Adds the more-apps row only when the run count exceeds the threshold, the feature is
     * enabled, the run time exceeds the server value and the entry list is non-empty. With a
     * threshold of 3, a fourth launch passes the count test. When any test fails, a row from an
     * earlier call stays in place.
     */
    public void refreshMoreApps() {
        int launches = AppSettings.getInstance().getRunCount();
        long time = AppSettings.getInstance().getRunTime();
        if(launches > AppSettings.getInstance().getMoreAppsLaunchThreshold() && AppSettings.getInstance().isMoreAppsEnabled() && time > AppSettings.getInstance().getServerRunTime()) {
            ArrayList<AppSettings.ListItem> items = AppSettings.getInstance().getEntries();
            if(items != null && items.size() > 0) {
                moreAppsContainer.removeAllViews();
                moreAppsItem = this.createMoreAppsItem(R.mipmap.icon_moreapps_normal, R.mipmap.icon_moreapps_click, R.string.str_more_apps);
                moreAppsItem.setTag(items);
                moreAppsContainer.addView(moreAppsItem);
            }
        }
    }

    /**
     * Same effect as tapping the home row.
     */
    public void openHome() {
        if(listener != null) {
            listener.onHome();
        }
    }

    public void refreshBookmarks() {
        // Clearing first keeps repeated refreshes from duplicating rows; the asset is re-read on
        // each call.
        bookmarksContainer.removeAllViews();
        addBookmarks(bookmarksContainer);
    }

    /**
     * 
     * Home menu listener.
     */
    public interface HomeMenuListener
    {
        /**
         * Open home page.
         */
        public void onHome();
        
        /**
         * Send feedback.
         */
        public void onFeedback();
        
        /**
         * Go to application settings page.
         */
        public void onSettings();
        
        /**
         * Open url.
         */
        public void onOpenUrl(String url);
        
        /**
         * Share.
         */
        public void onShare();
        
        /**
         * Open the shortcut with the given index.
         */
        public void onShortcut(int index);
        
        /**
         * Go Wifi share.
         */
        public void onWifiShare();
        
        /**
         * Open download page.
         */
        public void onDownloads();
        
        /**
         * Show more applications.
         */
        public void onMoreApps(ArrayList<AppSettings.ListItem> items);
        
        /**
         * Remove ad.
         */
        public void onRemoveAd();
        
        /**
         * Go to music player list.
         */
        public void onMusicList();
    }
}
