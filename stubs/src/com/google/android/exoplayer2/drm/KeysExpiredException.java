// Stand-in for ExoPlayer 2.11's KeysExpiredException: the keys of a DRM session have expired.
package com.google.android.exoplayer2.drm;

public final class KeysExpiredException extends Exception {}
