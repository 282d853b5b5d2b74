/*
 * Records the most recent error message in its own preferences file so a later launch can read it
 * once and remove it. install puts a process-wide uncaught-exception handler in front of any
 * existing one, so after the message is saved the earlier handler still runs. Only one message is
 * kept, and each save replaces the last.
 */
package com.elteren.threexuivpn;

import android.content.Context;
import android.content.SharedPreferences;

final class CrashStore {
    private static final String PREFS = "crash_store";
    private static final String KEY_LAST_ERROR = "last_error";
    private static boolean installed;

    private CrashStore() {
    }

    static void install(Context context) {
        // The static flag makes repeated calls no-ops, so the handler is never wrapped twice.
        if (installed) {
            return;
        }
        installed = true;
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            save(appContext, "Сбой в " + thread.getName() + ": " + describe(throwable));
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    static void save(Context context, Throwable throwable) {
        save(context, describe(throwable));
    }

    static void save(Context context, String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        // commit() writes synchronously, so the message is on disk before the previous handler
        // runs.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_ERROR, message.trim())
                .commit();
    }

    static String consume(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = preferences.getString(KEY_LAST_ERROR, "");
        // Removes the message after reading it, so the next call returns an empty string unless a
        // new error is saved.
        preferences.edit().remove(KEY_LAST_ERROR).apply();
        return value == null ? "" : value;
    }

    /**
     * Builds a one-line summary of the simple class name, the trimmed message if any, and the top
     * stack frame, e.g. "IllegalStateException: closed @ com.example.Worker.run:42".
     */
    static String describe(Throwable throwable) {
        if (throwable == null) {
            return "неизвестная ошибка";
        }
        StringBuilder result = new StringBuilder();
        result.append(throwable.getClass().getSimpleName());
        if (throwable.getMessage() != null && !throwable.getMessage().trim().isEmpty()) {
            result.append(": ").append(throwable.getMessage().trim());
        }
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            result.append(" @ ")
                    .append(stackTrace[0].getClassName())
                    .append(".")
                    .append(stackTrace[0].getMethodName())
                    .append(":")
                    .append(stackTrace[0].getLineNumber());
        }
        return result.toString();
    }
}
