/*
 * Deferred log message for a player state change. It holds the ready flag and the raw ExoPlayer
 * state number, and its text is built only when invoke() runs.
 */
package com.selnodor.dubstepfm;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlayerStateLog extends Lambda<String> implements Function0<String> {
    PlayerStateLog(boolean playWhenReady, int playbackState) {
        super(0);
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
    }

    final boolean playWhenReady;
    final int playbackState;

    @Override
    public final String invoke() {
        return "exoPlayer: onPlayerStateChanged: playWhenReady = " + playWhenReady + ", playbackState = " + playbackState + ' ';
    }
}
