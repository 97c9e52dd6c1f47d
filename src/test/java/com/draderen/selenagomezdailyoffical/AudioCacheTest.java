/*
 * Drives the audio cache service end to end. A local HTTP server serves a fixed byte payload, an
 * AppHost binds the service and delivers started intents, and a listener records every cache
 * broadcast. Each test starts work through startService intents or direct calls on the bound
 * service, then calls host.run until the app is idle. It then checks the broadcast sequence, the
 * item status, the file on disk and the saved cache map. Several tests build a second AppHost
 * partway through, as a process restart that must reload the maps from their files.
 */
package com.draderen.selenagomezdailyoffical;

import static com.draderen.selenagomezdailyoffical.AppHost.CACHE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio download cache as the app starts it, with audio served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The tests compare file contents and lengths against this array, so its bytes never need to
     * decode as audio.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        host = new AppHost();
        cache = host.bindCache();
        // Registered once per test. Tests clear the list before a step to check only that step's
        // broadcasts.
        broadcasts = host.listen(CACHE + "AudioCache.broadcast.DOWNLOADED", CACHE + "AudioCache.broadcast.SAVED",
                CACHE + "AudioCache.broadcast.ALREADY_IN_CACHE", CACHE + "AudioCache.broadcast.ERROR",
                CACHE + "AudioCache.broadcast.DELETED", CACHE + "AudioCache.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves AUDIO as audio/mpeg, and as text/html under .html names. */
    static HttpServer startServer() throws Exception {
        // Port 0 takes a free loopback port, and url reads it back, so no test hard-codes a port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The .html switch gives an HTML content type for the same bytes, which the cache is
            // expected to refuse.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        return server;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring((CACHE + "AudioCache.broadcast.").length()));
        return actions;
    }

    private void startCache(String action, String uri) {
        // Takes the same route as the app, an intent with an action and a source URI, which is
        // handled only when host.run delivers it.
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(CACHE + "AudioCache.action." + action)
                .putExtra(CACHE + "extra.FROM_URI", uri));
    }

    private void setCurrentFile(String file) throws Exception {
        cache.setCurrentFile(file);
        // Running here lets whatever the switch starts finish before the test continues.
        host.run();
    }

    @Test
    public void downloadsIntoTheCacheAndSavesTheMapWhenTheLastDownloadEnds() throws Exception {
        setCurrentFile("cache.json");
        // Drops the broadcasts from the switch to cache.json so that only the downloads' own
        // broadcasts are counted.
        broadcasts.clear();
        List<Intent> progress = host.listen(CACHE + "FileDownloader.broadcast.PROGRESS");
        // This is the autoplay target, and after the downloads its play action must show up as a
        // started activity.
        PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(CACHE + "AudioCache.action.DOWNLOAD")
                .putExtra(CACHE + "extra.FROM_URI", url("one.mp3")).putExtra(CACHE + "extra.AUTOPLAY", true)
                .putExtra(CACHE + "extra.AUTOPLAY_INTENT", play));
        startCache("DOWNLOAD", url("two.mp3"));
        // One run delivers both intents and returns only when both downloads and the save are
        // done.
        host.run();

        // SAVED comes only once, after the second DOWNLOADED, because the map is written when no
        // download is left.
        assertEquals(List.of("DOWNLOADED", "DOWNLOADED", "SAVED"), actions());
        // Index 1 is a progress broadcast for two.mp3 that carries the full byte count.
        assertEquals(AUDIO.length, progress.get(1).getLongExtra(CACHE + "extra.PROGRESS_BYTES", 0));
        assertEquals(url("two.mp3"), progress.get(1).getStringExtra(CACHE + "extra.FROM_URI"));
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
        // Reads the map back from its file, so these checks cover what was written and not only
        // what is in memory.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "cache.json");
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            String path = cache.getCachePath(url(name));
            assertEquals(new File(saved.getDirectory(), name).getPath(), path);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            assertTrue(cache.isCached(url(name)));
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url(name)).status);
            assertTrue(saved.isCached(url(name)));
            assertEquals(path, saved.getPath(url(name)));
        }

        broadcasts.clear();
        // A second request for a cached URL still returns true but downloads nothing.
        assertTrue(cache.queueDownload(url("one.mp3")));
        host.run();
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url("one.mp3")).status);
        // Nothing is downloading, so the download notice is gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusesOfflineAndHtmlAnswers() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, queueDownload refuses at once and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(url("one.mp3")));
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, an .html URL is accepted and fails only once the response's content type is
        // seen.
        assertTrue(cache.queueDownload(url("page.html")));
        host.run();
        assertEquals(List.of("ERROR"), actions());
        // The ERROR broadcast's FILE extra carries the rejected content type.
        assertTrue(broadcasts.get(0).getStringExtra(CACHE + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url("page.html")).status);
        assertFalse(new File(cache.getCachePath(url("page.html"))).exists());
    }

    @Test
    public void cancelEndsTheDownloadWithNoFileLeft() throws Exception {
        assertTrue(cache.queueDownload(url("one.mp3")));
        // Cancelled before host.run, so the download never completes.
        cache.cancelDownload(url("one.mp3"));
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url("one.mp3")).status);
        assertFalse(cache.isCached(url("one.mp3")));
        assertFalse(new File(cache.getCachePath(url("one.mp3"))).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        startCache("DOWNLOAD", url("one.mp3"));
        host.run();
        String path = cache.getCachePath(url("one.mp3"));
        assertTrue(new File(path).exists());

        broadcasts.clear();
        startCache("DELETE", url("one.mp3"));
        host.run();
        assertEquals(List.of("DELETED"), actions());
        assertFalse(new File(path).exists());
        // After DELETE the file is gone but the item stays known, so isCached is false while
        // hasItem is true.
        assertFalse(cache.isCached(url("one.mp3")));
        assertTrue(cache.hasItem(url("one.mp3")));
    }

    @Test
    public void deleteWorksOfflineAndEndsAfterTheServiceIsDestroyed() throws Exception {
        setCurrentFile("a.json");
        startCache("DOWNLOAD", url("one.mp3"));
        host.run();
        String path = cache.getCachePath(url("one.mp3"));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline from here on, to show that a delete needs no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        broadcasts.clear();
        assertTrue(cache.deleteCached(url("one.mp3")));
        // The service is destroyed right after the request, and idling the looper alone must still
        // finish the delete and update a.json's map.
        cache.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DELETED"), actions());
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.findCacheMap("a.json").isCached(url("one.mp3")));
    }

    @Test
    public void theFirstCacheFileKeepsWhatWasCachedBeforeIt() throws Exception {
        // Downloaded before any cache file is set, so switching to a.json must carry this item
        // over.
        startCache("DOWNLOAD", url("one.mp3"));
        host.run();
        setCurrentFile("a.json");
        assertTrue(cache.isCached(url("one.mp3")));
    }

    @Test
    public void eachCacheFileKeepsItsOwnItemsAcrossSwitchesAndRestarts() throws Exception {
        setCurrentFile("a.json");
        startCache("DOWNLOAD", url("one.mp3"));
        host.run();
        setCurrentFile("b.json");
        // b.json starts empty, so a.json's item must not show through.
        assertFalse(cache.hasItem(url("one.mp3")));
        startCache("DOWNLOAD", url("two.mp3"));
        host.run();
        setCurrentFile("a.json");
        assertTrue(cache.isCached(url("one.mp3")));
        assertFalse(cache.hasItem(url("two.mp3")));

        // A new process loads each file as it was saved.
        host = new AppHost();
        cache = host.bindCache();
        broadcasts = host.listen(CACHE + "AudioCache.broadcast.LOADED");
        setCurrentFile("b.json");
        // LOADED shows that b.json was read from its file rather than found in memory.
        assertEquals(List.of("LOADED"), actions());
        assertTrue(cache.isCached(url("two.mp3")));
        assertFalse(cache.hasItem(url("one.mp3")));
    }

    @Test
    public void loadAndMergeTakesTheOtherFilesItemsAndDeletesIt() throws Exception {
        setCurrentFile("old.json");
        startCache("DOWNLOAD", url("one.mp3"));
        host.run();

        host = new AppHost();
        cache = host.bindCache();
        setCurrentFile("new.json");
        // After the restart old.json exists only on disk, so its item can only come from the file.
        cache.loadAndMerge("old.json");
        host.run();
        assertTrue(cache.isCached(url("one.mp3")));
        assertFalse(host.app.getFileStreamPath("old.json").exists());
        // With the file gone, a second merge starts no service.
        cache.loadAndMerge("old.json");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        setCurrentFile("a.json");
        assertTrue(cache.queueDownload(url("one.mp3")));
        // Switches while the download is still queued, without calling run, so the result must
        // land in a.json even though b.json is current.
        cache.setCurrentFile("b.json");
        host.run();
        assertFalse(cache.hasItem(url("one.mp3")));
        // Loaded from disk to show that a.json's saved map holds the item and its file.
        AudioCacheMap a = AudioCacheMap.load(host.app, "a.json");
        assertTrue(a.isCached(url("one.mp3")));
        assertTrue(new File(a.getPath(url("one.mp3"))).exists());
        assertTrue(actions().contains("DOWNLOADED"));
    }
}
