/*
 * Writes Android log lines under a fixed tag, each prefixed with the caller's source location,
 * which is found by scanning the current thread's stack. Debug, info and warn only log while a
 * static switch is on, and that switch starts off; error always logs.
 */
package app.util;

import android.util.Log;

public class Logger {
  private static boolean enabled = false;

  public static void setEnabled(boolean value) {
    enabled = value;
  }

  public static void debug(Object msg) {
    if (enabled) {
      Log.d("KKTV", formatMessage(msg));
    }
  }

  public static void info(Object msg) {
    if (enabled) {
      Log.i("KKTV", formatMessage(msg));
    }
  }

  public static void warn(Object msg) {
    if (enabled) {
      Log.w("KKTV", formatMessage(msg));
    }
  }

  public static void error(Object msg) {
    Log.e("KKTV", formatMessage(msg));
  }

  /**
   * Finds the first Logger frame, then the first non-Logger frame after it, which is the code that
   * called the logger; returns an empty string when there is no Logger frame.
   */
  static String callerOf(StackTraceElement[] stackTraceElements) {
    int i = findLoggerFrame(stackTraceElements);
    if (isFound(i)) {
      return callerFrom(stackTraceElements, i);
    }
    return "";
  }

  static boolean isFound(int i) {
    return i != -1;
  }

  static boolean isLoggerClass(String className) {
    return Logger.class.getName().equals(className);
  }

  static String callerFrom(StackTraceElement[] stackTraceElements, int i) {
    if (i >= 0) {
      for (; i < stackTraceElements.length; i++) {
        if (!isLoggerClass(stackTraceElements[i].getClassName())) {
          String fullName = stackTraceElements[i].toString();
          // Keeps the text between the first parentheses of the frame, e.g. "Foo.bar(Foo.java:42)"
          // gives "Foo.java:42".
          int startIndex = indexAfterParen(fullName);
          int endIndex = closingParenIndex(fullName);
          return fullName.substring(startIndex, endIndex);
        }
      }
    }
    return "";
  }

  private static String formatMessage(Object msg) {
    // With no caller found, the prefix is "[] ".
    return "[" + callerLocation() + "] " + msg;
  }

  static int findLoggerFrame(StackTraceElement[] packageAndClassName) {
    for (int i = 0; i < packageAndClassName.length; i++) {
      if (isLoggerClass(packageAndClassName[i].getClassName())) {
        return i;
      }
    }
    return -1;
  }

  static int closingParenIndex(String fullName) {
    return fullName.indexOf(")");
  }

  private static String callerLocation() {
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    return callerOf(stackTraceElements);
  }

  static int indexAfterParen(String fullName) {
    return fullName.indexOf("(") + 1;
  }
}
