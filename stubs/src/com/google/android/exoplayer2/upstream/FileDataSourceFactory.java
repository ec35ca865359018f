// Stand-in for ExoPlayer 2.11's FileDataSourceFactory: reads local files (a file: URI or a plain path).
package com.google.android.exoplayer2.upstream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class FileDataSourceFactory implements DataSource.Factory {

  @Override
  public DataSource createDataSource() {
    return uri -> {
      try (InputStream in = new FileInputStream(new File(uri.getPath()))) {
        return DefaultHttpDataSourceFactory.readAll(in);
      }
    };
  }
}
