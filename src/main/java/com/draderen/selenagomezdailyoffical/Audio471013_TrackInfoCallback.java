/*
 * Handles a finished track lookup for one item. It closes LOOKUP_DIALOG, resets the activity's
 * info fields, refills them from the item and the lookup result, binds them and opens INFO_DIALOG.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * Fills the track info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class Audio471013_TrackInfoCallback implements TrackInfoCallback
{
    final Audio471013 audio;
    final AudioItem item;

    Audio471013_TrackInfoCallback(Audio471013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
        // Resetting first drops the values left from an item shown earlier, before the new ones
        // are written.
        Audio471013.resetTrackInfo(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null result still opens dialog 2, with empty artist, album and year.
        if (trackInfo != null)
        {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else
        {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // The comment never comes from the lookup, so it is always empty on this path.
        this.audio.infoComment = "";
        // Title and description always come from the item, whatever the lookup returned.
        this.audio.infoDescription = this.item.description;
        Audio471013.bindTrackInfo(this.audio);
        // All fields and trackInfoReady are set before showDialog, so they are in place when the
        // dialog is shown.
        this.audio.trackInfoReady = true;
        Audio471013.prepareTrackDialog(this.audio);
        this.audio.showDialog(PlaylistActivity.INFO_DIALOG);
    }
}
