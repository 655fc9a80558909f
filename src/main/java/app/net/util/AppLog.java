/*
 * Static logging entry points for trace, debug and warning messages. Each one passes through
 * convenience overloads into logAtLevel with a fixed level constant and a message or throwable
 * that may be null. logAtLevel has an empty body, so every call is accepted and produces no
 * output.
 */
package app.net.util;

public class AppLog {
    private static final int LEVEL_TRACE = 1;
    private static final int LEVEL_DEBUG = 3;
    private static final int LEVEL_WARNING = 2;

    public static void logTrace(String category, String message) {
        logTraceWithThrowable(category, message, null);
    }

    public static void logTraceWithThrowable(String category, String message, Throwable throwable) {
        logAtLevel(LEVEL_TRACE, category, message, throwable);
    }

    public static void logDebug(String category, String message) {
        logDebugWithThrowable(category, message, null);
    }

    public static void logDebugWithThrowable(String category, String message, Throwable throwable) {
        logAtLevel(LEVEL_DEBUG, category, message, throwable);
    }

    /**
     * This is the single sink for all three levels, so output added here would reach every caller,
     * including JsonUtils warnings and UrlResourceLoader debug traces.
     */
    public static void logAtLevel(int level, String category, String message, Throwable throwable) {
        // Do Nothing
    }

    public static void logWarning(String category, String message) {
        logWarningWithThrowable(category, message, null);
    }

    public static void logWarningWithThrowable(String category, String message, Throwable throwable) {
        logAtLevel(LEVEL_WARNING, category, message, throwable);
    }

    /**
     * Passes a null message, so only the throwable carries information.
     */
    public static void logWarningThrowable(String category, Throwable throwable) {
        logWarningWithThrowable(category, null, throwable);
    }
}
