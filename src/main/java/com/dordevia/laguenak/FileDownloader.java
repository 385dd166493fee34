/*
 * Runs downloads one after another on a single worker thread, counting them in pending; each job
 * ends in finished(), which stops the service when the count reaches zero. A cancel does not
 * interrupt a job. It records a timestamp per URI, and the job compares its own request timestamp
 * with it before connecting, before writing each chunk and after the read loop. Every reply starts
 * as a copy of the request's extras, so receivers get the URI, target path and timestamp back with
 * each event.
 */
package com.dordevia.laguenak;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR to AudioCacheService by local broadcast. The body goes
 * to a temporary file that is renamed only when complete, so TO_PATH exists only for a whole file.
 * CANCEL is acted on at once, on the main thread, for requests of that URI made before it.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.example.laguenak.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.laguenak.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.example.laguenak.extra.TIMESTAMP";

    /**
     * One thread, so downloads run in the order their requests arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps a URI to its latest cancel time. Entries are never removed, so they go on cancelling
     * every later request for that URI stamped at or before that time.
     */
    private final Map<String, Long> cancelledBefore = new ConcurrentHashMap<>();
    /**
     * Counts accepted downloads that have not finished yet.
     */
    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String fromUri = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FROM_URI);
        if (fromUri == null) {
            return START_NOT_STICKY;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp uses the current time, so every request for that URI
            // stamped earlier or at the same millisecond is cancelled.
            cancelledBefore.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            return START_NOT_STICKY;
        }
        pending++;
        executor.execute(() -> {
            download(intent, fromUri);
            finished(startId);
        });
        return START_NOT_STICKY;
    }

    private synchronized void finished(int startId) {
        // stopSelf(startId) stops only if startId is the latest start. If a cancel or another
        // request arrived later, the service keeps running.
        if (--pending == 0) {
            stopSelf(startId);
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long before = cancelledBefore.get(fromUri);
        // Equal times count as cancelled: for a cancel at 100, a request stamped 100 is cancelled
        // and one stamped 101 proceeds.
        return before != null && timestamp <= before;
    }

    private void download(Intent request, String fromUri) {
        // A request without a timestamp gets 0, so any recorded cancel for its URI cancels it.
        final long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = request.getStringExtra(AudioCacheService.INTENT_EXTRA_TO_PATH);
        final Intent reply = new Intent();
        // The request's extras are copied into the base of every reply.
        reply.putExtras(request);

        if (isCancelled(fromUri, timestamp)) {
            send(reply, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // The body is written to target + ".part" and renamed only after the whole body has
        // arrived.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(AudioCacheService.INTENT_EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 fails; for example, 404 / 100 is 4.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.laguenak.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped before matching: "audio/mpeg; charset=x" becomes
                // "audio/mpeg".
                String mime = type.split(";")[0].trim();
                if (unacceptable.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + " for " + fromUri);
                }
            }
            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            send(reply, "DOWNLOADING");
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // The check comes before the write, so the chunk already read is discarded.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent(reply);
                    progress.putExtra("com.example.laguenak.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.example.laguenak.extra.TOTAL_BYTES", total);
                    // One PROGRESS broadcast is sent per chunk read, each at most 16384 bytes.
                    send(progress, "PROGRESS");
                }
            }
            // This check catches a cancel that broke the loop, as well as one recorded after the
            // last chunk.
            if (isCancelled(fromUri, timestamp)) {
                partial.delete();
                send(reply, "CANCELLED");
            } else if (partial.renameTo(target)) {
                send(reply, "DOWNLOADED");
            } else {
                // A failed rename goes through the catch below: the partial file is deleted and
                // ERROR is sent.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            partial.delete();
            // toString keeps the exception class name in the error text.
            reply.putExtra(AudioCacheService.INTENT_EXTRA_ERROR, e.toString());
            send(reply, "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent reply, String event) {
        Intent intent = new Intent(reply);
        intent.setAction(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
