// Stand-in for Google Mobile Ads 20's AdManagerInterstitialAdLoadCallback (Mobile Ads 20+ is not served).
package com.google.android.gms.ads.admanager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAdLoadCallback {
    public void onAdLoaded(@NonNull AdManagerInterstitialAd ad) {}

    public void onAdFailedToLoad(@NonNull LoadAdError adError) {}
}
