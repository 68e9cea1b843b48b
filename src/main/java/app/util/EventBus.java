package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The one event bus of the app: instance() returns it, so a post reaches every listener.
 * Events are delivered on the main thread to the listeners registered for that group and code;
 * a post from the main thread is delivered at once, a post from another thread is handed over.
 */
public class EventBus {
    public interface UiEventListener {
        void onEvent(int code, Object... args);
    }

    private static final EventBus bus = new EventBus();
    private final Map<String, Map<UiEventListener, Set<Integer>>> groups = new HashMap<>();

    public static EventBus instance() {
        return bus;
    }

    /** Adds codes to the ones the listener hears in the group. */
    public synchronized void register(String group, UiEventListener listener, int... codes) {
        Map<UiEventListener, Set<Integer>> listeners = groups.get(group);
        if (listeners == null) {
            listeners = new LinkedHashMap<>();
            groups.put(group, listeners);
        }
        Set<Integer> heard = listeners.get(listener);
        if (heard == null) {
            heard = new HashSet<>();
            listeners.put(listener, heard);
        }
        for (int code : codes)
            heard.add(code);
    }

    /** The listener hears nothing more of the group, not even posts still on their way. */
    public synchronized void unregister(String group, UiEventListener listener) {
        Map<UiEventListener, Set<Integer>> listeners = groups.get(group);
        if (listeners != null)
            listeners.remove(listener);
    }

    public void post(final String group, final int code, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(group, code, args);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(group, code, args);
            }
        });
    }

    private void deliver(String group, int code, Object[] args) {
        ArrayList<UiEventListener> targets = new ArrayList<>();
        synchronized (this) {
            Map<UiEventListener, Set<Integer>> listeners = groups.get(group);
            if (listeners == null)
                return;
            for (Map.Entry<UiEventListener, Set<Integer>> e : listeners.entrySet())
                if (e.getValue().contains(code))
                    targets.add(e.getKey());
        }
        for (UiEventListener l : targets)
            l.onEvent(code, args);
    }
}
