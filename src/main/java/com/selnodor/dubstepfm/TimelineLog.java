package com.selnodor.dubstepfm;

import c.p.c.a_2;
import c.p.d.k;

import com.google.android.exoplayer2.s0;

/**
 * Deferred log of a timeline change. Both values are kept by reference, and a null manifest prints
 * as "null".
 */
final class TimelineLog extends k<String> implements a_2<String> {
    TimelineLog(s0 timeline, Object manifest) {
        super(0);
        this.timeline = timeline;
        this.manifest = manifest;
    }

    private final s0 timeline;
    private final Object manifest;

    @Override
    public final String b() {
        return "exoPlayer: onTimelineChanged: timeline = " + timeline + ", manifest = " + manifest;
    }
}
