package com.selnodor.dubstepfm;

import c.p.c.a_2;
import c.p.d.k;

/**
 * Deferred log message. Its text is built only when b() runs, from the flag captured here.
 */
final class LoadingChangedLog extends k<String> implements a_2<String> {
    LoadingChangedLog(boolean isLoading) {
        super(0);
        this.isLoading = isLoading;
    }

    private final boolean isLoading;

    @Override
    public final String b() {
        return "exoPlayer: onLoadingChanged: isLoading = " + isLoading;
    }
}
