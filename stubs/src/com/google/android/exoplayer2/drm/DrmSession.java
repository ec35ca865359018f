// Stand-in for ExoPlayer 2.11's DrmSession: a reference-counted DRM session for one piece of protected media.
package com.google.android.exoplayer2.drm;

import androidx.annotation.Nullable;
import java.io.IOException;
import java.util.Map;

public interface DrmSession<T extends ExoMediaCrypto> {

  int STATE_RELEASED = 0;
  int STATE_ERROR = 1;
  int STATE_OPENING = 2;
  int STATE_OPENED = 3;
  int STATE_OPENED_WITH_KEYS = 4;

  class DrmSessionException extends IOException {
    public DrmSessionException(Throwable cause) {
      super(cause);
    }
  }

  int getState();

  /** Whether clear samples may be played before the keys arrive. */
  default boolean playClearSamplesWithoutKeys() {
    return false;
  }

  /** The error, while the state is STATE_ERROR. */
  @Nullable
  DrmSessionException getError();

  @Nullable
  T getMediaCrypto();

  @Nullable
  Map<String, String> queryKeyStatus();

  @Nullable
  byte[] getOfflineLicenseKeySetId();

  void acquire();

  void release();
}
