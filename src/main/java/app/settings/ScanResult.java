package app.settings;

import java.io.File;
import java.util.ArrayList;

import hls.download.DownloadTask;

/**
 * Plain holder that groups files and download task entries under a name and a task id, with count
 * and size fields.
 */
public class ScanResult {

    public String name;
    public int taskId;
    public int count;
    public ArrayList<File> files;
    public ArrayList<DownloadTask.DownloadTaskInfo> items;
    public long size;
}
