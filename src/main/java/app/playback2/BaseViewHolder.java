package app.playback2;

import android.view.View;

import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer;

/**
 * The watermark over the picture: shown while the player plays or is paused and the controller
 * (which carries its own) is hidden.
 */
public class BaseViewHolder {
    protected final View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public void bindState(AbstractPlayer.PlayerState state, boolean controllerVisible) {
        boolean playing = state == AbstractPlayer.PlayerState.PLAYING || state == AbstractPlayer.PlayerState.PAUSED;
        itemView.setVisibility(playing && !controllerVisible ? View.VISIBLE : View.GONE);
    }
}
