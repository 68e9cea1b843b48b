package hls.download;

/**
 * Base of the download workers. Status codes: 5001 running, 5002 stopped (paused or failed),
 * 5003 finished, 5004 merge failed.
 */
public abstract class DownloadWorker {

    /**
     * Told of a worker's progress, errors, status changes, and of its end (all true: the task
     * is to leave the store).
     */
    public interface TaskActionListener {
        void onProgress(DownloadTask.DownloadTaskInfo task, long downloadedBytes, float speed);

        void onError(DownloadTask.DownloadTaskInfo task, int errorCode);

        void onStatusChanged(DownloadTask.DownloadTaskInfo task, int status);

        void onStopped(DownloadTask.DownloadTaskInfo task, boolean all);
    }

    protected DownloadTask.DownloadTaskInfo info;
    TaskActionListener listener;
    protected int statusCode = 5002;

    public DownloadWorker(DownloadTask.DownloadTaskInfo info) {
        this.info = info;
    }

    public abstract void start();

    public abstract void pause();

    /** Ends the worker for good; it then tells its listener onStopped(info, true). */
    public abstract void cleanup();

    /** Bytes per second. */
    public abstract int getSpeed();

    public abstract long getDownloaded();

    public int getStatus() {
        return statusCode;
    }

    public TaskActionListener getListener() {
        return listener;
    }

    public void setListener(TaskActionListener listener) {
        this.listener = listener;
    }
}
