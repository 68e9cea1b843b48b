package events;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Wraps a placement event listener so that its events reach it on the main thread, whatever
 * thread reports them.
 */
public class ListenerProxy {
    public static PlacementEventListener wrap(final PlacementEventListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return (PlacementEventListener) Proxy.newProxyInstance(PlacementEventListener.class.getClassLoader(),
                new Class<?>[]{PlacementEventListener.class}, (proxy, method, args) -> {
                    // equals, hashCode and toString answer for the wrapped listener at once.
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(listener, args);
                    handler.post(() -> {
                        try {
                            method.invoke(listener, args);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new RuntimeException(e);
                        }
                    });
                    return null;
                });
    }
}
