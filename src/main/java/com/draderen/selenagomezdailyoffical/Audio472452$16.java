package com.draderen.selenagomezdailyoffical;

/**
 * Dialog callback that forwards the chosen result to the activity.
 */
final class Audio472452$16 implements ItemDialogs.ItemCallback
{
    final Audio472452 audio;
    final AudioItem item;

    Audio472452$16(Audio472452 paramAudio472452, AudioItem paramAudioItem)
    {
        this.audio = paramAudio472452;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(ItemResult paramItemResult)
    {
        Audio472452.access$3300(this.audio, this.item, paramItemResult);
    }

    /**
     * Only input confirmed with the neutral or positive button is kept. Any other button leaves
     * lastInput unchanged.
     */
    @Override
    public final void onInput(String paramString, int paramInt)
    {
        // -3 and -1 are the neutral and positive dialog buttons
        if ((paramInt == -3) || (paramInt == -1))
            this.audio.lastInput = paramString;
    }
}
