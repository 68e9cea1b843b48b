package app.browser.nav;

import android.content.Context;
import android.widget.GridView;

/** The grid of the home bookmarks, the store's categories and the video page. */
public class ThumbGridView extends GridView {
    public ThumbGridView(Context context) {
        super(context);
    }
}
