package events;

/**
 * Takes the callback that handles the actions of shown content.
 */
public interface CallbackRegistrar {
    void register(ContentActionCallback callback);
}
