/*
 * Starts one screen through AppHost and prints its title and numbered track rows, all driven by
 * system properties. When an action is given, it can first register decoder metadata for the
 * chosen track, then runs the action. It then prints any showing dialog, the latest toast and the
 * track's cache status.
 */
package com.draderen.selenagomezdailyoffical;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Starts a screen as the launcher does, with Robolectric as the Android host, and prints what a
 * user sees. Properties: screen (default Audio471013); action (INFO, DOWNLOAD or DELETE) with
 * track (from 0); playlist, a saved playlist file placed where the screen's manager reads it;
 * meta, such as title=...,artist=..., what the device's decoder would read from the track.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio471013");
        AppHost host = new AppHost();
        host.bindCache();
        String playlist = System.getProperty("playlist");
        // An existing playlist file for the screen is overwritten, so the screen's manager reads
        // the given file.
        if (playlist != null)
            Files.copy(Paths.get(playlist), host.app.getFileStreamPath(name + ".playlist").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The screen class is looked up in this class's package; asSubclass throws
        // ClassCastException if the class is not a PlaylistActivity.
        PlaylistActivity screen = host.open(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(PlaylistActivity.class)).get();
        assertFalse(screen.isFinishing());

        System.out.println("== " + screen.getTitle());
        ListAdapter tracks = AppHost.tracks(screen).getAdapter();
        for (int i = 0; i < tracks.getCount(); i++)
            System.out.println(i + ". " + tracks.getItem(i));

        String action = System.getProperty("action");
        // With no action set, only the title and rows are printed.
        if (action == null)
            return;
        // The track is read as an integer property, and missing or unparsable values default to 0.
        int track = Integer.getInteger("track", 0);
        AudioItem item = (AudioItem) tracks.getItem(track);
        String meta = System.getProperty("meta");
        if (meta != null) {
            // Metadata is keyed to the cache path when the track is cached and to the URL
            // otherwise, matching where the info lookup reads.
            String source = screen.cache.isCached(item.url) ? screen.cache.getCachePath(item.url) : item.url;
            for (String pair : meta.split(",")) {
                // The split limit of 2 lets a value contain "="; for example, "artist=A=B" gives
                // the key artist and the value "A=B".
                String[] field = pair.split("=", 2);
                // The key is trimmed and uppercased, so "title" maps to METADATA_KEY_TITLE; an
                // unknown key throws NoSuchFieldException.
                int key = MediaMetadataRetriever.class.getField("METADATA_KEY_" + field[0].trim().toUpperCase()).getInt(null);
                ShadowMediaMetadataRetriever.addMetadata(source, key, field[1]);
            }
        }
        // valueOf throws IllegalArgumentException for any name that is not an ItemResult constant.
        host.choose(screen, track, ItemResult.valueOf(action));

        System.out.println("== " + action + " " + item.title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded here to print only real result
        // dialogs.
        if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog))
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        CacheItem cached = screen.cache.getCacheItem(item.url);
        System.out.println("Cache: " + cached.status + (cached.downloaded ? ", downloaded to " + cached.path : ", not downloaded"));
    }
}
