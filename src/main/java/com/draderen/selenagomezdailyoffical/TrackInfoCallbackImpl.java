/*
 * Takes a track lookup result for an item and shows it in the info dialog of Audio472455. The
 * lookup dialog is removed, the shared fields are reset, and the fields are filled, with empty
 * strings when trackInfo is null, then bound. Unlike ShowTrackInfoRunnable, prepareTrackDialog
 * runs after binding rather than before it.
 */
package com.draderen.selenagomezdailyoffical;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

    final Audio472455 audio;

    final AudioItem item;

    TrackInfoCallbackImpl(final Audio472455 audio,final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
        Audio472455.resetTrackInfo(this.audio);
        this.audio.url = this.item.url;
        if (trackInfo != null) {
            this.audio.title = trackInfo.title;
            this.audio.artist = trackInfo.artist;
            this.audio.album = trackInfo.album;
        } else {
            this.audio.title = "";
            this.audio.artist = "";
            this.audio.album = "";
        }

        this.audio.description = "";
        this.audio.imageUrl = this.item.imageUrl;
        Audio472455.bindTrackInfo(this.audio);
        this.audio.infoLoaded = true;
        Audio472455.prepareTrackDialog(this.audio);
        this.audio.showDialog(PlaylistActivity.INFO_DIALOG);
    }

}
