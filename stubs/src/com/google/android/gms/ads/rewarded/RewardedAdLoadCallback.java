// Stand-in for Google Mobile Ads 20's RewardedAdLoadCallback (Mobile Ads 20+ is not served).
package com.google.android.gms.ads.rewarded;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(@NonNull RewardedAd ad) {}

    public void onAdFailedToLoad(@NonNull LoadAdError adError) {}
}
