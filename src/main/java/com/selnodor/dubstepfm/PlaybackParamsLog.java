package com.selnodor.dubstepfm;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.google.android.exoplayer2.PlaybackParameters;

/**
 * Deferred log message holding the playback parameters. They are turned into text only when invoke()
 * runs.
 */
final class PlaybackParamsLog extends Lambda<String> implements Function0<String> {
    PlaybackParamsLog(PlaybackParameters playbackParameters) {
        super(0);
        this.playbackParameters = playbackParameters;
    }

    private final PlaybackParameters playbackParameters;

    @Override
    public final String invoke() {
        return "exoPlayer: onPlaybackParametersChanged: " + playbackParameters;
    }
}
