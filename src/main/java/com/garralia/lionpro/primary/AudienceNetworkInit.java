/*
 * Starts the Audience Network SDK with a fresh instance of this class as its init listener, and
 * logs the message from the initialization result when it arrives.
 */
package com.garralia.lionpro.primary;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;

public class AudienceNetworkInit
        implements AudienceNetworkAds.InitListener {
    static void initAudienceNetwork(Context context) {
        AudienceNetworkAds.buildInitSettings(context)
                .withInitListener(new AudienceNetworkInit())
                .initialize();
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        Log.d("FBAudienceNetwork", result.getMessage());
    }
}
