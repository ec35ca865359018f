// Stand-in for ExoPlayer 2.11's TextRenderer: hands the cues of its selected text track to its output on the output's looper.
package com.google.android.exoplayer2.text;

import android.os.Handler;
import android.os.Looper;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import java.util.List;

public final class TextRenderer implements Renderer {

  private final TextOutput output;
  private final Handler outputHandler;

  public TextRenderer(TextOutput output, Looper outputLooper) {
    this.output = output;
    this.outputHandler = new Handler(outputLooper);
  }

  @Override
  public int getTrackType() {
    return C.TRACK_TYPE_TEXT;
  }

  /** Called by the player when the cues active at the playback position change. */
  public void render(List<Cue> cues) {
    if (Looper.myLooper() == outputHandler.getLooper()) {
      output.onCues(cues);
    } else {
      outputHandler.post(() -> output.onCues(cues));
    }
  }
}
