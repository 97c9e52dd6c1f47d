/*
 * Handles save requests one at a time on the IntentService worker thread. For each request it
 * finds the cache map that AudioCacheService has registered for the named file, writes that map to
 * the file, and answers with a local broadcast. It also supplies the foreground notice that
 * AudioCacheUpdater reuses.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app-private file and broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.example.selenagomezdailyoffical.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Services started with startForegroundService show this notice while they run. */
    static void startInForeground(Service service) {
        // Both cache services that call this post their notice under this same resource id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in onCreate, so the notice is up as soon as the service exists and before any
        // queued request is handled.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Only a map still registered with AudioCacheService under this name can be saved. A null
        // result skips the save, and the broadcast then reports ERROR.
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // Starts as ERROR so that a missing map and a failed write both end in the ERROR
        // broadcast.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The reply copies every extra of the request, so FILENAME comes back unchanged and a
        // receiver can match the result to its file.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
