/*
 * Declares the operations the screens use on the download cache. They cover choosing and merging
 * the cache file, and setting each URL's progress, status and downloaded flag. They also start,
 * queue, cancel or delete downloads and query an item, its presence, its cached state and its file
 * path.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio download cache, keyed by each track's URL.
 */
interface AudioCacheInterface {
    void setCurrentFile(String audioCacheFilename);

    void loadAndMerge(String audioCacheFilename);

    void setItemProgress(String uri, int percentComplete);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemFlag(String uri, boolean isDownloaded);

    boolean queueDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getCachePath(String uri);
}
