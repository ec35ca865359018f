// Stand-in for ExoPlayer 2.11's RendererCapabilities: how far a renderer supports a format (carried by renderer errors).
package com.google.android.exoplayer2;

public interface RendererCapabilities {
  int FORMAT_HANDLED = 4;
  int FORMAT_EXCEEDS_CAPABILITIES = 3;
  int FORMAT_UNSUPPORTED_DRM = 2;
  int FORMAT_UNSUPPORTED_SUBTYPE = 1;
  int FORMAT_UNSUPPORTED_TYPE = 0;
}
