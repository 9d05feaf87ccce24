/*
 * Deferred log message for a timeline change that captures the timeline and the manifest. Both
 * become text only when invoke() runs, and a null manifest prints as "null".
 */
package com.selnodor.dubstepfm;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.google.android.exoplayer2.Timeline;

final class TimelineLog extends Lambda<String> implements Function0<String> {
    TimelineLog(Timeline timeline, Object manifest) {
        super(0);
        this.timeline = timeline;
        this.manifest = manifest;
    }

    private final Timeline timeline;
    private final Object manifest;

    @Override
    public final String invoke() {
        return "exoPlayer: onTimelineChanged: timeline = " + timeline + ", manifest = " + manifest;
    }
}
