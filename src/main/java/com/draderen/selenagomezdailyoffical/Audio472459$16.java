package com.draderen.selenagomezdailyoffical;

final class Audio472459$16 implements ItemDialogs.ItemCallback {
  final Audio472459 activity;
  final AudioItem item;

  Audio472459$16(Audio472459 paramAudio472459, AudioItem paramAudioItem) {
    this.activity = paramAudio472459;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ItemResult paramItemResult) {
    Audio472459.access$3300(this.activity, this.item, paramItemResult);
  }

  @Override
  public final void onInput(String paramString, int paramInt) {
    // Only codes -3 and -1 store the message; other codes are ignored.
    switch (paramInt) {
      case -3:
      case -1:
        this.activity.errorMessage = paramString;
        break;
    }
  }
}
