package com.draderen.selenagomezdailyoffical;

final class Audio472459$17 implements TrackInfoCallback {
  final Audio472459 activity;
  final AudioItem item;

  Audio472459$17(Audio472459 paramAudio472459, AudioItem paramAudioItem) {
    this.activity = paramAudio472459;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Removes dialog 3 before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio472459.access$5300(this.activity);
    this.activity.title = this.item.title;
    // Null track info blanks album, artist and genre, so values from the previous item do not
    // carry over.
    if (paramTrackInfo != null) {
      this.activity.album = paramTrackInfo.album;
      this.activity.artist = paramTrackInfo.artist;
      this.activity.genre = paramTrackInfo.genre;
    } else {
      this.activity.album = "";
      this.activity.artist = "";
      this.activity.genre = "";
    }
    // Lyrics are always cleared.
    this.activity.lyrics = "";
    this.activity.imageUrl = this.item.imageUrl;
    Audio472459.access$5100(this.activity);
    this.activity.infoReady = true;
    Audio472459.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
