// Stand-in for a Tapjoy SDK internal (obfuscated name): the single holder of the placement event
// listener and its "registered" flag.
package com.tapjoy.internal;

import events.PlacementEventListener;

public class g1_2 {
    private static final g1_2 instance = new g1_2();
    public boolean c;
    public PlacementEventListener p;

    public static g1_2 c() {
        return instance;
    }
}
