// Stand-in for Google Mobile Ads (AdMob) NativeAd, under the obfuscated getter names the app
// calls. A placeholder: its headline reads "Ad" and it has no other asset.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    /** destroy() */
    public void a() {
    }

    /** advertiser */
    public String b() {
        return null;
    }

    /** body */
    public String c() {
        return null;
    }

    /** call to action */
    public String d() {
        return null;
    }

    /** headline */
    public String e() {
        return "Ad";
    }

    /** icon */
    public Image f() {
        return null;
    }

    /** media content */
    public MediaContent g() {
        return new MediaContent();
    }

    /** price */
    public String h() {
        return null;
    }

    /** star rating */
    public Double i() {
        return null;
    }

    /** store */
    public String j() {
        return null;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract static class Image {
        /** the drawable */
        public abstract Drawable a();
    }
}
