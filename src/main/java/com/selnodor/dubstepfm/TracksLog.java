package com.selnodor.dubstepfm;

import c.p.c.a_2;
import c.p.d.k;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.g;

/**
 * Deferred log of track changes. AudioPlayer passes its second callback argument as
 * trackSelections, and both are turned into text only when b() runs.
 */
final class TracksLog extends k<String> implements a_2<String> {
    TracksLog(TrackGroupArray trackGroups, g trackSelections) {
        super(0);
        this.trackGroups = trackGroups;
        this.trackSelections = trackSelections;
    }

    private final TrackGroupArray trackGroups;
    private final g trackSelections;

    @Override
    public final String b() {
        return "exoPlayer: onTracksChanged: trackGroups = " + trackGroups + ", trackSelections = " + trackSelections;
    }
}
