package app.base;

public final class DebugFlags {
    /** A release build: crash reports are collected and sent. */
    public static final boolean debug = false;
}
