// Stand-in for Google Mobile Ads 20's AdError (Mobile Ads 20+ is not served): a code, a message and a domain.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, @NonNull String message, @NonNull String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @NonNull
    @Override
    public String toString() {
        return domain + " " + code + ": " + message;
    }
}
