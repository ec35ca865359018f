// Stand-in for ExoPlayer 2.11's ErrorStateDrmSession: a session that failed before it opened; it only reports its error.
package com.google.android.exoplayer2.drm;

import androidx.annotation.Nullable;
import java.util.Map;

public final class ErrorStateDrmSession<T extends ExoMediaCrypto> implements DrmSession<T> {

  private final DrmSessionException error;

  public ErrorStateDrmSession(DrmSessionException error) {
    this.error = error;
  }

  @Override
  public int getState() {
    return STATE_ERROR;
  }

  @Override
  public DrmSessionException getError() {
    return error;
  }

  @Nullable
  @Override
  public T getMediaCrypto() {
    return null;
  }

  @Nullable
  @Override
  public Map<String, String> queryKeyStatus() {
    return null;
  }

  @Nullable
  @Override
  public byte[] getOfflineLicenseKeySetId() {
    return null;
  }

  @Override
  public void acquire() {}

  @Override
  public void release() {}
}
