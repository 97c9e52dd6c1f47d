/*
 * Handles a finished lookup for one item. It closes LOOKUP_DIALOG, copies the item's id and image
 * plus the lookup's title, artist and album into the activity, binds them and opens INFO_DIALOG.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * Fills the owner's track fields for one item once lookup finishes, then shows the details dialog.
 */
final class Audio472457_TrackInfoCallback implements TrackInfoCallback {

    final Audio472457 audio;

    final AudioItem item;

    Audio472457_TrackInfoCallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
        audio.hideLoading();
        // The id and image always come from the item. The name comes from the lookup's title, not
        // from the item.
        audio.itemId = item.id;
        if (trackInfo != null) {
            audio.trackName = trackInfo.title;
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
        } else {
            audio.trackName = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        // Lyrics are always cleared, because this lookup never supplies them.
        audio.trackLyrics = "";
        audio.trackImage = item.imageUrl;
        audio.applyTrackInfo();
        // infoReady is set before updateViews so the views are refreshed with the new fields.
        audio.infoReady = true;
        audio.updateViews();
        audio.showDialog(PlaylistActivity.INFO_DIALOG);
    }
}
