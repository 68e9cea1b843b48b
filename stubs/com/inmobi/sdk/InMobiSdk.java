// Stand-in for the InMobi SDK's InMobiSdk. No InMobi service here: initializing does nothing.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    public static void init(Context context, String accountId, JSONObject consent) {
    }
}
