package com.draderen.selenagomezdailyoffical;

/**
 * Fallback path that shows the details dialog with empty text fields and only the item's image.
 */
final class Audio472457$18 implements Runnable {

    final Audio472457 audio472457;

    final AudioItem item;

    Audio472457$18(Audio472457 audio, AudioItem audioitem) {
        audio472457 = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio472457.removeDialog(3);
        audio472457.hideLoading();
        audio472457.updateViews();
        audio472457.itemId = item.id;
        audio472457.trackName = "";
        audio472457.trackArtist = "";
        audio472457.trackAlbum = "";
        audio472457.trackLyrics = "";
        audio472457.trackImage = item.imageUrl;
        audio472457.applyTrackInfo();
        audio472457.infoReady = true;
        audio472457.showDialog(2);
    }
}
