// Stand-in for Google Mobile Ads (AdMob) MediaContent of a native ad. It holds no video.
package com.google.android.gms.ads;

public class MediaContent {
    public VideoController getVideoController() {
        return new VideoController();
    }
}
