package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a toast. A duration of 1 is Toast.LENGTH_LONG.
 */
final class Audio472452$19 implements Runnable
{
    final Audio472452 audio;

    Audio472452$19(Audio472452 paramAudio472452)
    {
        this.audio = paramAudio472452;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
