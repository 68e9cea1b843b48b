// Stand-in for the Tapjoy SDK's static facade (com.tapjoy.Tapjoy, under its obfuscated name). No
// Tapjoy service here: connecting succeeds at once and registers the placement event listener, as
// the SDK does; a placement is kept in PlacementRegistry under its name.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class w_2 {
    /** connect */
    public static void a(Context context, String sdkKey, Hashtable<String, Object> flags, g_2 listener) {
        PlacementRegistry.registerListeners();
        listener.a();
    }

    /** getPlacement */
    public static TJPlacement b(String name, n_2 listener) {
        TJPlacement placement = new TJPlacement(name, listener);
        PlacementRegistry.putPlacement(name, placement);
        return placement;
    }

    /** onActivityStart */
    public static void f(Activity activity) {
    }

    /** onActivityStop */
    public static void g(Activity activity) {
    }

    /** setActivity */
    public static void h(Activity activity) {
    }

    /** sets a listener that has nothing to override */
    public static void i(j_2 listener) {
    }
}
