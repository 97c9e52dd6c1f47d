/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The intent's action picks the job, and
 * createLoadIntent builds a ready load request. The status of the latest job is kept in a field
 * and also written to shared preferences, so other components can query it through the static
 * readStatus helpers without a service instance. A loaded or expanded playlist becomes the static
 * current playlist, which later expand and save requests work on, so a load has to come first.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running loader
 * or expander and stops the service.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.selenagomezdailyoffical.Playlist.PlaylistExpander;
import com.draderen.selenagomezdailyoffical.Playlist.PlaylistLoader;
import com.draderen.selenagomezdailyoffical.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {

	/**
	 * Root of every action, broadcast, extra and preferences-file name below, so senders and
	 * receivers must build names from the same string.
	 */
	private static final String PACKAGE =
		"com.sampledev.selenagomezdailyoffical";
	private static final String APP_PLAYLIST_MANAGER_PACKAGE =
		PACKAGE + ".Audio472459.PlaylistManager";

	/**
	 * PLAYLIST_LOADED carries filename and playlist id, NOT_LOADED carries status and filename,
	 * EXPANDED carries the id, SAVED carries the filename, and ERROR carries the status plus
	 * whichever of filename and id is known.
	 */
	private static final String BROADCAST_PREFIX =
		APP_PLAYLIST_MANAGER_PACKAGE + ".broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
		
	private static final String ACTION_PREFIX =
		APP_PLAYLIST_MANAGER_PACKAGE + ".action.";
	
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "CANCEL";
		
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX =
		PACKAGE + ".PlaylistManager.extra.";
	
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		
	/**
	 * One preferences file holding a single key, the status enum name.
	 */
	private static final String PREFS_NAME = APP_PLAYLIST_MANAGER_PACKAGE;
	private static final String PREFKEY_STATUS = "STATUS";
	
	/**
	 * Used only when a load intent has no max-age extra; createLoadIntent always puts 0, so its
	 * loads skip the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24*60*60*1000, i.e. 1 day expressed in milliseconds
	
	// Loads playlists from, and saves them to, files
	private volatile PlaylistLoader loader;
	// Builds an expanded playlist from resource arrays
	private volatile PlaylistExpander expander;
	
	// Remembers the current status, which is also stored in the shared preferences
	// so it can be read via isExpanding(), isLoading(), or isSavingOrExpanding()
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static boolean isExpanding(ContextWrapper app) {
		return (readStatus(app) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING also counts as loading, so this stays true through either phase.
	 */
	static boolean isLoading(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	/**
	 * Returns UNKNOWN when the preferences are unavailable or hold no status; setStatus stores
	 * newStatus.name(), which valueOf maps back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper app) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME,
			MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREFKEY_STATUS)) {
			String statusName = prefs.getString(PREFKEY_STATUS,
				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	/**
	 * The field is updated first because broadcastError and the NOT_LOADED broadcast read it;
	 * commit() writes synchronously, so a readStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREFKEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	// Sends the manager's broadcasts within the app
	private LocalBroadcastManager broadcastManager;

    /**
     * The returned string prefixes both the action and the broadcast names, e.g. both
     * ".action.LOAD" and ".broadcast.PLAYLIST_LOADED" names start with it.
     */
    public static String getActionPrefix() {
        return APP_PLAYLIST_MANAGER_PACKAGE + ".";
    }

	/**
	 * Static, so it outlives any one service instance; the worker thread replaces it after a load
	 * or an expansion.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	private static Playlist currentPlaylist;
	
	/**
	 * Explicit intent aimed at this service; the max age of 0 disables the staleness check, since
	 * loadPlaylist checks age only when it is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, context,
				Audio472459_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero means don't check age of file
		return intent;
	}
	
	public Audio472459_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio472459_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, which
		// broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of after the jobs ahead of it; the cancel intent is still passed on and later
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Kill anything we might be doing
			cancelled = true;
			
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf(); // Can't wait for the IntentService queue to get to our cancel-request
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Runs on the worker thread; queued intents are handled one after another in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				Playlist newPlaylist = null;
				
				setStatus(PlaylistStatus.LOADING);
				
	    		final String filename =
	    			intent.getStringExtra(EXTRA_FILENAME);
	    		final long maxAgeMillisecs = 
		    		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		    			DEFAULT_MAX_AGE_MILLISECS);

	    		// With an empty filename the error broadcast carries "" as its filename; with a
	    		// null one it carries no filename extra.
	    		if ((filename == null) || "".equals(filename)) {
	    			// No filename was given
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null); // The load failed, so we have no playlist ID
	    		}
				else {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	
					// Checked after loading returns, covering the service flag and the loader
					// state set by onStartCommand or onDestroy; a cancel wins even if a playlist
					// was returned, and that playlist then never becomes current.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null); // The load failed, so we have no playlist ID
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent playlistLoadedIntent = new Intent();
							
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Register this as the current playlist
							setCurrentPlaylist(newPlaylist);
							playlistLoadedIntent.putExtra(EXTRA_FILENAME,
								filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent playlistNotLoadedIntent = new Intent();
						
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
							status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist we're going to expand...
				Playlist playlist = getCurrentPlaylist();

				// With nothing loaded there is nothing to expand; the error broadcast then carries
				// neither filename nor id.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(((String)null), ((String)null));
					return;
				}
				// and information about it to help create the expanded version
				String playlistId = playlist.id;
				// All four ids are needed: getStringArray throws Resources.NotFoundException for
				// an id that does not exist, and the default 0 is not a valid resource id.
				int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME); // needed when saving afterwards
				// Needs the extra set to true and a filename other than ""; a null filename passes
				// this test, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding =
					!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
				Playlist expandedPlaylist = null;

				if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(((String)null), playlist.id);
	    			return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// addTracks runs.
						expander = new PlaylistExpander(
							playlist.id, playlist.title);
						
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
		
							// Copies the source playlist's metadata onto the expander before the
							// tracks are added and the result built.
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
		
							expandedPlaylist = expander.addTracks(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expansion is reported with the source playlist's id, since no
				// expanded playlist is kept.
				if (((expander != null) && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(((String)null), playlistId);
				}
				else if (expandedPlaylist != null) {
					// Order: status EXPANDED, AudioService notified, current playlist replaced,
					// broadcast sent, then an optional save that moves the status on to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent playlistExpandedIntent = new Intent();
						
						playlistExpandedIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
						// Register the expanded playlist as the current one
						setCurrentPlaylist(expandedPlaylist);
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename); // sets the status and sends any error Intent
					}
				}
				else {
	    			// Reached when no resources were available or the build returned null.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(((String)null), playlistId);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current; savePlaylist reports ERROR_SAVING when there is no
				// playlist or no filename.
				Playlist playlist = getCurrentPlaylist();
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			}
		}
	}
	@Override
	public void onDestroy() {
		// We don't suspend any save in progress...
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}

		// The expander is stopped whatever the status, unlike the loader above.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * The status extra comes from the field, so callers set the failure status before calling
	 * this; a null filename or id is left out of the intent.
	 */
	private void broadcastError(String errorFilename, String errorPlaylistId) {
		final Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS,
			status.name()); // The type of error we're reporting as an Enum
		if (errorFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, errorFilename);
		}
		if (errorPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	/**
	 * Returns null on a stale, missing, failed or cancelled load, leaving the reason in status.
	 * Age example: maxAgeMillisecs 86400000 and a loader timestamp 25 hours before now gives
	 * fileAge 90000000, which is over the limit, so the status is STALE; a timestamp after now
	 * gives a negative age, also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename); // Playlist Manager can be the parent context
				
				// A cancelled load that did not fail returns null with status still LOADING; the
				// caller's cancel check then sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = (now - loader.timestamp);
					
					if (maxAgeMillisecs > 0) {
						if ((fileAge < 0) || (fileAge > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					newPlaylist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException noe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				newPlaylist = null;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				newPlaylist = null;
			}
		}
		return newPlaylist;
	}
	/**
	 * Replaces the loader field with one wrapping the playlist; onDestroy leaves that loader alone
	 * while the status is SAVING. A null playlist, a null or empty filename, or an IOException all
	 * end in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename); // Playlist Manager can be the parent context
					success = true;
					setStatus(PlaylistStatus.SAVED);
					
					final Intent playlistSavedIntent = new Intent();
					
					playlistSavedIntent
						.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME,
						filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					success = false;
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); // The save failed, so we have no playlist ID
		}
	}
}
