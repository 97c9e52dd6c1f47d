/*
 * Runs playlist work one intent at a time on an IntentService worker thread. A LOAD intent reads a
 * playlist file and checks its age, an EXPAND intent builds a new playlist from the current one
 * plus tracks from string-array resources, and a SAVE intent writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. Results go out as local broadcasts carrying the file name, playlist id or status name,
 * and a loaded or expanded playlist becomes the static current playlist.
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

// The playlist manager takes care of loading, expanding and saving
// the selected playlist.
public class Audio472457_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast string begins with PREFS_NAME plus a dot, the prefix
   * getActionPrefix returns; the EXTRA keys use a different prefix and do not match it.
   */
  private static final String ACTION_LOAD = 
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager.action.LOAD";

  static final String EXTRA_FILENAME =
      "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILENAME";

  /**
   * Read by LOAD as a long; when absent it defaults to one day, and zero or less turns the age
   * check in loadPlaylist off.
   */
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String ACTION_EXPAND =
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager.action.EXPAND";

  static final String EXTRA_FILES_RES_ID =
      "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID =
      "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Honoured only when the FILENAME extra is not the empty string; the expanded playlist is then
   * saved to that file.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_SAVE =
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager.action.SAVE";

  private static final String ACTION_CANCEL =
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
   * these broadcasts.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR =
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager.broadcast.ERROR";

  private static final String PREFS_NAME =
      "com.draderen.selenagomezdailyoffical.Audio472457.PlaylistManager";

  /**
   * Key under which setStatus stores the enum name and readStatus reads it back.
   */
  private static final String PREFS_STATUS =
      "STATUS";

  public static String getActionPrefix() {
    return PREFS_NAME + ".";
  }

  static final String EXTRA_PLAYLIST_ID =
      "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.PLAYLIST_ID";

  static final String EXTRA_STATUS =
      "com.draderen.selenagomezdailyoffical.PlaylistManager.extra.STATUS";

  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcaster;

  /**
   * Holds the loader of the latest load or save; the main thread flags it as cancelled while the
   * worker may still be using it.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set by a CANCEL intent; checked after a load finishes and before an expand starts.
   */
  private volatile boolean cancelled;

  /**
   * Shared by the whole process: replaced on a successful load or expand and by
   * setCurrentPlaylist, and read by EXPAND as the parent and by SAVE as the playlist to write.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status, so it reflects the last status any run wrote rather than whether
   * the service is alive; an expand also counts as loading.
   */
  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status ==  PlaylistStatus.LOADING ||
        status ==  PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status ==  PlaylistStatus.EXPANDING;
  }

  /**
   * An expand counts as saving too, since it may end by saving its result.
   */
  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status ==  PlaylistStatus.SAVING ||
        status ==  PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of zero turns the staleness check off, so a file with any timestamp is accepted.
   */
  static Intent createLoadIntent(final Context context,
      final String fileName) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio472457_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* 0 seconds */);
    return intent;
  }

  public Audio472457_PlaylistManager() {
    super("Audio472457_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before the first intent reaches
    // onHandleIntent.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Check the playlist manager's state is not saving.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning())) {
      // A save in progress is left running because of the SAVING check, while a pending or running
      // load is flagged as cancelled.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null &&
        (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName =
            intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            24 * 60 * 60 * 1000 /* 1 day */);
        // A missing or empty name fails at once, without touching the loader; a null name leaves
        // the file name out of the error broadcast.
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        final Playlist playlist = loadPlaylist(fileName, maxAgeMs);
        // Check the playlist manager has not been cancelled.
        if (cancelled ||
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null) {
          broadcastPlaylistLoaded(fileName, playlist);
        } else {
          // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          final Intent notLoadedIntent =
              new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcaster.sendBroadcast(notLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The parent is the static current playlist; without one the expand fails with
        // ERROR_EXPANDING and no playlist id.
        final Playlist parentPlaylist = getCurrentPlaylist();
        String parentPlaylistId = null;
        if (parentPlaylist != null) {
          parentPlaylistId = parentPlaylist.id;
          // A missing extra yields 0, so all four ids must be passed and must name string-array
          // resources.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename =
              intent.getStringExtra(EXTRA_FILENAME);
          // With a null file name the test still passes, and savePlaylist then reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, parentPlaylist.id);
            return;
          } else if (parentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expander takes the parent's id and title and then its creator, info,
              // annotation and image, so the expanded playlist keeps the parent's id.
              expander = new Playlist.PlaylistExpander(parentPlaylist.id,
                  parentPlaylist.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions =
                    resources.getStringArray(descriptionsResId);
                final String[] trackTypes =
                    resources.getStringArray(trackTypesResId);
                expander.creator = parentPlaylist.creator;
                expander.info = parentPlaylist.info;
                expander.annotation = parentPlaylist.annotation;
                expander.image = parentPlaylist.image;
                // The four arrays are handed over together, so addTracks receives the same
                // resource order for files, titles, descriptions and types.
                expandedPlaylist = expander.addTracks(files, titles,
                    descriptions, trackTypes).build();
              }
            }
          }
          // Checked after the build, so a CANCEL arriving while tracks are added overrides a built
          // result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, parentPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The service gets the expanded playlist. It reaches listeners through the broadcast,
            // which also makes it current before any save.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              broadcastPlaylistExpanded(expandedPlaylist);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, parentPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, parentPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; if there is none, savePlaylist reports ERROR_SAVING.
        final Playlist playlist = getCurrentPlaylist();
        final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    // Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel takes
    // effect during a job; super still queues the intent, and the CANCEL branch in onHandleIntent
    // does nothing.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels the loader and expander once
        // more.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(final String fileName,
      final long maxAgeMs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the load, so time spent reading the file is not counted as age.
        final long now = System.currentTimeMillis();
        loader.load(this, fileName);
        // Check that the playlist loading task was not cancelled.
        if (loader.isCancelled() || loader.isFailed()) {
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: with the default max age of 86,400,000 ms and a timestamp two days old, ageMs
        // is 172,800,000, which is larger, so the result is STALE; a timestamp later than now
        // gives a negative age and is STALE too.
        final long ageMs = now - loader.timestamp;
        if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          // Only a fresh file is turned into a playlist and passed to AudioService; a stale one
          // returns null.
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist,
      final String fileName) {
    // A null playlist or a missing or empty name fails without creating a loader.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so a CANCEL arriving now flags the saving loader, while onDestroy
    // leaves it alone as long as the status is SAVING.
    loader =
        new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  /**
   * commit writes synchronously, so the persisted status is current before any broadcast that
   * follows a call.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences preferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(
          preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastPlaylistLoaded(final String fileName,
      final Playlist playlist) {
    if (playlist != null) {
      final Intent broadcast = 
          new Intent(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Made current before the broadcast, so a receiver calling getCurrentPlaylist sees the new
      // playlist.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_FILENAME, fileName);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(broadcast);
    }
  }

  // Makes the expanded playlist the current one and broadcasts its id.
  private void broadcastPlaylistExpanded(final Playlist playlist) {
    if (playlist != null) {
      final Intent broadcast = 
          new Intent(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(broadcast);
    }
  }

  /**
   * Carries only the file name; the saved playlist is the one the caller passed to savePlaylist.
   */
  private void broadcastPlaylistSaved(final String fileName) {
    final Intent broadcast = 
        new Intent(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * The broadcast carries the current status name, so receivers can tell which stage failed; the
   * file name and playlist id are added only when not null.
   */
  private void broadcastError(final String fileName,
      final String playlistId) {
    final Intent intent = 
        new Intent(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
}
