package app.browser.nav;

import android.content.Context;

import java.util.ArrayList;

import app.settings.FileItem;
import app.settings.HistoryRecorder;
import app.settings.SuggestionRepository;
import eddy.browser.lionpro.R;

/**
 * The history page of the bookmark dialog: every visited page, newest first (the address bar's
 * suggestions with no text typed). Tap opens, long press deletes, as on the favourites page.
 */
public class HistoryView extends FavoritesView {

    public HistoryView(Context context) {
        super(context);
    }

    @Override
    ArrayList<FileItem> load() {
        return new SuggestionRepository().query(getContext(), "");
    }

    @Override
    int emptyTip() {
        return R.string.tip_no_history;
    }

    @Override
    int deleteTip() {
        return R.string.tip_del_history;
    }

    @Override
    void remove(FileItem item) {
        new HistoryRecorder().remove(getContext(), item.sizeText);
    }
}
