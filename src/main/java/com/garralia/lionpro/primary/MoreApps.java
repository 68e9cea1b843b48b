package com.garralia.lionpro.primary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.settings.AppSettings;

/**
 * Lists the apps handed in the extra "list", one row per title. A tap opens that app's store page
 * (the item's url); when nothing can open it, the tap does nothing.
 */
public class MoreApps extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ArrayList<AppSettings.ListItem> items = (ArrayList<AppSettings.ListItem>) getIntent().getSerializableExtra("list");
        if (items != null) {
            for (final AppSettings.ListItem item : items) {
                TextView row = new TextView(this);
                row.setText(item.getTitle());
                row.setTextSize(18);
                row.setPadding(pad, pad, pad, pad);
                row.setOnClickListener(v -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl())));
                    } catch (Exception e) {
                        // No store app or browser can open the link.
                    }
                });
                list.addView(row);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(list);
        setContentView(scroll);
    }
}
