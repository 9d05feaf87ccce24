package com.selnodor.dubstepfm;

import c.p.c.a_2;
import c.p.d.k;

/**
 * Both values are captured at the callback, so the text reflects that moment and not any later
 * state.
 */
final class PlayerStateLog extends k<String> implements a_2<String> {
    PlayerStateLog(boolean playWhenReady, int playbackState) {
        super(0);
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
    }

    final boolean playWhenReady;
    final int playbackState;

    @Override
    public final String b() {
        return "exoPlayer: onPlayerStateChanged: " + "playWhenReady = " + playWhenReady + ", playbackState = " + playbackState + ' ';
    }
}
