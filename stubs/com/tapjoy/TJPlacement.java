// Stand-in for the Tapjoy SDK's TJPlacement. Requesting content reports it ready through the
// placement event listener that PlacementRegistry registered, as the SDK does.
package com.tapjoy;

import com.tapjoy.internal.g1_2;

import events.PlacementEventListener;

public class TJPlacement {
    /** the placement's listener */
    n_2 c;
    private final String name;

    TJPlacement(String name, n_2 listener) {
        this.name = name;
        this.c = listener;
    }

    /** sets a second listener, which the stand-in never calls */
    public void n(p_2 listener) {
    }

    /** requestContent */
    public void j() {
        PlacementEventListener listener = g1_2.c().p;
        if (listener != null)
            listener.onContentReady(name);
    }
}
