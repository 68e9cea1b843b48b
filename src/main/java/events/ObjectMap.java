package events;

import java.util.HashMap;

/**
 * A plain map; callers that share one lock on it themselves.
 */
public class ObjectMap<K, V> extends HashMap<K, V> {
}
