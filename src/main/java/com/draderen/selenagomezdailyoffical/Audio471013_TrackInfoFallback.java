/*
 * Fallback for one item's lookup. It closes LOOKUP_DIALOG, resets the activity's info fields and
 * refills them from the item alone, then binds them and opens INFO_DIALOG.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * Fallback that opens dialog 2 with only the title and description, leaving every other field
 * empty.
 */
final class Audio471013_TrackInfoFallback implements Runnable
{
    final Audio471013 audio;
    final AudioItem item;

    Audio471013_TrackInfoFallback(Audio471013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
        Audio471013.resetTrackInfo(this.audio);
        // Unlike the lookup callback, this runs prepareTrackDialog before the fields are written,
        // not after trackInfoReady is set.
        Audio471013.prepareTrackDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio471013.bindTrackInfo(this.audio);
        this.audio.trackInfoReady = true;
        // The fields and trackInfoReady must be set before this call.
        this.audio.showDialog(PlaylistActivity.INFO_DIALOG);
    }
}
