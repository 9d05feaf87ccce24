/*
 * Keeps the current stream URL in memory and mirrors it to the private "dubstepfm" preferences
 * under "currentUrl". It reads the value back once at construction, so the choice survives
 * restarts. AudioPlayer reads it before each prepare and writes it through setUrl.
 */
package com.selnodor.dubstepfm;

import android.content.Context;

public final class StreamUrlStore {

    private final Context   context;
    private String          url;

    public StreamUrlStore(Context context) {
        this.context = context;
        String u = context.getSharedPreferences("dubstepfm", Context.MODE_PRIVATE).getString("currentUrl", StoreDefaults.DEFAULT_URL);
        // Falls back to the default if the read returns null, so the value loaded here is never
        // null.
        url = u != null ? u : StoreDefaults.DEFAULT_URL;
    }

    private static class StoreDefaults {
        private static final String DEFAULT_URL = "http://stream.radio.example/128mp3";
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
        context.getSharedPreferences("dubstepfm", Context.MODE_PRIVATE).edit().putString("currentUrl", url).apply();
    }
}
