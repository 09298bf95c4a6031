package com.eldatec.libs.core;

import android.util.Log;

/** Stand-in for the maker's core module logger: writes to android.util.Log. */
public final class Logger {

    private Logger() {
    }

    public static void log(Object source, String message) {
        Log.d(source == null ? "Logger" : source.getClass().getSimpleName(), message);
    }
}
