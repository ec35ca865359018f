// Stand-in for ExoPlayer 2.11's DefaultDataSourceFactory: local files are read from disk, every other URI by the given upstream factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.text.TextUtils;

public final class DefaultDataSourceFactory implements DataSource.Factory {

  private final DataSource.Factory baseDataSourceFactory;
  private final FileDataSourceFactory fileDataSourceFactory = new FileDataSourceFactory();

  public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
    this.baseDataSourceFactory = baseDataSourceFactory;
  }

  @Override
  public DataSource createDataSource() {
    return uri -> {
      String scheme = uri.getScheme();
      boolean local = TextUtils.isEmpty(scheme) || "file".equals(scheme);
      return (local ? fileDataSourceFactory : baseDataSourceFactory).createDataSource().read(uri);
    };
  }
}
