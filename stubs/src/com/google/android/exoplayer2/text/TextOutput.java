// Stand-in for ExoPlayer 2.11's TextOutput: receives the cues to show now (an empty list clears the text).
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {
  void onCues(List<Cue> cues);
}
