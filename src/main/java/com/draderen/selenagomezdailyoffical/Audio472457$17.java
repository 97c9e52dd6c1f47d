package com.draderen.selenagomezdailyoffical;

/**
 * Fills the owner's track fields for one item once lookup finishes, then shows the details dialog.
 */
final class Audio472457$17 implements TrackInfoCallback {

    final Audio472457 audio472457;

    final AudioItem item;

    Audio472457$17(Audio472457 audio, AudioItem audioitem) {
        audio472457 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio472457.removeDialog(3);
        audio472457.hideLoading();
        audio472457.itemId = item.id;
        if (trackinfo != null) {
            audio472457.trackName = trackinfo.title;
            audio472457.trackArtist = trackinfo.artist;
            audio472457.trackAlbum = trackinfo.album;
        } else {
            audio472457.trackName = "";
            audio472457.trackArtist = "";
            audio472457.trackAlbum = "";
        }
        // Lyrics are always cleared, because this lookup never supplies them.
        audio472457.trackLyrics = "";
        audio472457.trackImage = item.imageUrl;
        audio472457.applyTrackInfo();
        // infoReady is set before updateViews so the views are refreshed with the new fields.
        audio472457.infoReady = true;
        audio472457.updateViews();
        audio472457.showDialog(2);
    }
}
