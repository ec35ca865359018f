// Stand-in for ExoPlayer 2.11's ParserException: media data (a manifest, a WebVTT file) could not be parsed.
package com.google.android.exoplayer2;

import java.io.IOException;

public class ParserException extends IOException {

  public ParserException(String message) {
    super(message);
  }

  public ParserException(Throwable cause) {
    super(cause);
  }
}
