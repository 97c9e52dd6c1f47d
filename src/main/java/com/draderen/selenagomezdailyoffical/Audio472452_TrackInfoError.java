/*
 * Runs when a track lookup fails. It removes LOOKUP_DIALOG and shows a long toast, leaving the
 * info fields and INFO_DIALOG untouched.
 */
package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast.
 */
final class Audio472452_TrackInfoError implements Runnable
{
    final Audio472452 audio;

    Audio472452_TrackInfoError(Audio472452 audio)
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
