package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

/**
 * Failure path that drops the pending dialog and shows a toast with duration 1, Toast.LENGTH_LONG.
 */
final class Audio472457$19 implements Runnable {

    final Audio472457 audio472457;

    Audio472457$19(Audio472457 audio) {
        audio472457 = audio;
    }

    @Override
    public final void run() {
        audio472457.removeDialog(3);
        Toast.makeText(audio472457, R.string.unable_to_get_track_info, 1).show();
    }
}
