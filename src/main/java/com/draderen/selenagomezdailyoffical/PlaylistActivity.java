/*
 * Drives a playlist screen through its manager service and the audio cache service. onCreate
 * registers for the manager's three playlist broadcasts, starts a load of the screen's own file
 * and binds to AudioCacheService. A NOT_LOADED reply triggers an expand-and-save request, while
 * LOADED or EXPANDED redraws the list from currentPlaylist. Subclasses supply the manager-specific
 * intents, state and callbacks through the abstract methods. updateViews and bindInfo keep dialog
 * 2's title and text in fields, so the values apply whether or not the dialog exists yet.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * What the six playlist screens share. A screen shows the playlist its manager loads from the
 * screen's file, or expands from the track arrays and saves there when there is none. Tapping a
 * track opens its item dialog; its actions look up the track's info (dialog 3 while it runs,
 * then dialog 2) or go to the bound audio cache.
 */
abstract class PlaylistActivity extends Activity {
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog the first time it is shown.
     */
    static final int INFO_DIALOG = 2;
    static final int LOOKUP_DIALOG = 3;

    private final String actionPrefix;
    private final String extraPrefix;
    private final Class<?> managerClass;
    /**
     * Null until the service connects and again after it disconnects, so every use checks it
     * first. It is set on the main thread from the binder.
     */
    AudioCacheInterface cache;
    private ArrayAdapter<AudioItem> adapter;
    private AudioItem infoItem;
    /**
     * These start empty, so a dialog 2 built before any lookup shows a blank title and message.
     */
    private CharSequence infoText = "";
    private CharSequence infoSource = "";
    /**
     * Kept so that later updates reach the dialog the activity built once and reuses.
     */
    private AlertDialog infoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means the manager found no saved playlist. LOADED and EXPANDED both just
            // redraw from the subclass's current playlist.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandPlaylist();
            else
                showPlaylist(currentPlaylist());
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each screen gets its own cache file, named from its runtime class plus ".cache",
            // like its playlist file.
            cache.setCurrentFile(PlaylistActivity.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * The manager's action prefix and extra prefix, and its class.
     */
    PlaylistActivity(String actionPrefix, String extraPrefix, Class<?> managerClass) {
        // The prefixes are joined directly to suffixes such as "broadcast.PLAYLIST_LOADED" and
        // "FILENAME", so any separator must already be part of the prefix.
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.managerClass = managerClass;
    }

    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void makeCurrent(Playlist playlist);

    abstract boolean isManagerLoading();

    abstract ItemDialogs.ItemCallback itemCallback(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    /** Shows dialog 2 with the item's own fields when no lookup can run. */
    abstract Runnable trackInfoFallback(AudioItem item);

    abstract Runnable trackInfoError();

    private String playlistFile() {
        // Named from the runtime subclass, so each screen keeps its own saved playlist.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView tracks = (ListView) findViewById(R.id.tracks);
        tracks.setAdapter(adapter);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = adapter.getItem(position);
                // The callback is built for the tapped item, so the dialog's results apply to that
                // track.
                ItemDialogs.show(PlaylistActivity.this, item, itemCallback(item));
            }
        });
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        // A filter must list every category an intent carries, so broadcasts that carry
        // CATEGORY_DEFAULT match only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's reply cannot arrive before anyone
        // listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(playlistFile()));
        // BIND_AUTO_CREATE creates the cache service if needed. Until onServiceConnected runs,
        // cache is null and the cache actions do nothing.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Only a load the subclass reports as still running is cancelled.
        if (isManagerLoading())
            startService(new Intent(actionPrefix + "action.CANCEL", null, this, managerClass));
        // These pair with the registration and binding in onCreate; skipping them would keep the
        // receiver and connection alive past the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: the screen's base playlist is expanded from the track arrays and saved. */
    private void expandPlaylist() {
        // An empty playlist, with the class name as id and the screen title as title, becomes
        // current before the expand request is sent.
        makeCurrent(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        // The four arrays are sent as resource ids. FILENAME and SAVE_AFTER_EXPANDING point the
        // result at this screen's playlist file, the same file loadIntent reads on the next start.
        startService(new Intent(actionPrefix + "action.EXPAND", null, this, managerClass)
                .putExtra(extraPrefix + "FILES_RES_ID", R.array.track_files)
                .putExtra(extraPrefix + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extraPrefix + "FILENAME", playlistFile())
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        // Nothing changes when the subclass has no current playlist.
        if (playlist == null)
            return;
        setTitle(playlist.title);
        // clear then addAll replaces every row. Each row shows the item's title through
        // AudioItem.toString.
        adapter.clear();
        adapter.addAll(playlist.tracks);
        findViewById(R.id.playlist_image).setVisibility(View.VISIBLE);
    }

    void handleItemResult(AudioItem item, ItemResult result) {
        // INFO works without the cache. The other actions are skipped without notice while cache
        // is null.
        if (result == ItemResult.INFO)
            showTrackInfo(item);
        else if (cache != null && result == ItemResult.DOWNLOAD)
            cache.download(item.url, false, false, null);
        else if (cache != null && result == ItemResult.DELETE)
            cache.deleteCached(item.url);
        else if (cache != null && result == ItemResult.CANCEL_DOWNLOAD)
            cache.cancelDownload(item.url);
    }

    /** Looks the track up in its cached file, or else at its URL when online. */
    private void showTrackInfo(AudioItem item) {
        infoItem = item;
        String source = item.url;
        // A cached file is read locally even when offline. Only an uncached track needs the
        // network.
        if (cache != null && cache.isCached(item.url)) {
            source = cache.getCachePath(item.url);
        } else if (!NetworkUtils.isOnline()) {
            // Offline and uncached: no progress dialog is shown and no lookup runs.
            trackInfoFallback(item).run();
            return;
        }
        // The progress dialog is shown before the lookup is started.
        showDialog(LOOKUP_DIALOG);
        TrackInfo.lookup(source, trackInfoCallback(item), trackInfoError());
    }

    /** Dialog 2 tells whether the track plays from the download cache or the internet. */
    void updateViews() {
        // infoItem is the last track whose info was requested. The title says cache only if that
        // track is still cached when this runs.
        boolean cached = cache != null && infoItem != null && cache.isCached(infoItem.url);
        infoSource = getString(cached ? R.string.source_cache : R.string.source_internet);
        // Before dialog 2 exists, the value waits in infoSource for onCreateDialog.
        if (infoDialog != null)
            infoDialog.setTitle(infoSource);
    }

    /** Puts each label with its value into dialog 2. */
    void bindInfo(int[] labels, Object... values) {
        StringBuilder text = new StringBuilder();
        // Pairs labels[i] with values[i], one pair per line. For example, two labels with values 3
        // and "mp3" give "<label 1>: 3" and "<label 2>: mp3" on separate lines. values must have
        // at least as many entries as labels.
        for (int i = 0; i < labels.length; i++)
            text.append(i > 0 ? "\n" : "").append(getString(labels[i])).append(": ").append(values[i]);
        infoText = text;
        if (infoDialog != null)
            infoDialog.setMessage(infoText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each id only once and then reuses it, which is why later text goes
        // through the stored infoDialog.
        if (id == LOOKUP_DIALOG) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_track_info));
            return progress;
        }
        if (id == INFO_DIALOG) {
            // The dialog starts with whatever updateViews and bindInfo have already stored.
            infoDialog = new AlertDialog.Builder(this).setTitle(infoSource).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }
}
