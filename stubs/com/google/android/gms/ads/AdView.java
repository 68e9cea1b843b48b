// Stand-in for Google Mobile Ads (AdMob) AdView, the banner. It is a plain placeholder: a grey
// strip reading "Ad", as high as its AdSize.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF555555);
        setBackgroundColor(0xFFDDDDDD);
    }

    public void setAdSize(AdSize size) {
        setMinHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** The placeholder is the ad, so there is nothing to fetch. */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }
}
