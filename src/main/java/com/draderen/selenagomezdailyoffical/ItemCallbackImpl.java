package com.draderen.selenagomezdailyoffical;

import android.content.DialogInterface;

/**
 * Sends item results to Audio472455. Typed text is kept only for some buttons.
 */
final class ItemCallbackImpl implements ItemDialogs.ItemCallback {

    final Audio472455 audio;

    final AudioItem item;

    ItemCallbackImpl(final Audio472455 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ItemResult result) {
        Audio472455.onItemResult(audio,item,result);
    }

    @Override
    public final void onInput(final String text, final int which) {
        // Only the neutral and positive buttons store the text. Every other button drops it.
        switch(which) {
            case DialogInterface.BUTTON_NEUTRAL:{
                // falls through
            }
            case DialogInterface.BUTTON_POSITIVE:{
                this.audio.lastInput = text;
            }
        }
    }

}
