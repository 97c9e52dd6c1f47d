/*
 * Runs in place of a lookup result for one item. It closes LOOKUP_DIALOG, fills the id and image
 * from the item with every text field empty, binds them and opens INFO_DIALOG.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * Fallback path that shows the details dialog with empty text fields and only the item's image.
 */
final class Audio472457_TrackInfoFallback implements Runnable {

    final Audio472457 audio;

    final AudioItem item;

    Audio472457_TrackInfoFallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
        audio.hideLoading();
        // The views refresh here before the fields change, while infoReady still holds its earlier
        // value.
        audio.updateViews();
        audio.itemId = item.id;
        audio.trackName = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackLyrics = "";
        audio.trackImage = item.imageUrl;
        audio.applyTrackInfo();
        audio.infoReady = true;
        audio.showDialog(PlaylistActivity.INFO_DIALOG);
    }
}
