/*
 * Deferred log message with fixed text and no captured data, so a single instance, created in the
 * static initializer, serves every call.
 */
package com.selnodor.dubstepfm;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PositionDiscontinuityLog extends Lambda<String> implements Function0<String> {
    public static final PositionDiscontinuityLog INSTANCE;

    static {
        INSTANCE = new PositionDiscontinuityLog();
    }

    private PositionDiscontinuityLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "exoPlayer: onPositionDiscontinuity";
    }
}
