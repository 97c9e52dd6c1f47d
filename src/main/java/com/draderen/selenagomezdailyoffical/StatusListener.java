/*
 * Callback keyed by a cache item's URI that reports the item's new status.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * Told of each status change of a cache item.
 */
interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
