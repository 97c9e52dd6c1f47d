/*
 * A playlist screen tied to Audio472459_PlaylistManager that keeps its own track-info state: the
 * last dialog input, six text fields and infoReady. Static helpers take the activity as an
 * argument, so the separate callback classes can reset, bind and refresh that state. The overrides
 * pass loading and current-playlist access to the manager and create those callbacks bound to this
 * activity.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Intent;

/**
 * The playlist screen that Audio472459_PlaylistManager manages.
 */
public class Audio472459 extends PlaylistActivity {
    /**
     * Labels for bindInfo, matched by position to the values bindTrackInfo passes: title, album,
     * artist, genre, lyrics, image.
     */
    private static final int[] INFO_LABELS = {R.string.label_title, R.string.label_album, R.string.label_artist,
            R.string.label_genre, R.string.label_lyrics, R.string.label_image};
    String lastInput;
    String title;
    String album;
    String artist;
    String genre;
    String lyrics;
    String imageUrl;
    boolean infoReady;

    static void onItemResult(Audio472459 activity, AudioItem item, ItemResult result) {
        // Static so a callback holding only the activity can pass a result on.
        activity.handleItemResult(item, result);
    }

    /** Clears the info fields. */
    static void resetTrackInfo(Audio472459 activity) {
        // Uses empty strings rather than null and clears infoReady, so a half-filled state is
        // never marked ready.
        activity.title = activity.album = activity.artist = activity.genre = activity.lyrics = activity.imageUrl = "";
        activity.infoReady = false;
    }

    /** Binds the info fields into dialog 2. */
    static void bindTrackInfo(Audio472459 activity) {
        activity.bindInfo(INFO_LABELS, activity.title, activity.album, activity.artist, activity.genre,
                activity.lyrics, activity.imageUrl);
    }

    static void prepareTrackDialog(Audio472459 activity) {
        activity.updateViews();
    }

    public Audio472459() {
        super(Audio472459_PlaylistManager.getActionPrefix(), "com.sampledev.selenagomezdailyoffical.PlaylistManager.extra.", Audio472459_PlaylistManager.class);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Uses the manager's isLoading, not isLoadingOrExpanding.
        return Audio472459_PlaylistManager.isLoading(this);
    }

    @Override
    ItemDialogs.ItemCallback itemCallback(AudioItem item) {
        return new Audio472459_ItemCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472459_TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio472459_TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472459_TrackInfoError(this);
    }
}
