// Stand-in for Google Mobile Ads (AdMob) AdListener, the banner and native-ad listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }
}
