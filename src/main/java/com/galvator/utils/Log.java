package com.galvator.utils;

// Logging calls are kept as no-ops.
public class Log {

    /**
     * Callers still build their argument strings before calling, but nothing is written.
     */
    public static void logMessage(String m) {
    }

    public static void logInfo(String tag, String m) {
    }

    public static void logError(String caller, String errorMessage) {
    }
}
