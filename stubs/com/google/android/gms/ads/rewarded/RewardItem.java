// Stand-in for Google Mobile Ads (AdMob) RewardItem, the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
