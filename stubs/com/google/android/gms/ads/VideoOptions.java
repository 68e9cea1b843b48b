// Stand-in for Google Mobile Ads (AdMob) VideoOptions. Placeholder ads have no video to set up.
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean muted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
