// Stand-in for ExoPlayer 2.11's ExtractorMediaSource: progressive media files; the stand-in reads no container, so preparing fails.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {

  private final Uri uri;

  private ExtractorMediaSource(Uri uri) {
    this.uri = uri;
  }

  @Override
  public void prepareSource(Handler handler, SourceListener listener) {
    // Always fails here, while the library's source reads common containers such as MP4 with its
    // default extractors.
    handler.post(() -> listener.onSourceError(new ParserException("No extractor for " + uri)));
  }

  @Override
  public void releaseSource() {}

  public static final class Factory {
    public Factory(DataSource.Factory dataSourceFactory) {}

    public ExtractorMediaSource createMediaSource(Uri uri) {
      return new ExtractorMediaSource(uri);
    }
  }
}
