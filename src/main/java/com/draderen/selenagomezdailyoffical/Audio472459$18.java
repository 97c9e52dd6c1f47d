package com.draderen.selenagomezdailyoffical;

final class Audio472459$18 implements Runnable {
  final Audio472459 activity;
  final AudioItem item;

  Audio472459$18(Audio472459 paramAudio472459, AudioItem paramAudioItem) {
    this.activity = paramAudio472459;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    // Same steps as the track-info callback with no info: every field is blanked. Here access$5500
    // runs before infoReady is set, not after.
    this.activity.removeDialog(3);
    Audio472459.access$5300(this.activity);
    Audio472459.access$5500(this.activity);
    this.activity.title = this.item.title;
    this.activity.album = "";
    this.activity.artist = "";
    this.activity.genre = "";
    this.activity.lyrics = "";
    this.activity.imageUrl = this.item.imageUrl;
    Audio472459.access$5100(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
