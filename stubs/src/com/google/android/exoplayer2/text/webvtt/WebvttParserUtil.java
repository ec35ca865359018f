// Stand-in for ExoPlayer 2.11's WebvttParserUtil: the WebVTT header check and timestamp parsing.
package com.google.android.exoplayer2.text.webvtt;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.ParsableByteArray;
import java.util.regex.Pattern;

public final class WebvttParserUtil {

  /** "WEBVTT", alone or followed by a space or tab and any text. */
  private static final Pattern HEADER = Pattern.compile("^WEBVTT([ \t].*)?$");

  private WebvttParserUtil() {}

  /** Reads the first line and throws unless it is a WebVTT header. */
  public static void validateWebvttHeaderLine(ParsableByteArray input) throws ParserException {
    String line = input.readLine();
    if (line == null || !HEADER.matcher(line).matches()) {
      throw new ParserException("Expected WEBVTT. Got " + line);
    }
  }

  /** "[hh:]mm:ss.ttt" to microseconds, e.g. "01:02.500" gives 62500000. */
  public static long parseTimestampUs(String timestamp) throws NumberFormatException {
    String[] secondsAndMillis = timestamp.split("\\.", 2);
    long seconds = 0;
    for (String part : secondsAndMillis[0].split(":")) {
      seconds = seconds * 60 + Long.parseLong(part);
    }
    long millis = secondsAndMillis.length == 2 ? Long.parseLong(secondsAndMillis[1]) : 0;
    return (seconds * 1000 + millis) * 1000;
  }
}
