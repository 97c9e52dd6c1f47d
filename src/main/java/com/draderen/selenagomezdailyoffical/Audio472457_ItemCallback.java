/*
 * Takes the outcome of one item's dialog. Results go straight to the activity's handleItemResult
 * with the item captured at construction, and confirmed typed text becomes the activity's
 * pendingName.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.DialogInterface;

/**
 * Forwards dialog results for one item to its owner.
 */
final class Audio472457_ItemCallback implements ItemDialogs.ItemCallback {

    final Audio472457 audio;

    final AudioItem item;

    Audio472457_ItemCallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        // Calls the instance method directly, because Audio472457 has no static onItemResult.
        audio.handleItemResult(item, result);
    }

    @Override
    public final void onInput(String text, int which) {
        // Only the neutral and positive buttons store the typed text as the pending name. Other
        // buttons discard it.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                audio.pendingName = text;
                break;
        }
    }
}
