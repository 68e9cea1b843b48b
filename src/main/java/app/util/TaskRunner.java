package app.util;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread: at once when called there, otherwise as soon as it is free. */
public class TaskRunner {
    public static void post(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            new Handler(Looper.getMainLooper()).post(task);
    }
}
