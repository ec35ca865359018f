// Stand-in for ExoPlayer 2.11's WebvttCue: a cue of a WebVTT file with its start and end times (microseconds).
package com.google.android.exoplayer2.text.webvtt;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.text.Cue;

public final class WebvttCue extends Cue {

  public final long startTime;
  public final long endTime;

  public WebvttCue(long startTime, long endTime, @Nullable CharSequence text) {
    super(text);
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /**
   * Keeps only the times and text; the library's builder also holds layout settings such as line,
   * position and alignment.
   */
  public static final class Builder {
    private long startTime;
    private long endTime;
    @Nullable private CharSequence text;

    public Builder() {
      reset();
    }

    public void reset() {
      startTime = 0;
      endTime = 0;
      text = null;
    }

    public Builder setStartTime(long time) {
      startTime = time;
      return this;
    }

    public Builder setEndTime(long time) {
      endTime = time;
      return this;
    }

    public Builder setText(CharSequence text) {
      this.text = text;
      return this;
    }

    public WebvttCue build() {
      return new WebvttCue(startTime, endTime, text);
    }
  }
}
