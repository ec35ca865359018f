// Stand-in for ExoPlayer 2.11's MediaSourceFactory: makes media sources for URIs (AdsMediaSource uses one for ad media).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import com.google.android.exoplayer2.drm.DrmSessionManager;

public interface MediaSourceFactory {

  MediaSourceFactory setDrmSessionManager(DrmSessionManager<?> drmSessionManager);

  MediaSource createMediaSource(Uri uri);

  /** C.TYPE_* of the media it makes. */
  int[] getSupportedTypes();
}
