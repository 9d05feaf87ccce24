/*
 * Android view model that exposes the selected stream URL and the consent flag as LiveData, both
 * loaded from default SharedPreferences at creation. It also keeps a plain flag recording whether
 * the consent dialog was shown. Each save method writes its preference with apply(), which stores
 * it asynchronously, and then updates the matching value. saveUrl also reaches the application's
 * shared AudioPlayer, so changing the URL here switches playback.
 */
package com.selnodor.dubstepfm;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public final class PlayerViewModel extends AndroidViewModel {
    private final MutableLiveData<String> url;
    private final MutableLiveData<Boolean> consent;
    private boolean consentDialogShown;

    private AudioPlayer player;

    public PlayerViewModel(Application application) {
        super(application);
        // The cast requires the running Application to be a MyApplication.
        player = ((MyApplication)application).getAudioPlayer();

        url = new MutableLiveData<>();
        consent = new MutableLiveData<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // This "link" key is separate from the "currentUrl" value that AudioPlayer reads from
        // StreamUrlStore; saveUrl writes both.
        url.setValue(prefs.getString("link", "http://stream.radio.example/128mp3"));
        consent.setValue(prefs.getBoolean("consent", false));
        consentDialogShown = prefs.getBoolean("consent_dialog_shown", false);
    }

    /**
     * LiveData.setValue must run on the main thread, so this method and saveConsent must be called
     * from it.
     */
    public void saveUrl(String newUrl) {
        player.setUrl(newUrl);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("link", newUrl);
        editor.apply();

        url.setValue(newUrl);
    }

    public void saveConsent(boolean newConsent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("consent", newConsent);
        editor.apply();

        consent.setValue(newConsent);
    }

    public boolean isConsentDialogShown() {
        return consentDialogShown;
    }

    public MutableLiveData<String> getUrlLiveData() {
        return url;
    }

    public MutableLiveData<Boolean> getConsentLiveData() {
        return consent;
    }

    /**
     * Sets a plain field rather than LiveData, so nothing observes the change.
     */
    public void markConsentDialogShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("consent_dialog_shown", true);
        editor.apply();

        consentDialogShown = true;
    }
}
