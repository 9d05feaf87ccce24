/*
 * Streams audio as a media browser service, tying an app-wide AudioPlayer to a MediaSessionCompat
 * and a media notification. Media buttons reach handleMediaKey through MediaSessionCallback, and
 * session transport calls go straight to that callback; both drive the player. The player reports
 * back through the PlayerCallback from createPlayerListener, which updates the session's playback
 * state and metadata and redraws the notification. playerStatus keeps the last status drawn,
 * retryCount counts errors in a row, and retryHandler holds pending reconnects. onCreate must run
 * before anything touches mediaPlayerInstance or mediaSession.
 */
package com.selnodor.dubstepfm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

class MainService : MediaBrowserServiceCompat() {

    /**
     * Last status code passed to showNotification (0 to 4), kept so onTitleChanged can redraw
     * without changing the state shown.
     */
    private var playerStatus = 0
    /**
     * Errors since the player last reached STATE_PLAYING; reset to 0 there.
     */
    private var retryCount = 0
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Holds every queued replay attempt, so removeCallbacksAndMessages(null) cancels all of them
     * in one call.
     */
    private val retryHandler = Handler()
    /**
     * Assigned in onCreate from the application; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaPlayerInstance: AudioPlayer

    private fun createNotificationChannel(notificationManager: NotificationManager) {
        // Channels exist only from Android O; below that the "default" id passed to the builder
        // has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val channel = NotificationChannel("default", "DUBSTEP.FM", NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
    }

    // status: 0 stopped, 1 playing, 2 connecting, 3 loading, 4 error
    private fun showNotification(status: Int?) {
        // Title, text and subtext come from the metadata set in onTitleChanged and stay null until
        // the first title arrives.
        val controller = mediaSession?.controller
        val metaData = controller?.metadata
        val description = metaData?.description
        val intent = controller?.sessionActivity

        // A null status is stored and drawn as 0, so unknown keys from handleMediaKey redraw the
        // stopped notification.
        this.playerStatus = status ?: 0

        val builder = NotificationCompat.Builder(this@MainService.applicationContext, "default")
            .setContentTitle(description?.title)
            .setContentText(description?.description)
            .setSubText(description?.subtitle)
            .setContentIntent(intent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Color.BLACK)
            .setStyle(
                MediaStyle()
                    .setShowActionsInCompactView(0)
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this@MainService.applicationContext, PlaybackStateCompat.ACTION_STOP))
            )

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every redraw; creating a channel whose id already exists does not add a second
        // one.
        createNotificationChannel(notificationManager)

        // Statuses 2 and 3 swap the title for a status word and clear the text, and 1 keeps the
        // metadata; all three then get a stop action and go foreground. Any other value, including
        // 0, 4 and null, gets a play action and leaves the foreground state.
        when (status) {
            2, 3 -> {
                when (status) {
                    3 -> builder.setContentTitle(getString(R.string.loading))
                    2 -> builder.setContentTitle(getString(R.string.connecting))
                }
                builder.setContentText("")
            }

            1 -> {
                // playing: only the stop action is added below
            }

            else -> {
                builder.addAction(
                    R.drawable.ic_play, getString(R.string.play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this@MainService.applicationContext, PlaybackStateCompat.ACTION_PLAY)
                )

                // Uses the same id as startForeground, so it replaces the foreground notification
                // instead of adding a second one.
                notificationManager.notify(43432, builder.build())
                // With false the notification stays visible, showing the play button, after the
                // service leaves the foreground.
                stopForeground(false)
                return
            }
        }
        builder.addAction(
            R.drawable.ic_stop, getString(R.string.stop),
            MediaButtonReceiver.buildMediaButtonPendingIntent(this@MainService.applicationContext, PlaybackStateCompat.ACTION_STOP)
        )
        // Keeps the service in the foreground while it is playing, loading or waiting to
        // reconnect.
        startForeground(43432, builder.build())
    }

    /**
     * Only ACTION_DOWN counts, so one press and release toggles once. For example, PLAY_PAUSE
     * while the player is STATE_PLAYING pauses it and leaves status at 0, which draws the play
     * button; in any other state it plays and draws status 1.
     */
    private fun handleMediaKey(keyEvent: KeyEvent?): Boolean {
        if (keyEvent == null || keyEvent.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        // Starts at 0 so the stop and pause paths draw the stopped notification.
        var status: Int? = 0

        when (keyEvent.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                status = 1
                mediaPlayerInstance.play()
            }

            KeyEvent.KEYCODE_MEDIA_STOP -> {
                // Drops any scheduled reconnect so it cannot restart playback after the user
                // stopped it.
                retryHandler.removeCallbacksAndMessages(null)
                mediaPlayerInstance.pause()
            }

            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                retryHandler.removeCallbacksAndMessages(null)
                if (mediaPlayerInstance.getState() == PlaybackStateCompat.STATE_PLAYING)
                    mediaPlayerInstance.pause()
                else {
                    status = 1
                    mediaPlayerInstance.play()
                }
            }

            else -> status = null
        }
        showNotification(status)
        return true
    }

    private fun createPlayerListener(): AudioPlayer.PlayerCallback {
        return object : AudioPlayer.PlayerCallback {
            /**
             * STOPPED and ERROR from the player are both published as STATE_STOPPED with the play
             * action; any other player state leaves the session and notification unchanged.
             */
            override fun onStateChanged(status: Int) {
                Logger.log { "mediaPlayerCallback: onChangeStatus, status = $status" }

                when (status) {
                    PlaybackStateCompat.STATE_PLAYING -> {
                        // A working stream ends the retry run, so the next failure counts from 1
                        // again.
                        retryCount = 0
                        val playbackState = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0L, 0.0f)
                            .setActions(PlaybackStateCompat.ACTION_STOP)
                            .build()
                        mediaSession?.setPlaybackState(playbackState)
                        showNotification(1)
                    }
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        val playbackState = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_BUFFERING, 0L, 0.0f)
                            .setActions(PlaybackStateCompat.ACTION_STOP)
                            .build()
                        mediaSession?.setPlaybackState(playbackState)
                        showNotification(3)
                    }

                    PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_ERROR -> {
                        val playbackState = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, 0L, 0.0f)
                            .setActions(PlaybackStateCompat.ACTION_PLAY)
                            .build()
                        mediaSession?.setPlaybackState(playbackState)
                        showNotification(0)
                    }
                }
            }

            override fun onError(message: String?) {
                // Errors 1 to 9 show "connecting" and schedule play() 10000 ms later; if that
                // attempt fails, onError runs again. The 10th error in a row stops retrying,
                // publishes STATE_ERROR and draws status 4, which shows the play button.
                retryCount++
                if (retryCount < 10) {
                    val playbackState = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_CONNECTING, 0L, 0.0f)
                        .setActions(PlaybackStateCompat.ACTION_STOP)
                        .build()
                    mediaSession?.setPlaybackState(playbackState)
                    showNotification(2)
                    // The retry runs on the main thread, through the one handler that the stop and
                    // toggle keys, onStop and onDestroy clear.
                    retryHandler.postDelayed({
                        mediaPlayerInstance.play()
                    }, 10000)
                } else {
                    val playbackState = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_ERROR, 0L, 0.0f)
                        .setActions(PlaybackStateCompat.ACTION_PLAY)
                        .build()
                    mediaSession?.setPlaybackState(playbackState)
                    showNotification(4)
                }
            }

            override fun onTitleChanged(title: String?) {
                val metaDataBuilder = MediaMetadataCompat.Builder()
                // The artist is always empty and the duration is a fixed 10000 ms; only the title
                // changes with the stream.
                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)

                metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)

                // Album art is added only above LOLLIPOP. A failed decode leaves bitmap null, and
                // the metadata is then sent without art.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    var bitmap: Bitmap? = null
                    try {
                        bitmap = BitmapFactory.decodeResource(this@MainService.resources, R.drawable.logo_screen)
                    } catch (e: Exception) {
                        Logger.log { "exception while decoding logo img" }
                    }

                    if (bitmap != null) {
                        metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                    }
                }

                mediaSession?.setMetadata(metaDataBuilder.build())
                // Redraws with the stored status so the buttons stay as they were and only the
                // text changes.
                showNotification(playerStatus)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val fabric = Fabric.Builder(this)
            .kits(Crashlytics())
            .build()
        Fabric.with(fabric)

        // The player belongs to the application; this service only attaches its callback here and
        // detaches it in onDestroy.
        this.mediaPlayerInstance = (this.application as MyApplication).getAudioPlayer()
        this.mediaSession = MediaSessionCompat(this, "PlayerService")

        // mediaSession already exists at this point, so player callbacks that arrive early can
        // update it.
        this.mediaPlayerInstance.setCallback(createPlayerListener())

        mediaSession?.let { mediaSession ->
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

            val playbackState = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0L, 0.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build()
            mediaSession.setPlaybackState(playbackState)
            // The session keeps only the last state set, so this second call, which sets actions
            // but never calls setState, replaces the paused state built just above.
            val playbackActions = PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_STOP).build()
            mediaSession.setPlaybackState(playbackActions)

            val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
            val mbrIntent =
                PendingIntent.getBroadcast(this@MainService.applicationContext, 0, mediaButtonIntent, 0)
            // Media button broadcasts go through this pending intent, and onStartCommand hands
            // them to the session.
            mediaSession.setMediaButtonReceiver(mbrIntent)
            mediaSession.setCallback(MediaSessionCallback())

            val context: Context = this@MainService.applicationContext
            val intent = Intent(context, MainActivity::class.java)
            val pi = PendingIntent.getActivity(context, 0, intent, 0)
            mediaSession.setSessionActivity(pi)
            // MediaBrowserServiceCompat accepts the token only once, so it is set here in
            // onCreate; browser clients connect through it.
            sessionToken = mediaSession.sessionToken
            mediaSession.isActive = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending retries are cleared before the callback is detached, so no queued play() runs
        // after the service is gone.
        retryHandler.removeCallbacksAndMessages(null)
        mediaPlayerInstance.setCallback(null)
        try {
            mediaSession?.release()
        } catch (e: Exception) {
            Logger.log {
                "Exception onDestroy: ${e.message}"
            }
        }

    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // The app's own package gets a root named after the app, and other packages get a root
        // with an empty id. Both can connect, and onLoadChildren gives neither of them any items.
        return if (TextUtils.equals(clientPackageName, packageName))
            BrowserRoot(getString(R.string.app_name), null) else
            BrowserRoot("", null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // The service has no browsable content, so every load ends with a null list.
        result.sendResult(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null)
            stopSelf()

        // handleIntent takes the key event from an ACTION_MEDIA_BUTTON intent and passes it to the
        // session, which calls MediaSessionCallback. START_STICKY asks the system to restart the
        // service after it is killed.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return Service.START_STICKY
    }

    inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            Logger.log { "mediaSessionCallback: onCommand $command" }
            super.onCommand(command, extras, cb)
        }

        override fun onMediaButtonEvent(mediaButtonIntent: Intent?): Boolean {
            Logger.log { "mediaSessionCallback: onMediaButtonEvent $mediaButtonIntent extras ${mediaButtonIntent?.extras}" }

            // Intents that are not media button intents are rejected with false.
            return if (Intent.ACTION_MEDIA_BUTTON != mediaButtonIntent?.action)
                false
            else {
                val keyEvent = mediaButtonIntent?.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
                // Keys are handled here instead of in super, so onPlay and onStop are not called
                // for them.
                handleMediaKey(keyEvent)
            }
        }

        /**
         * Only logs; a pause from a controller does not touch the player.
         */
        override fun onPause() {
            super.onPause()
            Logger.log { "mediaSessionCallback: onPause" }
        }

        /**
         * Does the same as the stop key: cancels retries, pauses the player and draws the stopped
         * notification.
         */
        override fun onStop() {
            super.onStop()
            Logger.log { "mediaSessionCallback: onStop" }
            retryHandler.removeCallbacksAndMessages(null)
            mediaPlayerInstance.pause()
            showNotification(0)
        }

        /**
         * Unlike the key path, this does not clear pending retries. It draws the playing
         * notification at once, before the player reports its state.
         */
        override fun onPlay() {
            super.onPlay()
            Logger.log { "mediaSessionCallback: onPlay" }
            mediaPlayerInstance.play()
            showNotification(1)
        }
    }
}
