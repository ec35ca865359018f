// Stand-in for ExoPlayer 2.11's SimpleCache: a cache in one directory; the app never writes to it (see CacheDataSource).
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {

  public SimpleCache(File cacheDir, NoOpCacheEvictor evictor) {
    cacheDir.mkdirs();
  }

  @Override
  public void release() {}
}
