// Stand-in for ExoPlayer 2.11's DataSource: reads the data at a URI (whole: the stand-in loads manifests and WebVTT files only).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.IOException;

public interface DataSource {

  /** Blocking: call off the main thread. */
  byte[] read(Uri uri) throws IOException;

  interface Factory {
    DataSource createDataSource();
  }
}
