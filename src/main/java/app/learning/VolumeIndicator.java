/*
 * Shows a short-lived volume readout that works like the brightness one but times its fade through
 * a DelayHandler instead of the label. showVolume scales the volume to a percentage of max and
 * updates the label, bar and icon. It then restarts a one-second timer whose runnable fades both
 * views over 200 ms and then calls reset. The first percentage after clearShown is kept in the
 * start fields, and isShown reports whether that capture has happened.
 */
package app.learning;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.TextView;

import com.belvodex.kktv.R;
import com.belvodex.kktv.ui.custom.PercentageColorView;

import app.util.DelayHandler;

public class VolumeIndicator {
    public int startVolume = 0;
    public int currentVolume = 0;
    public String startText = "";
    public String currentText = "";

    private TextView label;
    private PercentageColorView percentView;
    /**
     * Created in the constructor from the label's context; reset and showVolume post and cancel
     * the fade through it.
     */
    private DelayHandler handler = null;

    private Boolean overlayShown = false;

    private Runnable fadeRunnable = new Runnable() {
        private void applyAlpha(ValueAnimator animation){
            label.setAlpha((float) animation.getAnimatedValue());
            percentView.setAlpha((float) animation.getAnimatedValue());
        }

        @Override
        public void run() {
            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("alpha", 1, 0));
            animator.addUpdateListener((v)->{applyAlpha(v);});
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hides both views and restores full alpha once the fade ends.
                    VolumeIndicator.this.reset();
                }
            });
            animator.setDuration(200);
            animator.start();
        }
    };

    public VolumeIndicator(TextView label, PercentageColorView percentView) {
        this.label = label;
        this.percentView = percentView;

        this.handler = new DelayHandler(label.getContext());

        label.setVisibility(View.GONE);
        percentView.setPercentageColor(R.color.white_mask_4c);
    }

    public void reset() {
        handler.removeCallbacks(fadeRunnable);
        label.setVisibility(View.GONE);
        percentView.setVisibility(View.GONE);
        label.setAlpha(1.0f);
        percentView.setAlpha(1.0f);
    }

    public boolean isShown() {
        return overlayShown;
    }

    public Boolean isVisible() {
        return label.getVisibility() == View.VISIBLE;
    }

    public void showVolume(double max, double volume) {
        if (label == null)
            return;

        int iconResId = 0;
        // E.g. a volume of 7 with a max of 15 gives 46.67, stored as 46 in the int fields. A max
        // of zero does not throw, because double division gives infinity or NaN.
        double volPercentage = volume * 100 / max;

        Boolean firstShowOverlay = !overlayShown;
        if (firstShowOverlay) {
            overlayShown = true;
            startVolume = (int)volPercentage;
            startText = String.format(label.getContext().getString(R.string.player_volume), String.valueOf(startVolume));
        }

        currentVolume = (int) volPercentage;
        currentText = String.format(label.getContext().getString(R.string.player_volume), String.valueOf(currentVolume));

        label.setText(currentText);
        percentView.setVisibility(View.VISIBLE);
        // The bar takes a 0–1 fraction, so the percentage is divided back by 100.
        percentView.setPercentage((float)volPercentage / 100);
        // The comparisons are exact: the full icon shows only at exactly 100 and the off icon only
        // at exactly 0, so 46.67 gets the half icon.
        iconResId = volPercentage == 100 ? R.drawable.ico_volume_on_36dp :
                volPercentage == 0 ? R.drawable.ico_volume_off_36dp :
                        R.drawable.ic_img_hud_volume_up_half;
        label.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        label.setVisibility(View.VISIBLE);
        handler.removeCallbacks(fadeRunnable);
        // Each call pushes the fade back, keeping the readout up until one second after the last
        // change.
        handler.postDelayed(fadeRunnable, 1000);
    }

    /**
     * Lets the next showVolume capture fresh start values.
     */
    public void clearShown() {
        overlayShown = false;
    }
}
