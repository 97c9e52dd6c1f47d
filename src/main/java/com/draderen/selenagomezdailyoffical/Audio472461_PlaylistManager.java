/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the handler by the start intent's action string. Each handler records its progress as a
 * PlaylistStatus, both in a field and in a private SharedPreferences file, and the static is…()
 * helpers read that file so other components can check progress. Outcomes go out as in-process
 * LocalBroadcastManager broadcasts carrying a filename, a playlist id or a status name. A
 * successful load or expansion replaces the static loadedPlaylist, and later expand and save
 * requests work from it, so they need a prior load or a setLoadedPlaylist call. A cancel intent
 * takes effect as soon as it arrives, flagging the running loader or expander rather than waiting
 * its turn.
 */
package com.draderen.selenagomezdailyoffical;

import static com.draderen.selenagomezdailyoffical.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each start intent and hands them one by one to onHandleIntent on a single
 * worker thread, so the handlers below never overlap within one instance.
 */
public class Audio472461_PlaylistManager extends IntentService {

    /**
     * Leading part of every action and broadcast action string below, returned by getActionPrefix;
     * the extra keys do not share it.
     */
    private static final String ACTION_PREFIX = "com.example.musicapp.Audio472461.PlaylistManager.";

    private static final String LOAD_PLAYLIST_ACTION = "com.example.musicapp.Audio472461.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = "com.example.musicapp.Audio472461.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "com.example.musicapp.Audio472461.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.example.musicapp.Audio472461.PlaylistManager.action.CANCEL";

    private static final String LOADED_BROADCAST_ACTION = "com.example.musicapp.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST_ACTION = "com.example.musicapp.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST_ACTION = "com.example.musicapp.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_BROADCAST_ACTION = "com.example.musicapp.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = "com.example.musicapp.Audio472461.PlaylistManager.broadcast.ERROR";

    private static final String FILENAME_EXTRA = "com.example.musicapp.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.example.musicapp.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.example.musicapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_FILE = "com.example.musicapp.Audio472461.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000), used only when a load intent carries no
     * max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    private static Playlist loadedPlaylist; // shared across service instances

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Set by a cancel intent and never reset within this instance; the load and expand handlers
     * check it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }


    //
    // STATIC METHODS
    //

    static Intent loadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file loaded through
        // this intent is used however old its timestamp is.
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(Audio472461_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Audio472461_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf maps the name written by
     * setStatus back to the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Each of these helpers rereads the stored status, so the answer reflects the latest
        // setStatus commit from any instance.
        PlaylistStatus status = Audio472461_PlaylistManager.readStatus(contextWrapper);
        return status == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio472461_PlaylistManager.readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio472461_PlaylistManager.readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }


    //
    // SERVICE LIFECYCLE
    //

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued as usual; onHandleIntent reaches it later and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A SAVING status exempts the loader, so a write under way is not cancelled when the
        // service is destroyed; a load is cancelled only while it is pending or running.
        if (status != SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }


    //
    // ACTION HANDLERS
    //

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                handleLoadPlaylistAction(intent);
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                handleExpandPlaylistAction(intent);
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                handleSavePlaylistAction(intent);
            } else if (CANCEL_ACTION.equals(action)) {
                // don't do anything, cancelling already done in onStartCommand()
            }
        }
    }

    private void handleLoadPlaylistAction(Intent intent) {
        // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(LOADING);
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        // The default applies only when the extra is absent; loadIntent always passes 0.
        long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MILLISECS_DEFAULT);

        Playlist playlist = null;
        // A missing or empty filename ends here with ERROR_LOADING and an error broadcast without
        // a filename extra when it is null.
        if (filename == null || "".equals(filename)) {
            setStatus(ERROR_LOADING);
            broadcastError(filename, null);
        } else {
            // After loading, a cancel from the flag, the loader or a leftover cancelled expander
            // wins: status becomes CANCELLED_LOADING and an error goes out even if a playlist came
            // back.
            playlist = loadPlaylist(filename, maxAgeMillis);

            // check cancelling before broadcasting
            if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Reached with status such as STALE, NOT_FOUND or ERROR_LOADING, which the
                    // broadcast carries so receivers can tell them apart.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The field is replaced for each load so a cancel in onStartCommand reaches the current
        // loader.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();

                // Try to load the playlist from its file on persistent storage.
                store.load(this, filename);
                // On cancel the status is left at LOADING, on failure it is ERROR_LOADING, and the
                // playlist stays null.
                if (store.isCancelled() || store.isFailed()) {
                    /* cancelled or error, so playlist will stay null */
                    if (store.isFailed()) setStatus(ERROR_LOADING);
                } else {
                    long ageMillis = currentTimeMillis - store.timestamp;
                    // With the default 86400000, a timestamp written 1,000 ms before the load
                    // gives age 1000 and is good, age 90,000,000 is stale, and a timestamp in the
                    // future gives a negative age, also stale; maxAgeMillis 0 accepts any age.
                    boolean isLoadedPlaylistGood = maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis);
                    if (!isLoadedPlaylistGood) {
                        // file is stale (age > maxAgeMillis or, unexpectedly, age < 0),
                        // so don't use it
                        setStatus(STALE);
                    } else {
                        // file is fresh (no age limit, or 0 <= age <= maxAgeMillis), so use it
                        playlist = store.toPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from ERROR_LOADING for other I/O
                // failures.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void handleExpandPlaylistAction(Intent intent) {
        setStatus(EXPANDING);
        String playlistId = null;
        Playlist expandedPlaylist = null;
        // The static is read once into a local, so the rest of the handler works on one playlist
        // even if another thread replaces loadedPlaylist meanwhile.
        Playlist playlist = loadedPlaylist;
        if (playlist != null) {
            playlistId = playlist.id;
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // The save flag alone is not enough; an empty filename switches saving off here.
            boolean storeAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

            // check cancelling before doing the actual expansion work
            if (cancelled) {
                // Only the flag is checked before building; a cancel that arrives later reaches
                // the expander through builder.cancel().
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before the arrays are read so that
                        // onStartCommand and onDestroy can cancel it during the build.
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (builder != null) {
                            String[] audioFiles = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the four copied fields over from the loaded playlist so
                            // the expanded one keeps them.
                            Playlist.PlaylistExpander playlistBuilder = builder;
                            playlistBuilder.creator = playlist.creator;
                            playlistBuilder.info = playlist.info;
                            playlistBuilder.annotation = playlist.annotation;
                            playlistBuilder.image = playlist.image;
                            expandedPlaylist = playlistBuilder
                                    .addTracks(audioFiles, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
            }

            // check cancelling before broadcasting
            if ((builder != null && builder.isCancelled())) {
                // A cancel during the build is reported as CANCELLED_EXPANDING even if build()
                // returned a playlist.
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    // EXPANDED is set before AudioService is told and before the broadcast
                    // replaces loadedPlaylist; a save that follows overwrites the status with
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (storeAfterExpansion) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else {
            // With no loaded playlist there is nothing to expand, so the error broadcast carries
            // neither filename nor id.
            setStatus(ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private void handleSavePlaylistAction(Intent intent) {
        setStatus(SAVING);
        // Saves whatever loadedPlaylist holds at this moment; SAVING is set here and again in
        // savePlaylist because expansion calls savePlaylist directly.
        savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // The loader is built from the playlist and kept in the field; the SAVING status stops
            // onDestroy from cancelling it.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    //
    // PRIVATE HELPERS
    //

    /* Keep the status in SharedPreferences so that other components can read it. */
    private void setStatus(PlaylistStatus status) {
        // The field feeds STATUS_EXTRA in the broadcasts, while the preference lets other
        // components read the status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // updated before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(LOADED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // loadedPlaylist is replaced before sending, so a receiver calling getLoadedPlaylist sees
        // the playlist this broadcast announces.
        loadedPlaylist = playlist;
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcast.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(NOT_LOADED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set during the load, for example STALE when the file was too old.
        broadcast.putExtra(STATUS_EXTRA, status.name());
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(EXPANDED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the expanded playlist becomes the shared one before the broadcast goes
        // out, and later saves work from it.
        loadedPlaylist = playlist;
        broadcast.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(SAVED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled; filename and
        // playlist id are added only when known, so a receiver must allow for either being absent.
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
