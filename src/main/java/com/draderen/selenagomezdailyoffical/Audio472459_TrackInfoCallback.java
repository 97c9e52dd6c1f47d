/*
 * Handles a finished lookup for one item. It closes LOOKUP_DIALOG and resets the activity's
 * fields. It then fills title and image from the item and album, artist and genre from the result,
 * binds them and opens INFO_DIALOG.
 */
package com.draderen.selenagomezdailyoffical;

final class Audio472459_TrackInfoCallback implements TrackInfoCallback {
  final Audio472459 activity;
  final AudioItem item;

  Audio472459_TrackInfoCallback(Audio472459 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Removes dialog 3 before dialog 2 is shown.
    this.activity.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
    // Resetting also clears infoReady, which stays false until every field is written and bound.
    Audio472459.resetTrackInfo(this.activity);
    this.activity.title = this.item.title;
    // Null track info blanks album, artist and genre, so values from the previous item do not
    // carry over.
    if (trackInfo != null) {
      this.activity.album = trackInfo.album;
      this.activity.artist = trackInfo.artist;
      this.activity.genre = trackInfo.genre;
    } else {
      this.activity.album = "";
      this.activity.artist = "";
      this.activity.genre = "";
    }
    // Lyrics are always cleared.
    this.activity.lyrics = "";
    this.activity.imageUrl = this.item.imageUrl;
    Audio472459.bindTrackInfo(this.activity);
    this.activity.infoReady = true;
    // The views refresh after infoReady is set, so they see the activity as ready.
    Audio472459.prepareTrackDialog(this.activity);
    this.activity.showDialog(PlaylistActivity.INFO_DIALOG);
  }
}
