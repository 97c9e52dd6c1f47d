/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles a cancel request on the main thread in onStartCommand. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so readStatus and the is...
 * helpers can check progress from other components, and results go out as local broadcasts whose
 * actions begin with getActionPrefix. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so those need a prior load or a call to
 * setCurrentPlaylist. Cancel sets the cancelled flag and marks the current loader and expander
 * cancelled, and onHandleIntent checks these after each step.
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

public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * Static so the playlist outlives a single service instance; the expand and save actions read
     * it and fail when it is null.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio471013_PlaylistManager()
    {
        super("Audio471013_PlaylistManager");
    }

    /**
     * The STATUS extra carries the current status name, so receivers of the one ERROR action can
     * tell a cancel from a failure; the filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which runs only for a
     * positive age; without this extra onHandleIntent uses a default of one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return "com.draderen.selenagomezdailyoffical.Audio471013.PlaylistManager.";
    }

    /**
     * These helpers read the status saved in preferences rather than the field, so any component
     * with a Context can call them without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the playlist is stale, not found, fails with an IO error, or is cancelled
     * or failed by the loader. A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The loader is stored in the field before loading, so a cancel from onStartCommand or
        // onDestroy can mark it CANCELLED while load runs.
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null)
        {
            PlaylistStatus newStatus;
            try
            {
                long startTime = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
                {
                    // Example: started at 1,000,000 ms with a timestamp of 900,000 gives an age of
                    // 100,000, fresh under the one-day default; a timestamp after the start gives
                    // a negative age and STALE.
                    long age = startTime - this.playlistLoader.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // currentPlaylist is not set here; onHandleIntent sets it only after its
                    // cancellation checks pass.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (this.playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // or a missing file would be reported as ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        // commit writes synchronously on the worker thread, so a readStatus made after setStatus
        // returns sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.draderen.selenagomezdailyoffical.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            // SAVING is set before the loader is replaced, so onDestroy, which cancels the loader
            // only when the status is not SAVING, leaves a running save alone.
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null)
                return;
            try
            {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                // An IO failure falls through to the ERROR_SAVING status and error broadcast
                // below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.draderen.selenagomezdailyoffical.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager is ready for every
        // send in onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is cancelled only while pending or running and not saving; the expander is
        // cancelled the same way.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Actions other than LOAD, EXPAND and SAVE, including a queued CANCEL, do nothing
            // here.
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel signal gives CANCELLED_LOADING even when loading succeeded, so
                    // currentPlaylist keeps its old value; the expander checked may be left over
                    // from an earlier EXPAND in this instance.
                    if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loadedPlaylist);
                            loadedIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A missing or empty filename is reported as a loading error without touching the
                // loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from a previous load or expand and fails with
                // ERROR_EXPANDING when there is none.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // Each id defaults to 0 when absent; all four are read with getStringArray below.
                int filesResId = intent.getIntExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean saveAfterExpanding = false;
                String filename = intent.getStringExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING after the expansion succeeds.
                if ((!"".equals(filename)) && (intent.getBooleanExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                    saveAfterExpanding = true;
                Playlist expandedPlaylist;
                // A cancel that arrived before expansion starts skips the resource work.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new expander copies the id, title, creator, info, annotation and
                        // image of the current playlist, adds tracks from the four string arrays,
                        // and build returns the expanded playlist.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (this.playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.creator = playlistToExpand.creator;
                            this.playlistExpander.info = playlistToExpand.info;
                            this.playlistExpander.annotation = playlistToExpand.annotation;
                            this.playlistExpander.image = playlistToExpand.image;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                }
                else
                {
                    expandedPlaylist = null;
                }
                // The cancel check comes before the null check, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when build returned nothing.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which also becomes currentPlaylist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing currentPlaylist means a later SAVE action stores the expanded
                    // playlist.
                    setCurrentPlaylist(expandedPlaylist);
                    expandedIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
        // still busy with an earlier intent; super then queues the CANCEL intent, which
        // onHandleIntent ignores.
        if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
