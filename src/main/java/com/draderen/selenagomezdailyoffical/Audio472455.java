/*
 * A playlist screen tied to Audio472455_PlaylistManager that keeps its own track-info state: the
 * last dialog input, six text fields and the infoLoaded flag. Static helpers that take the
 * activity as an argument reset, bind and refresh that state for the callback objects. The
 * overrides pass loading and current-playlist access to the manager and create callbacks bound to
 * this activity.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Intent;

/**
 * The playlist screen that Audio472455_PlaylistManager manages.
 */
public class Audio472455 extends PlaylistActivity {
    /**
     * Labels for bindInfo, matched by position to the values bindTrackInfo passes: url first and
     * imageUrl last. Reordering either side pairs values with the wrong labels.
     */
    private static final int[] INFO_LABELS = {R.string.label_url, R.string.label_title, R.string.label_artist,
            R.string.label_album, R.string.label_description, R.string.label_image};
    String lastInput;
    String url;
    String title;
    String artist;
    String album;
    String description;
    String imageUrl;
    boolean infoLoaded;

    static void onItemResult(Audio472455 audio, AudioItem item, ItemResult result) {
        // Static so a callback holding only the activity can hand a result to its
        // handleItemResult.
        audio.handleItemResult(item, result);
    }

    /** Clears the info fields. */
    static void resetTrackInfo(Audio472455 audio) {
        // Uses empty strings rather than null, and clears infoLoaded, so the state reads as not
        // yet filled until it is set again.
        audio.url = audio.title = audio.artist = audio.album = audio.description = audio.imageUrl = "";
        audio.infoLoaded = false;
    }

    static void prepareTrackDialog(Audio472455 audio) {
        // Refreshes the views from the current state. It writes no field itself.
        audio.updateViews();
    }

    /** Binds the info fields into dialog 2. */
    static void bindTrackInfo(Audio472455 audio) {
        audio.bindInfo(INFO_LABELS, audio.url, audio.title, audio.artist, audio.album, audio.description,
                audio.imageUrl);
    }

    public Audio472455() {
        super(Audio472455_PlaylistManager.getPrefix(), "com.example.selenagomezdailyoffical.PlaylistManager.extra.", Audio472455_PlaylistManager.class);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ItemDialogs.ItemCallback itemCallback(AudioItem item) {
        return new ItemCallbackImpl(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoCallbackImpl(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }
}
