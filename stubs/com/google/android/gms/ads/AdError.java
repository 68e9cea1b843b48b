// Stand-in for Google Mobile Ads (AdMob) AdError. The stand-ins never fail, so none is made.
package com.google.android.gms.ads;

public class AdError {
}
