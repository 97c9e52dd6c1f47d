package com.draderen.selenagomezdailyoffical;

/**
 * Fills the track info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class Audio471013$17 implements TrackInfoCallback
{
    final Audio471013 audio;
    final AudioItem item;

    Audio471013$17(Audio471013 paramAudio471013, AudioItem paramAudioItem)
    {
        this.audio = paramAudio471013;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.audio.removeDialog(3);
        Audio471013.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null result still opens dialog 2, with empty artist, album and year.
        if (paramTrackInfo != null)
        {
            this.audio.infoArtist = paramTrackInfo.artist;
            this.audio.infoAlbum = paramTrackInfo.album;
            this.audio.infoYear = paramTrackInfo.year;
        }
        else
        {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio471013.access$5100(this.audio);
        // All fields and trackInfoReady are set before showDialog(2), so they are in place when
        // the dialog is shown.
        this.audio.trackInfoReady = true;
        Audio471013.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
