/*
 * Wraps an ExoPlayer instance that plays one progressive radio stream and reduces its events to
 * four media-session state codes. play() and setUrl() both go through prepareSource(), which reads
 * the URL from StreamUrlStore, builds a fresh source and marks the state as preparing; pause()
 * stops the player outright. ExoPlayer then calls onPlayerStateChanged and onPlayerError, which
 * update the shared state field and report to the single optional PlayerCallback. Stream titles
 * arrive through a metadata output. Most other listener events only hand a deferred message to
 * Logger.
 */
package com.selnodor.dubstepfm;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.Objects;

public final class AudioPlayer implements Player.EventListener {

    private final Context context;
    private final SimpleExoPlayer player;
    private StreamUrlStore              urlStore;


    /**
     * Each code is a PlaybackStateCompat value; "pausing" uses the stopped code because pause()
     * calls stop() rather than holding the stream's position.
     */
    private static class StateCodes {
        private static final int STATE_IS_PLAYING = PlaybackStateCompat.STATE_PLAYING;
        private static final int STATE_IS_PAUSING = PlaybackStateCompat.STATE_STOPPED;
        private static final int STATE_ERROR = PlaybackStateCompat.STATE_ERROR;
        private static final int STATE_IS_PREPARING = PlaybackStateCompat.STATE_BUFFERING;
    }

    /**
     * Starts at 0, which equals none of the four codes, so the first play() prepares the stream.
     */
    private int state;

    public int getState() {
        return state;
    }

    public AudioPlayer(Context context) {
        this.context = context;
        this.urlStore = new StreamUrlStore(context);

        player = new SimpleExoPlayer.Builder(context).build();
        player.addListener(this);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build();

        // Passing false means the player does not handle audio focus itself.
        player.setAudioAttributes(audioAttributes, false);
        // Only the first metadata entry is checked: an ICY entry with a non-null title goes to
        // onTitleChanged, and anything else is ignored.
        player.addMetadataOutput(metadata -> {
            if (metadata.length() > 0) {
                Metadata.Entry mdEntry = metadata.get(0);
                if (mdEntry instanceof IcyInfo) {
                    String title = ((IcyInfo) mdEntry).title;
                    if (title != null) {
                        if (callback != null)
                            callback.onTitleChanged(title);
                    }
                }
            }
        });
    }

    /**
     * Updates the field and notifies the callback; all state changes except the one in
     * onPlayerError go through here.
     */
    private void setState(int state) {
        this.state = state;
        if (callback != null) callback.onStateChanged(state);
    }

    /**
     * Builds a new source from the stored URL on every call, so resuming after pause reconnects to
     * the live stream instead of continuing from a buffer. playWhenReady is set before prepare so
     * playback begins once enough is buffered. The state is set to preparing at once rather than
     * waiting for the player's buffering event.
     */
    private void prepareSource() {
        Uri uri = Uri.parse(urlStore.getUrl());
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "radio.example");
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        player.setPlayWhenReady(true);
        player.prepare(mediaSource);
        setState(StateCodes.STATE_IS_PREPARING);
    }
    public interface PlayerCallback {
        void onStateChanged(int newState);
        void onTitleChanged(String title);
        void onError(String message);
    }

    private PlayerCallback callback;

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public PlayerCallback getCallback() {
        return callback;
    }

    /**
     * A URL equal to the stored one does nothing, and Objects.equals also handles null. A
     * different URL is saved and the new stream starts at once, even if the player was paused.
     */
    public void setUrl(String newUrl) {
        if (!Objects.equals(urlStore.getUrl(), newUrl)) {
            this.urlStore.setUrl(newUrl);
            prepareSource();
        }
    }

    /**
     * Ignored while playing or preparing, so repeated calls don't restart the stream; from the
     * paused, error or initial state it prepares again.
     */
    public void play() {
        Logger.log(() -> "Call play, status: " + state);
        if (state != StateCodes.STATE_IS_PLAYING && state != StateCodes.STATE_IS_PREPARING) {
            prepareSource();
        }
    }

    /**
     * Acts only while playing. A call made during preparation is ignored, and playback still
     * starts once the player is ready.
     */
    public void pause() {
        if (state == StateCodes.STATE_IS_PLAYING) {
            player.stop();
            setState(StateCodes.STATE_IS_PAUSING);
        }
    }

    @Override
    public void onSeekProcessed() {
        Logger.log(SeekProcessedLog.INSTANCE);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Logger.log(new PlaybackParamsLog(playbackParameters));
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.EventListener.super.onTimelineChanged(timeline, reason);
    }

    /**
     * The timeline is logged in this three-argument form; the two-argument override above only
     * defers to the interface default.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Logger.log(new TimelineLog(timeline, manifest));
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger.log(new LoadingChangedLog(isLoading));
    }

    /**
     * BUFFERING maps to preparing and ENDED maps to pausing. READY counts as playing only when
     * playWhenReady is true; otherwise the state is left as it was. IDLE returns early, which also
     * skips the log line below.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                setState(StateCodes.STATE_IS_PREPARING);
                break;

            case Player.STATE_ENDED:
                setState(StateCodes.STATE_IS_PAUSING);
                break;

            case Player.STATE_IDLE:
                // this state is neither handled nor logged
                return;

            case Player.STATE_READY:
                if (playWhenReady) {
                    setState(StateCodes.STATE_IS_PLAYING);
                }
                break;
        }
        Logger.log(new PlayerStateLog(playWhenReady, playbackState));
    }

    /**
     * Writes the error code without calling onStateChanged, so observers learn of the failure only
     * through onError. The next play() prepares again because the error code is neither playing
     * nor preparing.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Logger.log(new PlayerErrorLog(error));
        state = StateCodes.STATE_ERROR;
        if (callback != null) callback.onError("Playback error: " + error);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Logger.log(new TracksLog(trackGroups, trackSelections));
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.EventListener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.EventListener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Logger.log(PositionDiscontinuityLog.INSTANCE);
    }

}
