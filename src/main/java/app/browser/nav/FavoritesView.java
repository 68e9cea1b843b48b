package app.browser.nav;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.settings.BookmarkStore;
import app.settings.FileItem;
import app.util.ConfirmCallback;
import app.util.DialogUtils;
import app.util.EventBus;
import app.util.ViewFactory;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;

/**
 * The favourites page of the bookmark dialog: the stored bookmarks, read again each time the
 * dialog shows. A tap opens the bookmark, posted as ("group_open_url", 20001), on which the
 * browser closes the dialog and loads it. A long press asks to delete it. HistoryView is the same
 * list over the visited pages.
 */
public class FavoritesView extends FrameLayout {

    private final LinearLayout list;
    private final TextView emptyText;

    public FavoritesView(Context context) {
        super(context);
        ScrollView scroll = new ScrollView(context);
        // Nothing on the page takes focus, so the header's arrowScroll turns the page instead.
        scroll.setFocusable(false);
        addView(scroll, new LayoutParams(-1, -1));
        list = ViewFactory.createLinearLayout(context, null, LinearLayout.VERTICAL, null);
        scroll.addView(list, new LayoutParams(-1, -2));
        emptyText = ViewFactory.createTextView(context, ViewUtils.frameParams(-2, -2, Gravity.CENTER),
                context.getString(emptyTip()), 0xFF808080, 15, null);
        addView(emptyText);
    }

    ArrayList<FileItem> load() {
        return new BookmarkStore().getBookmarks(getContext());
    }

    int emptyTip() {
        return R.string.tip_no_bookmark;
    }

    int deleteTip() {
        return R.string.tip_del_bookmark;
    }

    /** The star of an open page that was this bookmark goes off, and the menus reload. */
    void remove(FileItem item) {
        new BookmarkStore().remove(getContext(), item.id);
        EventBus.instance().post("group_main_menu", 60001);
        EventBus.instance().post("group_favorite", 10002);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reload();
    }

    void reload() {
        list.removeAllViews();
        ArrayList<FileItem> items = load();
        for (FileItem item : items) {
            list.addView(row(item));
            list.addView(ViewFactory.createDivider(getContext(), ViewUtils.linearParams(-1, 1), 0xFF313131));
        }
        emptyText.setVisibility(items.isEmpty() ? VISIBLE : GONE);
    }

    private View row(final FileItem item) {
        Context context = getContext();
        LinearLayout row = ViewFactory.createLinearLayout(context, ViewUtils.linearParams(-1, -2), LinearLayout.VERTICAL, new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.instance().post("group_open_url", 20001, item.sizeText);
            }
        });
        row.setPadding(ViewUtils.dp(16), ViewUtils.dp(8), ViewUtils.dp(16), ViewUtils.dp(8));
        row.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogUtils.confirm(getContext(), getContext().getString(deleteTip()), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        remove(item);
                        reload();
                    }

                    @Override
                    public void onResult(int code, String msg) {
                    }
                }).show();
                return true;
            }
        });
        String title = TextUtils.isEmpty(item.filePath) ? item.sizeText : item.filePath;
        TextView titleText = ViewFactory.createTextView(context, null, title, 0xFFFFFFFF, 15, null);
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(titleText);
        TextView urlText = ViewFactory.createTextView(context, null, item.sizeText, 0xFF909090, 12, null);
        urlText.setSingleLine();
        urlText.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(urlText);
        return row;
    }
}
