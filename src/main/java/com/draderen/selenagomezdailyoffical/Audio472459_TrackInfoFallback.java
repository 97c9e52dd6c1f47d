/*
 * Runs in place of a lookup result for one item. It closes LOOKUP_DIALOG, resets the fields, fills
 * only the title and image from the item, binds them and opens INFO_DIALOG.
 */
package com.draderen.selenagomezdailyoffical;

final class Audio472459_TrackInfoFallback implements Runnable {
  final Audio472459 activity;
  final AudioItem item;

  Audio472459_TrackInfoFallback(Audio472459 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same steps as the track-info callback with no info: every field is blanked. Here
    // prepareTrackDialog runs before infoReady is set, not after.
    this.activity.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
    Audio472459.resetTrackInfo(this.activity);
    // Because the reset has just cleared infoReady, this refresh sees the activity as not ready.
    Audio472459.prepareTrackDialog(this.activity);
    this.activity.title = this.item.title;
    this.activity.album = "";
    this.activity.artist = "";
    this.activity.genre = "";
    this.activity.lyrics = "";
    this.activity.imageUrl = this.item.imageUrl;
    Audio472459.bindTrackInfo(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(PlaylistActivity.INFO_DIALOG);
  }
}
