/*
 * Holds the current playlist in one static field that either handler simply replaces. Because the
 * field is volatile, the latest playlist is visible to every thread.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * Keeps the playlist the app's audio plays from, as the playlist managers hand it over.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
