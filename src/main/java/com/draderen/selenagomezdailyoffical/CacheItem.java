/*
 * Mutable record of one cache entry. empty() gives READY, an empty path, not downloaded and zero
 * progress. Each field is volatile on its own, and the fields are not updated together.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * What the cache knows of one URL: its status, the file it is saved to, whether that file is
 * complete, and the download progress in percent.
 */
public class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile Status status = Status.READY;
    volatile String path = "";
    volatile boolean downloaded;
    volatile int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
