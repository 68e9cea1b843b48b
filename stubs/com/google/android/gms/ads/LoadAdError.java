// Stand-in for Google Mobile Ads (AdMob) LoadAdError. The stand-ins never fail to load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
