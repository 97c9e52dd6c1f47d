/*
 * Downloads files over HTTP on the worker thread and reports each stage through local broadcasts.
 * DOWNLOADING is sent once the response is accepted and PROGRESS at most every half second, then
 * one of DOWNLOADED, CANCELLED or ERROR. Cancellation goes through the cancelled set:
 * onStartCommand adds a URI on the main thread, and the worker checks the set before starting,
 * between buffer reads and after the transfer. The target file is deleted after any cancelled or
 * failed request.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Each broadcast carries the request's
 * extras. CANCEL acts in onStartCommand, so it reaches a download that is queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.selenagomezdailyoffical.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * A concurrent set, because onStartCommand adds to it on the main thread while onHandleIntent
     * reads and removes on the worker thread.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        // The CANCEL intent is still queued by super, and onHandleIntent then drops it without a
        // broadcast.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        try {
            // A URI cancelled before its turn is never fetched, yet it still reaches the CANCELLED
            // branch below.
            if (!cancelled.contains(uri))
                download(intent, uri, file);
            // remove both tests and clears the mark, so a later request for the same URI starts
            // uncancelled. A cancel that landed mid-download deletes the partial file here.
            if (cancelled.remove(uri)) {
                file.delete();
                broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // On failure the target file is deleted and the cancel mark cleared. String.valueOf
            // turns a missing message into the text "null", so the ERROR_MESSAGE extra is always
            // present.
            file.delete();
            cancelled.remove(uri);
            broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }

    /** Stops early, leaving a partial file, when the URI is cancelled. */
    private void download(Intent intent, String uri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status other than 200 ends as ERROR, with the code and reason phrase in the
            // message, before DOWNLOADING is ever sent.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // The MIME type is compared without its parameters and in lower case, so "text/HTML;
            // charset=UTF-8" is checked as "text/html". A missing header or a missing list lets
            // every type through.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException(uri + ": unacceptable content type " + type);
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
            // getContentLength gives -1 when the length is unknown. In that case the done == total
            // test never fires, and TOTAL_BYTES carries -1.
            long total = connection.getContentLength();
            long done = 0;
            // reported starts at 0, so now - reported is large on the first chunk and the first
            // PROGRESS always goes out.
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel check comes before each read, so a cancel stops the copy within one
                // 8192-byte buffer. read returns -1 at the end of the stream, which also ends the
                // loop.
                for (int n; !cancelled.contains(uri) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // With the first report at T, chunks arriving at T+200, T+450 and T+600 ms
                    // produce one more report, at T+600. The final chunk is always reported when
                    // the length is known.
                    if (now - reported >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        reported = now;
                        broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
        } finally {
            // Runs whether the copy finished, was cancelled or threw, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    private static Intent reply(Intent request, String name) {
        // Each reply's action is BROADCAST plus the stage name. It carries CATEGORY_DEFAULT and
        // every request extra, so receivers can match FROM_URI and TO_PATH.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
