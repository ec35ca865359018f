// Stand-in for ExoPlayer 2.11's SsMediaSource: Smooth Streaming is not played by the stand-in (the app plays DASH), so preparing fails.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource implements MediaSource {

  private final Uri uri;

  private SsMediaSource(Uri uri) {
    this.uri = uri;
  }

  @Override
  public void prepareSource(Handler handler, SourceListener listener) {
    handler.post(() -> listener.onSourceError(new ParserException("Smooth Streaming is not played here: " + uri)));
  }

  @Override
  public void releaseSource() {}

  public static final class Factory {
    /**
     * Ignores the data source factory and, below, the DRM session manager; the library's factory
     * passes both into the sources it creates.
     */
    public Factory(DataSource.Factory dataSourceFactory) {}

    public Factory setDrmSessionManager(DrmSessionManager<?> drmSessionManager) {
      return this;
    }

    public SsMediaSource createMediaSource(Uri uri) {
      return new SsMediaSource(uri);
    }
  }
}
