package app.reflect;

/**
 * Utility class for throwing exceptions.
 */
public final class ThrowUtils {

  private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
    // Erasure makes this cast unchecked, so checked throwables escape unwrapped.
    throw (T) t;
  }

  /**
   * Rethrows the given {@link Throwable} as it is; never returns normally.
   */
  public static Exception asChecked(Throwable t) throws Exception {
    sneakyThrow(t);
    return null;
  }
}
