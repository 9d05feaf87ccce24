package com.selnodor.dubstepfm;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deferred log message. Its text is built only when invoke() runs, from the flag captured here.
 */
final class LoadingChangedLog extends Lambda<String> implements Function0<String> {
    LoadingChangedLog(boolean isLoading) {
        super(0);
        this.isLoading = isLoading;
    }

    private final boolean isLoading;

    @Override
    public final String invoke() {
        return "exoPlayer: onLoadingChanged: isLoading = " + isLoading;
    }
}
