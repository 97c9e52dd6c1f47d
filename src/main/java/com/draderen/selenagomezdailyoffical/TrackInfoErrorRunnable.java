/*
 * Closes the lookup dialog of Audio472455 and shows the unable_to_get_track_info message as a long
 * toast instead of an info dialog.
 */
package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio472455 audio;

    TrackInfoErrorRunnable(final Audio472455 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
