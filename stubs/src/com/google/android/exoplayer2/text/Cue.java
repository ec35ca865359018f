// Stand-in for ExoPlayer 2.11's Cue: one piece of subtitle text (styled text with spans).
package com.google.android.exoplayer2.text;

import androidx.annotation.Nullable;

public class Cue {

  @Nullable public final CharSequence text;

  public Cue(@Nullable CharSequence text) {
    this.text = text;
  }
}
