// Stand-in for Google Mobile Ads (AdMob) MediaView: a plain light-blue placeholder area.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBBDDEE);
    }
}
