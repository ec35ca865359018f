// Stand-in for ExoPlayer 2.11's HttpMediaDrmCallback: POSTs a DRM key request to the license server and returns the license.
package com.google.android.exoplayer2.drm;

import android.media.MediaDrm;
import android.net.Uri;
import android.text.TextUtils;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import java.io.IOException;
import java.util.HashMap;

public final class HttpMediaDrmCallback {

  private final String defaultLicenseUrl;
  private final HttpDataSource.Factory dataSourceFactory;
  private final HashMap<String, String> keyRequestProperties = new HashMap<>();

  public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
    this.defaultLicenseUrl = defaultLicenseUrl;
    this.dataSourceFactory = dataSourceFactory;
  }

  /** A header of every key request; setting a name again replaces its value. */
  public void setKeyRequestProperty(String name, String value) {
    synchronized (keyRequestProperties) {
      keyRequestProperties.put(name, value);
    }
  }

  /** Blocking: call off the main thread. The request's own URL wins over the default one. */
  byte[] executeKeyRequest(MediaDrm.KeyRequest request) throws IOException {
    String url = TextUtils.isEmpty(request.getDefaultUrl()) ? defaultLicenseUrl : request.getDefaultUrl();
    HashMap<String, String> headers;
    synchronized (keyRequestProperties) {
      headers = new HashMap<>(keyRequestProperties);
    }
    if (!headers.containsKey("Content-Type")) {
      headers.put("Content-Type", "application/octet-stream");
    }
    return dataSourceFactory.createDataSource().post(Uri.parse(url), request.getData(), headers);
  }
}
