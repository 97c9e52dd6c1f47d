package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a toast. A duration of 1 is Toast.LENGTH_LONG.
 */
final class Audio471013$19 implements Runnable
{
    final Audio471013 audio;

    Audio471013$19(Audio471013 paramAudio471013)
    {
        this.audio = paramAudio471013;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
