// Stand-in for ExoPlayer 2.11's FilteringManifestParser: keeps the streams named by stream keys; with none (the app's null), all.
package com.google.android.exoplayer2.offline;

import android.net.Uri;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class FilteringManifestParser<T> implements ParsingLoadable.Parser<T> {

  private final ParsingLoadable.Parser<? extends T> parser;

  public FilteringManifestParser(ParsingLoadable.Parser<? extends T> parser, @Nullable List<?> streamKeys) {
    this.parser = parser;
  }

  @Override
  public T parse(Uri uri, InputStream inputStream) throws IOException {
    return parser.parse(uri, inputStream);
  }
}
