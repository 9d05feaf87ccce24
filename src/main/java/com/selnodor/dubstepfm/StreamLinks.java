/*
 * Singleton holding the four stream URLs ordered by bitrate, lowest first. A URL's position in the
 * list is the index the bitrate dialog selects and highlights.
 */
package com.selnodor.dubstepfm;

import java.util.ArrayList;
import java.util.Arrays;

public final class StreamLinks {

    public static final StreamLinks INSTANCE = new StreamLinks();

    private static final ArrayList<String> urls = new ArrayList<>(Arrays.asList(
            "http://stream.radio.example/24mp3",
            "http://stream.radio.example/64mp3",
            "http://stream.radio.example/128mp3",
            "http://stream.radio.example/256mp3"
    ));

    private StreamLinks() { }

    /**
     * Returns the shared list itself, so any change made by a caller is seen everywhere.
     */
    public final ArrayList<String> getUrls() {
        return urls;
    }
}
