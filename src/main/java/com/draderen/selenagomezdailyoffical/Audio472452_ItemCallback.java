/*
 * Takes the outcome of one item's dialog. A chosen result goes to Audio472452.onItemResult
 * together with the item captured at construction. Typed text is written to the activity's
 * lastInput field.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.DialogInterface;

/**
 * Dialog callback that forwards the chosen result to the activity.
 */
final class Audio472452_ItemCallback implements ItemDialogs.ItemCallback
{
    final Audio472452 audio;
    final AudioItem item;

    Audio472452_ItemCallback(Audio472452 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        // The item is the one given to the constructor, so every result refers to the item the
        // dialog was opened for.
        Audio472452.onItemResult(this.audio, this.item, result);
    }

    /**
     * Only input confirmed with the neutral or positive button is kept. Any other button leaves
     * lastInput unchanged.
     */
    @Override
    public final void onInput(String text, int which)
    {
        if ((which == DialogInterface.BUTTON_NEUTRAL) || (which == DialogInterface.BUTTON_POSITIVE))
            this.audio.lastInput = text;
    }
}
