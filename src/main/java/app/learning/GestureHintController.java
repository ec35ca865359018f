/*
 * Shows at most one gesture tutorial hint per controller instance. showHint reads the stored
 * tutorial step, reveals the matching hint view, advances the stored step and sets hintShown. Any
 * playback state other than PAUSED hides both hints, and so does hideHints.
 */
package app.learning;

import android.view.View;

import settings.AppSettings;
import settings.GestureHintType;
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer;
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer;

public class GestureHintController {

    private boolean hintShown = false; // whether a hint has already been shown
    private View doubleTapHint;
    private View verticalHint;

    public GestureHintController(View doubleTapHint, View verticalHint) {
        this.doubleTapHint = doubleTapHint;
        this.verticalHint = verticalHint;
        doubleTapHint.setVisibility(View.GONE);
        verticalHint.setVisibility(View.GONE);
    }

    // whether the tutorial has reached its last step
    private boolean isFinished() {
        return AppSettings.Companion.getInstance()
                .getTutorialSettings()
                .getStep()
                .equals(GestureHintType.TutorialStep.FINISH.name());
    }

    public void onPlaybackState(AbstractPlayer.PlayerState arg) {
        if (arg != AbstractPlayer.PlayerState.PAUSED) {
            doubleTapHint.setVisibility(View.GONE);
            verticalHint.setVisibility(View.GONE);
        }
    }
    public void showHint(AbstractPlayer player) {
        // Skips when this instance already showed a hint, the player is not the one subclass the
        // check accepts, playback is paused, or the stored step is FINISH.
        if (hintShown
                || !(player instanceof KKTVExoPlayer)
                || player.getState() == AbstractPlayer.PlayerState.PAUSED
                || isFinished()) return;

        String step = AppSettings.Companion.getInstance().getTutorialSettings().getStep();

        if (step.equals(GestureHintType.TutorialStep.DOUBLE_TAP.name())) {
            doubleTapHint.setVisibility(View.VISIBLE);
        } else if (step.equals(GestureHintType.TutorialStep.VERTICAL_SLIDE.name())) {
            verticalHint.setVisibility(View.VISIBLE);
        }
        // advance the tutorial step
        AppSettings.Companion.getInstance().getTutorialSettings().advanceStep();
        // Later calls on this instance return early, so showing another hint takes a new
        // controller.
        hintShown = true;
    }

    public void hideHints() {
        doubleTapHint.setVisibility(View.GONE);
        verticalHint.setVisibility(View.GONE);
    }
}
