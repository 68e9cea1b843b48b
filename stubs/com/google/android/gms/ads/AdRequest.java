// Stand-in for Google Mobile Ads (AdMob) AdRequest. No ad server here: a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
