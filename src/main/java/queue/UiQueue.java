package queue;

/** The queue Mainly hands to Dispatcher.uiQueue. */
public class UiQueue {
}
