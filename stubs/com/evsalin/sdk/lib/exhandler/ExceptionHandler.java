/*
 * Stand-in for the ad SDK's crash handler: it logs an uncaught exception and hands it on to the
 * handler that was installed before.
 */
package com.evsalin.sdk.lib.exhandler;

import android.app.Activity;
import android.util.Log;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String owner;
    private final Thread.UncaughtExceptionHandler previous;

    private ExceptionHandler(String owner, Thread.UncaughtExceptionHandler previous) {
        this.owner = owner;
        this.previous = previous;
    }

    public static void register(Activity activity) {
        String owner = activity == null ? "" : activity.getClass().getName();
        Thread.setDefaultUncaughtExceptionHandler(
                new ExceptionHandler(owner, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("ExceptionHandler", "Crash in " + owner + " on " + thread.getName(), error);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
