/*
 * Records, in a private preferences file, whether a tip has been shown, keyed by the current app
 * version name so that each new version starts as not shown.
 */
package app.childlock;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.util.AppUtils;

public class AdaptiveTipStore {


    private Context appContext;
    private SharedPreferences prefs;

    public AdaptiveTipStore(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = context.getApplicationContext().getSharedPreferences("adaptive_tip", Context.MODE_PRIVATE);
    }

    public void clear(){
        prefs.edit().clear().apply();
    }

    public boolean isTipShown() {
        return prefs.getBoolean(AppUtils.getAppVersionName(appContext), false);
    }

    public void setTipShown(boolean tipShown) {
        // Clearing first drops the flags of older versions, so the file holds at most this
        // version's flag.
        prefs.edit().clear().apply();
        prefs.edit().putBoolean(AppUtils.getAppVersionName(appContext), tipShown).apply();
    }

}
