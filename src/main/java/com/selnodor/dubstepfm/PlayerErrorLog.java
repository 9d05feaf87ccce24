package com.selnodor.dubstepfm;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.google.android.exoplayer2.ExoPlaybackException;

/**
 * Deferred log message for a player error. The error's string form is built only in invoke().
 */
final class PlayerErrorLog extends Lambda<String> implements Function0<String> {
    PlayerErrorLog(ExoPlaybackException error) {
        super(0);
        this.error = error;
    }

    private final ExoPlaybackException error;

    @Override
    public final String invoke() {
        return "exoPlayer: onPlayerError: error = " + error;
    }
}
