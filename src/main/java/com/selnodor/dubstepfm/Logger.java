/*
 * Static logging entry points taking deferred messages; both bodies are empty, so no message text
 * is ever built.
 */
package com.selnodor.dubstepfm;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class Logger {

    // no-op
    public static void logWithContext(Function0<String> message, Context host) {
    }

    // no-op
    public static void log(Function0<String> message) {
    }
    private Logger() {
    }
}
