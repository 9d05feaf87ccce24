/*
 * Keeps a static map from session token to the shadow of the MediaSession that owns it, filled
 * when the session sets its callback. Controller shadows look tokens up there. getMetadata answers
 * from the session's last setMetadata. play, stop and dispatchMediaButtonEvent go through post,
 * which runs the call on the callback's handler, so their effects appear only when that looper
 * runs. reset empties the map.
 */
package com.selnodor.dubstepfm;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays Android's media-session service for in-process sessions, which Robolectric lacks: a
 * session's metadata reaches its controllers, and transport controls and media buttons reach its
 * callback, posted on the callback's handler as Android does. Register with @Config(shadows = ...).
 */
public final class SessionRouting {

    /**
     * Keyed by token, so any controller built from a session's token reaches the same shadow;
     * entries stay until reset.
     */
    private static final Map<MediaSession.Token, Session> SESSIONS = new HashMap<>();

    /** Robolectric resets no custom shadow: call after each test. */
    public static void reset() {
        SESSIONS.clear();
    }

    private static void post(MediaController controller, Consumer<MediaSession.Callback> call) {
        Session session = SESSIONS.get(controller.getSessionToken());
        // With no registered session or no callback, the call is dropped without a sign.
        MediaSession.Callback callback = session != null ? session.callback : null;
        if (callback != null)
            session.handler.post(() -> call.accept(callback));
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession realSession;
        private MediaSession.Callback callback;
        private Handler handler;
        private MediaMetadata metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            // With no handler given, callbacks run on the main looper, so tests see them by idling
            // it.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
            // Registration happens here rather than on construction, so a session that never sets
            // a callback is unknown to controllers, and its metadata is not served.
            SESSIONS.put(realSession.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Only stored: controllers read it when asked, and no controller callback hears of the
            // change.
            this.metadata = metadata;
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController realController;

        @Implementation
        protected MediaMetadata getMetadata() {
            Session session = SESSIONS.get(realController.getSessionToken());
            return session != null ? session.metadata : null;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            post(realController, callback -> callback.onMediaButtonEvent(intent));
            // Reports the event as handled even when no session received it.
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject private MediaController.TransportControls realControls;

        private MediaController controller() {
            // TransportControls is an inner class of MediaController; this reads the controller it
            // was created from.
            return ReflectionHelpers.getField(realControls, "this$0");
        }

        @Implementation
        protected void play() {
            post(controller(), MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void stop() {
            post(controller(), MediaSession.Callback::onStop);
        }
    }
}
