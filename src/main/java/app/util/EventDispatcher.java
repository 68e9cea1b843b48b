package app.util;

/** Another name for the one EventBus. */
public class EventDispatcher {
    public static EventBus getDefault() {
        return EventBus.getInstance();
    }
}
