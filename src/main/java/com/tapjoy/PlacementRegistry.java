package com.tapjoy;

import com.tapjoy.internal.g1_2;

import events.ListenerProxy;
import events.ObjectMap;
import events.PlacementEventListener;

/**
 * Handles notification of callbacks and tracks the
 * set of active placements.
 */
public class PlacementRegistry {
    // set of active placements
    static ObjectMap<String, TJPlacement> placements = new ObjectMap<String, TJPlacement>();

    /**
     * Registers callbacks for listening to placement events.
     */
    public static void registerListeners() {
        g1_2 instance = g1_2.c();
        // Sets the flag only when it is not already set.
        if (!instance.c) {
            instance.c = true;
        }

        PlacementEventListener placementCallbackListener = new PlacementCallbackListener();
        // Replaces any listener set by an earlier call.
        g1_2.c().p = ListenerProxy.wrap(placementCallbackListener);
    }

    /**
     * Adds a TJPlacement to the set of active placements
     */
    public static void putPlacement(String placementName, TJPlacement placement) {
        // Guarded by the same map lock that PlacementCallbackListener takes for its lookups.
        synchronized (placements) {
            // A second placement under the same name replaces the first.
            placements.put(placementName, placement);
        }
    }
}
