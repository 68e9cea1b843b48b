/*
 * Runs after a searcher is chosen in the search popup. It rereads the stored searcher and writes
 * the matching label into the value TextView held by the row listener.
 */
package app.browser.main;

import android.content.res.Resources;
import android.widget.TextView;

import app.settings.AppSettings;

import app.util.ActionCallback;

import eddy.browser.lionpro.R;

class SearchSelectionCallback implements ActionCallback {

    final SearchRowClickListener rowListener;


    SearchSelectionCallback(SearchRowClickListener listener) {
        rowListener = listener;
    }


    @Override
    public void onAction() {
        int searcher = AppSettings.getInstance().getSearcher();
        SearchRowClickListener listener = rowListener;
        TextView textView = listener.textView;
        Resources resources;
        int srcId;

        // A value of 101 shows setting_search_google. Any other value, including the 102 stored by
        // the popup's second item, shows setting_search_baidu.
        if (searcher == 101) {
            resources = listener.settingsView.activity.getResources();
            srcId = R.string.setting_search_google;
        } else {
            resources = listener.settingsView.activity.getResources();
            srcId = R.string.setting_search_baidu;
        }
        textView.setText(resources.getString(srcId));
    }
}
