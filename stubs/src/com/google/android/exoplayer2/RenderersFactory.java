// Stand-in for ExoPlayer 2.11's RenderersFactory: builds the renderers of a new player.
package com.google.android.exoplayer2;

import android.os.Looper;
import com.google.android.exoplayer2.text.TextOutput;

public interface RenderersFactory {

  /** textOutput is the player's own output, which passes cues on to its added TextOutputs. */
  Renderer[] createRenderers(Looper looper, TextOutput textOutput);
}
