// Stand-in for Flurry Analytics' FlurryAgent (obfuscated names). No analytics service here: the
// builder reports the session started and nothing is recorded.
package com.flurry.android;

import android.content.Context;

public class f_2 {
    /** onEndSession */
    public static void h(Context context) {
    }

    /** onStartSession */
    public static void k(Context context) {
    }

    /** logEvent */
    public static void g(String event) {
    }

    /** FlurryAgent.Builder */
    public static class a_2 {
        private g_2 listener;

        /** withLogEnabled */
        public a_2 c(boolean enabled) {
            return this;
        }

        /** withListener */
        public a_2 b(g_2 listener) {
            this.listener = listener;
            return this;
        }

        /** build: starts the session */
        public void a(Context context, String apiKey) {
            if (listener != null)
                listener.a();
        }
    }
}
