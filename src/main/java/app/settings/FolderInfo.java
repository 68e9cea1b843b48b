/*
 * Plain holder for a folder's path, its listed files, its expanded state and its file count.
 */
package app.settings;

import java.util.ArrayList;

public class FolderInfo {

    public String path;
    public ArrayList<FileItem> children;
    public boolean expanded;
    public int fileCount;
}
