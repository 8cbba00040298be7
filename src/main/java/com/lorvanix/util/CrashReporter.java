package com.lorvanix.util;

import android.app.Activity;

/**
 * Uncaught exception handler that logs each crash with a title and the screen it was installed
 * from, then hands the crash on to the handler that was the default before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashReporter";

    private final Thread.UncaughtExceptionHandler previousHandler;

    private final String title;

    private final String screenName;

    /**
     * Screens install a new reporter each time they are created. The previous handler is looked
     * up past earlier reporters, so a crash is logged once and the chain does not grow.
     */
    public CrashReporter(Activity activity, String title) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        while (handler instanceof CrashReporter) {
            handler = ((CrashReporter) handler).previousHandler;
        }
        this.previousHandler = handler;
        this.title = title;
        this.screenName = activity.getClass().getSimpleName();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        android.util.Log.e(TAG, title + " in " + screenName + " on thread " + thread.getName(), ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
