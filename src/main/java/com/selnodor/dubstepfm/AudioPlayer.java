package com.selnodor.dubstepfm;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.g0;
import com.google.android.exoplayer2.h0;
import com.google.android.exoplayer2.i0;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.r0;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.t;
import com.google.android.exoplayer2.trackselection.g;
import com.google.android.exoplayer2.upstream.r;
import com.google.android.exoplayer2.v;
import com.google.android.exoplayer2.v0.i;

import java.util.Objects;

/**
 * Keeps the chosen stream URL and reports state, title and errors to one optional callback.
 */
public final class AudioPlayer implements h0.b_2 {

    private final Context context;
    private final r0 player;
    private StreamUrlStore              urlStore;


    /**
     * Internal state codes, passed as is to onStateChanged.
     */
    private static class PlayerDefaults {
        private static final int STATE_IS_PLAYING = 3;
        private static final int STATE_IS_PAUSING = 1;
        private static final int STATE_ERROR = 7;
        private static final int STATE_IS_PREPARING = 6;
    }

    private int state;

    public int getState() {
        return state;
    }

    public AudioPlayer(Context context) {
        this.context = context;
        this.urlStore = new StreamUrlStore(context);

        player = new r0.b_2(context).a();
        player.a(this);

        i audioAttributes = new i.b_2()
                .b(1)
                .a(2)
                .a();

        player.a(audioAttributes);
        // Only an IcyInfo entry at index 0 with a non-null title reaches onTitleChanged.
        player.a((com.google.android.exoplayer2.metadata.e) (metadata) -> {
            if (metadata.c() > 0) {
                Metadata.Entry mdEntry = metadata.a(0);
                if (mdEntry instanceof IcyInfo) {
                    String s = ((IcyInfo) mdEntry).b;
                    if (s != null) {
                        if (callback != null)
                            callback.onTitleChanged(s);
                    }
                }
            }
        });
    }

    private void setState(int state) {
        this.state = state;
        if (callback != null) callback.onStateChanged(state);
    }

    /**
     * Builds a new source from the stored URL on every call, so a URL change takes effect only
     * through here.
     */
    private void prepareSource() {
        Uri uri = Uri.parse(urlStore.getUrl());
        r dataSourceFactory = new r(context, "radio.example");
        t mediaSource = new t.a_2(dataSourceFactory).a(uri);
        player.b(true);
        player.a(mediaSource);
        // Assigned directly but still reported, the same as setState.
        state = PlayerDefaults.STATE_IS_PREPARING;
        if (callback != null) callback.onStateChanged(state);
    }
    public interface PlayerCallback {
        public void onStateChanged(int newState);
        void onTitleChanged(String title);
        public void onError(String message);
    }

    private PlayerCallback callback;

    /**
     * Null is allowed. Every notification is skipped while no callback is set.
     */
    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public PlayerCallback getCallback() {
        return callback;
    }

    public void setUrl(String newUrl) {
        // An unchanged URL does not restart the stream.
        if (!Objects.equals(urlStore.getUrl(), newUrl)) {
            this.urlStore.setUrl(newUrl);
            prepareSource();
        }
    }

    public void play() {
        Logger.INSTANCE.log(() -> "Call play, status: " + state);
        // When playing or preparing, nothing happens. Any other state, including error and paused,
        // rebuilds the source.
        if (state == PlayerDefaults.STATE_IS_PLAYING || state == PlayerDefaults.STATE_IS_PREPARING) {
        } else {
            prepareSource();
        }
    }

    public void pause() {
        // Only a playing stream is paused. Other states are left unchanged.
        if (state == PlayerDefaults.STATE_IS_PLAYING) {
            player.l();
            setState(PlayerDefaults.STATE_IS_PAUSING);
        }
    }

    @Override
    public void a() {
        Logger.INSTANCE.log(SeekProcessedLog.INSTANCE);
    }

    @Override
    public void a(g0 playbackParameters) {
        Logger.INSTANCE.log(new PlaybackParamsLog(playbackParameters));
    }

    @Override
    public void a(s0 timeline, int reason) {
        i0.a(this, timeline, reason);
    }

    @Override
    public void a(s0 timeline, Object manifest, int reason) {
        Logger.INSTANCE.log(new TimelineLog(timeline, manifest));
    }

    @Override
    public void a(boolean isLoading) {
        Logger.INSTANCE.log(new LoadingChangedLog(isLoading));
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // Each handled case notifies the callback before the state is logged.
        switch (playbackState) {
            case 2:
                setState(PlayerDefaults.STATE_IS_PREPARING);
                break;

            case 4:
                setState(PlayerDefaults.STATE_IS_PAUSING);
                break;

            // Returns before the log call below.
            case 1:
                // this state is neither handled nor logged
                return;

            case 3:
                // Without playWhenReady the previous state is kept, though the change is still
                // logged.
                if (playWhenReady) {
                    setState(PlayerDefaults.STATE_IS_PLAYING);
                }
                break;
        }
        Logger.INSTANCE.log(new PlayerStateLog(playWhenReady, playbackState));
    }

    @Override
    public void a(v error) {
        Logger.INSTANCE.log(new PlayerErrorLog(error));
        // The error code is set without onStateChanged, so the callback gets only onError. The
        // next play() call prepares again.
        state = PlayerDefaults.STATE_ERROR;
        if (callback != null) callback.onError("Playback error: " + error);
    }

    @Override
    public void a(TrackGroupArray trackGroups, g toDeleteArray) {
        Logger.INSTANCE.log(new TracksLog(trackGroups, toDeleteArray));
    }

    @Override
    public void b(int reason) {
        i0.a(this, reason);
    }

    @Override
    public void b(boolean isLoading) {
        i0.a(this, isLoading);
    }

    @Override
    public void c(int reason) {
        Logger.INSTANCE.log(PositionDiscontinuityLog.INSTANCE);
    }

}
