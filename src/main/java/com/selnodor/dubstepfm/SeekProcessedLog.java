/*
 * Deferred log message with constant text and no captured data; the one static instance is shared
 * by every caller.
 */
package com.selnodor.dubstepfm;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SeekProcessedLog extends Lambda<String> implements Function0<String> {
    public static final SeekProcessedLog INSTANCE;

    static {
        INSTANCE = new SeekProcessedLog();
    }

    private SeekProcessedLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "exoPlayer: onSeekProcessed";
    }
}
