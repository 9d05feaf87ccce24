package com.selnodor.dubstepfm;

import c.p.c.a_2;
import c.p.d.k;

import com.google.android.exoplayer2.g0;

/**
 * Deferred log message holding the playback parameters. They are turned into text only when b()
 * runs.
 */
final class PlaybackParamsLog extends k<String> implements a_2<String> {
    PlaybackParamsLog(g0 playbackParameters) {
        super(0);
        this.playbackParameters = playbackParameters;
    }

    private final g0 playbackParameters;

    @Override
    public final String b() {
        return "exoPlayer: onPlaybackParametersChanged: " + playbackParameters;
    }
}
