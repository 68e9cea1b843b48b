package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The user's bookmarks, kept in the browser database. Items use filePath for the title and
 * sizeText for the URL, as the other bookmark lists do.
 */
public class BookmarkStore {

    /**
     * Stores a bookmark and returns it with its id set, so it can be removed later.
     */
    public FileItem add(Context context, String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        FileItem item = new FileItem();
        item.id = BrowserDb.get(context).insert("bookmark", null, values);
        item.filePath = title;
        item.sizeText = url;
        return item;
    }

    public void remove(Context context, long id) {
        BrowserDb.get(context).delete("bookmark", "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Oldest first. Never null.
     */
    public ArrayList<FileItem> getBookmarks(Context context) {
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        Cursor c = BrowserDb.get(context).query("bookmark", new String[]{"_id", "title", "url"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                FileItem item = new FileItem();
                item.id = c.getLong(0);
                item.filePath = c.getString(1);
                item.sizeText = c.getString(2);
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Callers pass the URL lowercased, so the match ignores case. Null when nothing matches.
     */
    public FileItem findByUrl(Context context, String url) {
        for (FileItem item : getBookmarks(context)) {
            if (url.equalsIgnoreCase(item.sizeText)) {
                return item;
            }
        }
        return null;
    }
}
