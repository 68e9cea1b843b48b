/*
 * Mutable holder for one listed file's display data and its checked and selected state; checked
 * starts false.
 */
package app.settings;

import android.graphics.Bitmap;

public class FileItem {

    /** The stored bookmark's row id. */
    public long id;
    public String name;
    public String filePath;
    public String sizeText;
    public String dateText;

    public Bitmap thumbnail;
    public boolean checked;
    public int type;
    public boolean selected;

    {
        checked = false;
    }
}
