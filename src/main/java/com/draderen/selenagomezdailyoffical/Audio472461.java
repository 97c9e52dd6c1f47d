/*
 * A playlist screen tied to Audio472461_PlaylistManager that keeps its track-info state in
 * instance fields with instance helpers, and holds two lookup handlers as inner classes. The
 * fallback runnable clears that state, refreshes the views and fills the title and URL from the
 * item. It then binds the fields into INFO_DIALOG and sets hasTrackInfo before showing it. The
 * error runnable only closes LOOKUP_DIALOG and shows a toast. The overrides pass loading and
 * current-playlist access to the manager's loadIntent, getLoadedPlaylist and setLoadedPlaylist.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen that Audio472461_PlaylistManager manages.
 */
public class Audio472461 extends PlaylistActivity {
    /**
     * Labels for bindInfo, matched by position: the item title goes under label_track, the track
     * name under label_title and the item URL under label_url.
     */
    private static final int[] INFO_LABELS = {R.string.label_track, R.string.label_title, R.string.label_artist,
            R.string.label_album, R.string.label_comment, R.string.label_url};
    String lastInput;
    String infoItemTitle;
    String infoTrackName;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoItemUrl;
    boolean hasTrackInfo;

    void onItemActionSelected(AudioItem item, ItemResult result) {
        handleItemResult(item, result);
    }

    /** Clears the info fields. */
    void clearTrackInfo() {
        infoItemTitle = infoTrackName = infoArtist = infoAlbum = infoComment = infoItemUrl = "";
        // Uses empty strings rather than null, and hasTrackInfo goes back to false until the
        // fields are refilled.
        hasTrackInfo = false;
    }

    void setIsInternetSource() {
        // Only refreshes the views. It sets no field.
        updateViews();
    }

    /** Binds the info fields into dialog 2. */
    void updateTrackInfoDialog() {
        bindInfo(INFO_LABELS, infoItemTitle, infoTrackName, infoArtist, infoAlbum, infoComment, infoItemUrl);
    }

    public Audio472461() {
        super(Audio472461_PlaylistManager.getActionPrefix(), "com.example.musicapp.PlaylistManager.extra.", Audio472461_PlaylistManager.class);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472461_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ItemDialogs.ItemCallback itemCallback(AudioItem item) {
        return new ItemActionCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Bound to one item, so each call to run rebuilds INFO_DIALOG's fields from that same item.
     */
    final class ShowTrackInfoRunnable
    implements Runnable {
    	final Audio472461 audio;
    	final AudioItem item;

    	ShowTrackInfoRunnable(Audio472461 audio0, AudioItem item0) {
    		audio = audio0;
    		item = item0;
    	}
    	/**
    	 * Removes dialog 3, then shows dialog 2 with only the item's title and URL and every lookup
    	 * field empty.
    	 */
    	public final void run() {
    		audio.removeDialog(LOOKUP_DIALOG);
    		audio.clearTrackInfo();
    		audio.setIsInternetSource();
		
    		audio.infoItemTitle = item.title;
    		audio.infoTrackName = "";
    		audio.infoArtist = "";
    		audio.infoAlbum = "";
    		audio.infoComment = "";
    		audio.infoItemUrl = item.url;
    		audio.updateTrackInfoDialog();
    		// hasTrackInfo is set only after binding, so showDialog finds the fields complete.
    		audio.hasTrackInfo = true;
    		audio.showDialog(INFO_DIALOG);
    	}
    }

    /**
     * Leaves hasTrackInfo and every info field as they were.
     */
    final class TrackInfoErrorRunnable
    implements Runnable {
    	final Audio472461 audio;

    	TrackInfoErrorRunnable(Audio472461 audio0) {
    		audio = audio0;
    	}
    	/**
    	 * Removes dialog 3 and reports the failure with a long toast.
    	 */
    	public final void run() {
    		audio.removeDialog(LOOKUP_DIALOG);
    		Toast
    			.makeText(audio,
    				R.string.unable_to_get_track_info,
    				Toast.LENGTH_LONG)
    			.show();
    	}
    }
}
