// Stand-in for ExoPlayer 2.11's DrmSessionManager: hands out DRM sessions for the DRM data of the media being played.
package com.google.android.exoplayer2.drm;

import android.os.Looper;
import androidx.annotation.Nullable;

public interface DrmSessionManager<T extends ExoMediaCrypto> {

  /** Called once by each source that uses the manager; each call is paired with release(). */
  default void prepare() {}

  default void release() {}

  /** Whether a session can be acquired for this DRM data. */
  boolean canAcquireSession(DrmInitData drmInitData);

  /** An acquired session for the DRM data; the caller releases it. */
  DrmSession<T> acquireSession(Looper playbackLooper, DrmInitData drmInitData);

  /** A session for clear media of a track type, or null when clear media needs none. */
  @Nullable
  default DrmSession<T> acquirePlaceholderSession(Looper playbackLooper, int trackType) {
    return null;
  }

  /** The type of the media crypto the sessions give for this DRM data. */
  @Nullable
  Class<? extends ExoMediaCrypto> getExoMediaCryptoType(@Nullable DrmInitData drmInitData);
}
