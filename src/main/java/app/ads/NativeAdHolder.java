package app.ads;

import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Holds the native ad on show, so it can be released when the next one replaces it.
 */
public class NativeAdHolder {
    public static NativeAd nativeAd;

    public interface NativeAdCallback {
        /**
         * @param container the view the ad was shown in
         */
        void onAdShown(View container);
    }
}
