package com.draderen.selenagomezdailyoffical;

/**
 * Sends item results to Audio472455. Error messages are kept only for some codes.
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
    public final void onInput(final String errorResponse, final int httpCode) {
        // Only codes -3 and -1 store the message. Every other code, including real HTTP statuses,
        // is dropped.
        switch(httpCode) {
            case -3:{
                // falls through
            }
            case -1:{
                final String error = errorResponse;
                this.audio.errorMessage = error;
            }
        }
    }

}
