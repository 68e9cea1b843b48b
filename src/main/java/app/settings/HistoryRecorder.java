package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Records each visited page in the browser database, where SuggestionRepository finds it.
 */
public class HistoryRecorder {

    /**
     * thumbPath is where the page's icon is saved. A URL visited again keeps one entry, with the
     * newest title and thumbnail.
     */
    public void record(Context context, String title, String url, String thumbPath) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("thumb", thumbPath);
        BrowserDb.get(context).insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Forgets a visited page (the history list's delete). */
    public void remove(Context context, String url) {
        BrowserDb.get(context).delete("history", "url=?", new String[]{url});
    }
}
