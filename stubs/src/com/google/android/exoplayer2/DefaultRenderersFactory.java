// Stand-in for ExoPlayer 2.11's DefaultRenderersFactory: a video, an audio and the text renderers; only text has an output here.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {

  public static final int EXTENSION_RENDERER_MODE_OFF = 0;
  public static final int EXTENSION_RENDERER_MODE_ON = 1;
  public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

  private final Context context;
  private final int extensionRendererMode;

  public DefaultRenderersFactory(Context context, int extensionRendererMode) {
    this.context = context;
    this.extensionRendererMode = extensionRendererMode;
  }

  @Override
  public Renderer[] createRenderers(Looper looper, TextOutput textOutput) {
    ArrayList<Renderer> out = new ArrayList<>();
    out.add(new DecoderRenderer(C.TRACK_TYPE_VIDEO));
    out.add(new DecoderRenderer(C.TRACK_TYPE_AUDIO));
    buildTextRenderers(context, textOutput, looper, extensionRendererMode, out);
    return out.toArray(new Renderer[0]);
  }

  /** Adds the text renderers; the default is one that hands cues to the player's text output. */
  protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper,
      int extensionRendererMode, ArrayList<Renderer> out) {
    out.add(new TextRenderer(output, outputLooper));
  }

  /** Video and audio: the host has no decoder or screen to give them, so they take tracks and show nothing. */
  private static final class DecoderRenderer implements Renderer {
    private final int trackType;

    DecoderRenderer(int trackType) {
      this.trackType = trackType;
    }

    @Override
    public int getTrackType() {
      return trackType;
    }
  }
}
