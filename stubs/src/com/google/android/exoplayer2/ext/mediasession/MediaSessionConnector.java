// Stand-in for ExoPlayer's media session extension (2.11) MediaSessionConnector: session controls to the player, its state to the session.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

/**
 * In the library, a MediaSessionConnector publishes STATE_ERROR after a player error. This stub's
 * onPlayerError listener only republishes the mapped state.
 */
public final class MediaSessionConnector {

  /** Handles skip commands and tells which of them are possible. */
  public interface QueueNavigator {
    long getSupportedQueueNavigatorActions(Player player);

    void onSkipToNext(Player player, ControlDispatcher controlDispatcher);

    void onSkipToPrevious(Player player, ControlDispatcher controlDispatcher);

    /** Called when a player is connected, to publish its queue. */
    void onTimelineChanged(Player player);
  }

  private final MediaSessionCompat mediaSession;
  private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
  @Nullable private QueueNavigator queueNavigator;
  @Nullable private Player player;
  private long enabledPlaybackActions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
      | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_STOP;
  private final Player.EventListener playerListener = new Player.EventListener() {
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      publishPlaybackState();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
      publishPlaybackState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
      publishPlaybackState();
    }
  };

  public MediaSessionConnector(MediaSessionCompat mediaSession) {
    this.mediaSession = mediaSession;
    mediaSession.setCallback(new SessionCallback());
  }

  public MediaSessionCompat getMediaSession() {
    return mediaSession;
  }

  /** PlaybackStateCompat.ACTION_* flags the session offers (skips come from the queue navigator). */
  public void setEnabledPlaybackActions(long enabledPlaybackActions) {
    this.enabledPlaybackActions = enabledPlaybackActions;
    publishPlaybackState();
  }

  public void setControlDispatcher(@Nullable ControlDispatcher controlDispatcher) {
    this.controlDispatcher = controlDispatcher == null ? new DefaultControlDispatcher() : controlDispatcher;
  }

  public void setQueueNavigator(@Nullable QueueNavigator queueNavigator) {
    this.queueNavigator = queueNavigator;
  }

  /** The player the session controls; null disconnects it (commands are then ignored). */
  public void setPlayer(@Nullable Player player) {
    if (this.player != null) {
      this.player.removeListener(playerListener);
    }
    this.player = player;
    if (player != null) {
      player.addListener(playerListener);
      if (queueNavigator != null) {
        queueNavigator.onTimelineChanged(player);
      }
    }
    publishPlaybackState();
  }

  private void publishPlaybackState() {
    PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
    if (player == null) {
      mediaSession.setPlaybackState(builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build());
      return;
    }
    int state;
    switch (player.getPlaybackState()) {
      // Buffering maps to STATE_BUFFERING even while paused here, while the library's connector
      // reports STATE_PAUSED when playWhenReady is false.
      case Player.STATE_BUFFERING: state = PlaybackStateCompat.STATE_BUFFERING; break;
      case Player.STATE_READY:
        state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        break;
      case Player.STATE_ENDED: state = PlaybackStateCompat.STATE_STOPPED; break;
      default: state = PlaybackStateCompat.STATE_NONE;
    }
    long actions = enabledPlaybackActions
        & ~(PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
    if (queueNavigator != null) {
      actions |= queueNavigator.getSupportedQueueNavigatorActions(player);
    }
    float speed = state == PlaybackStateCompat.STATE_PLAYING ? player.getPlaybackParameters().speed : 0f;
    mediaSession.setPlaybackState(
        builder.setActions(actions).setState(state, player.getCurrentPosition(), speed).build());
  }

  private boolean canDispatch(long action) {
    return player != null && (enabledPlaybackActions & action) != 0;
  }

  private final class SessionCallback extends MediaSessionCompat.Callback {
    @Override
    public void onPlay() {
      if (canDispatch(PlaybackStateCompat.ACTION_PLAY)) {
        // Play only sets playWhenReady here; the library's connector first seeks an ended player
        // back to the default position of its window.
        controlDispatcher.dispatchSetPlayWhenReady(player, true);
      }
    }

    @Override
    public void onPause() {
      if (canDispatch(PlaybackStateCompat.ACTION_PAUSE)) {
        controlDispatcher.dispatchSetPlayWhenReady(player, false);
      }
    }

    @Override
    public void onSeekTo(long positionMs) {
      if (canDispatch(PlaybackStateCompat.ACTION_SEEK_TO)) {
        // Seeks within window 0 here, whereas the library's connector seeks within the player's
        // current window.
        controlDispatcher.dispatchSeekTo(player, 0, positionMs);
      }
    }

    @Override
    public void onStop() {
      if (canDispatch(PlaybackStateCompat.ACTION_STOP)) {
        controlDispatcher.dispatchStop(player, true);
      }
    }

    @Override
    public void onSkipToNext() {
      if (player != null && queueNavigator != null) {
        queueNavigator.onSkipToNext(player, controlDispatcher);
      }
    }

    @Override
    public void onSkipToPrevious() {
      if (player != null && queueNavigator != null) {
        queueNavigator.onSkipToPrevious(player, controlDispatcher);
      }
    }
  }
}
