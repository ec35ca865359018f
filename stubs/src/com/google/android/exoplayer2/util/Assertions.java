// Stand-in for ExoPlayer 2.11's Assertions: argument and state checks that throw when they fail.
package com.google.android.exoplayer2.util;

public final class Assertions {

  private Assertions() {}

  public static void checkArgument(boolean expression, Object errorMessage) {
    if (!expression) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
  }

  public static void checkState(boolean expression) {
    if (!expression) {
      throw new IllegalStateException();
    }
  }

  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
