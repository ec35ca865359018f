// Stand-in for ExoPlayer 2.11's CacheDataSource: reads through a cache; with no write sink (the app's case) every read goes upstream.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.DataSource;
import java.io.IOException;

public final class CacheDataSource implements DataSource {

  /** A failed cache read falls back to upstream. */
  public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

  private final DataSource upstream;

  CacheDataSource(Cache cache, DataSource upstream) {
    this.upstream = upstream;
  }

  @Override
  public byte[] read(Uri uri) throws IOException {
    return upstream.read(uri);
  }
}
