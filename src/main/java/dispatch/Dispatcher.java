/*
 * Static fields that the whole process reads. init only stores the context; the other fields stay
 * at their defaults until set from outside.
 */
package dispatch;

import android.content.Context;

import queue.UiQueue;

/** Process-wide dispatch defaults, set once by Mainly.initFramework. */
public class Dispatcher {
    public enum Mode { VIEW }

    public enum Engine { AUTO }

    public static Context context;
    public static Mode mode;
    public static Engine engine;
    public static boolean logDispatch;
    public static boolean releaseThreadAfterRun;
    public static UiQueue uiQueue;

    public static void init(Context app) {
        // The application context stays valid for the life of the process, unlike an activity's.
        context = app.getApplicationContext();
    }
}
