/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Results go out as local
 * broadcasts, and progress is kept as a PlaylistStatus name in private SharedPreferences, so other
 * components can poll it through readStatus and the is* helpers. A load reads a file through
 * Playlist.PlaylistLoader and publishes the result in the static loadedPlaylist. An expand builds
 * a new playlist from that static plus four string-array resources and can save it, and a save
 * writes the static. Cancel intents are acted on in onStartCommand, on the main thread, by setting
 * volatile fields that the worker checks; expand and save need a loaded or injected playlist
 * first.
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

/**
 * IntentService runs queued intents one at a time on a single worker thread, so a load, an expand
 * and a save sent in that order run in that order.
 */
public class Audio472452_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate before any intent is handled. Every result and error is sent through
     * it, so only receivers registered with LocalBroadcastManager in this process see them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * onHandleIntent and onStartCommand match actions with equals, so senders must use these exact
     * constants; loadIntent builds a ready-made load request.
     */
    private static final String ACTION_PREFIX = "com.example.selenagomezdailyoffical.Audio472452.PlaylistManager.action.";


    public static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";

    public static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

    /**
     * Has no trailing dot, so each broadcast constant adds its own "." before the suffix.
     */
    private static final String BROADCAST_PREFIX = "com.example.selenagomezdailyoffical.Audio472452.PlaylistManager.broadcast";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX+".PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX+".PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX+".PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
    public static final String ERROR = BROADCAST_PREFIX+".ERROR";

    /**
     * Name of the SharedPreferences file that holds the persisted status; getActionPrefix returns
     * it with a dot appended.
     */
    private static final String SAVED_STATUS_PREFIX = "com.example.selenagomezdailyoffical.Audio472452.PlaylistManager";


    public static final String EXTRA_PREFIX = "com.example.selenagomezdailyoffical.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";


    /**
     * Key under which setStatus writes, and readStatus reads, the enum name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a destroyed service instance and is shared by every
     * instance. Load, expand and setLoadedPlaylist write it; expand and save read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast put
     * its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander builder = null;
    private volatile Playlist.PlaylistLoader store = null;
    private volatile boolean cancelled = false;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which needs maxAgeMillis >
     * 0. A load intent without this extra gets the 24-hour default instead.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IOException, with
     * the status set to match, except that a cancel leaves it for the caller. The result goes into
     * this local only; onHandleIntent publishes it to the static.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.store = new Playlist.PlaylistLoader();
        if(null!=this.store) {
            Playlist loadedPlaylist = null;
            try {
                // The time is taken before loading, so the load's own duration adds nothing to the
                // measured age.
                long timestamp = System.currentTimeMillis();
                this.store.load(this,filename);
                if(this.store.isCancelled()||this.store.isFailed()){
                    loadedPlaylist = null;
                    if(this.store.isFailed())setStatus(PlaylistStatus.ERROR_LOADING);
                }else{
                    // The age is the current time minus the loader's timestamp field.
                    long currentAge = timestamp - this.store.timestamp;
                    // A negative age means the timestamp lies in the future and is treated as stale.
                    // Example: maxAge 86400000 and the timestamp 25 hours back give 90000000, so STALE.
                    if(maxAgeMillis>0L && (currentAge<0L || currentAge>maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    }else{
                        loadedPlaylist = this.store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancel and
                        // publishes the static, so it can receive a playlist that is then reported
                        // as cancelled.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // After either catch the local is still null, so every exception path returns null.
            return loadedPlaylist;
        }
        return null;
    }

    /**
     * Gives UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a constant name. It reads the persisted value, so any ContextWrapper of
     * the app can call it whether or not the service is running.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SAVED_STATUS_PREFIX,Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains(STATUS)) {status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));}
        return status;
    }

    public static String getActionPrefix(){
        return SAVED_STATUS_PREFIX+".";
    }

    /**
     * Lets other code supply the playlist that a later expand or save works on, without a load.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio472452_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, ends at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes from SAVING to SAVED, followed by PLAYLIST_SAVED with
     * the filename, or to ERROR_SAVING if save throws. While the status is SAVING, onDestroy
     * leaves the store alone.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if(playlistToSave==null||filename==null||"".equals(filename)){setStatus(PlaylistStatus.ERROR_SAVING);broadcastError(filename,null);return;}
        setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistLoader(playlistToSave);
        if(null!=this.store){
            try {
                this.store.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME,filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus on another thread sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status=newStatus;
        SharedPreferences prefs = getSharedPreferences(SAVED_STATUS_PREFIX,Context.MODE_PRIVATE);
        if(prefs!=null){
            SharedPreferences.Editor editor = prefs.edit();
            if(null!=editor){editor.putString(STATUS,newStatus.name()); editor.commit();}
        }
    }

    /**
     * The current status name tells receivers which kind of failure occurred; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if(null!=filename)intent.putExtra(EXTRA_FILENAME,filename);
        if(null!=playlistId)intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, not the instance field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running loader is marked cancelled by
        // setting its state directly, and a running or pending expander is cancelled.
        if(PlaylistStatus.SAVING!=status&&null!=this.store){
            if(this.store.isPending()||this.store.isRunning()) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(null!=this.builder){
            if (this.builder.isRunning() || this.builder.isPending()) {
                this.builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(null!=intent){
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)){
                // LOADING is stored before the filename is validated, so pollers see a load in
                // progress even for a request that is then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename==null||"".equals(filename)){setStatus(PlaylistStatus.ERROR_LOADING);broadcastError(filename,null);return;}
                Playlist loadedPlaylist = loadPlaylist(filename,maxAgeMillis);
                // The builder from an earlier expand handled by this instance also counts here.
                // When any cancel is seen, CANCELLED_LOADING and an error are broadcast even if a
                // playlist was read, and the static is left unchanged.
                if(this.cancelled||(null!=this.store&&this.store.isCancelled())||(null!=this.builder&&this.builder.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(null!=loadedPlaylist){
                    if(null!=loadedPlaylist) {
                        Intent answer = new Intent();
                        answer.setAction(PLAYLIST_LOADED);
                        answer.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before the broadcast, so a receiver calling
                        // getLoadedPlaylist gets the new playlist.
                        Audio472452_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        answer.putExtra(EXTRA_FILENAME,filename);
                        answer.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
                        broadcastManager.sendBroadcast(answer);

                    }

                } else {
                    // EXTRA_STATUS carries the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent answer = new Intent();
                    answer.setAction(PLAYLIST_NOT_LOADED);
                    answer.addCategory(Intent.CATEGORY_DEFAULT);
                    answer.putExtra(EXTRA_STATUS,this.status.name());
                    answer.putExtra(EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(answer);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = Audio472452_PlaylistManager.loadedPlaylist;
                if(null != playlistToExpand) {
                    String playlistId = playlistToExpand.id;
                    final String filename;
                    final Playlist expandedPlaylist;
                    // All four ids need to be supplied; a missing extra yields 0, which is not a
                    // valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Both a non-empty filename and the flag are needed. A null filename still
                    // passes, since "".equals(null) is false, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only the cancel flag is checked before building; a cancel during the build
                    // is caught below through the builder.
                    if(this.cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                        return;
                    } else if(null != playlistToExpand) {
                        Resources resources = getResources();
                        if(null!=resources){
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while it builds.
                            this.builder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (null != this.builder) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypeResId);
                                // The expanded playlist takes creator, info, annotation and image
                                // from the source.
                                this.builder.creator = playlistToExpand.creator;
                                this.builder.info = playlistToExpand.info;
                                this.builder.annotation = playlistToExpand.annotation;
                                this.builder.image = playlistToExpand.image;
                                // The four arrays are passed together, in this order, to
                                // addTracks; build then returns the new playlist.
                                expandedPlaylist = this.builder.addTracks(files, titles, descriptions,trackTypeNames).build();
                            }else{
                                expandedPlaylist = null;
                            }
                        }else{
                            expandedPlaylist = null;
                        }
                    }else{
                        expandedPlaylist=null;
                    }

                    // A cancelled builder overrides the result, even when build returned a
                    // playlist.
                    if(null!=builder && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if(null != expandedPlaylist) {

                        // Status goes to EXPANDED and AudioService is told before the static is
                        // replaced and the broadcast sent. An optional save then moves the status
                        // on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(null!=expandedPlaylist) {
                            Intent answer = new Intent();
                            answer.setAction(PLAYLIST_EXPANDED);
                            answer.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio472452_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            answer.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                            broadcastManager.sendBroadcast(answer);
                        }

                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                            return;

                        }

                    } else {
                        // The build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist had been loaded or injected, so there was nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }else{
                if(ACTION_SAVE.equals(action)){
                    // Saves whatever the static holds, so a load, expand or setLoadedPlaylist must
                    // come first; with null it ends in ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(loadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
                }else{
                    if(ACTION_CANCEL.equals(action)){
                        // cancelling is handled in onStartCommand
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null!=intent) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                this.cancelled=true;
                if(null!=this.store) {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(null!=this.builder) {
                    this.builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
