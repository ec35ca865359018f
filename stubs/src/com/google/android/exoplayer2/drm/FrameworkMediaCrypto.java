// Stand-in for the ExoPlayer fork's FrameworkMediaCrypto (open to subclasses): the scheme and session a framework MediaCrypto is made from.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public class FrameworkMediaCrypto implements ExoMediaCrypto {

  public final UUID uuid;
  public final byte[] sessionId;
  public final boolean forceAllowInsecureDecoderComponents;

  public FrameworkMediaCrypto(UUID uuid, byte[] sessionId, boolean forceAllowInsecureDecoderComponents) {
    this.uuid = uuid;
    this.sessionId = sessionId;
    this.forceAllowInsecureDecoderComponents = forceAllowInsecureDecoderComponents;
  }
}
