/*
 * Runs when a track lookup fails. It removes LOOKUP_DIALOG and shows a long toast, leaving the
 * info fields and INFO_DIALOG untouched.
 */
package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast.
 */
final class Audio471013_TrackInfoError implements Runnable
{
    final Audio471013 audio;

    Audio471013_TrackInfoError(Audio471013 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
