// Stand-in for ExoPlayer 2.11's ParsingLoadable: here only its Parser, which turns loaded data into an object (e.g. a DASH manifest).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;

public final class ParsingLoadable {

  private ParsingLoadable() {}

  public interface Parser<T> {
    /** uri is where the data came from (relative URLs in it are resolved against it). */
    T parse(Uri uri, InputStream inputStream) throws IOException;
  }
}
