package com.selnodor.dubstepfm;

import c.p.c.a_2;
import c.p.d.k;

/**
 * Holds no state, so the single INSTANCE is reused for every processed seek.
 */
final class SeekProcessedLog extends k<String> implements a_2<String> {
    public static final SeekProcessedLog INSTANCE;

    static {
        INSTANCE = new SeekProcessedLog();
    }

    private SeekProcessedLog() {
        super(0);
    }

    @Override
    public final String b() {
        return "exoPlayer: onSeekProcessed";
    }
}
