/*
 * Shows a short-lived brightness readout. Each showBrightness call turns a 0–1 progress into a
 * whole percentage, puts it on the label and the percent bar, and restarts a one-second timer
 * posted on the label. When the timer fires, a 200 ms animator fades both views from alpha 1 to 0
 * and then calls reset, which hides them and restores full alpha. The first value after clearShown
 * is kept in the start fields, so callers call clearShown when a gesture ends to capture a new
 * starting point.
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

public class BrightnessIndicator {
    public int startBrightness;
    public String startText;
    public int currentBrightness;
    public String currentText;

    private TextView label;
    private PercentageColorView percentView;

    /**
     * Marks that the start values for the current gesture have been captured; only clearShown sets
     * it back to false.
     */
    private Boolean overlayShown = false;

    /**
     * Posted on the label so that removeCallbacks can cancel a pending fade whenever a new value
     * arrives.
     */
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
                    // Hides both views and puts alpha back to 1; without this the next show would
                    // stay fully transparent.
                    BrightnessIndicator.this.reset();
                }
            });
            animator.setDuration(200);
            animator.start();
        }
    };

    public BrightnessIndicator(TextView label, PercentageColorView percentView) {
        this.label = label;
        this.percentView = percentView;

        label.setVisibility(View.GONE);
        percentView.setPercentageColor(R.color.white_mask_4c);
    }

    public void reset() {
        // Cancels a pending fade so it cannot hide a readout shown after this reset.
        label.removeCallbacks(fadeRunnable);
        label.setVisibility(View.GONE);
        percentView.setVisibility(View.GONE);
        label.setAlpha(1.0f);
        percentView.setAlpha(1.0f);
    }

    public Boolean isVisible() {
        return label.getVisibility() == View.VISIBLE;
    }

    public void showBrightness(float progress) {
        if (label == null)
            return;

        int iconResId;
        Boolean firstShowOverlay = !overlayShown;
        if (firstShowOverlay) {
            overlayShown = true;
            // The cast truncates toward zero, e.g. progress 0.456 gives 45.
            startBrightness = (int)(progress * 100);
            startText = String.format(label.getContext().getString(R.string.player_volume), String.valueOf(startBrightness));
        }

        currentBrightness = (int)(progress * 100);
        currentText = String.format(label.getContext().getString(R.string.player_volume), String.valueOf(currentBrightness));

        label.setText(currentText);
        percentView.setVisibility(View.VISIBLE);
        percentView.setPercentage(progress);
        iconResId = R.drawable.ic_hud_bright_up;
        label.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        label.setVisibility(View.VISIBLE);
        label.removeCallbacks(fadeRunnable);
        // Each call pushes the fade back, so the readout stays up until one second after the last
        // update.
        label.postDelayed(fadeRunnable, 1000);
    }

    public void clearShown() {
        overlayShown = false;
    }
}
