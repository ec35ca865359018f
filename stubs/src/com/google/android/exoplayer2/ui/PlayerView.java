// Stand-in for ExoPlayer 2.11's PlayerView: the player's place in a layout; it draws no picture, controller or subtitles.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

public class PlayerView extends FrameLayout implements AdsLoader.AdViewProvider {

  private final View subtitleView;
  private final FrameLayout adOverlayFrameLayout;
  @Nullable private Player player;

  public PlayerView(Context context) {
    this(context, null);
  }

  public PlayerView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    subtitleView = new View(context);
    adOverlayFrameLayout = new FrameLayout(context);
    addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(adOverlayFrameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  @Nullable
  public Player getPlayer() {
    return player;
  }

  public void setPlayer(@Nullable Player player) {
    this.player = player;
  }

  public View getSubtitleView() {
    return subtitleView;
  }

  /** The controller that would show the error message or a retry button is not drawn. */
  public void setErrorMessageProvider(@Nullable ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider) {}

  public void setPlaybackPreparer(@Nullable PlaybackPreparer playbackPreparer) {}

  public void setControllerAutoShow(boolean controllerAutoShow) {}

  public void setControllerHideOnTouch(boolean controllerHideOnTouch) {}

  /** For a GL video surface, which the stand-in does not draw. */
  public void onResume() {}

  public void onPause() {}

  @Override
  public ViewGroup getAdViewGroup() {
    return adOverlayFrameLayout;
  }

  @Override
  public View[] getAdOverlayViews() {
    return new View[0];
  }
}
