package com.selnodor.dubstepfm;

import c.p.c.a_2;
import c.p.d.k;

import com.google.android.exoplayer2.v;

/**
 * Deferred log message for a player error. The error's string form is built only in b().
 */
final class PlayerErrorLog extends k<String> implements a_2<String> {
    PlayerErrorLog(v error) {
        super(0);
        this.error = error;
    }

    private final v error;

    @Override
    public final String b() {
        return "exoPlayer: onPlayerError: error = " + error;
    }
}
