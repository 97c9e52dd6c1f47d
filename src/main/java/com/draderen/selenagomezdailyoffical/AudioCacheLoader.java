/*
 * An IntentService that loads a cache file named in a request extra on its worker thread using
 * AudioCacheMap.load. It registers the map with AudioCacheService under that name. It then sends a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map in the app-private file FILENAME, registers it under that name and
 * broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.example.selenagomezdailyoffical.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service restarted by the system can receive a null intent. That call does nothing and
        // broadcasts nothing.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Copying the request's extras lets a receiver match the reply to the file it asked for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
