// Stand-in for ExoPlayer 2.11's NoOpCacheEvictor: evicts nothing; the cache keeps what it holds.
package com.google.android.exoplayer2.upstream.cache;

public final class NoOpCacheEvictor {}
