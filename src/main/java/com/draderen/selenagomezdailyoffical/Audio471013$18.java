package com.draderen.selenagomezdailyoffical;

/**
 * Fallback that opens dialog 2 with only the title and description, leaving every other field
 * empty.
 */
final class Audio471013$18 implements Runnable
{
    final Audio471013 audio;
    final AudioItem item;

    Audio471013$18(Audio471013 paramAudio471013, AudioItem paramAudioItem)
    {
        this.audio = paramAudio471013;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Audio471013.access$5300(this.audio);
        Audio471013.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio471013.access$5100(this.audio);
        this.audio.trackInfoReady = true;
        // The fields and trackInfoReady must be set before this call.
        this.audio.showDialog(2);
    }
}
