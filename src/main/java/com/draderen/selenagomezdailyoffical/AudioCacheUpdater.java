/*
 * Marks one cache entry as downloaded on the worker thread, queued behind other requests, and
 * saves the map so the record lasts beyond the process. It prefers the live map registered with
 * AudioCacheService, so an open cache sees the change at once. When no map is registered, it falls
 * back to the copy on disk.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME, the
 * registered one or else the one in that file, saves it and broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.example.selenagomezdailyoffical.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action, or with none, are dropped without a broadcast, so a
        // caller waiting for SAVED or ERROR gets no reply.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means no map was saved yet, so the entry starts a fresh map
                    // and the save below creates the file. Any other read or parse failure ends as
                    // ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Path, flag and status are all set before the single save, so the file never holds
            // only part of the update.
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // As in AudioCacheSaver, the reply carries all request extras, including KEY and PATH, for
        // matching.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
