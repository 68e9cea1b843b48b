package merge;

import hls.download.DownloadTask.DownloadTaskInfo;

/** One join of HLS segments for the merge service: the FFmpeg concat list, the output file and the task. */
public class MergeJob {
    public String inputPath;
    public String outputPath;
    public DownloadTaskInfo task;
}
