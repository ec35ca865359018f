// Stand-in for ExoPlayer 2.11's ExoMediaCrypto: what a DRM session hands the decoders to decrypt samples.
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {}
