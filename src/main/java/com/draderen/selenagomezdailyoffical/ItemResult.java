/*
 * Declaration order sets the order of the item dialog's list, since ItemDialogs maps list
 * positions to values().
 */
package com.draderen.selenagomezdailyoffical;

/**
 * The actions the item dialog offers for a track, with their labels.
 */
enum ItemResult {
    INFO(R.string.action_info),
    DOWNLOAD(R.string.action_download),
    DELETE(R.string.action_delete),
    CANCEL_DOWNLOAD(R.string.action_cancel_download);

    final int label;

    ItemResult(int label) {
        this.label = label;
    }
}
