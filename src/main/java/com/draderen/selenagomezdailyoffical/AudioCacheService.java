/*
 * Keeps an in-memory map from audio URLs to cache entries for the currently selected cache file,
 * and hands downloads, saves, loads and cross-file updates to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services through intents. Their results come back as
 * local broadcasts, which four inner receivers turn into map updates and into AudioCache
 * broadcasts for the rest of the app. Clients reach it through AudioCacheInterface, by binding or
 * by start commands. The shared state follows a fixed cycle: download() raises activeDownloads and
 * enters foreground, and each finished, cancelled or failed download lowers the count. At zero,
 * the map is saved if it changed and the notification is removed. pendingSaveFile and loaderFile
 * drop duplicate save and load requests, and the static cacheMaps registry lets a map be found by
 * file name across instances.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface
{

    /**
     * Used both when onCreate creates the channel on Android O and later, and when
     * getNotificationBuilder builds the download notification, so the two must match.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Process-wide and static, so a map registered under a file name survives this service
     * instance and can be adopted again by switchCacheFile or mergeAndDelete. It is created lazily
     * by registerCacheMap and stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; the progress handler uses it to update the foreground notification in
     * place.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each download and progress update only
     * overwrites the content text and progress bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The four receivers are registered in onCreate, each only while its field is null, and
     * onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Stamped by statusListener on every status change and after each load or merge. Compared with
     * lastSaveTime, which only a SAVED result for the pending file updates. Example: a change at
     * 5000 after a save at 4000 gives hasChanged true, and equal stamps count as unchanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URLs whose completion should lower activeDownloads. It is null rather than empty when
     * nothing is pending, because every removal nulls it once it empties, so readers must go
     * through isPending or check for null.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once per request that download() sends, lowered by each completion, cancel or error
     * of a pending or current-file download, and clamped at 0.
     */
    private int activeDownloads;

    /**
     * Name of the save in flight, or "" when none. startSave ignores a second request for the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String pendingSaveFile;
    /**
     * Name of the plain load in flight, or "" when none. Merge loads started by loadAndMerge never
     * set it.
     */
    private String loaderFile;

    /**
     * Name under which cacheMap is saved and that tags each download request; it is "" until
     * setCurrentFile or a load sets it.
     */
    private String currentFile = "";
    /**
     * Loaded by the saver receiver once the pending save finishes; loadCache clears it when it
     * starts that same load.
     */
    private String queuedFile = "";

    /**
     * Optional extra receiver of status changes; statusListener forwards to it only when it is
     * non-null.
     */
    private StatusListener listener;

    /**
     * Attached to every map this service adopts. It turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast with a localized message naming the path.
     */
    private final AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String uri, String savePath, boolean success) {
            if (!success)
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, savePath));
            else
                broadcastDeleted(uri, savePath);
        }
    };

    /** Maps the audio URLs to cache info */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Installed on the current map. It stamps lastChangeTime so the next saveIfChanged writes the
     * map, then rebroadcasts the change and passes it on to listener.
     */
    private final StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(uri, status);

            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Handles FileDownloader results. A broadcast counts when its AUDIO_CACHE_FILENAME equals
     * currentFile or when the current map already holds the URL; otherwise it is ignored, except
     * that a DOWNLOADED result for another file is still passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such broadcasts match only through the URL
            // lookup.
            final boolean fromCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.example.selenagomezdailyoffical.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (fromCurrent || cacheMap.contains(uri))
                {
                    final String savePath = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Marks the URL pending without raising activeDownloads; only download()
                    // raises the counter.
                    addPending(uri);
                    broadcastDownloading(uri, savePath);
                }
            }
            if ("com.example.selenagomezdailyoffical.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (fromCurrent || cacheMap.contains(uri))
                {
                    final String savePath = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.TO_PATH");
                    cacheMap.setFlag(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.example.selenagomezdailyoffical.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.selenagomezdailyoffical.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // discard
                            }
                        }
                    }
                    // Read before the URL is removed below, since isPending would be false
                    // afterwards.
                    boolean wasDownloading = fromCurrent || isPending(uri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(uri, savePath);
                    if (wasDownloading)
                    {
                        // Clamping at 0 absorbs completions that outnumber starts, such as a
                        // current-file result for a download this instance never counted. Example:
                        // a count of 1 drops to 0, so the map is saved if changed and the
                        // notification is removed; a count of 0 goes to -1 and is reset to 0.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file; let the updater record it there.
                if (!fromCurrent)
                {
                    final String savePath = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.TO_PATH");
                    // Runs even when the current map also held the URL. Example: with current "b",
                    // a DOWNLOADED result tagged "a" updates b's entry above and also asks the
                    // updater to record the file in "a". startUpdater does nothing when the tag is
                    // missing.
                    startUpdater(audioCacheFilename, uri, savePath, intent);
                }
            }
            else if ("com.example.selenagomezdailyoffical.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (fromCurrent || cacheMap.contains(uri))
                {
                    // Both counts default to 0 when absent and are narrowed to int because
                    // setProgress takes ints.
                    final long progressBytes = intent.getLongExtra("com.example.selenagomezdailyoffical.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.example.selenagomezdailyoffical.extra.TOTAL_BYTES", 0);

                    final String savePath = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.TO_PATH");
                    // Only the last path segment is shown, for example "/x/cache/a.mp3" gives
                    // "a.mp3".
                    String fileName = savePath != null ? fileNameOf(savePath) : "";

                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false);
                    Notification notification = builder.build();
                    // Uses the same id that download() passes to startForeground, so this updates
                    // the foreground notification instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.selenagomezdailyoffical.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (fromCurrent || cacheMap.contains(uri))
                {
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    // The status is set for any matching broadcast, but the counter and pending
                    // set are adjusted only for a pending URL or a current-file result.
                    if (fromCurrent || isPending(uri))
                    {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.selenagomezdailyoffical.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (fromCurrent || cacheMap.contains(uri))
                {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                    final String errorMessage = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to broadcastError(), which sends an
                    // empty string.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastError(errorMessage);
                    else
                        broadcastError();

                    if (fromCurrent || isPending(uri))
                    {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for pendingSaveFile. Every outcome clears it so the next save can
     * start and then loads any queued file. Only SAVED updates lastSaveTime, so after a cancelled
     * or failed save hasChanged stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.selenagomezdailyoffical.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile))
                {
                    // Stamped when the result arrives, so changes stamped earlier, including those
                    // made while the save ran, then count as saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.selenagomezdailyoffical.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile))
                {
                    broadcastCancelled(filename);

                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.selenagomezdailyoffical.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile))
                {
                    broadcastError();

                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result with MERGE_AND_DELETE goes to mergeAndDelete. A plain one is accepted only
     * for currentFile and is not checked against loaderFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.selenagomezdailyoffical.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.example.selenagomezdailyoffical.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        if (mergeAndDelete(filename))
                        {
                            // Stamped so the merged entries are written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        if (filename.equals(currentFile))
                        {
                            // If no map is registered under the name, switchCacheFile calls
                            // loadCache, but that call returns at once because loaderFile still
                            // holds this name until it is cleared below.
                            switchCacheFile(filename, true);

                            if (filename.equals(queuedFile))
                                queuedFile = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFile = "";
                        }
                    }
                }
            }
            else if ("com.example.selenagomezdailyoffical.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FILENAME");
                if (filename != null && filename.equals(loaderFile))
                {
                    broadcastCancelled(filename);
                    loaderFile = "";
                }
            }
            else if ("com.example.selenagomezdailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FILENAME");

                // Merge loads never set loaderFile, so a missing merge source is recorded under
                // its name and later loadAndMerge calls skip it.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.selenagomezdailyoffical.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loaderFile))
                {
                    broadcastError();
                    loaderFile = "";
                }
            }
            else if ("com.example.selenagomezdailyoffical.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.selenagomezdailyoffical.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads send nothing, since no state was set up for them.
                if (!mergeAndDelete && filename != null && filename.equals(loaderFile))
                {
                    broadcastError();
                    loaderFile = "";
                }
            }
        }
    }

    /**
     * Handles results of startUpdater requests, where KEY carries the URL. This is where a
     * download that finished after a switch away from its file is settled. Example: started under
     * "a", current is now "b" and b lacks the URL; the downloader receiver changed nothing, and
     * the SAVED here removes it from the pending set and lowers the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.selenagomezdailyoffical.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    final String savePath = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.example.selenagomezdailyoffical.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.selenagomezdailyoffical.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // discard
                            }
                        }
                    }

                    if (isPending(uri)) {
                        // isPending returned true, so pendingUrls is non-null here.
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                        broadcastDownloaded(uri, savePath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(uri, savePath);
                }
            }
            else if ("com.example.selenagomezdailyoffical.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.selenagomezdailyoffical.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the file name, URL and path are all non-empty. The downloader
     * broadcast's extras are copied first, so the three puts after them override same-named keys.
     * The worker is started as a foreground service.
     */
    private void startUpdater(String audioCacheFilename, String uri, String savePath, Intent intent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
            && uri != null && !uri.isEmpty()
            && savePath != null && !savePath.isEmpty())
        {
            Intent updaterIntent = new Intent("com.example.selenagomezdailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null)
                updaterIntent.putExtras(intent.getExtras());
            updaterIntent.putExtra("com.example.selenagomezdailyoffical.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updaterIntent.putExtra("com.example.selenagomezdailyoffical.extra.KEY", uri);
            updaterIntent.putExtra("com.example.selenagomezdailyoffical.extra.PATH", savePath);

            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
        }
    }

    /**
     * An empty name is ignored, and a null map removes that name's entry.
     */
    public static void registerCacheMap(String audioCacheFilename, AudioCacheMap audioCacheMap)
    {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;

        if (audioCacheMap != null) {
            cacheMaps.put(audioCacheFilename, audioCacheMap);
        }
        else {
            cacheMaps.remove(audioCacheFilename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when no map is registered under
     * the name.
     */
    public static AudioCacheMap findCacheMap(String audioCacheFilename)
    {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(audioCacheFilename);
        return null;
    }

    /**
     * Always saves under currentFile; when that is "", startSave returns without starting
     * anything.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
            saveCache(currentFile);
    }

    /**
     * Writes "notfound_<name>" = true to the private "AudioCacheService" preferences that
     * loadAndMerge reads. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String audioCacheFilename)
    {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putBoolean("notfound_" + audioCacheFilename, true);
        editor.apply();
    }

    /**
     * The map is registered before AudioCacheSaver starts because only the file name travels in
     * the intent. The duplicate check compares with the in-flight save only. A request for another
     * name replaces pendingSaveFile, so the earlier save's result is then ignored by the saver
     * receiver.
     */
    private void startSave(String audioCacheFilename, AudioCacheMap audioCacheMap)
    {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
            return;

        if (audioCacheMap == null)
            return;

        if (audioCacheFilename.equals(pendingSaveFile))
            return; // duplicate request--ignore

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(audioCacheFilename, audioCacheMap);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FILENAME", audioCacheFilename);

        pendingSaveFile = audioCacheFilename;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * If no map is registered for the name, a fresh empty map (or, when merging, the current map)
     * is registered under it and a load is started for it. Otherwise the registered map is adopted
     * and takes over this service's listeners. currentFile is updated in both cases.
     */
    private void switchCacheFile(String audioCacheFilename, boolean merge)
    {
        // When merging, the existing current map itself is registered under the new name, so its
        // entries carry over without copying.
        AudioCacheMap newMap = findCacheMap(audioCacheFilename);
        if (newMap == null)
        {
            if (!merge || cacheMap == null)
                cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;

            registerCacheMap(audioCacheFilename, cacheMap);
            loadCache(audioCacheFilename);
        }
        else
        {
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = statusListener;

            // Folds the old current map into the adopted one; the identity check keeps a map from
            // merging into itself.
            if (merge && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);

            cacheMap = newMap;
        }
        // Set in both branches, after the map is chosen.
        currentFile = audioCacheFilename;
    }

    ////////////////////////////////////////////////////////////////////////

    private void broadcastDownloading(String uri, String savePath)
    {
        // Every broadcast helper sends through LocalBroadcastManager, so only receivers inside
        // this app process see it, and each one adds CATEGORY_DEFAULT as the receivers' filters
        // here do.
        Intent intent = new Intent();
        intent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FROM_URI", uri);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.TO_PATH", savePath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String savePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FROM_URI", uri);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.TO_PATH", savePath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String audioCacheFilename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FILENAME", audioCacheFilename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers find the text under the FILE extra here, while broadcastErrorMessage puts the
        // text under ERROR_MESSAGE and the URL under FILE.
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FILE", errorMessage);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // Sends an ERROR broadcast whose FILE extra is an empty string.
        broadcastError("");
    }

    final void broadcastLoaded(String audioCacheFilename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FILENAME", audioCacheFilename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String savePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FROM_URI", uri);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.TO_PATH", savePath);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String audioCacheFilename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FILENAME", audioCacheFilename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String uri, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name.
        intent.putExtra("com.example.selenagomezdailyoffical.extra.STATUS", status.name());
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    ////////////////////////////////////////////////////////////////////////

    private boolean hasChanged()
    {
        // Both stamps start at 0, so a fresh instance reports unchanged until a status change or
        // load stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns false for an empty name, for currentFile itself, or when no map is registered under
     * the name. Otherwise that map takes this service's listeners, absorbs the current map, and is
     * registered under currentFile. Example: current "a", merging "b": b's map absorbs a's entries
     * and becomes "a", the file "b" is deleted in the background, "notfound_b" is set, and b's
     * registration is removed.
     */
    private boolean mergeAndDelete(String audioCacheFilename)
    {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
            return false;

        if (audioCacheFilename.equals(currentFile))
            return false;

        AudioCacheMap targetMap = findCacheMap(audioCacheFilename);
        if (targetMap == null)
            return false;

        if (targetMap != null)
        {
            targetMap.deleteListener = mapDeleteListener;
            targetMap.statusListener = statusListener;
            if (targetMap != cacheMap && cacheMap != null)
                targetMap.mergeFrom(cacheMap);
            cacheMap = targetMap;
            registerCacheMap(currentFile, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File infile = getFileStreamPath(audioCacheFilename);
        final String absolutePath = infile.getAbsolutePath();
        if (infile.exists())
            new FileDeleteTask(new MergeDeleteCallback(this, absolutePath)).execute(absolutePath);

        // Set whether or not the file still existed, so the name is never merged again.
        markNotFound(this, audioCacheFilename);

        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheMaps != null)
            cacheMaps.remove(audioCacheFilename);
        return true;
    }

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcaster;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Combined with IMPORTANCE_LOW, the channel makes no sound, shows nothing on the lock
            // screen, and gives no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced by a fresh one before this service attaches its
        // listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.selenagomezdailyoffical.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.selenagomezdailyoffical.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.selenagomezdailyoffical.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.selenagomezdailyoffical.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.selenagomezdailyoffical.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.selenagomezdailyoffical.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.selenagomezdailyoffical.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.selenagomezdailyoffical.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // Reset on registration so a stale name cannot make startSave drop the first real
                // request.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.selenagomezdailyoffical.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.selenagomezdailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.selenagomezdailyoffical.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.selenagomezdailyoffical.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                loaderFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.selenagomezdailyoffical.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.selenagomezdailyoffical.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.selenagomezdailyoffical.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so results that arrive later are not handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFile = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Still starts a save, but its SAVED result can no longer reach this instance.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map may stay in the static registry after this, so its listeners are detached to
            // stop it calling into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action, since equals is called on it directly.
        final String action = intent.getAction();
        if (action.equals("com.example.selenagomezdailyoffical.AudioCache.action.START")) {
            // nothing
        }
        else if (action.equals("com.example.selenagomezdailyoffical.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FILENAME");
            // An empty name falls back to currentFile. Example: SAVE_CACHE with no name while
            // current is "a" saves "a"; when both are empty, startSave returns.
            if ((filename == null || filename.length() <= 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.selenagomezdailyoffical.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when hasChanged is true; without it, it
            // always runs.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.selenagomezdailyoffical.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FILENAME");
            if ((filename == null || filename.length() <= 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadCache(filename);
        }
        else if (action.equals("com.example.selenagomezdailyoffical.AudioCache.action.SET_ITEM")) {
            // nothing
        }
        else if (action.equals("com.example.selenagomezdailyoffical.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.selenagomezdailyoffical.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.selenagomezdailyoffical.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.selenagomezdailyoffical.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped; callers learn the outcome only from broadcasts.
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.selenagomezdailyoffical.AudioCache.action.DELETE"))
        {
            final String uri = intent.getStringExtra("com.example.selenagomezdailyoffical.extra.FROM_URI");
            deleteCached(uri);
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public final void setCurrentFile(String audioCacheFilename)
    {
        // Requires a non-null name. The same name does nothing. With a current file set, the old
        // map is registered and saved under the old name, then replaced without merging. With no
        // current file yet, entries gathered so far are merged into the new file's map.
        if (audioCacheFilename.length() <= 0)
            return;
        if (cacheMap != null)
        {
            if (audioCacheFilename.equals(currentFile))
                return;
            if (currentFile != null && currentFile.length() > 0) 
            {
                registerCacheMap(currentFile, cacheMap);
                // The save starts before the switch; startSave has already registered the old map
                // under the old name, so replacing cacheMap afterwards does not change what gets
                // saved.
                saveCache(currentFile);
            }
            else
            {
                switchCacheFile(audioCacheFilename, true);
                return;
            }
        }
        switchCacheFile(audioCacheFilename, false);
    }

    /**
     * Only a load already in flight for the same name is dropped. The loader is started as a plain
     * service, and the result arrives through AudioCacheLoaderReceiver.
     */
    final void loadCache(String audioCacheFilename)
    {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
            return;
        if (audioCacheFilename.equals(loaderFile))
            return; // duplicate request--ignore

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FILENAME", audioCacheFilename);

        loaderFile = audioCacheFilename;
        startService(intent);

        if (audioCacheFilename.equals(queuedFile))
            queuedFile = "";
    }

    @Override
    public final void loadAndMerge(String audioCacheFilename)
    {
        // Requires a non-null name. Names flagged by markNotFound and the current file are
        // skipped.
        if (audioCacheFilename.length() <= 0)
            return;
        boolean notFound = false;
        if (audioCacheFilename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + audioCacheFilename, false);
        }
        if (notFound || audioCacheFilename.equals(currentFile))
            return;

        // loaderFile is not set here, so several merge loads can be in flight at once, and their
        // results take the MERGE_AND_DELETE branches of the loader receiver.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.FILENAME", audioCacheFilename);
        intent.putExtra("com.example.selenagomezdailyoffical.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    final boolean isPending(String uri)
    {
        // Safe to call while pendingUrls is null or with a null URL; both give false.
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    private void addPending(String uri)
    {
        // Recreated on demand because each removal nulls the set once it empties; adding a URL
        // twice has no effect.
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(uri);
    }

    @Override
    public final void setItemProgress(String uri, int percentComplete)
    {
        // The setters below forward to the current map and do nothing once onDestroy has cleared
        // it.
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percentComplete);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean isDownloaded)
    {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, isDownloaded);
        }
    }

    @Override
    public final boolean queueDownload(String uri)
    {
        // Same as download with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing
        // keeps the user from dismissing the notification while downloads run.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URL already pending returns true with no new request, and its autoplay arguments are
        // dropped.
        if (isPending(uri))
            return true;

        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;

        // An entry flagged cached whose file no longer exists falls through and is downloaded
        // again. Example: a flagged entry whose file was removed gets status QUEUED and a new
        // request.
        if (!overwrite && cacheMap.isCached(uri))
        {
            String savePath = cacheMap.getPath(uri);
            File outfile = new File(savePath);
            if (outfile.exists())
            {
                // A cached file is reported as READY with an ALREADY_IN_CACHE broadcast and does
                // not count as a download.
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                Intent alreadyCachedIntent = new Intent();
                alreadyCachedIntent.setAction("com.example.selenagomezdailyoffical.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyCachedIntent.putExtra("com.example.selenagomezdailyoffical.extra.FROM_URI", uri);
                alreadyCachedIntent.putExtra("com.example.selenagomezdailyoffical.extra.TO_PATH", savePath);
                localBroadcaster.sendBroadcast(alreadyCachedIntent);
                return true;
            }
        }

        // Checked after the cache lookup, so cached files are still served while offline; offline
        // returns false before any state changes.
        if (!NetworkUtils.isOnline())
            return false;

        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

        File cacheDir = new File(cacheMap.getDirectory());
        // The result is ignored; an existing directory leaves mkdirs with nothing to do.
        cacheDir.mkdirs();

        String savePath = cacheMap.createDownloadPath(uri);
        cacheMap.setPath(uri, savePath);

        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.example.selenagomezdailyoffical.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.example.selenagomezdailyoffical.extra.TO_PATH", cacheMap.getPath(uri));
        downloadIntent.putExtra("com.example.selenagomezdailyoffical.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.selenagomezdailyoffical.extra.AUTOPLAY", autoplay);
        // The current file tag lets the receivers tell, after a switch, which file the result
        // belongs to.
        downloadIntent.putExtra("com.example.selenagomezdailyoffical.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.example.selenagomezdailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.example.selenagomezdailyoffical.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The overwrite argument only bypasses the cache check above; the downloader is always
        // told false.
        downloadIntent.putExtra("com.example.selenagomezdailyoffical.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
        unacceptableMIMETypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.selenagomezdailyoffical.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The count is raised and the service goes foreground before the worker starts, and the
        // URL is then marked pending so its completion lowers the count again.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        startService(downloadIntent);

        addPending(uri);

        return true;
    }

    @Override
    public final void cancelDownload(String uri)
    {
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return;

        // Only QUEUED or DOWNLOADING entries get a cancel request; the outcome returns as a
        // CANCELLED broadcast to FileDownloaderReceiver.
        CacheItem.Status status = cacheMap.getStatus(uri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
        {
            Intent cancelIntent = new Intent("com.example.selenagomezdailyoffical.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.example.selenagomezdailyoffical.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.example.selenagomezdailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.example.selenagomezdailyoffical.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancelIntent);
        }
    }

    @Override
    public final boolean deleteCached(String uri)
    {
        // Returns false for no map, an empty URL or an uncached entry, and true otherwise,
        // including while the background delete is still running.
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;

        if (!cacheMap.isCached(uri))
            return false;

        final String savePath = cacheMap.getPath(uri);
        // An empty stored path returns true without changing the entry.
        if (savePath == null || savePath.length() <= 0)
            return true;

        // The map is held here, since onDestroy clears cacheMap before the delete may finish.
        final AudioCacheMap deleteMap = cacheMap;
        File infile = new File(savePath);
        if (infile.exists())
        {
            FileDeleteTask.DeleteResultCallback resultCallback = new FileDeleteTask.DeleteResultCallback() {
                @Override
                public final void onResult(boolean success) {
                    // On success the captured map clears the flag, sets READY and sends DELETED;
                    // on failure an ERROR broadcast names the path.
                    if (success) {
                        deleteMap.setFlag(uri, false);
                        deleteMap.setStatus(uri, CacheItem.Status.READY);
                        broadcastDeleted(uri, savePath);
                    } else
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, savePath));
                }
            };

            new FileDeleteTask(resultCallback).execute(savePath);
        }
        else
        {
            // A file that is already missing is unflagged at once, with no DELETED broadcast.
            cacheMap.setFlag(uri, false);
            cacheMap.setStatus(uri, CacheItem.Status.READY);
        }
        return true;
    }

    @Override
    public final CacheItem getCacheItem(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        // Without a map, the lookups below fall back to an empty item, false, false and "".
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri)
    {
        if (cacheMap != null)
            return cacheMap.contains(uri);
        return false;
    }

    @Override
    public final boolean isCached(String uri)
    {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        return false;
    }

    @Override
    public final String getCachePath(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getPath(uri);
        return "";
    }

    private void saveCache(String audioCacheFilename)
    {
        // Always saves the current map, under whatever name is given.
        startSave(audioCacheFilename, cacheMap);
    }

    private static String fileNameOf(String path)
    {
        if (path == null)
            return "";
        // A backslash is used only when there is no forward slash: "C:\a\b.mp3" gives "b.mp3",
        // "a/b\c" gives "b\c", and a name with neither is returned whole.
        final int lastSlash = path.lastIndexOf('/');
        int lastSeparator = lastSlash;
        if (lastSlash < 0)
            lastSeparator = path.lastIndexOf('\\');
        return (lastSeparator < 0) ? path : path.substring(lastSeparator + 1);
    }
}
