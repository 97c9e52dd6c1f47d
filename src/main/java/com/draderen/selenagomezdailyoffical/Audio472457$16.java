package com.draderen.selenagomezdailyoffical;

/**
 * Forwards dialog results for one item to its owner.
 */
final class Audio472457$16 implements ItemDialogs.ItemCallback {

    final Audio472457 audio472457;

    final AudioItem item;

    Audio472457$16(Audio472457 audio, AudioItem audioitem) {
        audio472457 = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult itemresult) {
        audio472457.handleItemResult(item, itemresult);
    }

    @Override
    public final void onInput(String s, int i) {
        // Only codes -3 and -1 store the typed text as the pending name. Other codes discard it.
        switch (i) {
            case -3: 
            case -1: 
                audio472457.pendingName = s;
                break;
        }
    }
}
