package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {
  final Audio472459 activity;

  Audio472459$19(Audio472459 paramAudio472459) {
    this.activity = paramAudio472459;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast; the info fields and infoReady are left as they were.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
