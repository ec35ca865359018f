// Stand-in for the ExoPlayer fork's ConnectionUtil: the one OkHttpClient the DRM license requests share.
package com.google.android.exoplayer2.util;

import okhttp3.OkHttpClient;

public final class ConnectionUtil {

  private static OkHttpClient okHttpClient;

  private ConnectionUtil() {}

  public static synchronized OkHttpClient getOkHttpClient() {
    if (okHttpClient == null) {
      okHttpClient = new OkHttpClient();
    }
    return okHttpClient;
  }
}
