/*
 * Builds a browser address bar as a horizontal row holding a favicon, an autocomplete text field
 * and one action button, and paints page-load progress as its own background. A single int,
 * loadingState, chooses the button: 0 no icon, 1 delete, 2 stop, 3 refresh. The focus and text
 * listeners move between these states, and the click listener maps the state to an AddressListener
 * callback. Typed text runs SuggestionFilter, which queries SuggestionRepository on the filter's
 * worker thread and publishes a list that SuggestionAdapter renders with SuggestionItemView rows.
 * set_progress feeds onDraw, which fills the bar and then sweeps the finished fill away.
 */
package app.browser.nav;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eddy.browser.lionpro.R;

import com.garralia.lionpro.primary.AdManager;
import app.util.StringEncoder;
import app.settings.FileItem;
import app.settings.SuggestionRepository;
import app.util.BitmapCache;
import app.util.ViewFactory;
import app.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;

public class AddressBar extends LinearLayout {

    /**
     * Callbacks to the host; every call site checks listener for null first, so a null listener
     * only turns the callbacks off.
     */
    public interface AddressListener {
        void onUrlSelected(String url);

        void onStopClicked();

        void onRefreshClicked();

        void onDeleteClicked();

        void onSearchSubmitted(String text);
    }

    private AddressListener listener;
    private SuggestionRepository history;
    private AutoCompleteTextView addressInput;
    private ImageView actionButton;
    private ImageView favicon;
    private Activity activity;

    /**
     * Load progress in percent: 1 to 99 draws a partial fill, 100 starts the exit sweep, and 0
     * draws only the background; onDraw sets it back to 0 when the sweep ends.
     */
    private int progress;
    private int loadingState = 0;
    private RectF bounds;
    private Paint fillPaint;
    private PorterDuffXfermode xferMode;
    /**
     * Left edge, in pixels, of the exit sweep, grown by 22 on each frame while progress is 100.
     */
    private float slideOffset;

    private BitmapCache suggestionBitmaps;
    private int accentColor = 0;
    /**
     * Rows behind the dropdown; null until a filter result arrives, and null again after an empty
     * or unfocused query, which the adapter counts as zero rows.
     */
    private ArrayList<FileItem> suggestions;
    private SuggestionAdapter suggestionAdapter;

    public AddressBar(Activity activity, AddressListener listener) {
        super(activity);
        this.history = new SuggestionRepository();
        this.loadingState = 0;
        // The listeners are created before the views below because the setup calls pass these
        // fields; creating them afterwards would register null.
        this.focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field falls back to empty, or to refreshable unless a load is
                // running. Entering it shows delete unless a load is running.
                if (!hasFocus) {
                    ViewUtils.hideKeyboard(AddressBar.this.activity, v);
                    if (AddressBar.this.addressInput.getText().toString().isEmpty()) {
                        AddressBar.this.set_loading_state(0);
                    } else if (AddressBar.this.loadingState != 2) {
                        AddressBar.this.set_loading_state(3);
                    }
                } else if (AddressBar.this.loadingState != 2) {
                    AddressBar.this.set_loading_state(1);
                }
            }
        };
        this.editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_GO is the action set with setImeOptions below. Other
                // actions return false and keep their default handling.
                if (actionId != EditorInfo.IME_ACTION_GO) {
                    return false;
                }
                String text = AddressBar.this.addressInput.getText().toString();
                // An empty field ends the action without calling the listener but still reports it
                // handled, so the keyboard does nothing further.
                if (text == null) {
                    return true;
                }
                if (text.equals("")) {
                    return true;
                }
                // A non-null result is a URL to open, otherwise the text is searched
                String url = StringEncoder.toUrl(text);
                if (url != null) {
                    if (AddressBar.this.listener != null) {
                        AddressBar.this.listener.onUrlSelected(url);
                    }
                } else if (AddressBar.this.listener != null) {
                    AddressBar.this.listener.onSearchSubmitted(text);
                }
                return true;
            }
        };
        this.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row's sizeText, which bind shows on the lower line of each row, is the
                // address passed on.
                ViewUtils.hideKeyboard(AddressBar.this.activity, AddressBar.this.addressInput);
                FileItem item = AddressBar.this.suggestions.get(position);
                if (AddressBar.this.listener != null) {
                    AddressBar.this.listener.onUrlSelected(item.sizeText);
                }
            }
        };
        this.textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This also fires for set_address, so putting in a page URL while the button shows
                // stop or refresh keeps that button; typing into a cleared field shows delete.
                if (s.toString().isEmpty()) {
                    AddressBar.this.set_loading_state(0);
                } else if (AddressBar.this.loadingState != 2 && AddressBar.this.loadingState != 3) {
                    AddressBar.this.set_loading_state(1);
                }
            }
        };
        this.actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AddressBar.this.listener == null) {
                    return;
                }
                // State 0 has no icon and so no callback.
                if (AddressBar.this.loadingState == 2) {
                    AddressBar.this.listener.onStopClicked();
                } else if (AddressBar.this.loadingState == 3) {
                    AddressBar.this.listener.onRefreshClicked();
                } else if (AddressBar.this.loadingState == 1) {
                    AddressBar.this.listener.onDeleteClicked();
                }
            }
        };
        // Holds thumbnails loaded by SuggestionItemView.bind; publishResults hands them back
        // through release.
        this.suggestionBitmaps = new BitmapCache(1, "auto");
        this.accentColor = 0;
        // Keeps one multi-touch gesture from being split between the text field and the action
        // button.
        setMotionEventSplittingEnabled(false);
        this.activity = activity;
        this.listener = listener;
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);
        // Giving the layout a background drawable, even a transparent one, makes the framework
        // call onDraw, which a LinearLayout without a background skips.
        setBackgroundColor(0);
        // setDropDownAnchor below uses this id, so the suggestion list spans the whole bar instead
        // of only the text field.
        setId(11);
        this.accentColor = this.activity.getResources().getColor(R.color.dl_title_color);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.bounds = new RectF();
        // SRC_IN keeps the progress rectangle only where the rounded shape was already drawn in
        // the layer, which gives its ends the rounded corners.
        this.xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.favicon = ViewFactory.createImageView(this.activity, ViewUtils.linearParams(ViewUtils.dpToPxInt(22.0f), ViewUtils.dpToPxInt(22.0f),
                ViewUtils.dpToPxInt(6.0f), 0, ViewUtils.dpToPxInt(6.0f), 0), null, null);
        this.favicon.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.address_web));
        addView(this.favicon);
        this.addressInput = new AutoCompleteTextView(this.activity);
        this.addressInput.setLayoutParams(ViewUtils.weightedParams(LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, 1.0f));
        this.addressInput.setFocusable(true);
        this.addressInput.setFocusableInTouchMode(true);
        // Focusing selects the whole address, so typing replaces it.
        this.addressInput.setSelectAllOnFocus(true);
        this.addressInput.setBackgroundColor(0);
        this.addressInput.setPadding(0, 0, 0, 0);
        this.addressInput.setGravity(Gravity.CENTER_VERTICAL);
        this.addressInput.setTextSize(13.0f);
        this.addressInput.setSingleLine();
        this.addressInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        this.addressInput.setOnEditorActionListener(this.editorListener);
        this.addressInput.setOnFocusChangeListener(this.focusListener);
        this.addressInput.setHintTextColor(Color.GRAY);
        this.addressInput.setHint(this.activity.getResources().getString(R.string.address_hint));
        // Turns off the keyboard's own suggestions.
        this.addressInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Filtering starts only once at least two characters are typed.
        this.addressInput.setThreshold(2);
        this.addressInput.setDropDownAnchor(11);
        this.addressInput.setOnItemClickListener(this.itemClickListener);
        this.addressInput.addTextChangedListener(this.textWatcher);
        this.suggestionAdapter = new SuggestionAdapter();
        this.addressInput.setAdapter(this.suggestionAdapter);
        addView(this.addressInput);
        this.actionButton = ViewFactory.createImageView(this.activity, ViewUtils.linearParams(ViewUtils.dpToPxInt(24.0f),
                ViewUtils.dpToPxInt(24.0f), ViewUtils.dpToPxInt(4.0f), 0, ViewUtils.dpToPxInt(4.0f), 0), null, this.actionClickListener);
        // Starts without an image; set_loading_state supplies one.
        this.actionButton.setImageDrawable(null);
        addView(this.actionButton);
    }

    public String get_address() {
        return this.addressInput.getText().toString();
    }

    public void setFavicon(Bitmap bitmap) {
        // A null bitmap brings back the default address_web drawable.
        if (bitmap == null) {
            this.favicon.setImageBitmap(null);
            this.favicon.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.address_web));
            return;
        }
        this.favicon.setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float radius = ViewUtils.dpToPxInt(4.0f);
        // Fixed background color, also drawn into the layer below as the shape that SRC_IN blends
        // against.
        this.fillPaint.setColor(-4012084);
        this.bounds.set(0.0f, 0.0f, width, height);
        canvas.drawRoundRect(this.bounds, radius, radius, this.fillPaint);
        // For progress 40 on a 500 px bar, the accent fill ends at x = 200.
        if (this.progress > 0 && this.progress < 100) {
            // Fill the rounded bar up to the current progress
            this.slideOffset = 0.0f;
            // The offscreen layer gives SRC_IN only the rounded shape to blend against, not what
            // the parent drew.
            int layer = canvas.saveLayer(0.0f, 0.0f, width, height, null, Canvas.ALL_SAVE_FLAG);
            // Destination shape for SRC_IN; the rectangle drawn next keeps only the pixels that
            // fall inside it.
            canvas.drawRoundRect(this.bounds, radius, radius, this.fillPaint);
            this.fillPaint.setColor(this.accentColor);
            this.fillPaint.setXfermode(this.xferMode);
            canvas.drawRect(0.0f, 0.0f, this.progress / 100.0f * width, height, this.fillPaint);
            // The xfermode is cleared because the same Paint draws the plain background on the
            // next frame.
            this.fillPaint.setXfermode(null);
            canvas.restoreToCount(layer);
        } else if (this.progress == 100) {
            // Sweep the finished progress out to the right
            if (this.slideOffset >= width) {
                // Sweep finished: progress 0 makes the next frame draw only the background.
                this.progress = 0;
                this.slideOffset = 0.0f;
                invalidate();
                return;
            }
            this.fillPaint.setColor(this.accentColor);
            // The left edge follows slideOffset until less than two radii of width remain, then
            // stays at width minus two radii, so the shrinking rect keeps room for both rounded
            // corners; with a 4 dp radius at density 2 that is the last 16 px.
            this.bounds.set(width - this.slideOffset < radius * 2.0f ? width - (radius * 2.0f) : this.slideOffset, 0.0f,
                    width, height);
            canvas.drawRoundRect(this.bounds, radius, radius, this.fillPaint);
            // At 22 px per frame a 440 px bar clears in 20 frames, and invalidate keeps the frames
            // coming until then.
            this.slideOffset += 22.0f;
            invalidate();
        }
    }

    /**
     * Also triggers the text watcher, which may change the button, and the filter, which ignores
     * the text unless the field has focus.
     */
    public void set_address(String text) {
        this.addressInput.setText(text);
    }

    private View.OnFocusChangeListener focusListener;

    /**
     * Only 0 to 3 change the icon; any other value is still stored, and the click listener then
     * does nothing.
     */
    public void set_loading_state(int state) {
        this.loadingState = state;
        if (state == 2) {
            this.actionButton.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.address_stop));
        } else if (state == 3) {
            this.actionButton.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.address_refresh));
        } else if (state == 1) {
            this.actionButton.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.address_del));
        } else if (state == 0) {
            this.actionButton.setImageDrawable(null);
        }
    }

    private TextView.OnEditorActionListener editorListener;

    public void set_progress(int progress) {
        // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
        this.progress = progress;
        postInvalidate();
    }

    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Reads the outer suggestions field directly, so a new list only needs notifyDataSetChanged.
     */
    private class SuggestionAdapter extends BaseAdapter implements Filterable {
        private SuggestionFilter filter;
        private Drawable defaultIcon;

        private SuggestionAdapter() {
            this.defaultIcon = AddressBar.this.activity.getResources().getDrawable(R.mipmap.address_web);
        }

        @Override
        public Filter getFilter() {
            // Created on first request and then reused for every later query.
            if (this.filter == null) {
                this.filter = new SuggestionFilter();
            }
            return this.filter;
        }

        @Override
        public int getCount() {
            if (AddressBar.this.suggestions == null) {
                return 0;
            }
            return AddressBar.this.suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return AddressBar.this.suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SuggestionItemView view;
            // Reuses a row handed back by the dropdown; bind clears its icon before filling it.
            if (convertView == null) {
                view = new SuggestionItemView(AddressBar.this.activity);
            } else {
                view = (SuggestionItemView) convertView;
            }
            view.bind(AddressBar.this.suggestions.get(position));
            return view;
        }
    }

    private class SuggestionItemView extends RelativeLayout {
        private TextView titleView;
        private TextView urlView;
        private ImageView icon;
        private FileItem item;

        public SuggestionItemView(Context context) {
            super(context);
            // Fixed 40 dp rows.
            setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPxInt(40.0f)));
            // Press highlight made from white and the accent color.
            setBackgroundDrawable(ViewUtils.pressedSelector(new ColorDrawable(Color.WHITE),
                    new ColorDrawable(AddressBar.this.accentColor)));
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                    ViewUtils.dpToPxInt(24.0f), ViewUtils.dpToPxInt(24.0f));
            iconParams.setMargins(ViewUtils.dpToPxInt(8.0f), ViewUtils.dpToPxInt(7.0f),
                    ViewUtils.dpToPxInt(6.0f), ViewUtils.dpToPxInt(6.0f));
            iconParams.addRule(ALIGN_PARENT_LEFT);
            this.icon = ViewFactory.createImageView(AddressBar.this.activity, iconParams, null, null);
            // The ids 101 and 102 are referenced by the RIGHT_OF and BELOW rules of the text
            // views, so they must stay in step.
            this.icon.setId(101);
            addView(this.icon);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(0, ViewUtils.dpToPxInt(3.0f), 0, 0);
            titleParams.addRule(RIGHT_OF, 101);
            this.titleView = ViewFactory.createTextView(AddressBar.this.activity, titleParams, null, Color.BLACK,
                    12.0f, null);
            this.titleView.setSingleLine();
            this.titleView.setEllipsize(TextUtils.TruncateAt.END);
            this.titleView.setId(102);
            addView(this.titleView);
            RelativeLayout.LayoutParams urlParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            urlParams.setMargins(0, 0, 0, 0);
            urlParams.addRule(RIGHT_OF, 101);
            urlParams.addRule(BELOW, 102);
            this.urlView = ViewFactory.createTextView(AddressBar.this.activity, urlParams, null, -13421773, 12.0f, null);
            this.urlView.setSingleLine();
            this.urlView.setEllipsize(TextUtils.TruncateAt.END);
            this.urlView.setId(103);
            addView(this.urlView);
        }

        private void bind(FileItem item) {
            this.item = item;
            // Cleared first so a reused row does not keep the previous item's picture.
            this.icon.setImageBitmap(null);
            if (this.item == null) {
                return;
            }
            this.titleView.setText(item.filePath);
            this.urlView.setText(item.sizeText);
            // A thumbnail is loaded at most once per item and kept on the item until
            // publishResults releases it.
            if (item.dateText != null && item.thumbnail == null) {
                // Takes the text after the last slash as a file name, e.g. "a/b/c.png" gives
                // "c.png"; with no slash, lastIndexOf returns -1 and the whole text is used.
                String thumbName = item.dateText.substring(item.dateText.lastIndexOf('/') + 1);
                if (thumbName == null) {
                    return;
                }
                File thumbFile = new File(AdManager.thumbDir, thumbName);
                // With no file there is no thumbnail, and the default icon is shown below.
                if (thumbFile.exists()) {
                    item.thumbnail = AddressBar.this.suggestionBitmaps.loadBitmap(thumbFile.getAbsolutePath(),
                            ViewUtils.dpToPxInt(48.0f), ViewUtils.dpToPxInt(48.0f));
                }
            }
            if (item.thumbnail != null) {
                this.icon.setImageBitmap(item.thumbnail);
            } else {
                this.icon.setImageDrawable(AddressBar.this.suggestionAdapter.defaultIcon);
            }
        }
    }

    private ImageView.OnClickListener actionClickListener;

    private class SuggestionFilter extends android.widget.Filter {
        private SuggestionFilter() {
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread; returning null makes publishResults clear the
            // list.
            if (constraint == null || constraint.length() == 0) {
                return null;
            }
            // Skips the query when the field has no focus, so text put in through set_address does
            // not open the dropdown.
            if (!AddressBar.this.addressInput.hasFocus()) {
                return null;
            }
            Filter.FilterResults results = new Filter.FilterResults();
            ArrayList<FileItem> matches = AddressBar.this.history.query(AddressBar.this.activity, constraint.toString());
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Release thumbnails of the previous suggestions before replacing them
            if (AddressBar.this.suggestions != null) {
                for (int i = 0; i < AddressBar.this.suggestions.size(); i++) {
                    FileItem item = AddressBar.this.suggestions.get(i);
                    // Only bitmaps that are not yet recycled are released; nulling the field keeps
                    // a later bind from drawing a released bitmap.
                    if (item.thumbnail != null && !item.thumbnail.isRecycled()) {
                        AddressBar.this.suggestionBitmaps.release(item.thumbnail);
                        item.thumbnail = null;
                    }
                }
            }
            if (results == null) {
                AddressBar.this.suggestions = null;
            } else {
                // performFiltering stores an ArrayList of FileItem here, which makes this cast
                // hold.
                AddressBar.this.suggestions = (ArrayList<FileItem>) results.values;
            }
            // publishResults runs on the UI thread, where the adapter may be notified.
            AddressBar.this.suggestionAdapter.notifyDataSetChanged();
        }
    }

    private TextWatcher textWatcher;
}
