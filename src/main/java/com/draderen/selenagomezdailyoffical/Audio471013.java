/*
 * Ties the shared track-info screen to Audio471013_PlaylistManager. Loading, the current playlist
 * and the busy check are passed to that manager's static members. The four factory methods each
 * give the screen a new callback or Runnable bound to this activity and, where one applies, one
 * item. Those objects write this activity's info fields and open INFO_DIALOG, so every dialog
 * result and lookup outcome comes back to this same instance.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Intent;

/**
 * The playlist screen that Audio471013_PlaylistManager manages.
 */
public class Audio471013 extends TrackInfoActivity {
    public Audio471013() {
        // The extra prefix is passed as a literal here, so any extras built by the superclass
        // start with exactly this text.
        super(Audio471013_PlaylistManager.getActionPrefix(), "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.", Audio471013_PlaylistManager.class);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ItemDialogs.ItemCallback itemCallback(AudioItem item) {
        return new Audio471013_ItemCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio471013_TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio471013_TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio471013_TrackInfoError(this);
    }
}
