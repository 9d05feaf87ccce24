/*
 * Runs the app end to end under Robolectric against StreamHost, with a fresh Radio for each test.
 * Each test drives the app through the activity's buttons, media-button intents, the session's
 * transport controls or the AudioPlayer directly. It then waits on app time with Radio's idle
 * helpers. Finally it checks session states, notifications, preferences and the host's request
 * log. Waits have app-time limits, so a behaviour that never happens fails an assertTrue instead
 * of hanging.
 */
package com.selnodor.dubstepfm;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_CONNECTING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import radio.example.StreamHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Controls.class, Radio.Posted.class})
public class RadioTest {

    // Both paths name bitrates the host serves, so it streams them.
    private static final String URL_64 = "http://stream.radio.example/64mp3";
    private static final String URL_256 = "http://stream.radio.example/256mp3";
    // Not one of the host's bitrates, so the host answers 404 and opening it fails.
    private static final String UNKNOWN_URL = "http://stream.radio.example/unknown";

    private Radio radio;

    @Before
    public void setUp() throws Exception {
        // Two titles, so a second title follows once the first has run for TITLE_SECONDS
        // intervals.
        radio = new Radio(Arrays.asList("First Tune", "Second Tune"));
    }

    @After
    public void tearDown() throws Exception {
        radio.close();
    }

    private SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(radio.app);
    }

    private void play() {
        radio.click(R.id.btn_play);
        assertTrue(radio.idleUntilState(STATE_PLAYING, 5000));
    }

    private View dialogView() {
        // The tag MainActivity shows the dialog under; gives null when the dialog was dismissed or
        // never shown.
        DialogFragment dialog = (DialogFragment) radio.activity.get().getSupportFragmentManager().findFragmentByTag("bitrate");
        return dialog == null ? null : dialog.getView();
    }

    private void pressKey(int keyCode, int action) {
        // Delivered through onStartCommand, the way a media-button intent reaches the service.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        radio.service.onStartCommand(intent, 0, 1);
        // 500 ms lets the session callback that was posted run before the caller reads the state.
        radio.idle(500);
    }

    @Test
    public void launchConnectsAndShowsBitrateDialogOnFirstLaunchOnly() {
        MainActivity activity = radio.launch();
        // The browser is private, so it is read by reflection to check the connection MainActivity
        // made.
        MediaBrowserCompat browser = ReflectionHelpers.getField(activity, "mediaBrowser");
        assertTrue(browser.isConnected());
        // For this app's own package the root id is the app name; compare the other-client test,
        // where it is empty.
        assertEquals(radio.app.getString(R.string.app_name), browser.getRoot());
        assertNotNull(dialogView());

        // A full destroy and a new launch: the dialog must not come back, so the shown flag
        // outlives the activity instance.
        radio.activity.pause().stop().destroy();
        radio.launch();
        assertNull(dialogView());
    }

    @Test
    public void playGoesBufferingThenPlayingInTheForeground() {
        radio.launch();
        play();
        // indexOf finds the first occurrence, so the first buffering state must come before the
        // first playing state.
        assertTrue(radio.states.indexOf(STATE_BUFFERING) < radio.states.indexOf(STATE_PLAYING));
        // Checked among all notifications posted rather than the current one, which may already
        // show something else.
        assertTrue(Radio.postedTitles().contains("Loading"));
        assertEquals(Arrays.asList("Stop"), Radio.actions(radio.notification()));
        assertTrue(radio.foreground());
    }

    @Test
    public void stopLeavesSessionStoppedWithPlayAction() {
        radio.launch();
        play();
        radio.click(R.id.btn_stop);
        assertTrue(radio.idleUntilState(STATE_STOPPED, 1000));
        assertEquals(Arrays.asList("Play"), Radio.actions(radio.notification()));
        // Stopping keeps a notification posted, now with Play, but ends foreground mode.
        assertTrue(shadowOf(radio.service).isForegroundStopped());
    }

    @Test
    public void streamTitlesBecomeSessionMetadataAndNotificationTitle() {
        radio.launch();
        play();
        // Waits up to 3 s of app time for the first stream title to reach the notification.
        assertTrue(radio.idleUntil(() -> "First Tune".equals(Radio.title(radio.notification())), 3000));
        MediaMetadataCompat metadata = radio.controller.getMetadata();
        assertEquals("First Tune", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // Album art is set along with the title.
        assertNotNull(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        // The second title follows after TITLE_SECONDS metadata intervals; with TITLE_SECONDS at 5
        // the limit is 7000 ms.
        assertTrue(radio.idleUntil(() -> "Second Tune".equals(Radio.title(radio.notification())), (StreamHost.TITLE_SECONDS + 2) * 1000L));
        assertEquals("Second Tune", radio.controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void mediaButtonsPlayStopAndToggle() {
        // No launch: media buttons reach the service without the activity or its browser.
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        assertTrue(radio.idleUntilState(STATE_PLAYING, 5000));
        // A key-up is ignored and only ACTION_DOWN acts, so the state stays playing.
        pressKey(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_UP);
        assertEquals(STATE_PLAYING, radio.state());
        // Stop acts within pressKey's 500 ms, so the state is checked without a further wait.
        pressKey(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN);
        assertEquals(STATE_STOPPED, radio.state());
        // HEADSETHOOK and PLAY_PAUSE toggle: from stopped they start playing, and from playing
        // they stop.
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
        assertTrue(radio.idleUntilState(STATE_PLAYING, 5000));
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
        assertEquals(STATE_STOPPED, radio.state());
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        assertTrue(radio.idleUntilState(STATE_PLAYING, 5000));
        assertTrue(radio.foreground());
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        assertEquals(STATE_STOPPED, radio.state());

        // An intent that is not a media-button intent is reported as not handled.
        assertFalse(radio.service.new MediaSessionCallback().onMediaButtonEvent(new Intent(Intent.ACTION_VIEW)));
        // A null intent to onStartCommand makes the service stop itself.
        radio.service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(radio.service).isStoppedBySelf());
    }

    @Test
    public void streamErrorsRetryEveryTenSecondsUntilTheTenth() {
        AudioPlayer player = radio.app.getAudioPlayer();
        // The host answers 404 for this URL, so every attempt fails.
        player.setUrl(UNKNOWN_URL);
        // Errors 1 to 9 each show Connecting and retry once 10 s of looper time pass; a new host
        // request proves the retry. The error after the ninth retry ends in STATE_ERROR with a
        // Play action.
        for (int error = 1; error < 10; error++) {
            assertTrue(radio.idleUntilState(STATE_CONNECTING, 20000));
            assertEquals("Connecting", Radio.title(radio.notification()));
            int requests = radio.host.getRequests().size();
            // Moves the main looper's clock by the whole retry delay at once.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertTrue(radio.idleUntil(() -> radio.host.getRequests().size() > requests, 1000));
        }
        assertTrue(radio.idleUntilState(STATE_ERROR, 20000));
        assertEquals(Arrays.asList("Play"), Radio.actions(radio.notification()));

        // A stream that plays resets the count: the next error retries again.
        player.setUrl(URL_64);
        assertTrue(radio.idleUntilState(STATE_PLAYING, 5000));
        player.setUrl(UNKNOWN_URL);
        assertTrue(radio.idleUntilState(STATE_CONNECTING, 20000));

        // Stop during the wait cancels the retry.
        int requests = radio.host.getRequests().size();
        radio.controller.getTransportControls().stop();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // No request within a further second shows the pending retry was dropped.
        assertFalse(radio.idleUntil(() -> radio.host.getRequests().size() > requests, 1000));
    }

    @Test
    public void bitrateDialogHighlightsSavedStreamAndSwitchesOnTap() {
        // Saved before launch, so the dialog finds it when it colours its rows.
        defaultPrefs().edit().putString("link", URL_256).commit();
        radio.launch();
        int highlight = radio.app.getColor(R.color.text_color_secondary);
        int[] ids = {R.id.tv_bitrate_24, R.id.tv_bitrate_64, R.id.tv_bitrate_128, R.id.tv_bitrate_256};
        List<Integer> colors = new ArrayList<>();
        for (int id : ids)
            colors.add(((TextView) dialogView().findViewById(id)).getCurrentTextColor());
        // The ids run 24, 64, 128, 256; only the saved 256 row takes the highlight colour, and the
        // rest are white.
        assertEquals(Arrays.asList(Color.WHITE, Color.WHITE, Color.WHITE, highlight), colors);

        dialogView().findViewById(R.id.tv_bitrate_64).performClick();
        // The tap starts the new URL, seen as its request at the host.
        assertTrue(radio.idleUntil(() -> radio.host.getRequests().contains(URL_64), 2000));
        radio.idle(100);
        // The choice goes to two stores: the default preferences under link and the app's own
        // dubstepfm file under currentUrl.
        assertEquals(URL_64, defaultPrefs().getString("link", null));
        assertEquals(URL_64, radio.app.getSharedPreferences("dubstepfm", Context.MODE_PRIVATE).getString("currentUrl", null));
        // Only the 64 stream was requested, so nothing opened the saved 256 stream before the tap.
        assertEquals(Arrays.asList(URL_64), radio.host.getRequests());
        // The dialog closes once a bitrate is chosen.
        assertNull(dialogView());
    }

    @Test
    public void consentBoxShowsAndSavesConsentAndPolicyOpensBrowser() {
        defaultPrefs().edit().putBoolean("consent", true).commit();
        radio.launch();
        CheckBox consent = dialogView().findViewById(R.id.chb_consent);
        // The box shows the stored consent value.
        assertTrue(consent.isChecked());
        consent.performClick();
        // Unchecking writes false at once; reading with a default of true shows the value was
        // written, not missing.
        assertFalse(defaultPrefs().getBoolean("consent", true));

        dialogView().findViewById(R.id.tv_privacy_policy).performClick();
        Intent intent = shadowOf(radio.activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://privacy.example/app-privacy-policy", intent.getDataString());
    }

    @Test
    public void otherClientsGetAnEmptyRootAndNoClientGetsItems() {
        // A package other than the app's own gets an empty root id.
        assertEquals("", radio.service.onGetRoot("org.other.player", 1000, null).getRootId());

        MediaBrowserCompat browser = new MediaBrowserCompat(radio.app, new ComponentName(radio.app, MainService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The browser connects through the binder Radio registered.
        radio.idleUntil(browser::isConnected, 1000);
        List<String> answers = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                answers.add("items " + children.size());
            }

            @Override
            public void onError(String parentId) {
                answers.add("none for " + parentId);
            }
        });
        radio.idle(200);
        browser.disconnect();
        // Subscribing to the app's root ends in onError rather than a list of items.
        assertEquals(Arrays.asList("none for " + radio.app.getString(R.string.app_name)), answers);
    }

    @Test
    public void audioPlayerRestartsOnlyWhenNeeded() throws InterruptedException {
        AudioPlayer player = radio.app.getAudioPlayer();
        // Pausing a player that never started leaves getState at 0.
        player.pause();
        assertEquals(0, player.getState());
        player.setUrl("http://stream.radio.example/128mp3");
        radio.idle(200);
        // A new URL while at 0 starts nothing, so the host gets no request.
        assertEquals(0, player.getState());

        // Up to 2 s of real waiting for the first request follows, so the second play() comes
        // while the first is still preparing.
        player.play();
        // Still preparing: the app's state changes only while its main looper runs.
        for (int i = 0; i < 200 && radio.host.getRequests().isEmpty(); i++)
            Thread.sleep(10);
        player.play();
        assertTrue(radio.idleUntilState(STATE_PLAYING, 5000));
        player.play();
        radio.idle(200);
        // One request in all: play() while preparing or playing does not reconnect.
        assertEquals(1, radio.host.getRequests().size());
    }

    @Test
    public void notificationForEachStatus() {
        // Rows are status, expected title and expected action. A null status and statuses 0 and 4
        // give no title and Play; statuses 1 to 3 give Stop, with titles only for 2 and 3.
        String[][] expected = {
                {"0", null, "Play"}, {"1", null, "Stop"}, {"2", "Connecting", "Stop"},
                {"3", "Loading", "Stop"}, {"4", null, "Play"}, {null, null, "Play"}};
        for (String[] row : expected) {
            Integer status = row[0] == null ? null : Integer.valueOf(row[0]);
            // showNotification is private, so it is called by reflection with a boxed Integer,
            // which allows the null row.
            ReflectionHelpers.callInstanceMethod(radio.service, "showNotification", ClassParameter.from(Integer.class, status));
            assertEquals(row[1], Radio.title(radio.notification()));
            assertEquals(Arrays.asList(row[2]), Radio.actions(radio.notification()));
            // Foreground exactly when the action is Stop, so showing a Play notification also
            // leaves foreground.
            assertEquals(row[2].equals("Stop"), radio.foreground());
        }
    }
}
