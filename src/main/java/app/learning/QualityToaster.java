/*
 * Shows toasts about playback quality. init must run first: it stores the application context,
 * creates the quality preference and shows a one-time adaptive tip. showSwitchingToast announces
 * the chosen quality and sets a flag so the next onSpeedUpdate confirms the switch instead of
 * checking speed. Otherwise, in AUTO mode a drop in speed shows a network tip, once per instance.
 * Each new toast replaces the reference that cancelToast closes.
 */
package app.learning;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.childlock.AdaptiveTipStore;
import app.history.QualityPreference;
import com.belvodex.kktv.R;

public class QualityToaster {
    private Toast toast;
    private Context appContext;
    private Handler handler;
    private QualityPreference qualityManager;

    /**
     * Speed from the previous update; it starts at zero, so a first update with a non-negative
     * speed never counts as a drop.
     */
    private long lastSpeed = 0;
    private boolean speedWarningShown = false;
    private boolean switchingQuality = false;

    AdaptiveTipStore adaptiveSetting;

    private Runnable checkRunnable = this::runSpeedCheck;

    public QualityToaster() {
        handler = new Handler();
    }

    private void runSpeedCheck() {
        onSpeedUpdate(0, 0);
    }

    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    public void showSwitchingToast() {
        // Removes any pending speed check before marking the switch.
        handler.removeCallbacks(checkRunnable);
        switchingQuality = true;
        // Picks the message for the selected quality; any other value, including AUTO, falls back
        // to the auto message.
        int strId =
                qualityManager.getQuality() == QualityPreference.Quality.FULL_HD ?
                        R.string.switching_to_fhd :
                qualityManager.getQuality() == QualityPreference.Quality.HD ?
                        R.string.switching_to_hd :
                qualityManager.getQuality() == QualityPreference.Quality.SD ?
                        R.string.switching_to_sd :
                qualityManager.getQuality() == QualityPreference.Quality.LD ?
                        R.string.switching_to_ld :
                R.string.switching_to_auto;
        toast = Toast.makeText(appContext, strId, Toast.LENGTH_LONG);
        toast.show();
    }

    public void onSpeedUpdate(long currentBitrate, long speed) {
        // Does nothing before init has created the quality preference.
        if (qualityManager == null) {
            return;
        }

        if (switchingQuality) {
            // announce the quality that was switched to
            switchingQuality = false;

            int strId = 0;
            // For AUTO or any unlisted quality, strId stays 0 and no confirmation is shown, but
            // the switching flag is still cleared.
            if (qualityManager.getQuality() == QualityPreference.Quality.FULL_HD)
                strId = R.string.already_switched_to_fhd;
            else if (qualityManager.getQuality() == QualityPreference.Quality.HD)
                strId = R.string.already_switched_to_hd;
            else if (qualityManager.getQuality() == QualityPreference.Quality.SD)
                strId = R.string.already_switched_to_sd;
            else if (qualityManager.getQuality() == QualityPreference.Quality.LD)
                strId = R.string.already_switched_to_ld;

            if (strId != 0) {
                toast = Toast.makeText(appContext, strId, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (qualityManager.getQuality() == QualityPreference.Quality.AUTO &&
                    speed < lastSpeed) {
            // show tip if the user is in auto mode and network is degrading
            if (!speedWarningShown) {
                speedWarningShown = true;
                toast = Toast.makeText(appContext, R.string.tip_network_speed_down, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        // Stored on every path, including the switching one, so the next comparison uses this
        // speed.
        lastSpeed = speed;
    }

    public void init(Context context) {
        // The application context outlives the activity and is used for later toasts; the one-time
        // tip below uses the given context.
        appContext = context.getApplicationContext();
        adaptiveSetting = new AdaptiveTipStore(context);
        qualityManager = new QualityPreference(appContext);

        // The flag is saved before the toast, so this tip shows only while the store reports it as
        // not yet shown.
        if (!adaptiveSetting.isTipShown()) {
            adaptiveSetting.setTipShown(true);
            toast = Toast.makeText(context, R.string.tip_according_adaptive, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
