package com.selnodor.dubstepfm;

import c.p.c.a_2;
import c.p.d.k;

/**
 * Holds no state, so one shared instance serves every position discontinuity.
 */
final class PositionDiscontinuityLog extends k<String> implements a_2<String> {
    public static final PositionDiscontinuityLog INSTANCE;

    static {
        INSTANCE = new PositionDiscontinuityLog();
    }

    private PositionDiscontinuityLog() {
        super(0);
    }

    @Override
    public final String b() {
        return "exoPlayer: onPositionDiscontinuity";
    }
}
