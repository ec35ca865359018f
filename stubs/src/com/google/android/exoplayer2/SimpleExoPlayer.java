// Stand-in for ExoPlayer 2.11's SimpleExoPlayer: renders nothing, but plays the media it is given on a clock on its looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.text.webvtt.WebvttCue;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * States: IDLE -> BUFFERING -> READY on prepare (once the source has loaded and the DRM sessions of the selected tracks have keys),
 * ENDED at the end of the media. The position advances while READY with playWhenReady set, at the playback speed. Tracks are chosen
 * by the TrackSelector and reported; the cues of the selected text tracks go to the text renderers as the position passes them.
 */
public class SimpleExoPlayer implements Player {

  /** How often the player looks again at DRM sessions that wait for their keys. */
  private static final long DRM_KEYS_CHECK_MS = 100;

  private final Handler handler;
  private final Renderer[] renderers;
  private final TrackSelector trackSelector;
  @Nullable private final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
  private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<TextOutput> textOutputs = new CopyOnWriteArrayList<>();
  private final ArrayDeque<Runnable> pendingNotifications = new ArrayDeque<>();
  private boolean notifying;
  private final Runnable tick = this::onTick;
  private final Runnable reselect = this::selectTracks;
  private final Runnable readinessCheck = this::updateReadiness;

  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
  private float volume = 1f;

  @Nullable private MediaSource mediaSource;
  private boolean sourcePrepared;
  /** Counts prepares and stops, so that loads finishing late for earlier media are dropped. */
  private int mediaGeneration;
  private long durationMs = C.TIME_UNSET;
  private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
  private TrackSelectionArray trackSelections = new TrackSelectionArray();
  private final List<DrmSession<?>> drmSessions = new ArrayList<>();
  private final Map<Format, List<WebvttCue>> loadedCues = new HashMap<>();
  private final List<List<Cue>> shownCues = new ArrayList<>();

  /** The position at clockBaseMs (uptime); it advances from there while the clock runs. */
  private long positionMs;
  private long clockBaseMs;

  protected SimpleExoPlayer(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector,
      @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    this.handler = new Handler(looper);
    this.renderers = renderersFactory.createRenderers(looper, cues -> {
      for (TextOutput output : textOutputs) {
        output.onCues(cues);
      }
    });
    for (int i = 0; i < renderers.length; i++) {
      shownCues.add(Collections.emptyList());
    }
    this.trackSelector = trackSelector;
    this.drmSessionManager = drmSessionManager;
    trackSelector.init(() -> {
      handler.removeCallbacks(reselect);
      handler.post(reselect);
    });
    if (drmSessionManager != null) {
      drmSessionManager.prepare();
    }
  }

  // Listeners and outputs

  @Override
  public void addListener(EventListener listener) {
    listeners.addIfAbsent(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  public void addAnalyticsListener(AnalyticsListener listener) {
    addListener(listener);
  }

  /** Receives the cues of the text track selected for the first text renderer. */
  public void addTextOutput(TextOutput output) {
    textOutputs.addIfAbsent(output);
  }

  /** Nothing is drawn, so the video output is not used. */
  public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {}

  public void setVideoSurface(@Nullable Surface surface) {}

  public void clearVideoSurface() {}

  public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {}

  /** No sound is played, so the attributes are not used and audio focus is not taken. */
  public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}

  // State

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady == playWhenReady) {
      return;
    }
    syncPosition();
    this.playWhenReady = playWhenReady;
    notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, playbackState));
    schedule();
  }

  @Override
  public PlaybackParameters getPlaybackParameters() {
    return playbackParameters;
  }

  public void setPlaybackParameters(@Nullable PlaybackParameters playbackParameters) {
    PlaybackParameters parameters = playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
    if (parameters.equals(this.playbackParameters)) {
      return;
    }
    syncPosition();
    this.playbackParameters = parameters;
    notifyListeners(l -> l.onPlaybackParametersChanged(parameters));
    schedule();
  }

  public float getVolume() {
    return volume;
  }

  public void setVolume(float volume) {
    this.volume = volume;
  }

  // Position

  @Override
  public long getCurrentPosition() {
    long position = positionMs;
    if (isClockRunning()) {
      position += (long) ((SystemClock.uptimeMillis() - clockBaseMs) * playbackParameters.speed);
    }
    return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
  }

  /** The media's duration (from its manifest) in milliseconds, or C.TIME_UNSET before it is known. */
  public long getDuration() {
    return durationMs;
  }

  /** Nothing is loaded ahead for display, so once the media is prepared all of it counts as buffered. */
  public long getBufferedPosition() {
    return sourcePrepared && durationMs != C.TIME_UNSET ? durationMs : getCurrentPosition();
  }

  @Override
  public void seekTo(long positionMs) {
    syncPosition();
    this.positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
    if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
      setState(STATE_BUFFERING);
      handler.post(readinessCheck);
    }
    updateCues();
    schedule();
  }

  private boolean isClockRunning() {
    return playbackState == STATE_READY && playWhenReady;
  }

  /** Fixes the position before anything changes the clock (state, playWhenReady, speed, a seek). */
  private void syncPosition() {
    positionMs = getCurrentPosition();
    clockBaseMs = SystemClock.uptimeMillis();
  }

  private void setState(int state) {
    if (playbackState == state) {
      return;
    }
    syncPosition();
    playbackState = state;
    notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, state));
    schedule();
  }

  // Preparing and stopping

  /** Loads the source; resetPosition starts at 0, resetState forgets the previous media's duration and tracks. */
  public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
    releaseMedia(resetState);
    if (resetPosition) {
      positionMs = 0;
    }
    this.mediaSource = mediaSource;
    int generation = mediaGeneration;
    setState(STATE_BUFFERING);
    mediaSource.prepareSource(handler, new MediaSource.SourceListener() {
      @Override
      public void onSourcePrepared() {
        if (generation == mediaGeneration) {
          onMediaPrepared();
        }
      }

      @Override
      public void onSourceError(IOException error) {
        if (generation == mediaGeneration) {
          fail(ExoPlaybackException.createForSource(error));
        }
      }
    });
  }

  private void onMediaPrepared() {
    sourcePrepared = true;
    durationMs = mediaSource.getDurationMs();
    trackGroups = mediaSource.getTrackGroups();
    if (durationMs != C.TIME_UNSET) {
      positionMs = Math.min(positionMs, durationMs);
    }
    selectTracks();
    updateReadiness();
  }

  /** Stops playback and releases the media; the player can be prepared again. */
  public void stop() {
    stop(false);
  }

  @Override
  public void stop(boolean reset) {
    releaseMedia(reset);
    if (reset) {
      positionMs = 0;
    }
    setState(STATE_IDLE);
  }

  public void release() {
    releaseMedia(true);
    if (drmSessionManager != null) {
      drmSessionManager.release();
    }
    handler.removeCallbacksAndMessages(null);
    listeners.clear();
    textOutputs.clear();
  }

  private void releaseMedia(boolean resetState) {
    syncPosition();
    mediaGeneration++;
    handler.removeCallbacks(tick);
    handler.removeCallbacks(reselect);
    handler.removeCallbacks(readinessCheck);
    releaseDrmSessions();
    if (mediaSource != null) {
      mediaSource.releaseSource();
      mediaSource = null;
    }
    sourcePrepared = false;
    loadedCues.clear();
    updateCues();
    if (resetState) {
      durationMs = C.TIME_UNSET;
      trackGroups = TrackGroupArray.EMPTY;
      trackSelections = new TrackSelectionArray();
    }
  }

  private void fail(ExoPlaybackException error) {
    releaseMedia(false);
    notifyListeners(l -> l.onPlayerError(error));
    setState(STATE_IDLE);
  }

  // Tracks, DRM and readiness

  /** Asks the track selector again; a changed selection is reported and its DRM sessions and cues are loaded. */
  private void selectTracks() {
    if (!sourcePrepared) {
      return;
    }
    TrackSelectionArray selections = trackSelector.selectTracks(renderers, trackGroups);
    if (selections.equals(trackSelections)) {
      return;
    }
    trackSelections = selections;
    if (!acquireDrmSessions()) {
      return;
    }
    loadSelectedCues();
    notifyListeners(l -> l.onTracksChanged(trackGroups, selections));
    updateCues();
    schedule();
  }

  /**
   * One session per selected protected track, from the source's DRM manager or else the player's. False (and a renderer error)
   * when no manager can serve the track's DRM data.
   */
  private boolean acquireDrmSessions() {
    releaseDrmSessions();
    DrmSessionManager<?> manager =
        mediaSource.getDrmSessionManager() != null ? mediaSource.getDrmSessionManager() : drmSessionManager;
    for (int i = 0; i < trackSelections.length; i++) {
      TrackSelection selection = trackSelections.get(i);
      DrmInitData drmInitData = selection == null ? null : selection.getSelectedFormat().drmInitData;
      if (drmInitData == null) {
        continue;
      }
      if (manager == null || !manager.canAcquireSession(drmInitData)) {
        fail(ExoPlaybackException.createForRenderer(
            new IllegalStateException("No DRM session for " + selection.getSelectedFormat()),
            RendererCapabilities.FORMAT_UNSUPPORTED_DRM));
        return false;
      }
      drmSessions.add(manager.acquireSession(handler.getLooper(), drmInitData));
    }
    return true;
  }

  private void releaseDrmSessions() {
    for (DrmSession<?> session : drmSessions) {
      session.release();
    }
    drmSessions.clear();
  }

  /** BUFFERING becomes READY once the source is prepared and every DRM session has its keys; a failed session is a renderer error. */
  private void updateReadiness() {
    if (playbackState != STATE_BUFFERING || !sourcePrepared) {
      return;
    }
    for (DrmSession<?> session : drmSessions) {
      if (session.getState() == DrmSession.STATE_ERROR) {
        fail(ExoPlaybackException.createForRenderer(session.getError(), RendererCapabilities.FORMAT_HANDLED));
        return;
      }
      if (session.getState() != DrmSession.STATE_OPENED_WITH_KEYS && !session.playClearSamplesWithoutKeys()) {
        handler.removeCallbacks(readinessCheck);
        handler.postDelayed(readinessCheck, DRM_KEYS_CHECK_MS);
        return;
      }
    }
    setState(durationMs != C.TIME_UNSET && positionMs >= durationMs ? STATE_ENDED : STATE_READY);
  }

  // Text

  /** Loads the cues of newly selected text tracks on a loader thread; a failed load is a source error. */
  private void loadSelectedCues() {
    int generation = mediaGeneration;
    MediaSource source = mediaSource;
    for (int i = 0; i < renderers.length; i++) {
      TrackSelection selection = trackSelections.get(i);
      if (!(renderers[i] instanceof TextRenderer) || selection == null
          || loadedCues.containsKey(selection.getSelectedFormat())) {
        continue;
      }
      Format format = selection.getSelectedFormat();
      loadedCues.put(format, null);
      new Thread(() -> {
        try {
          List<WebvttCue> cues = source.loadCues(format);
          handler.post(() -> {
            if (generation == mediaGeneration) {
              loadedCues.put(format, cues);
              updateCues();
              schedule();
            }
          });
        } catch (IOException e) {
          handler.post(() -> {
            if (generation == mediaGeneration) {
              fail(ExoPlaybackException.createForSource(e));
            }
          });
        }
      }, "TextLoader").start();
    }
  }

  /** Hands each text renderer the cues active at the position, when they differ from what it shows. */
  private void updateCues() {
    long positionUs = getCurrentPosition() * 1000;
    for (int i = 0; i < renderers.length; i++) {
      if (!(renderers[i] instanceof TextRenderer)) {
        continue;
      }
      List<Cue> active = new ArrayList<>();
      for (WebvttCue cue : selectedCues(i)) {
        if (cue.startTime <= positionUs && positionUs < cue.endTime) {
          active.add(cue);
        }
      }
      if (!active.equals(shownCues.get(i))) {
        shownCues.set(i, active);
        ((TextRenderer) renderers[i]).render(active);
      }
    }
  }

  private List<WebvttCue> selectedCues(int rendererIndex) {
    TrackSelection selection = rendererIndex < trackSelections.length ? trackSelections.get(rendererIndex) : null;
    List<WebvttCue> cues = selection == null ? null : loadedCues.get(selection.getSelectedFormat());
    return cues == null ? Collections.emptyList() : cues;
  }

  // The clock

  /** While the clock runs, wakes at the next cue start or end, or at the end of the media. */
  private void schedule() {
    handler.removeCallbacks(tick);
    if (!isClockRunning()) {
      return;
    }
    long positionUs = getCurrentPosition() * 1000;
    long nextUs = durationMs == C.TIME_UNSET ? Long.MAX_VALUE : durationMs * 1000;
    for (int i = 0; i < renderers.length; i++) {
      for (WebvttCue cue : selectedCues(i)) {
        if (cue.startTime > positionUs) {
          nextUs = Math.min(nextUs, cue.startTime);
        }
        if (cue.endTime > positionUs) {
          nextUs = Math.min(nextUs, cue.endTime);
        }
      }
    }
    if (nextUs == Long.MAX_VALUE) {
      return;
    }
    long mediaDelayMs = (nextUs - positionUs + 999) / 1000;
    handler.postDelayed(tick, Math.max(1, (long) Math.ceil(mediaDelayMs / playbackParameters.speed)));
  }

  private void onTick() {
    updateCues();
    if (durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) {
      setState(STATE_ENDED);
    } else {
      schedule();
    }
  }

  /** Listeners hear events in order, also those set off from inside a listener. */
  private void notifyListeners(Consumer<EventListener> event) {
    pendingNotifications.add(() -> {
      for (EventListener listener : listeners) {
        event.accept(listener);
      }
    });
    if (notifying) {
      return;
    }
    notifying = true;
    while (!pendingNotifications.isEmpty()) {
      pendingNotifications.poll().run();
    }
    notifying = false;
  }
}
