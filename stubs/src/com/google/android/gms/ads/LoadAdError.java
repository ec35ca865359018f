// Stand-in for Google Mobile Ads 20's LoadAdError (Mobile Ads 20+ is not served): the error a failed load reports.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, @NonNull String message, @NonNull String domain) {
        super(code, message, domain);
    }
}
