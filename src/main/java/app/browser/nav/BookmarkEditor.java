package app.browser.nav;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garralia.lionpro.primary.AdManager;

import app.settings.BookmarkStore;
import app.settings.FileItem;
import app.util.DialogUtils;
import app.util.EventBus;
import app.util.InputCallback;
import eddy.browser.lionpro.R;

/**
 * Bookmarks the current page. The page's title and URL are shown for editing, and saving stores
 * them in BookmarkStore. The saved item goes to the caller's onInput and is posted as
 * ("group_favorite", 10001), which lights the star when its URL is the page's, and as
 * ("group_main_menu", 60001), which reloads the bookmark lists. Cancel answers onError.
 */
public class BookmarkEditor extends Dialog {

    private BookmarkEditor(final Context context, String title, String url, final InputCallback<FileItem> callback) {
        super(context);
        LinearLayout card = DialogUtils.card(context);
        card.addView(DialogUtils.text(context, context.getString(R.string.bookmark_add), 18));
        final EditText titleInput = input(card, title, R.string.bookmark_name);
        final EditText urlInput = input(card, url, R.string.bookmark_url);
        LinearLayout row = DialogUtils.buttonRow(card);
        row.addView(DialogUtils.button(context, context.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        }));
        row.addView(DialogUtils.button(context, context.getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newUrl = urlInput.getText().toString().trim();
                if (newUrl.isEmpty()) {
                    return;
                }
                String newTitle = titleInput.getText().toString().trim();
                dismiss();
                FileItem item = new BookmarkStore().add(context, newTitle.isEmpty() ? newUrl : newTitle, newUrl);
                callback.onInput(item, null);
                EventBus.instance().post("group_favorite", 10001, item);
                EventBus.instance().post("group_main_menu", 60001);
            }
        }));
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onError(DialogInterface.BUTTON_NEGATIVE, null);
            }
        });
        DialogUtils.frame(this, card, Gravity.CENTER);
    }

    private EditText input(LinearLayout card, String text, int hint) {
        EditText edit = new EditText(card.getContext());
        edit.setSingleLine(true);
        edit.setTextColor(0xFFFFFFFF);
        edit.setHintTextColor(0xFF808080);
        edit.setHint(hint);
        edit.setText(text);
        card.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        return edit;
    }

    /**
     * A page already bookmarked is answered at once with its stored item; otherwise the editor
     * opens over the main activity. A page without a URL (the home page) has nothing to bookmark.
     */
    public static void findBookmark(String title, String url, InputCallback<FileItem> callback) {
        if (url == null || url.isEmpty()) {
            return;
        }
        FileItem item = new BookmarkStore().findByUrl(AdManager.mainActivity, url);
        if (item != null) {
            callback.onInput(item, null);
            return;
        }
        new BookmarkEditor(AdManager.mainActivity, title, url, callback).show();
    }
}
