/*
 * Holds five text fields of a track's metadata and fills them once for each lookup of a file path
 * or URL. lookup starts an AsyncTask whose background step opens a MediaMetadataRetriever, copies
 * each field through extract and always releases the retriever in the finally block. The
 * main-thread step then chooses the callback or the error path by whether a result came back.
 */
package com.draderen.selenagomezdailyoffical;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's metadata, and its lookup.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;

    /**
     * Reads the metadata of a file path or URL off the main thread, then passes it to the
     * callback on the main thread, or runs onError there when it can't be read.
     */
    static void lookup(final String source, final TrackInfoCallback callback, final Runnable onError) {
        new AsyncTask<Void, Void, TrackInfo>() {
            @Override
            protected TrackInfo doInBackground(Void... none) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // A leading slash marks a local path. Anything else goes through the overload
                    // that takes request headers, given here as an empty map.
                    if (source.startsWith("/"))
                        retriever.setDataSource(source);
                    else
                        retriever.setDataSource(source, new HashMap<String, String>());
                    TrackInfo info = new TrackInfo();
                    info.title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                    info.genre = extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return info;
                } catch (RuntimeException e) {
                    // A source that can't be opened or read throws a RuntimeException, and
                    // returning null here sends onPostExecute to onError instead of the callback.
                    return null;
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                if (info != null)
                    callback.onTrackInfo(info);
                else
                    onError.run();
            }
        }.execute();
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        // A missing key comes back null, and mapping it to an empty string lets callers show every
        // field without null checks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
