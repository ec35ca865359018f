// Stand-in for Google Mobile Ads 20's AdManagerAdRequest (Mobile Ads 20+ is not served): a plain Ad Manager
// request; the ad loads it goes to answer "no fill".
package com.google.android.gms.ads.admanager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest() {}

    public static final class Builder {
        @NonNull
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
