/*
 * Thin logging facade whose output reaches the platform log only through info(boolean, String,
 * String), which calls android.util.Log.i when its flag is true. Every other overload either has
 * an empty body or, when its flag is true, forwards to an overload with an empty body, so those
 * calls produce no output.
 */
package com.lorvanix.util;

/**
 * Logging facade. Only the variants taking an explicit enable flag produce output.
 */
@SuppressWarnings({"unused", "UnusedParameters"})
public class Log {
    private static final String DEFAULT_TAG = "LorvanixTag";

    //info
    public static void info(boolean debug, String text) {
        if (debug) {
            info(DEFAULT_TAG, text);
        }
    }

    public static void info(String tag, String text) {
    }

    public static void info(boolean debug, String tag, String text) {
        if (debug) {
            android.util.Log.i(tag, text);
        }
    }

    public static void info(boolean debug, Object object, String text) {
        if (debug) {
            // Uses the object's simple class name as the tag; a null object throws
            // NullPointerException when the flag is true.
            info(object.getClass().getSimpleName(), text);
        }
    }

    public static void info(String text) {
    }

    public static void info(Object object, String text) {
    }

    public static void info(String message, Throwable tr) {
    }

    public static void info(boolean debug, String message, Throwable tr) {
        if (debug) {
            Log.info(message + "\n" + android.util.Log.getStackTraceString(tr));
        }
    }

    //error
    public static void error(String text) {
    }

    public static void error(String tag, String text) {
    }

    public static void error(Object object, String text) {
    }

    public static void error(String message, Throwable tr) {
    }
}
