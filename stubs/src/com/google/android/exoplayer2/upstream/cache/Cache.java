// Stand-in for ExoPlayer 2.11's Cache: a store of media data on disk.
package com.google.android.exoplayer2.upstream.cache;

public interface Cache {

  /** Frees the cache (its directory may then be opened by another instance). */
  void release();
}
