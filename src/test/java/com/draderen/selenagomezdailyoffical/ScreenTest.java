/*
 * Runs the same three tests against each of the six screen classes, with one run per row of the
 * parameter table. Before every test, a local HTTP server serves the audio files, an AppHost binds
 * the cache, and the static playlists of the screen's companion "_PlaylistManager" class are reset
 * by reflection. The tests open the screen through the host and drive it by tapping rows or
 * choosing dialog items. They then check the rows, titles, dialogs, toasts, started services and
 * cache state.
 */
package com.draderen.selenagomezdailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the six screens: playlist, item dialog, track info and cache actions, from the launcher,
 * with audio served from 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The name pattern "{0}" labels each run with the screen class from the first column.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen class, the name of the field that keeps confirmed dialog text,
        // and the line the info dialog shows when offline; %title, %url and %id in that line are
        // filled in by the last test.
        return Arrays.asList(new Object[][] {
            {Audio471013.class, "lastInput", "Title: %title"},
            {Audio472452.class, "lastInput", "Title: %title"},
            {Audio472455.class, "lastInput", "URL: %url"},
            {Audio472457.class, "pendingName", "Track: %id"},
            {Audio472459.class, "lastInput", "Title: %title"},
            {Audio472461.class, "lastInput", "Track: %title"},
        });
    }

    private final Class<? extends PlaylistActivity> screen;
    private final String inputField;
    private final String offlineLine;
    /**
     * A new server is started for every test and stopped in tearDown, so its port differs between
     * tests.
     */
    private HttpServer server;
    private AppHost host;

    public ScreenTest(Class<? extends PlaylistActivity> screen, String inputField, String offlineLine) {
        this.screen = screen;
        this.inputField = inputField;
        this.offlineLine = offlineLine;
    }

    @Before
    public void setUp() throws Exception {
        server = AudioCacheTest.startServer();
        host = new AppHost();
        host.bindCache();
        // The manager class is found only by naming convention, so a screen without a matching
        // "_PlaylistManager" class fails here with ClassNotFoundException.
        Class<?> manager = Class.forName(screen.getName() + "_PlaylistManager");
        for (Method method : manager.getDeclaredMethods()) {
            // The static setters for the current and loaded playlist are set back to null so that
            // a playlist from an earlier test or screen cannot carry over; the (Object) cast
            // passes a single null argument instead of a null varargs array.
            if (method.getName().matches("set(Current|Loaded)Playlist"))
                method.invoke(null, (Object) null);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Saves a playlist of two served tracks where the screen's manager reads it. */
    private void saveServedPlaylist() throws Exception {
        Playlist served = new Playlist("served", "Served here");
        for (String name : new String[] {"one", "two"}) {
            AudioItem item = new AudioItem();
            // The id is the index before the track is added, so the tracks get ids 0 and 1; the
            // offline line's %id is expected to be "0" for this reason.
            item.id = served.tracks.size();
            item.url = url(name + ".mp3");
            item.title = "Track " + name;
            item.description = "Served " + name;
            served.tracks.add(item);
        }
        // The file is named after the screen, for example "Audio471013.playlist", which is the
        // same name the first test checks and StartScreen copies to.
        new Playlist.PlaylistLoader(served).save(host.app, screen.getSimpleName() + ".playlist");
    }

    private static List<String> rows(PlaylistActivity activity) {
        // Rows are compared through each adapter item's toString, which the tests expect to be the
        // track title.
        ListAdapter adapter = AppHost.tracks(activity).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i).toString());
        return rows;
    }

    private Object field(PlaylistActivity activity, String name) throws Exception {
        // Walks from the screen class up to its superclasses until one declares the name; if none
        // does, type becomes null and the next lookup throws NullPointerException.
        for (Class<?> type = screen; ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                return field.get(activity);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
    }

    /** Dialog 2 is showing with this title and line. */
    private static void assertInfoDialog(String title, String line) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is passed as the failure text, so a wrong title also shows what the dialog
        // said.
        assertEquals(shadowOf(dialog).getMessage().toString(), title, shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // The expected line must match one whole line of the message exactly, not just a part of
        // it.
        assertTrue(message, Arrays.asList(message.split("\n")).contains(line));
    }

    @Test
    public void opensTheExpandedTracksThenTheSavedPlaylist() throws Exception {
        // The first opening, with no saved playlist, shows three built-in tracks, takes its title
        // from the activity's label resource, and writes the playlist file.
        ActivityController<? extends PlaylistActivity> first = host.open(screen);
        PlaylistActivity activity = first.get();
        assertEquals(Arrays.asList("Track one", "Track two", "Track three"), rows(activity));
        assertEquals(activity.getString(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes),
                activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playlist_image).getVisibility());
        assertTrue(host.app.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
        first.pause().stop().destroy();
        // Closing the screen while its manager is not loading starts no service.
        assertEquals(null, shadowOf(host.app).getNextStartedService());

        saveServedPlaylist();
        ActivityController<? extends PlaylistActivity> second = host.open(screen);
        // The second opening reads the two saved tracks, and the title comes from the playlist's
        // second constructor argument.
        assertEquals(Arrays.asList("Track one", "Track two"), rows(second.get()));
        assertEquals("Served here", second.get().getTitle().toString());

        // Leaving while the manager is still loading cancels it.
        Class<?> manager = Class.forName(screen.getName() + "_PlaylistManager");
        // setStatus is private and is called on a created service instance, so that destroying the
        // screen sees the LOADING status and sends a CANCEL intent to the manager.
        Method setStatus = manager.getDeclaredMethod("setStatus", PlaylistStatus.class);
        setStatus.setAccessible(true);
        setStatus.invoke(Robolectric.buildService(manager.asSubclass(android.app.Service.class)).create().get(), PlaylistStatus.LOADING);
        second.pause().stop().destroy();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertTrue(cancel.getAction().endsWith(".PlaylistManager.action.CANCEL"));
        assertEquals(manager.getName(), cancel.getComponent().getClassName());
    }

    @Test
    public void keepsConfirmedTextAndDownloadsDeletesAndCancelsThroughTheCache() throws Exception {
        saveServedPlaylist();
        PlaylistActivity activity = host.open(screen).get();
        AlertDialog dialog = AppHost.tap(activity, 0);
        assertEquals("Track one", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText("typed");
        // The positive button keeps the typed text; host.run() lets pending work finish before the
        // field is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals("typed", field(activity, inputField));
        dialog = AppHost.tap(activity, 0);
        ((EditText) shadowOf(dialog).getView()).setText("dropped");
        // The negative button drops the new text, so the field still holds "typed".
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run();
        assertEquals("typed", field(activity, inputField));

        AudioCacheInterface cache = activity.cache;
        host.choose(activity, 0, ItemResult.DOWNLOAD);
        assertTrue(cache.isCached(url("one.mp3")));
        File cached = new File(cache.getCachePath(url("one.mp3")));
        assertTrue(cached.exists());
        host.choose(activity, 0, ItemResult.DELETE);
        assertFalse(cache.isCached(url("one.mp3")));
        assertFalse(cached.exists());

        // The download is started by clicking the list item at DOWNLOAD's ordinal, which requires
        // the dialog's items to be in ItemResult order.
        shadowOf(AppHost.tap(activity, 1)).clickOnItem(ItemResult.DOWNLOAD.ordinal());
        host.choose(activity, 1, ItemResult.CANCEL_DOWNLOAD);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url("two.mp3")).status);
        assertFalse(cache.isCached(url("two.mp3")));
    }

    @Test
    public void trackInfoShowsTheLookedUpFieldsTheItemsOwnOrAToast() throws Exception {
        saveServedPlaylist();
        PlaylistActivity activity = host.open(screen).get();
        // Metadata is registered under the URL, so the info dialog reads it from the web source.
        ShadowMediaMetadataRetriever.addMetadata(url("one.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
        host.choose(activity, 0, ItemResult.INFO);
        assertInfoDialog("From the internet", "Artist: Web Artist");

        // A later opening of dialog 2 shows the new track's fields, read from its cached file.
        host.choose(activity, 1, ItemResult.DOWNLOAD);
        String path = activity.cache.getCachePath(url("two.mp3"));
        // Once the track is downloaded, metadata is looked up under its cache path, and the dialog
        // title changes to match.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cached Artist");
        host.choose(activity, 1, ItemResult.INFO);
        assertInfoDialog("From the download cache", "Artist: Cached Artist");

        // A read failure on the cached file ends in a toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        host.choose(activity, 1, ItemResult.INFO);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dialog falls back to the item's own field; for example,
        // "Title: %title" becomes "Title: Track one" and "Track: %id" becomes "Track: 0".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.choose(activity, 0, ItemResult.INFO);
        String own = offlineLine.replace("%title", "Track one").replace("%url", url("one.mp3")).replace("%id", "0");
        assertInfoDialog("From the internet", own);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Web Artist"));
    }
}
