/*
 * Runs when a lookup fails for an item. It closes LOOKUP_DIALOG and tells the user with a long
 * toast instead of opening INFO_DIALOG.
 */
package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

final class Audio472459_TrackInfoError implements Runnable {
  final Audio472459 activity;

  Audio472459_TrackInfoError(Audio472459 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast; the info fields and infoReady are left as they were.
    this.activity.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
