// Stand-in for ExoPlayer 2.11's ExoPlaybackException: a playback error, from the source (loading, parsing) or a renderer (format, DRM).
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

  public static final int TYPE_SOURCE = 0;
  public static final int TYPE_RENDERER = 1;

  public final int type;
  /** For TYPE_RENDERER: one of RendererCapabilities.FORMAT_*. */
  public final int rendererFormatSupport;

  private ExoPlaybackException(int type, Throwable cause, int rendererFormatSupport) {
    super(cause);
    this.type = type;
    this.rendererFormatSupport = rendererFormatSupport;
  }

  public static ExoPlaybackException createForSource(IOException cause) {
    return new ExoPlaybackException(TYPE_SOURCE, cause, RendererCapabilities.FORMAT_HANDLED);
  }

  public static ExoPlaybackException createForRenderer(Exception cause, int rendererFormatSupport) {
    return new ExoPlaybackException(TYPE_RENDERER, cause, rendererFormatSupport);
  }
}
