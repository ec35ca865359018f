/*
 * Drives a play/pause button and a short-lived state icon from player state changes. bind must run
 * first: it wires button clicks to the registered listener and builds the fade animator on the
 * state icon. After that, onStateChanged and updateState swap the button drawable and, when
 * animating, show the matching state icon and fade it from opaque to transparent over one second.
 * onPause cancels any running fade.
 */
package app.playback2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.widget.ImageView;

import app.base.AppDrawables;

import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer;

import resource.StringProvider;

import listener.ListenerHolder;

public class PlayPauseController extends ListenerHolder<PlayPauseController.PlayPauseListener> {

    private ImageView playButton;
    private ImageView stateIcon;
    /**
     * Button drawable used while PLAYING; pauseIconRes is used while PAUSED.
     */
    private int playIconRes = AppDrawables.playingButtonIcon;
    private int pauseIconRes = AppDrawables.pausedButtonIcon;
    private ObjectAnimator fadeAnimator;
    /**
     * When false, state changes still swap the icons but the state icon does not fade.
     */
    private boolean animateEnabled = true;

    public interface PlayPauseListener {
        void onPlayPauseClick();
    }

    private void restartFadeAnimation(AbstractPlayer.PlayerState prevState) {
        // No fade on the move out of INITIALIZING, so the first switch into play or pause after
        // setup stays quiet; cancel then start restarts a running fade from full opacity.
        if (prevState != AbstractPlayer.PlayerState.INITIALIZING &&
                animateEnabled) {
            fadeAnimator.cancel();
            fadeAnimator.start();
        }
    }

    private void updateIcon(AbstractPlayer.PlayerState state) {
        switch (state) {
            case PLAYING:
                playButton.setImageDrawable(StringProvider.getInstance().getDrawable(playIconRes));
                break;
            case PAUSED:
                playButton.setImageDrawable(StringProvider.getInstance().getDrawable(pauseIconRes));
                break;
            // These states leave the button's current drawable unchanged.
            case UNKNOWN:
            case INITIALIZING:
            default:
                break;
        }
    }

    public void onPause() {
        fadeAnimator.cancel();
    }

    public void bind(ImageView playButton, ImageView stateIcon) {
        this.playButton = playButton;
        this.stateIcon = stateIcon;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing while no listener is registered.
                if (hasListener()) {
                    getListener().onPlayPauseClick();
                }
            }
        };

        if (playButton != null) {
            playButton.setOnClickListener(listener);
        } else {
            playButton.setOnClickListener(listener);
        }

        // The icon starts fully transparent and becomes visible only while a fade runs.
        stateIcon.setAlpha(0.f);
        fadeAnimator = ObjectAnimator.ofFloat(stateIcon, View.ALPHA, 1f, 0f)
                .setDuration(1000);
        // The anticipate interpolator keeps the icon near full opacity early and drops it quickly
        // toward the end of the second.
        fadeAnimator.setInterpolator(new AnticipateInterpolator());
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                stateIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Android calls this after a cancel as well as at a normal end, so the icon goes
                // back to transparent either way.
                stateIcon.setAlpha(0.f);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    public boolean isVisible() {
        // Requires bind to have supplied a non-null button.
        return playButton.getVisibility() == View.VISIBLE;
    }

    public void onStateChanged(AbstractPlayer.PlayerState state, AbstractPlayer.PlayerState fromState) {
        // State changes reported by the player always try to animate.
        updateState(state, fromState, true);
    }

    public void updateState(AbstractPlayer.PlayerState state,
                            AbstractPlayer.PlayerState fromState,
                            boolean animate) {
        // Without animation only the button icon changes; states other than PLAYING and PAUSED
        // never start a fade.
        if (animate) {
            switch (state) {
                case PLAYING:
                    stateIcon
                            .setImageDrawable(StringProvider.getInstance().getDrawable(AppDrawables.playingStateIcon));
                    restartFadeAnimation(fromState);
                    break;
                case PAUSED:
                    stateIcon
                            .setImageDrawable(StringProvider.getInstance().getDrawable(AppDrawables.pausedStateIcon));
                    restartFadeAnimation(fromState);
                    break;
            }
        }
        updateIcon(state);
    }

    public void refresh(AbstractPlayer player) {
        // A null player maps to UNKNOWN, which leaves the button icon as it is; refresh never
        // animates.
        updateIcon((player != null) ? player.getState() : AbstractPlayer.PlayerState.UNKNOWN);
    }

    public void setButtonVisibility(int visibility) {
        // Ignored before bind has set a button.
        if (playButton != null) {
            playButton.setVisibility(visibility);
        }
    }

    public void setAnimateEnabled(boolean enabled) {
        animateEnabled = enabled;
    }
}
