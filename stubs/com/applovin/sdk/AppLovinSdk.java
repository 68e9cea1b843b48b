// Stand-in for the AppLovin SDK's AppLovinSdk. No AppLovin service here: initializing does nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
