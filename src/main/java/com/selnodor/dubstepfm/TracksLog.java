package com.selnodor.dubstepfm;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Deferred log of track changes. Both are turned into text only when invoke() runs.
 */
final class TracksLog extends Lambda<String> implements Function0<String> {
    /**
     * Stores references to both arrays without copying them, so the text shows their state at the
     * time invoke() runs.
     */
    TracksLog(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        super(0);
        this.trackGroups = trackGroups;
        this.trackSelections = trackSelections;
    }

    private final TrackGroupArray trackGroups;
    private final TrackSelectionArray trackSelections;

    @Override
    public final String invoke() {
        // Concatenation calls toString on each array, and a null argument prints as "null" instead
        // of throwing.
        return "exoPlayer: onTracksChanged: trackGroups = " + trackGroups + ", trackSelections = " + trackSelections;
    }
}
