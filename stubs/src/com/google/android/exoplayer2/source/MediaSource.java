// Stand-in for ExoPlayer 2.11's MediaSource: loads media for the player and tells it the duration, tracks and DRM manager.
package com.google.android.exoplayer2.source;

import android.os.Handler;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.text.webvtt.WebvttCue;
import java.io.IOException;
import java.util.List;

public interface MediaSource {

  /** Called on the handler given to prepareSource. */
  interface SourceListener {
    void onSourcePrepared();

    void onSourceError(IOException error);
  }

  /** Starts loading; the getters below answer once onSourcePrepared was called. */
  void prepareSource(Handler handler, SourceListener listener);

  void releaseSource();

  /** Milliseconds, or C.TIME_UNSET. */
  default long getDurationMs() {
    return C.TIME_UNSET;
  }

  default TrackGroupArray getTrackGroups() {
    return TrackGroupArray.EMPTY;
  }

  /** The manager for the protected tracks, or null. */
  @Nullable
  default DrmSessionManager<?> getDrmSessionManager() {
    return null;
  }

  /** Blocking: the cues of a text track of getTrackGroups(). */
  default List<WebvttCue> loadCues(Format textFormat) throws IOException {
    throw new IOException("No text track " + textFormat);
  }
}
