/*
 * Binds a player item view through the base view holder and adds no behaviour of its own.
 */
package app.learning;

import android.view.View;

import app.playback2.BaseViewHolder;

public class PlayerViewHolder extends BaseViewHolder {
    public PlayerViewHolder(View itemView) {
        super(itemView);
    }
}
