// Stand-in for ExoPlayer 2.11's UnsupportedDrmException: the device cannot provide the requested DRM scheme.
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {

  /** The device does not support the scheme. */
  public static final int REASON_UNSUPPORTED_SCHEME = 1;
  /** The scheme is supported but the framework failed to create it. */
  public static final int REASON_INSTANTIATION_ERROR = 2;

  public final int reason;

  public UnsupportedDrmException(int reason) {
    this.reason = reason;
  }

  public UnsupportedDrmException(int reason, Exception cause) {
    super(cause);
    this.reason = reason;
  }
}
