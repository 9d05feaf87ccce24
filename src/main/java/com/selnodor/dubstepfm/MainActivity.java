/*
 * Drives playback from a plain screen through MainService's media session. The browser connects in
 * onStart and disconnects in onStop, and onConnected builds the controller from the session token.
 * The Play and Stop buttons call that controller's transport controls. onCreate also opens the
 * bitrate dialog unless PlayerViewModel reports it as shown, then records that it has been.
 */
package com.selnodor.dubstepfm;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

/**
 * Connects to MainService through a media browser; Play and Stop go to the session's transport
 * controls. The bitrate dialog, which holds the consent box, shows once on the first launch.
 */
public final class MainActivity extends FragmentActivity {

    private MediaBrowserCompat mediaBrowser;
    /**
     * Set only once the browser connects; the Play and Stop listeners read it when tapped, not
     * when onCreate installs them.
     */
    private MediaControllerCompat mediaController;

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                // The session token exists only after the connection, so the controller is built
                // here rather than in onCreate.
                mediaController = new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                Logger.log(() -> "MediaControllerCompat: " + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MainService.class), connectionCallback, null);

        findViewById(R.id.btn_play).setOnClickListener(v -> mediaController.getTransportControls().play());
        findViewById(R.id.btn_stop).setOnClickListener(v -> mediaController.getTransportControls().stop());
        findViewById(R.id.btn_bitrate).setOnClickListener(v -> showBitrateDialog());

        PlayerViewModel viewModel = ViewModelProviders.of(this).get(PlayerViewModel.class);
        // Marked straight after showing, so onCreate opens the dialog once for as long as the view
        // model keeps its flag; the bitrate button can still open it at any time.
        if (!viewModel.isConsentDialogShown()) {
            showBitrateDialog();
            viewModel.markConsentDialogShown();
        }
    }

    private void showBitrateDialog() {
        new BitrateDialogFragment().show(getSupportFragmentManager(), "bitrate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        mediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with connect in onStart; every reconnect runs onConnected again and replaces the
        // controller.
        mediaBrowser.disconnect();
    }
}
