/*
 * Runs the same scenarios against six playlist manager classes whose static entry points have
 * different names, found by reflection from each parameter row. The constructor resolves the class
 * and its prefix once for each row. Tests build a manager and hand it intents through handle,
 * which calls onHandleIntent directly and idles the main looper. assertBroadcast then checks the
 * last broadcast's action, its STATUS extra when present, and the stored status read back through
 * the manager.
 */
package com.draderen.selenagomezdailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Load, expand, save, cancel and status queries of each of the six playlist managers, run as
 * Android runs an IntentService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // In some rows the extra package differs from the action prefix, so extra keys are built
        // from their own column.
        return Arrays.asList(new Object[][] {
            {"Audio471013", "com.draderen.selenagomezdailyoffical.", "getActionPrefix", "setCurrentPlaylist", "readStatus", "isLoadingOrExpanding"},
            {"Audio472452", "com.example.selenagomezdailyoffical.", "getActionPrefix", "setLoadedPlaylist", "readStatus", "isLoadingOrExpanding"},
            {"Audio472455", "com.example.selenagomezdailyoffical.", "getPrefix", "setCurrentPlaylist", "getStatus", "isLoadingOrExpanding"},
            {"Audio472457", "com.draderen.selenagomezdailyoffical.", "getActionPrefix", "setCurrentPlaylist", "readStatus", "isLoading"},
            {"Audio472459", "com.sampledev.selenagomezdailyoffical.", "getActionPrefix", "setCurrentPlaylist", "readStatus", "isLoading"},
            {"Audio472461", "com.example.musicapp.", "getActionPrefix", "setLoadedPlaylist", "readStatus", "isLoadingOrExpanding"},
        });
    }

    private static final String FILE = "test.playlist";
    private final Class<?> managerClass;
    private final String prefix;
    private final String extra;
    private final String setCurrent;
    private final String readStatus;
    private final String isLoading;
    private Application app;
    private List<Intent> received;

    public PlaylistManagerTest(String screen, String extraPackage, String prefixMethod, String setCurrent,
            String readStatus, String isLoading) throws Exception {
        // Appending _PlaylistManager to the row's first column gives the manager class in this
        // package.
        managerClass = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        // The prefix getter is static, so invoke takes null as its target.
        prefix = (String) managerClass.getMethod(prefixMethod).invoke(null);
        extra = extraPackage + "PlaylistManager.extra.";
        this.setCurrent = setCurrent;
        this.readStatus = readStatus;
        this.isLoading = isLoading;
    }

    @Before
    public void setUp() throws Exception {
        // The setter is static, so the current playlist survives from one test to the next unless
        // it is cleared here.
        call(setCurrent, Playlist.class, null);
        app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            actions.add(prefix + "broadcast." + name);
        // A fresh AppHost resets the broadcast manager, so no receiver from an earlier test feeds
        // this list.
        received = new AppHost().listen(actions.toArray(new String[0]));
    }

    private Object call(String name, Class<?> type, Object arg) throws Exception {
        // Only static methods are called here. The exact parameter type must be given because
        // getDeclaredMethod matches types exactly, for example ContextWrapper for the status
        // reader, which still accepts the Application.
        return managerClass.getDeclaredMethod(name, type).invoke(null, arg);
    }

    private IntentService newManager() {
        return (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
    }

    private Intent action(String name) {
        // An explicit component plus the action prefix, the way the app addresses a manager.
        return new Intent(prefix + "action." + name, null, app, managerClass);
    }

    /** Runs one intent on the manager and returns the broadcasts it sent. */
    private List<Intent> handle(IntentService manager, Intent intent) throws Exception {
        // Cleared first so that the returned copy holds only this intent's broadcasts.
        received.clear();
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts sent during handling are delivered only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    private void assertBroadcast(List<Intent> broadcasts, String name, PlaylistStatus status) throws Exception {
        // Only the last broadcast is checked, since an expand sends EXPANDED before SAVED.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + name, last.getAction());
        // Some broadcasts carry no STATUS extra, and the stored status is checked either way.
        if (last.hasExtra(extra + "STATUS"))
            assertEquals(status.name(), last.getStringExtra(extra + "STATUS"));
        assertEquals(status, call(readStatus, ContextWrapper.class, app));
    }

    private Intent expand() {
        // Builds the playlist from resource arrays and asks for a save to FILE once it is
        // expanded.
        return action("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "FILENAME", FILE).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void firstLoadFindsNothingThenExpandSavesWhatTheNextLoadReads() throws Exception {
        IntentService manager = newManager();
        // No file exists yet, so this load finds nothing.
        Intent load = action("LOAD").putExtra(extra + "FILENAME", FILE).putExtra(extra + "MAX_AGE_MILLISECS", 0L);
        assertBroadcast(handle(manager, load), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        Playlist base = new Playlist("base", "Base playlist");
        // Set on the base playlist so the test can see each expanded track inherit it as imageUrl.
        base.image = "header.png";
        call(setCurrent, Playlist.class, base);
        List<Intent> expanded = handle(manager, expand());
        // Exactly two broadcasts: EXPANDED, then SAVED because SAVE_AFTER_EXPANDING is set.
        assertEquals(2, expanded.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.get(0).getAction());
        assertEquals("base", expanded.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        // The audio plays from the expanded playlist.
        assertEquals(3, AudioService.playlist.tracks.size());
        assertBroadcast(expanded, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertFalse((Boolean) call(isLoading, ContextWrapper.class, app));

        // Clearing the current playlist makes the next load the only source of the values checked
        // below.
        call(setCurrent, Playlist.class, null);
        app = RuntimeEnvironment.getApplication();
        // A new manager instance carries nothing over in its fields, so only the saved file feeds
        // this load.
        List<Intent> loaded = handle(newManager(), load);
        assertBroadcast(loaded, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist current = AudioService.playlist;
        assertEquals("base", current.id);
        assertEquals("Base playlist", current.title);
        assertEquals(3, current.tracks.size());
        AudioItem second = current.tracks.get(1);
        // These are the second entries of the resource arrays, read back from the saved file.
        assertEquals("http://localhost:8080/audio/track2.mp3", second.url);
        assertEquals("Track two", second.title);
        assertEquals("The second example track", second.description);
        assertEquals("audio/mpeg", second.type);
        assertEquals("header.png", second.imageUrl);

        // SAVE writes the playlist that the load made current.
        assertBroadcast(handle(manager, action("SAVE").putExtra(extra + "FILENAME", "copy.playlist")),
                "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath("copy.playlist").exists());
    }

    @Test
    public void loadReportsStaleUnreadableAndMissingName() throws Exception {
        // Timestamp 1 is far older than the 60-second max age, so the load reports STALE.
        write("{\"timestamp\":1,\"id\":\"old\",\"tracks\":[]}");
        IntentService manager = newManager();
        Intent load = action("LOAD").putExtra(extra + "FILENAME", FILE).putExtra(extra + "MAX_AGE_MILLISECS", 60000L);
        assertBroadcast(handle(manager, load), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // Unparsable contents give ERROR_LOADING, and afterwards the manager is no longer loading.
        write("not a playlist");
        assertBroadcast(handle(manager, load), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertFalse((Boolean) call(isLoading, ContextWrapper.class, app));

        // A LOAD with no FILENAME extra gets an ERROR broadcast, not a PLAYLIST_NOT_LOADED one.
        assertBroadcast(handle(manager, action("LOAD")), "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        IntentService manager = newManager();
        // No current playlist was set in this test, so both expand and save fail and no file is
        // written.
        assertBroadcast(handle(manager, expand()), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertBroadcast(handle(manager, action("SAVE").putExtra(extra + "FILENAME", FILE)), "ERROR", PlaylistStatus.ERROR_SAVING);
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() throws Exception {
        IntentService manager = newManager();
        // CANCEL goes through onStartCommand, as AppHost delivers it, and stays in effect for both
        // of the later intents.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        Intent load = action("LOAD").putExtra(extra + "FILENAME", FILE);
        assertBroadcast(handle(manager, load), "ERROR", PlaylistStatus.CANCELLED_LOADING);

        call(setCurrent, Playlist.class, new Playlist("base", "Base playlist"));
        List<Intent> cancelled = handle(manager, expand());
        // A cancelled expand sends only one broadcast, still tagged with the playlist id.
        assertEquals(1, cancelled.size());
        assertBroadcast(cancelled, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals("base", cancelled.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        // Cancelling also skips the save that the expand would otherwise have done.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    private void write(String text) throws Exception {
        // Writes straight into app-private file storage, which is where the load above reads FILE
        // from.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
