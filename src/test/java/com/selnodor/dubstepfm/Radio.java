/*
 * Builds the test rig and offers small helpers around it. The constructor starts the stream host
 * and routes HTTP through it. It then creates MainService, registers the service's binder for bind
 * requests and attaches a controller whose callback records playback states. launch brings up
 * MainActivity, click and idle drive it, and the query methods read state, notifications and
 * foreground status. close undoes the activity, service, host and every static setting, so the
 * next test starts fresh.
 */
package com.selnodor.dubstepfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.lifecycle.ViewModelProvider;
import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import radio.example.StreamHost;

/**
 * Joins the app as Android would, under Robolectric (with SessionRouting's shadows): the stream
 * stand-in behind Java's proxy setting, MainService created and bound for media browsers, then
 * MainActivity started.
 */
final class Radio implements Closeable {

    /**
     * Cast to MyApplication, so tests reach the shared AudioPlayer through it.
     */
    final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    final StreamHost host;
    final ServiceController<MainService> serviceController = Robolectric.buildService(MainService.class);
    final MainService service;
    final MediaControllerCompat controller;
    /** The session's playback states, in the order set. */
    final List<Integer> states = new ArrayList<>();
    ActivityController<MainActivity> activity;

    Radio(List<String> titles) throws Exception {
        host = new StreamHost(titles);
        // Set before the service exists, so every stream request the player makes goes to the
        // host.
        host.useAsProxy();
        service = serviceController.create().get();
        // Registers the binder that MainService returns for the media-browser action, so a
        // MediaBrowserCompat binding to this component reaches this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // A controller of its own on the service's session, apart from the activity, so states are
        // recorded before launch and after the activity stops.
        controller = new MediaControllerCompat(app, service.getSessionToken());
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                // Every change is appended, so the list keeps repeats and the order of
                // transitions; tests compare positions with indexOf.
                states.add(state.getState());
            }
        });
    }

    /** Records every notification posted, as the system would show each in turn. */
    @Implements(NotificationManager.class)
    public static class Posted extends ShadowNotificationManager {
        /**
         * Static so helpers can read it without the shadow instance; close clears it between
         * tests.
         */
        static final List<Notification> NOTIFICATIONS = new ArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            NOTIFICATIONS.add(notification);
            // Passing the call on keeps the base shadow's record, which notification() reads.
            super.notify(tag, id, notification);
        }
    }

    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the main looper run so the browser's connection completes before the caller taps
        // anything.
        idle(100);
        return activity.get();
    }

    void click(int id) {
        activity.get().findViewById(id).performClick();
    }

    /** Runs the main looper for about ms of app time, the clock advancing, with the app's threads let run. */
    void idle(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Idles until the condition holds, for at most ms of app time; tells whether it holds. */
    boolean idleUntil(BooleanSupplier condition, long ms) {
        // Steps of 50 ms of looper time. For ms 5000 that is at most 100 steps, and a condition
        // already true runs none. The clock moves in whole steps, so ms 120 gives three steps, 150
        // ms.
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                // A short real sleep gives threads outside the main looper time to move, since
                // advancing the looper clock does not run them.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return condition.getAsBoolean();
    }

    boolean idleUntilState(int state, long ms) {
        return idleUntil(() -> state() == state, ms);
    }

    int state() {
        return controller.getPlaybackState().getState();
    }

    /** The notification shown now. */
    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(43432);
    }

    /** The titles of the notifications posted so far. */
    static List<String> postedTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : Posted.NOTIFICATIONS)
            titles.add(title(notification));
        return titles;
    }

    static String title(Notification notification) {
        // A null notification and one without a title both give null, so idleUntil conditions can
        // poll before anything is posted.
        CharSequence title = notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        return title == null ? null : title.toString();
    }

    static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        // A notification without actions gives an empty list rather than null.
        if (notification.actions != null)
            for (Notification.Action action : notification.actions)
                titles.add(action.title.toString());
        return titles;
    }

    boolean foreground() {
        // True only while startForeground has been called and not undone by stopForeground.
        return !shadowOf(service).isForegroundStopped() && shadowOf(service).getLastForegroundNotification() != null;
    }

    @Override
    public void close() throws IOException {
        // activity is null when the test never called launch.
        if (activity != null)
            activity.pause().stop().destroy();
        serviceController.destroy();
        // close also clears the proxy properties, so later tests do not route through a closed
        // port.
        host.close();
        // SessionRouting and Posted hold static state that Robolectric does not reset, so it is
        // cleared here for each test.
        SessionRouting.reset();
        Posted.NOTIFICATIONS.clear();
        // The view-model factory keeps the first test's application for the whole run.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }
}
