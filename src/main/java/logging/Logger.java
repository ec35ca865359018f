/*
 * Sends debug and info messages to the Android log only while the static enabled flag is true,
 * prefixing each with the calling file and line from the current thread's stack trace.
 * formatMessage gets that location through findLoggerFrame, which locates the first frame of this
 * class, and extractCaller, which walks on to the first frame outside it.
 */
package logging;

import android.util.Log;

public class Logger {
    /**
     * Defaults to false, so both log methods do nothing until it is set.
     */
    private static boolean enabled;

    public static void logDebug(String tag, Object message) {
        if (enabled)
            Log.d(tag, formatMessage(message));
    }

    private static String getCallerLocation() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        return resolveCaller(stackTraceElements);
    }

    static String resolveCaller(StackTraceElement[] stackTraceElements) {
        // Scanning starts at the first Logger frame, so frames before it, such as getStackTrace
        // itself, are skipped.
        int loggerInfo = findLoggerFrame(stackTraceElements);
        if (isValidIndex(loggerInfo))
            return extractCaller(stackTraceElements, loggerInfo);
        else return "";
    }

    static boolean isValidIndex(int index) {
        return index != -1;
    }

    // Returns the "File.java:line" part of the first frame after the logger's own frames
    static String extractCaller(StackTraceElement[] stackTraceElements, int loggerInfo) {
        String caller = "";
        if (loggerInfo >= 0) {
            for (int i = loggerInfo; i < stackTraceElements.length; i++) {
                StackTraceElement stackTraceElement = stackTraceElements[i];
                if (!isLoggerClass(stackTraceElement.getClassName())) {
                    caller = stackTraceElement.toString();
                    // Example: "com.x.Foo.bar(Foo.java:42)" gives "Foo.java:42"; findOpenParen
                    // adds one to step past the "(".
                    caller = caller.substring(findOpenParen(caller), findCloseParen(caller));
                    return caller;
                }
            }
        }
        return caller;
    }

    static int findOpenParen(String caller) {
        int locationStart = caller.indexOf("(");
        // With no "(", indexOf returns -1 and this yields 0, the start of the string.
        return locationStart + 1;
    }

    static int findCloseParen(String caller) {
        return caller.indexOf(")");
    }

    static int findLoggerFrame(StackTraceElement[] stackTraceElements) {
        for (int i = 0; i < stackTraceElements.length; i++) {
            StackTraceElement stackTraceElement = stackTraceElements[i];
            if (isLoggerClass(stackTraceElement.getClassName())) {
                return i;
            }
        }
        return -1;
    }

    static boolean isLoggerClass(String className) {
        // Matches the exact class name only, so frames of nested or anonymous classes of Logger
        // count as callers.
        return Logger.class.getName().equals(className);
    }

    private static String formatMessage(Object message) {
        return "[" + getCallerLocation() + "] " + message;
    }

    public static void logInfo(String tag, Object message) {
        if (enabled)
            Log.i(tag, formatMessage(message));
    }
}
