package app.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database behind BookmarkStore, HistoryRecorder and SuggestionRepository, so a page
 * recorded by one is read by the others. One helper serves every thread.
 */
class BrowserDb extends SQLiteOpenHelper {

    private static BrowserDb instance;
    private final Context app;

    private BrowserDb(Context app) {
        super(app, "browser.db", null, 1);
        this.app = app;
    }

    /**
     * The helper belongs to the application; another application (each test has its own) gets
     * a new one.
     */
    static synchronized SQLiteDatabase get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new BrowserDb(app);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
        // One row per URL: a later visit replaces it with a new, higher _id, so _id orders by recency.
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT UNIQUE, thumb TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
