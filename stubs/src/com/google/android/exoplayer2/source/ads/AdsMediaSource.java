// Stand-in for ExoPlayer 2.11's AdsMediaSource: content with the ads its loader loads; the stand-in loads none, so content plays.
package com.google.android.exoplayer2.source.ads;

import android.os.Handler;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.webvtt.WebvttCue;
import java.io.IOException;
import java.util.List;

public final class AdsMediaSource implements MediaSource {

  private final MediaSource contentMediaSource;

  /** adMediaSourceFactory would make the sources of loaded ads. */
  public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory,
      AdsLoader adsLoader, AdsLoader.AdViewProvider adViewProvider) {
    // The ads loader, ad source factory and view provider are dropped, so no ad ever plays; the
    // library's source starts the loader and inserts its ads.
    this.contentMediaSource = contentMediaSource;
  }

  @Override
  public void prepareSource(Handler handler, SourceListener listener) {
    contentMediaSource.prepareSource(handler, listener);
  }

  @Override
  public void releaseSource() {
    contentMediaSource.releaseSource();
  }

  @Override
  public long getDurationMs() {
    return contentMediaSource.getDurationMs();
  }

  @Override
  public TrackGroupArray getTrackGroups() {
    return contentMediaSource.getTrackGroups();
  }

  @Nullable
  @Override
  public DrmSessionManager<?> getDrmSessionManager() {
    return contentMediaSource.getDrmSessionManager();
  }

  @Override
  public List<WebvttCue> loadCues(Format textFormat) throws IOException {
    return contentMediaSource.loadCues(textFormat);
  }
}
