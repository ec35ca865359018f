// Stand-in for Google Mobile Ads 20's RewardItem (Mobile Ads 20+ is not served): the reward a rewarded ad gives;
// the app reads nothing of it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}
