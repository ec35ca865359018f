// Stand-in for ExoPlayer 2.11's ParsableByteArray: a byte array read from a position, here line by line as UTF-8 text.
package com.google.android.exoplayer2.util;

import androidx.annotation.Nullable;
import java.nio.charset.StandardCharsets;

public final class ParsableByteArray {

  private byte[] data = new byte[0];
  private int position;
  private int limit;

  /** Reads data[0, limit) from position 0. */
  public void reset(byte[] data, int limit) {
    this.data = data;
    this.limit = limit;
    this.position = 0;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    Assertions.checkArgument(position >= 0 && position <= limit, "position out of range");
    this.position = position;
  }

  /**
   * Reads a line that ends at "\n", "\r", "\r\n" or the end of the data, without its terminator; null
   * when nothing is left. A UTF-8 byte order mark at the start of the data is skipped.
   */
  @Nullable
  public String readLine() {
    if (position == limit) {
      return null;
    }
    int start = position;
    if (start == 0 && limit >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB
        && data[2] == (byte) 0xBF) {
      start = 3;
    }
    int end = start;
    while (end < limit && data[end] != '\n' && data[end] != '\r') {
      end++;
    }
    String line = new String(data, start, end - start, StandardCharsets.UTF_8);
    position = end;
    if (position < limit && data[position] == '\r') {
      position++;
    }
    if (position < limit && data[position] == '\n') {
      position++;
    }
    return line;
  }
}
