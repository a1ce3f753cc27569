/*
 * Writes messages to the Android log through one private routine that every public level method
 * calls. Each public method passes its level and, optionally, a throwable or a stack depth.
 * writeLog drops every call when the runtime's http.agent property lacks "Android". It then
 * filters by the shared minimum level and appends the thread name, plus, for the depth variants,
 * the name of a method on the current stack.
 */
package com.bosch.ebike.app.common.util;

import android.util.Log;

/**
 * Log Utility class which logs to the LogCat output.
 */
public final class AppLog {

    /**
     * Minimum priority that gets printed; with Log.INFO (4), debug (3) and verbose (2) calls are
     * discarded while info, warn and error pass.
     */
    private static int minLevel = Log.INFO;

    /**
     * Read once at class load; if http.agent is unset or lacks "Android", writeLog returns
     * immediately for every call.
     */
    private static final boolean androidAgent = System.getProperty("http.agent", "").contains("Android");
    private static boolean redactEnabled = true;

    // Error, Warn, Info, Debug, Verbose
    public static void error(final String tag, final Object message) {
        writeLog(Log.ERROR, tag, message, null, null);
    }

    public static void error(final String tag, final Object message,
                             final Throwable exception) {
        writeLog(Log.ERROR, tag, message, exception, null);
    }

    public static void errorAtDepth(final String tag, final Object message, final int depth) {
        writeLog(Log.ERROR, tag, message, null, depth);
    }

    public static void warn(final String tag, final Object message) {
        writeLog(Log.WARN, tag, message, null, null);
    }

    public static void warn(final String tag, final Object message, final Throwable exception) {
        writeLog(Log.WARN, tag, message, exception, null);
    }

    public static void warnAtDepth(final String tag, final Object message, final int depth) {
        writeLog(Log.WARN, tag, message, null, depth);
    }

    public static void info(final String tag, final Object message) {
        writeLog(Log.INFO, tag, message, null, null);
    }

    public static void info(final String tag, final Object message,
                            final Throwable exception) {
        writeLog(Log.INFO, tag, message, exception, null);
    }

    public static void infoAtDepth(final String tag, final Object message, final int depth) {
        writeLog(Log.INFO, tag, message, null, depth);
    }

    public static void debug(final String tag, final Object message) {
        writeLog(Log.DEBUG, tag, message, null, null);
    }

    public static void debug(final String tag, final Object message,
                             final Throwable exception) {
        writeLog(Log.DEBUG, tag, message, exception, null);
    }


    public static void debugAtDepth(final String tag, final Object message, final int depth) {
        writeLog(Log.DEBUG, tag, message, null, depth);
    }

    public static void verbose(final String tag, final Object message) {
        writeLog(Log.VERBOSE, tag, message, null, null);
    }

    public static void verbose(final String tag, final Object message,
                               final Throwable exception) {
        writeLog(Log.VERBOSE, tag, message, exception, null);
    }

    /**
     * Returns a fixed placeholder instead of the argument whenever redactEnabled is true, so the
     * wrapped value never reaches the log text.
     */
    public static String redact(final String message) {
        if (redactEnabled) {
            return "<<redacted>>";
        }
        return message;
    }

    // private methods
    private static void writeLog(final int level, final String tag,
                                 final Object message, final Throwable exception, final Integer methodDepth) {

        if (!androidAgent) {
            return;
        }

        String depthTag = "";

        if (methodDepth != null) {
            // Frame 0 of this trace is writeLog itself and frame 1 is the xxxAtDepth wrapper, so a
            // depth of 2 names the wrapper's caller.
            final StackTraceElement[] stackFramesArray = new Throwable().getStackTrace();

            // Requires at least two frames beyond the chosen index; on a shorter stack depthTag
            // stays empty and the message is still logged.
            if (methodDepth + 2 < stackFramesArray.length) {
                final StackTraceElement stack = stackFramesArray[methodDepth];
                depthTag = " {{ " + stack.getMethodName() + "() }}";
            }
        }

        if (level >= minLevel) {
            final String threadName = " {{" + Thread.currentThread().getName() + "}}";
            // When exception is null, Log.getStackTraceString returns an empty string, so the
            // entry ends with a bare newline; for example info("T", "x") on thread main prints "x
            // {{main}}" and then a newline.
            Log.println(level, tag, stringify(message) + threadName + depthTag + "\n" + Log.getStackTraceString(exception));
        }

    }

    /**
     * Turns a null message into the text "null" so writeLog never calls toString on null.
     */
    private static String stringify(Object message) {
        if (message == null) {
            return "null";
        } else {
            return message.toString();
        }
    }
}
