// Stand-in for Facebook Audience Network's AudienceNetworkAds. No Audience Network service here:
// initializing reports success at once.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            if (listener != null)
                listener.onInitialized(new InitResult());
        }
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        public String getMessage() {
            return "Initialized";
        }
    }
}
