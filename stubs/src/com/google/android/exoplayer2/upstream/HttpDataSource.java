// Stand-in for ExoPlayer 2.11's HttpDataSource: a DataSource over HTTP, which can also POST (DRM license requests).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.IOException;
import java.util.Map;

public interface HttpDataSource extends DataSource {

  /** Blocking: POSTs body with the given headers and returns the response body. */
  byte[] post(Uri uri, byte[] body, Map<String, String> requestProperties) throws IOException;

  interface Factory extends DataSource.Factory {
    @Override
    HttpDataSource createDataSource();
  }
}
