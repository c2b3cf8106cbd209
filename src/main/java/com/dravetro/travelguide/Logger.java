/*
 * Logging and error-report hooks whose bodies are empty, so every call does nothing; LOG is false.
 */
package com.dravetro.travelguide;

import android.support.annotation.NonNull;

public class Logger {
    public static final boolean LOG = false;

    public static void report(@NonNull Class classForReport, @NonNull String tag, @NonNull Throwable tr) {
    }

    public static void Log(@NonNull Class classForReport, @NonNull String tag, String msg, String... params) {
    }

}
