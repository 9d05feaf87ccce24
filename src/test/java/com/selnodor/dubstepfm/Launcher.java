/*
 * Builds a Radio, launches the app, taps Play, then loops in 100 ms steps of app time. After each
 * step it prints the notifications and session states that appeared since the last print. It
 * finally taps Stop and prints once more after 500 ms. The printed counter and lastLine carry
 * progress from one print call to the next.
 */
package com.selnodor.dubstepfm;

import android.app.Notification;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The README's start: runs the app under Robolectric against the stream stand-in, taps Play, and
 * prints each notification posted and each playback state for -Dseconds (default 10), then taps
 * Stop. -Dtitles gives the stream's titles, comma-separated. The plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Controls.class, Radio.Posted.class})
public class Launcher {

    // Index of the next unprinted entry in the shared Radio.Posted.NOTIFICATIONS list, so each
    // posted notification is visited once.
    private int printed;
    // The line built for the previous notification; a notification with the same title, text and
    // actions as the one before it is not printed again.
    private String lastLine;

    @Test
    public void run() throws Exception {
        String titles = System.getProperty("titles", "Bass Drop Live,Night Wobble");
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));
        try (Radio radio = new Radio(Arrays.asList(titles.split(",")))) {
            radio.launch();
            System.out.println("tap Play");
            radio.click(R.id.btn_play);
            // With the default of 10 seconds this makes 100 rounds of 100 ms each.
            for (long ms = 0; ms < seconds * 1000; ms += 100) {
                radio.idle(100);
                print(radio);
            }
            System.out.println("tap Stop");
            radio.click(R.id.btn_stop);
            radio.idle(500);
            print(radio);
        }
    }

    private void print(Radio radio) {
        while (printed < Radio.Posted.NOTIFICATIONS.size()) {
            Notification notification = Radio.Posted.NOTIFICATIONS.get(printed++);
            String line = "notification: title=" + Radio.title(notification)
                    + ", text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", actions=" + Radio.actions(notification);
            if (!line.equals(lastLine))
                System.out.println(line);
            lastLine = line;
        }
        // States are removed as they are printed, so each appears once and the list does not grow
        // over a long run.
        while (!radio.states.isEmpty())
            System.out.println("session: " + stateName(radio.states.remove(0)));
    }

    private static String stateName(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_STOPPED: return "stopped";
            case PlaybackStateCompat.STATE_PLAYING: return "playing";
            case PlaybackStateCompat.STATE_BUFFERING: return "buffering";
            case PlaybackStateCompat.STATE_CONNECTING: return "connecting";
            case PlaybackStateCompat.STATE_ERROR: return "error";
            default: return "state " + state;
        }
    }
}
