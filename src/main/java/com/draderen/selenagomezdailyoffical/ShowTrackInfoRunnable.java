/*
 * Shows the info dialog for an item without looked-up metadata. The lookup dialog is closed and
 * the track dialog is reset and prepared on Audio472455. Then only the item's url and image are
 * filled in, while title, artist, album and description are blanked, before the fields are bound
 * and shown.
 */
package com.draderen.selenagomezdailyoffical;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio472455 audio;

    final AudioItem item;

    ShowTrackInfoRunnable(final Audio472455 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
        Audio472455.resetTrackInfo(this.audio);
        Audio472455.prepareTrackDialog(this.audio);
        this.audio.url = this.item.url;
        this.audio.title = "";
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.description = "";
        this.audio.imageUrl = this.item.imageUrl;
        Audio472455.bindTrackInfo(this.audio);
        this.audio.infoLoaded = true;
        this.audio.showDialog(PlaylistActivity.INFO_DIALOG);
    }

}
