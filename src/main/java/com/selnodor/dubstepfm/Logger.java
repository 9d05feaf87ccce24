package com.selnodor.dubstepfm;

import android.content.Context;

import c.p.c.a_2;

/**
 * Both methods ignore their message, so deferred log text is never built.
 */
public final class Logger {

    public static final Logger INSTANCE;

    // no-op
    public final void logWithContext(a_2<String> s, Context host) {
    }

    // no-op
    public final void log(a_2<String> s) {
    }
    private Logger() {
    }

    static {
        INSTANCE = new Logger();
    }
}
