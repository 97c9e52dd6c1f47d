/*
 * Keeps one cache item per audio URL in a concurrent map, and saves or loads it as a JSON object
 * in an app-private file. Reads go through getItem, which never returns null. Writes go through
 * item, which creates the entry on first write. mergeFrom folds another map into this one, deletes
 * downloads made redundant and reports each deletion.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps audio URLs to their cache items. It is kept as a JSON object in an app-private file.
 */
public class AudioCacheMap {
    /**
     * Told of each file that a merge tries to delete, with whether File.delete succeeded.
     */
    interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    /** Stands for no map at all. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Concurrent, so several threads can look up and update entries without locking. This class
     * never removes an entry.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Read once into a local before use, so a listener cleared by another thread is never called
     * as null.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String uri) {
        // Checks for null first because ConcurrentHashMap rejects null keys.
        return uri != null && items.containsKey(uri);
    }

    boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    /** An URL the map does not hold gives an empty item. */
    CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    void setFlag(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * A null uri throws NullPointerException here, since ConcurrentHashMap takes no null keys. The
     * read methods return the empty item instead.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The cache folder, in the shared Music folder. */
    String getDirectory() {
        // A folder named selenagomezdailyoffical inside the public Music directory. It is not
        // created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "selenagomezdailyoffical").getPath();
    }

    /** A file in the cache folder that does not exist yet, named after the URL's last segment. */
    String createDownloadPath(String uri) {
        // Example: a URL ending in /songs/track.mp3 gives track.mp3. If that file exists,
        // 1-track.mp3 is tried, then 2-track.mp3 and so on.
        String name = Uri.parse(uri).getLastPathSegment();
        // A URL with no path, such as a bare host, has no last segment, so the name falls back to
        // audio.
        if (name == null || name.length() <= 0)
            name = "audio";
        File file = new File(getDirectory(), name);
        // Only tests for existence. The chosen file is not created.
        for (int i = 1; file.exists(); i++)
            file = new File(getDirectory(), i + "-" + name);
        return file.getPath();
    }

    /**
     * Takes each item of the other map that this one lacks or holds undownloaded. Where both hold
     * a download of the URL in different files, the other's file is redundant and is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Worked cases. If mine is missing, or theirs is downloaded and mine is not, theirs is
            // taken. If both are downloaded at the same path, mine is kept. If both are downloaded
            // at different paths, mine is kept and their file is deleted. If theirs is not
            // downloaded, mine is kept.
            if (mine == null || (theirs.downloaded && !mine.downloaded)) {
                items.put(entry.getKey(), theirs);
            } else if (theirs.downloaded && !theirs.path.equals(mine.path)) {
                boolean success = new File(theirs.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(entry.getKey(), theirs.path, success);
            }
        }
    }

    void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The key is the URL. The status is stored by enum name, which load turns back
                // with valueOf.
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's earlier content, so each save writes the whole map.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** A missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        // Decoded as UTF-8, the same encoding save writes.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            // An unknown status name throws IllegalArgumentException and a missing key throws
            // JSONException, so one bad entry fails the whole load.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }
}
