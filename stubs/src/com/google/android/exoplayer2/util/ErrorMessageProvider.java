// Stand-in for ExoPlayer 2.11's ErrorMessageProvider: turns a playback error into (error code, message) for display.
package com.google.android.exoplayer2.util;

import android.util.Pair;

public interface ErrorMessageProvider<T extends Throwable> {
  Pair<Integer, String> getErrorMessage(T throwable);
}
