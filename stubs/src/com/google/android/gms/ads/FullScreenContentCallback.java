// Stand-in for Google Mobile Ads 20's FullScreenContentCallback (Mobile Ads 20+ is not served): what a shown
// full-screen ad reports; no ad is ever shown by the stand-in.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {}

    public void onAdImpression() {}
}
