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

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread. Results go
 * out as local broadcasts. The status is also persisted to shared preferences, so any component
 * can read it through readStatus.
 */
public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * Process-wide playlist, replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because CANCEL sets them in onStartCommand on the main thread,
     * while onHandleIntent reads them on the worker thread.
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
     * The error broadcast always carries the status name. It adds the file name and playlist id
     * only when they are non-null.
     */
    private void broadcastError(String paramString1, String paramString2)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. Without this extra the age
     * defaults to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent(getActionPrefix() + "action.LOAD", null, paramContext, Audio471013_PlaylistManager.class);
        localIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Used for actions and broadcast names only. Extra keys use a different prefix that lacks
     * Audio471013.
     */
    public static String getActionPrefix()
    {
        return "com.draderen.selenagomezdailyoffical.Audio471013.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so it works without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return localPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the playlist is stale, not found, fails with an IO error, or is cancelled
     * or failed by the loader. A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String paramString, long paramLong)
    {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader localPlaylistLoader = this.playlistLoader;
        Playlist localObject = null;
        if (localPlaylistLoader != null)
        {
            PlaylistStatus localPlaylistStatus;
            try
            {
                long l1 = System.currentTimeMillis();
                this.playlistLoader.load(this, paramString);
                if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
                {
                    // The age is now minus the saved timestamp. Example: with a max age of
                    // 86400000 and a save two days ago, the age is 172800000, so the playlist is
                    // STALE.
                    long l2 = l1 - this.playlistLoader.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    localObject = this.playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(localObject);
                    return localObject;
                }
                if (this.playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return localObject;
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                localPlaylistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(localPlaylistStatus);
        }
        return localObject;
    }

    static void setCurrentPlaylist(Playlist paramPlaylist)
    {
        currentPlaylist = paramPlaylist;
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.draderen.selenagomezdailyoffical.Audio471013.PlaylistManager", 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING plus an error
     * broadcast. An IOException ends the same way after printing.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString)
    {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
        {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.playlistLoader == null)
                return;
            try
            {
                this.playlistLoader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", paramString);
                this.broadcastManager.sendBroadcast(localIntent);
                return;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string matches no enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.draderen.selenagomezdailyoffical.Audio471013.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return localPlaylistStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish. Pending or running loads and expansions are cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent)
    {
        if (paramIntent != null)
        {
            String str1 = paramIntent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(str1))
            {
                setStatus(PlaylistStatus.LOADING);
                String str2 = paramIntent.getStringExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME");
                // Without this extra, playlists older than one day count as stale.
                long l = paramIntent.getLongExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((str2 != null) && (!"".equals(str2)))
                {
                    Playlist localPlaylist1 = loadPlaylist(str2, l);
                    // Any cancel flag yields CANCELLED_LOADING, even when a playlist was already
                    // loaded.
                    if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
                    {
                        if (localPlaylist1 != null)
                        {
                            Playlist localPlaylist2 = localPlaylist1;
                            if (localPlaylist2 != null)
                            {
                                Intent localIntent2 = new Intent();
                                localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                localIntent2.addCategory("android.intent.category.DEFAULT");
                                // The playlist is set before broadcasting, so receivers calling
                                // getCurrentPlaylist see it.
                                setCurrentPlaylist(localPlaylist2);
                                localIntent2.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", str2);
                                localIntent2.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                                this.broadcastManager.sendBroadcast(localIntent2);
                            }
                            return;
                        }
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent localIntent3 = new Intent();
                        localIntent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent3.addCategory("android.intent.category.DEFAULT");
                        localIntent3.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.STATUS", this.status.name());
                        localIntent3.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME", str2);
                        this.broadcastManager.sendBroadcast(localIntent3);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(str2, null);
                    return;
                }
                // Reached when the file name is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str2, null);
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(str1))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localPlaylist4 = getCurrentPlaylist();
                if (localPlaylist4 == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str3 = localPlaylist4.id;
                // All four resource ids are required. getStringArray(0) throws
                // Resources.NotFoundException.
                int i = paramIntent.getIntExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = paramIntent.getIntExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = paramIntent.getIntExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int m = paramIntent.getIntExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                int n = -1;
                String str4 = paramIntent.getStringExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME");
                // Saving needs SAVE_AFTER_EXPANDING and a non-empty file name. A null name passes
                // this check, and savePlaylist then reports ERROR_SAVING.
                if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                    n = 1;
                Playlist localPlaylist3;
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylist4.id);
                    localPlaylist3 = null;
                    return;
                }
                else if (localPlaylist4 != null)
                {
                    Resources localResources = getResources();
                    if (localResources != null)
                    {
                        // The expander copies id, title, creator, info, annotation and image from
                        // the current playlist, then adds tracks from the four arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist4.id, localPlaylist4.title);
                        if (this.playlistExpander != null)
                        {
                            String[] arrayOfString1 = localResources.getStringArray(i);
                            String[] arrayOfString2 = localResources.getStringArray(j);
                            String[] arrayOfString3 = localResources.getStringArray(k);
                            String[] arrayOfString4 = localResources.getStringArray(m);
                            this.playlistExpander.creator = localPlaylist4.creator;
                            this.playlistExpander.info = localPlaylist4.info;
                            this.playlistExpander.annotation = localPlaylist4.annotation;
                            this.playlistExpander.image = localPlaylist4.image;
                            localPlaylist3 = this.playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                        }
                        else
                        {
                            localPlaylist3 = null;
                        }
                    }
                    else
                    {
                        localPlaylist3 = null;
                    }
                }
                else
                {
                    localPlaylist3 = null;
                }
                // Cancellation is checked before the null result, so a cancelled expand reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str3);
                    return;
                }
                if (localPlaylist3 == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str3);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which also becomes currentPlaylist.
                AudioService.onPlaylistExpanded(localPlaylist3);
                if (localPlaylist3 != null)
                {
                    Intent localIntent1 = new Intent();
                    localIntent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    localIntent1.addCategory("android.intent.category.DEFAULT");
                    setCurrentPlaylist(localPlaylist3);
                    localIntent1.putExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                    this.broadcastManager.sendBroadcast(localIntent1);
                }
                // The save runs after the expanded broadcast. The status moves from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (n == 1)
                    savePlaylist(localPlaylist3, str4);
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(str1))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), paramIntent.getStringExtra("com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME"));
                return;
            }
            (getActionPrefix() + "action.CANCEL").equals(str1);
        }
    }

    /**
     * CANCEL is handled here because onHandleIntent only runs after earlier queued intents finish.
     * The intent still goes to super and is queued, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())))
        {
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
