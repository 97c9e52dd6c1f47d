/*
 * Holds a playlist's metadata and ordered tracks, plus the two ways a playlist is produced.
 * PlaylistLoader round-trips it through a JSON file. save writes every field with a timestamp, and
 * load reads them back, requiring timestamp, id, tracks and each track's id and url, while the
 * other keys may be absent. PlaylistExpander appends tracks from parallel arrays and copies the
 * metadata in only at build. Both use LoaderState, and their normal completion leaves a CANCELLED
 * state as it is.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in an app-private JSON file, and
 * PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    /**
     * id is fixed at construction. The tracks list reference is final, but its contents grow as
     * tracks are added.
     */
    final String id;
    String title;
    String creator;
    String info;
    String annotation;
    String image;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from a file, or saves one to it. Setting state to CANCELLED from another
     * thread stops a running load or save.
     */
    static final class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel written from another thread is seen by the read and write loops.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * For a loader made with the no-argument constructor this is null until load parses an id,
         * and save dereferences it.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. Content that is not a saved playlist
         * leaves the loader FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // start only moves PENDING to RUNNING, so a loader already cancelled stays CANCELLED
            // and its read loop exits after the first chunk.
            start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                // read is tested before the cancel flag, so a cancel costs at most one extra
                // 4096-byte read, and that chunk is not kept.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
            } catch (IOException e) {
                // An open or read failure marks the loader FAILED and rethrows, for example
                // FileNotFoundException when the file was never saved.
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancelled load returns without a new playlist and without an exception. The
            // CANCELLED state is its only sign.
            if (isCancelled())
                return;
            try {
                // Required keys use get methods, which throw JSONException and so end as FAILED.
                // Optional keys use optString, which gives an empty string when the key is
                // missing.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("title"));
                playlist.creator = json.optString("creator");
                playlist.info = json.optString("info");
                playlist.annotation = json.optString("annotation");
                playlist.image = json.optString("image");
                JSONArray tracks = json.getJSONArray("tracks");
                // Tracks are added in file order, so both their order and their ids survive a
                // save-load round trip.
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.id = track.getInt("id");
                    item.url = track.getString("url");
                    item.title = track.optString("title");
                    item.description = track.optString("description");
                    item.type = track.optString("type");
                    item.imageUrl = track.optString("imageUrl");
                    playlist.tracks.add(item);
                }
                // finish is used instead of a plain assignment, so a cancel that lands during
                // parsing keeps the state CANCELLED even though the playlist was built.
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                // Malformed content sets FAILED without throwing, so load returns normally with
                // isFailed true.
                finish(LoaderState.FAILED);
            }
        }

        /**
         * Writes the playlist with the current time. A cancelled save removes the partial file
         * and throws InterruptedIOException.
         */
        void save(Context context, String filename) throws IOException {
            start();
            byte[] bytes;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                // A null field is left out of the JSON, so it loads back as an empty string rather
                // than null.
                json.put("title", playlist.title);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("id", item.id).put("url", item.url)
                            .put("title", item.title).put("description", item.description)
                            .put("type", item.type).put("imageUrl", item.imageUrl));
                }
                json.put("tracks", tracks);
                // The whole document is encoded before the file is opened, so a JSON failure never
                // truncates an existing file.
                bytes = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                // The JSON failure is wrapped in IOException, so save throws only one exception
                // type.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Written in 4096-byte slices with the cancel flag checked between them. For
                // example, 10000 bytes go out as 4096, 4096 and 1808.
                for (int i = 0; i < bytes.length && !isCancelled(); i += 4096)
                    out.write(bytes, i, Math.min(4096, bytes.length - i));
            }
            // Checked after the stream closes, so a cancel during the last slice still removes a
            // file that was written completely.
            if (isCancelled()) {
                context.deleteFile(filename);
                throw new InterruptedIOException("save of " + filename + " cancelled");
            }
            finish(LoaderState.DONE);
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Moves only PENDING to RUNNING. Any other state, including CANCELLED or a previous DONE,
         * is left as it is.
         */
        private synchronized void start() {
            if (state == LoaderState.PENDING)
                state = LoaderState.RUNNING;
        }

        /**
         * Leaves CANCELLED untouched, so a cancel during the work is not overwritten by DONE or
         * FAILED.
         */
        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
        }
    }

    /**
     * Builds a playlist with one track per file. Cancelling stops the tracks being added, and
     * build then gives null.
     */
    static final class PlaylistExpander {
        String creator;
        String info;
        String annotation;
        String image;
        private final Playlist playlist;
        /**
         * Reuses LoaderState, but only PENDING, RUNNING, DONE and CANCELLED are ever set here.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Title, description and type come from the same index as the file, or are empty where
         * an array is shorter.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING)
                state = PlaylistLoader.LoaderState.RUNNING;
            // The cancel flag is checked before each track, so a cancel from another thread stops
            // the loop between tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                // Ids continue across calls: after a first call adds 3 tracks, the next call's
                // first file gets id 3.
                item.id = playlist.tracks.size();
                item.url = files[i];
                // With 4 files and 2 titles, tracks 2 and 3 get an empty title. Entries beyond the
                // length of files are ignored.
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                item.type = i < trackTypes.length ? trackTypes[i] : "";
                // Tracks take image as it is when addTracks runs, so image must be set before that
                // call to reach them.
                item.imageUrl = image;
                playlist.tracks.add(item);
            }
            return this;
        }

        Playlist build() {
            // A cancel discards every added track, even if all of them were already added.
            if (isCancelled())
                return null;
            state = PlaylistLoader.LoaderState.DONE;
            // Metadata is copied only here, so fields set after addTracks still reach the
            // playlist.
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
