/*
 * A playlist screen tied to Audio472457_PlaylistManager that holds what its track-info dialog
 * shows: the pending name from text input, the item id, five text fields and infoReady. The lookup
 * callbacks call hideLoading and applyTrackInfo to close LOOKUP_DIALOG and push the fields into
 * INFO_DIALOG. The overrides pass playlist loading and state to the manager.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Intent;

/**
 * The playlist screen that Audio472457_PlaylistManager manages.
 */
public class Audio472457 extends PlaylistActivity {
    /**
     * Labels for bindInfo in argument order. The item id is bound under label_track, then come
     * name, artist, album, lyrics and image.
     */
    private static final int[] INFO_LABELS = {R.string.label_track, R.string.label_title, R.string.label_artist,
            R.string.label_album, R.string.label_lyrics, R.string.label_image};
    String pendingName;
    int itemId;
    String trackName;
    String trackArtist;
    String trackAlbum;
    String trackLyrics;
    String trackImage;
    boolean infoReady;

    /** Closes the lookup's progress dialog. */
    void hideLoading() {
        removeDialog(LOOKUP_DIALOG);
    }

    /** Binds the info fields into dialog 2. */
    void applyTrackInfo() {
        // Unlike the sibling screens, the first value passed is the numeric itemId, not a string.
        bindInfo(INFO_LABELS, itemId, trackName, trackArtist, trackAlbum, trackLyrics, trackImage);
    }

    public Audio472457() {
        super(Audio472457_PlaylistManager.getActionPrefix(), "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.", Audio472457_PlaylistManager.class);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Uses the manager's isLoading, not isLoadingOrExpanding.
        return Audio472457_PlaylistManager.isLoading(this);
    }

    @Override
    ItemDialogs.ItemCallback itemCallback(AudioItem item) {
        return new Audio472457_ItemCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472457_TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio472457_TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472457_TrackInfoError(this);
    }
}
