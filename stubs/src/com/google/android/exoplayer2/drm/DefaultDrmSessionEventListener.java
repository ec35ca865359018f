// Stand-in for ExoPlayer 2.11's DefaultDrmSessionEventListener: hears that keys were loaded or restored, or that a session failed.
package com.google.android.exoplayer2.drm;

public interface DefaultDrmSessionEventListener {

  default void onDrmKeysLoaded() {}

  default void onDrmSessionManagerError(Exception error) {}

  default void onDrmKeysRestored() {}
}
