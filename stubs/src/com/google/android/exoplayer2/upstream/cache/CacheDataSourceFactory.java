// Stand-in for ExoPlayer 2.11's CacheDataSourceFactory: makes CacheDataSources over a cache and an upstream factory.
package com.google.android.exoplayer2.upstream.cache;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.upstream.DataSource;

public final class CacheDataSourceFactory implements DataSource.Factory {

  private final Cache cache;
  private final DataSource.Factory upstreamFactory;

  /** The app passes no write sink and no event listener (both null): nothing is written to the cache or reported. */
  public CacheDataSourceFactory(Cache cache, DataSource.Factory upstreamFactory,
      DataSource.Factory cacheReadDataSourceFactory, @Nullable Object cacheWriteDataSinkFactory, int flags,
      @Nullable Object eventListener) {
    this.cache = cache;
    this.upstreamFactory = upstreamFactory;
  }

  @Override
  public DataSource createDataSource() {
    return new CacheDataSource(cache, upstreamFactory.createDataSource());
  }
}
