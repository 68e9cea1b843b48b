package app.util;

/** Another name for the one EventBus. */
public class EventCenter {
    public static EventBus getDefault() {
        return EventBus.getInstance();
    }
}
