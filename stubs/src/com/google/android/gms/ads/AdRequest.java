// Stand-in for Google Mobile Ads 20's AdRequest (Mobile Ads 20+ is not served): a plain request; the ad loads it
// goes to answer "no fill".
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    protected AdRequest() {}

    public static class Builder {
        @NonNull
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
