package app.base;

import com.belvodex.kktv.R;

/** The player's play/pause art: the button shows the action it offers, the state icon flashes the new state. */
public final class AppDrawables {
    public static final int playingButtonIcon = R.drawable.ico_pause;
    public static final int pausedButtonIcon = R.drawable.ico_play;
    public static final int playingStateIcon = R.drawable.ic_img_hud_play;
    public static final int pausedStateIcon = R.drawable.ic_img_hud_pause;
}
