/*
 * Declares the contract every player implements. Subclasses report playback state, duration,
 * position, source url and speed, and take content, stream, license and subtitle urls and
 * transport commands. Registered PlayerListener callbacks come through the ListenerHolder base.
 * isNonHttpSource is the only concrete logic: it checks getUrl for a non-HTTP scheme.
 */
package com.belvodex.kktv.sharelibrary.library.player;

import android.app.Activity;

import analytics.VideoPlaybackTracker.PlaybackEndReason;
import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Title;
import listener.ListenerHolder;

public abstract class AbstractPlayer extends ListenerHolder<AbstractPlayer.PlayerListener> {
  public abstract PlayerState getState();
  public abstract int getDuration();
  public abstract int getPosition();
  public abstract String getUrl();
  public abstract double getPlaybackSpeed();

  /**
   * "https" also starts with "http", so both count as HTTP; an empty url is never treated as
   * non-HTTP.
   */
  public boolean isNonHttpSource() {
    // getUrl must not return null here, since isEmpty is called on its result directly.
    String url = getUrl();
    return !url.isEmpty() && !url.startsWith("http");
  }

  public abstract void setContent(Title title, Episode episode);
  public abstract void play();
  public abstract void seekTo(int position);
  /**
   * A null reason is allowed.
   */
  public abstract void pausePlayback(PlaybackEndReason reason);
  public abstract void resume();
  public abstract void stopPlayback();
  public abstract void finishActivity(Activity activity);
  public abstract void startPlayback();
  public abstract void setLicenseUrl(String licenseUrl);
  public abstract void setStreamUrl(String streamUrl);
  public abstract void setSubtitleUrl(String subtitleUrl);
  public abstract void release();

  /**
   * STOPPED is separate from PAUSED, and UNKNOWN is the state before anything is known.
   */
  public enum PlayerState {
    UNKNOWN,
    INITIALIZING,
    PLAYING,
    PAUSED,
    STOPPED
  }

  public enum ErrorType {
    UNKNOWN,
    DRM,
    INVALID_DRM,
    MPD,
    NET,
    URL,
    SECURE,
    ILLEGAL,
    DECODER,
    HTTP
  }

  /**
   * onStateChanged passes both the old and the new state, so listeners can react to specific
   * transitions. onError carries no ErrorType, so any error kind has to be read from elsewhere.
   */
  public interface PlayerListener {
    void onStateChanged(PlayerState oldState, PlayerState newState);
    void onProgress(int position, int buffered, int duration);
    void onCompleted();
    void onBuffering();
    void onPause();
    void onResume();
    void onSeekStarted();
    void onSeekFinished();
    void onError();
    void onPrepared();
  }
}
