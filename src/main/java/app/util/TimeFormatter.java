/*
 * Formats millisecond durations as zero-padded clock strings, and formats timestamps as dates in
 * the Taipei zone.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {
  public static long hourMillis = 1000 * 60 * 60;
  public static long minuteMillis = 1000 * 60;
  public static long dayMillis = 1000 * 60 * 60 * 24;
  public static TimeZone taipeiZone = TimeZone.getTimeZone("Asia/Taipei");

  public enum TimeFormat {
    HOUR_MINUTE_SECOND,
    HOUR_MINUTE,
    MINUTE_SECOND
  }
  /**
   * Truncates to whole seconds and never wraps the hours; e.g. 3,725,000 ms is 3725 s, so
   * HOUR_MINUTE_SECOND yields 01:02:05 and MINUTE_SECOND drops the hour, giving 02:05. A null
   * format returns an empty string.
   */
  public static String formatDuration(long timeInMillis, TimeFormat timeFormat) {
    long timeInSeconds = timeInMillis / 1000;
    long seconds = timeInSeconds % 60;
    long minutes = timeInSeconds / 60 % 60;
    long hours = timeInSeconds / 3600;

    if (timeFormat == TimeFormat.HOUR_MINUTE_SECOND) {
      return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    if (timeFormat == TimeFormat.HOUR_MINUTE) {
      return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }

    if (timeFormat == TimeFormat.MINUTE_SECOND) {
      return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
    return "";
  }

  public static String formatDate(long timeInMillis, String format) {
    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
    // A zero time keeps the formatter's default zone; any other time is shown in the Taipei zone.
    if (timeInMillis != 0) {
      dateFormat.setTimeZone(taipeiZone);
    }
    return dateFormat.format(timeInMillis);
  }
}
