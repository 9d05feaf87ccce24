/*
 * getAudioPlayer checks the field for null, so the constructor runs once and every later call
 * returns that same player.
 */
package com.selnodor.dubstepfm;

import android.app.Application;

/**
 * Holds the app's one AudioPlayer, shared by MainService and PlayerViewModel. It is created on the
 * first call, so the stored stream URL is read only when the player is first needed.
 */
public final class MyApplication extends Application {

    private AudioPlayer audioPlayer;

    public AudioPlayer getAudioPlayer() {
        if (audioPlayer == null)
            audioPlayer = new AudioPlayer(this);
        return audioPlayer;
    }
}
