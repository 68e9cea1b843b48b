package app.settings;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Address-bar suggestions from the pages HistoryRecorder stored. Runs on the filter's worker
 * thread.
 */
public class SuggestionRepository {

    /**
     * Pages whose title or URL contains the text, newest first. Items hold the title in filePath,
     * the URL in sizeText and the thumbnail path in dateText. Never null.
     */
    public ArrayList<FileItem> query(Context context, String text) {
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        String like = "%" + text + "%";
        Cursor c = BrowserDb.get(context).query("history", new String[]{"title", "url", "thumb"},
                "title LIKE ? OR url LIKE ?", new String[]{like, like}, null, null, "_id DESC");
        try {
            while (c.moveToNext()) {
                FileItem item = new FileItem();
                item.filePath = c.getString(0);
                item.sizeText = c.getString(1);
                item.dateText = c.getString(2);
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
