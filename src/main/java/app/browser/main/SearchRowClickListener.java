/*
 * Click handler for the searcher row: it opens the SettingsView search popup and passes a callback
 * holding this listener, so the chosen searcher's label is written into textView.
 */
package app.browser.main;

import android.view.View;
import android.widget.TextView;

class SearchRowClickListener implements View.OnClickListener {
    final SettingsView settingsView;
    final TextView textView;

    SearchRowClickListener(SettingsView settingsView, TextView textView){
        this.settingsView = settingsView;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        settingsView.showSearchDialog(new SearchSelectionCallback(this));
    }
}
