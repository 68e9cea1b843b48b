// Stand-in for Google Mobile Ads (AdMob) InitializationStatus. It carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
