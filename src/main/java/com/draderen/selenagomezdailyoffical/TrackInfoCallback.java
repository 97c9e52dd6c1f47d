/*
 * Single-method callback that TrackInfo.lookup calls with a successful result.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * Receives a finished track info lookup on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
