/*
 * Ties the shared track-info screen to Audio472452_PlaylistManager. Loading goes to the manager's
 * loadIntent, and the current playlist is read and set through getLoadedPlaylist and
 * setLoadedPlaylist. The extra prefix is the manager's EXTRA_PREFIX constant. The four factory
 * methods each give the screen a new callback or Runnable bound to this activity, so every dialog
 * result and lookup outcome comes back to this instance.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Intent;

/**
 * The playlist screen that Audio472452_PlaylistManager manages.
 */
public class Audio472452 extends TrackInfoActivity {
    public Audio472452() {
        super(Audio472452_PlaylistManager.getActionPrefix(), Audio472452_PlaylistManager.EXTRA_PREFIX, Audio472452_PlaylistManager.class);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472452_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // The screen counts as busy while the manager is loading or expanding.
        return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ItemDialogs.ItemCallback itemCallback(AudioItem item) {
        return new Audio472452_ItemCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472452_TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio472452_TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio472452_TrackInfoError(this);
    }
}
