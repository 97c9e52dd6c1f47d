/*
 * Runs playlist jobs on an IntentService worker thread: loading a stored playlist, expanding the
 * current one with tracks from string-array resources, and saving it, with each outcome reported
 * as a local broadcast. Every status change goes into private SharedPreferences so the static
 * helpers can report progress to other components through any ContextWrapper. The loaded or
 * expanded playlist sits in a static field, and EXPAND and SAVE both read that field, so a
 * successful LOAD or a setCurrentPlaylist call must come first. CANCEL intents are caught in
 * onStartCommand on the main thread and set flags that the worker checks between steps.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Preferences file whose only key written here is STATUS_PREF, holding the name of the latest
     * PlaylistStatus.
     */
    private static final String PREFS_NAME = "com.example.selenagomezdailyoffical.Audio472455.PlaylistManager";
    private static final String PREFIX = "com.example.selenagomezdailyoffical.Audio472455.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.selenagomezdailyoffical.PlaylistManager.extra.";
    private static final String LOAD_ACTION = PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_ACTION = PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String STATUS_PREF = "STATUS";
    private static final String FILE_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String SAVE_AFTER_EXPAND_EXTRA = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used by LOAD when the intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so later LOAD and EXPAND intents handled by the same
     * instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the current load or save so a cancel from the main thread can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio472455_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or the read was cancelled or
     * failed. After a cancel the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Replacing the field before loading lets onStartCommand and onDestroy cancel this
        // particular read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Age is measured from the start of the read; with the default limit, a timestamp
                // 90,000,000 ms before startTime exceeds 86,400,000 and gives STALE, and a
                // timestamp later than startTime gives a negative age, which is also treated as
                // stale.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = startTime - loader.timestamp;
                    // A stored playlist older than the allowed age is not used
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * setStatus stores enum names, so valueOf reverses them; with no STATUS key yet, the result is
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedPlaylistData = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((savedPlaylistData != null) && savedPlaylistData.contains(STATUS_PREF)) {
            final String playlistStatusString = savedPlaylistData.getString(
                    STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(playlistStatusString);
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING; the error broadcast
        // leaves out the filename extra when the filename is null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Saving goes through a PlaylistLoader built from the playlist and stored in the
            // loader field, which onDestroy checks against the SAVING status.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // The status is SAVED before PLAYLIST_SAVED is sent, so a receiver calling
                // getStatus sees the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, because broadcastError and the not-loaded reply read it, then
     * writes the preference with commit, which writes synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences savedPlaylistData = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (savedPlaylistData != null) {
            SharedPreferences.Editor editor = savedPlaylistData.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers call setStatus before this;
     * filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * This helper and its neighbours read the persisted status, not an instance field, so they
     * work without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this LocalBroadcastManager, so onCreate must run before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one writing the file, so it is left alone rather than
        // marked CANCELLED when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillisecs = intent.getLongExtra(
                        MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist returned after a
                    // cancel is neither stored nor announced as loaded.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent replyIntent = new Intent();
                            replyIntent.setAction(PLAYLIST_LOADED_ACTION);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            Audio472455_PlaylistManager.currentPlaylist = playlist;
                            replyIntent.putExtra(FILENAME_EXTRA, filename);
                            replyIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    playlist.id);
                            broadcastManager.sendBroadcast(replyIntent);
                        }
                    } else {
                        // The STATUS extra gives the reason a receiver can act on: STALE,
                        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        Intent replyIntent = new Intent();
                        replyIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        replyIntent.putExtra(STATUS_EXTRA, status.name());
                        replyIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(replyIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                String fileName;
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared static playlist; when it is null the request
                // ends in ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource IDs name string arrays that are handed together to
                    // addTracks; each defaults to 0 when its extra is missing.
                    final int fileResId = intent.getIntExtra(FILE_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(
                            TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            TRACK_TYPES_RES_ID_EXTRA, 0);
                    fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename still passes this test when the flag is true; savePlaylist
                    // then rejects it and reports ERROR_SAVING after the expansion has succeeded.
                    boolean save = (!"".equals(fileName))
                            && intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA,
                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources
                                        .getStringArray(fileResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The expander gets id and title through its constructor and the
                                // other metadata here, so the expanded playlist keeps the source's
                                // creator, info, annotation and image.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.addTracks(filenames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel of the expander takes precedence even when build returned a
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent replyIntent = new Intent();
                            replyIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio472455_PlaylistManager.currentPlaylist = expandedPlaylist;
                            replyIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(replyIntent);
                        }
                        // The save runs after the expanded broadcast, so status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
     * waiting in the queue behind the job it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
