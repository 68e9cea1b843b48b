/*
 * Tests the stores behind bookmarks and address-bar suggestions, using the application context and
 * no UI. BookmarkStore adds, finds by URL, lists and removes. HistoryRecorder writes visits that
 * SuggestionRepository later matches. Across both, FileItem carries the title in filePath and the
 * URL in sizeText; for suggestions, the thumbnail path is in dateText.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bookmarks (B7, B9) and history feeding the address-bar suggestions (B3, B15). */
@RunWith(RobolectricTestRunner.class)
public class BrowserDbTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bookmarkIsFoundByLowercasedUrlListedAndRemoved() {
        BookmarkStore store = new BookmarkStore();
        store.add(context, "Other", "https://other.org/");
        // Mixed-case URL; the lookup below uses all lower case.
        FileItem added = store.add(context, "Example", "https://Example.com/Page");

        FileItem found = new BookmarkStore().findByUrl(context, "https://example.com/page");
        assertEquals(added.id, found.id);
        assertEquals("Example", found.filePath);
        // The match is by lowercased URL, but the URL is returned as it was added.
        assertEquals("https://Example.com/Page", found.sizeText);
        ArrayList<FileItem> list = store.getBookmarks(context);
        assertEquals(2, list.size());
        // The list keeps the order of adding.
        assertEquals("Other", list.get(0).filePath);

        store.remove(context, found.id);
        assertNull(store.findByUrl(context, "https://example.com/page"));
        assertEquals(1, store.getBookmarks(context).size());
    }

    @Test
    public void recordedPagesAreSuggestedNewestFirstOncePerUrl() {
        HistoryRecorder recorder = new HistoryRecorder();
        recorder.record(context, "News", "https://news.example.com/", "/thumbs/a");
        recorder.record(context, "Weather", "https://weather.org/", "/thumbs/b");
        recorder.record(context, "Example Domain", "https://example.com/", "/thumbs/c");
        // The second visit to the news URL has a new title and thumbnail.
        recorder.record(context, "News today", "https://news.example.com/", "/thumbs/d");

        // The upper-case query matches "example" in the news URL and in "Example Domain", but not
        // the weather page.
        ArrayList<FileItem> s = new SuggestionRepository().query(context, "EXAMPLE");
        // The news URL was recorded twice but is suggested once.
        assertEquals(2, s.size());
        // The newest visit's title and thumbnail win over the older one's.
        assertEquals("News today", s.get(0).filePath);
        assertEquals("https://news.example.com/", s.get(0).sizeText);
        assertEquals("/thumbs/d", s.get(0).dateText);
        assertEquals("Example Domain", s.get(1).filePath);
        // A partial word matches.
        assertEquals("https://weather.org/", new SuggestionRepository().query(context, "weath").get(0).sizeText);
        assertTrue(new SuggestionRepository().query(context, "nothing").isEmpty());
    }
}
