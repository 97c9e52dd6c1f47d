/*
 * Runs when a lookup fails. It removes LOOKUP_DIALOG and shows a long toast, leaving infoReady and
 * every track field as they were.
 */
package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

/**
 * Failure path that drops the pending dialog and shows a long toast.
 */
final class Audio472457_TrackInfoError implements Runnable {

    final Audio472457 audio;

    Audio472457_TrackInfoError(Audio472457 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
