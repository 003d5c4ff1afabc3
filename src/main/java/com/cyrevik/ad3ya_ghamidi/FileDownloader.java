/*
 * Runs a started service that handles downloads one after another. onStartCommand either queues
 * the request intent or handles a cancel, and it starts a single worker thread when none is
 * running. The worker polls the queue and downloads each request into its target file. It
 * broadcasts every stage locally with the request's own extras attached, so receivers can tell
 * requests apart by FROM_URI. The queue, the current request and the worker reference are only
 * touched while holding the service's monitor. The cancelled flag is volatile, so the copy loop
 * sees a cancel without locking.
 */
package com.cyrevik.ad3ya_ghamidi;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time on a worker thread, the others
 * queued. Each request broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR,
 * each carrying the request's extras. The CANCEL action stops the running or queued download of
 * FROM_URI; a partial file is removed. The service stops itself once the queue is empty.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.cyrevik.ad3ya_ghamidi.extra.";
    private static final String BROADCAST = "com.cyrevik.ad3ya_ghamidi.FileDownloader.broadcast.";

    // The queue, the running request and the worker are guarded by this service.
    private final LinkedList<Intent> queue = new LinkedList<>();
    private Intent current;
    private Thread worker;
    private int lastStartId;
    private volatile boolean cancelled;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Remembered so that the worker's final stopSelf(lastStartId) stops the service only
            // if no newer start command has arrived; stopSelf(int) does nothing when the id is
            // older than the latest.
            lastStartId = startId;
            if ("com.cyrevik.ad3ya_ghamidi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                cancel(intent.getStringExtra(EXTRA + "FROM_URI"));
            } else {
                queue.add(intent);
            }
            // A running worker picks up the new request from the queue by itself. With no worker,
            // a cancel that leaves the queue empty stops the service at once.
            if (worker == null) {
                if (queue.isEmpty()) {
                    stopSelf(startId);
                } else {
                    worker = new Thread(this::work, "FileDownloader");
                    worker.start();
                }
            }
        }
        // The queue lives only in memory, so the system does not recreate the service after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * A queued request is dropped and reported at once. The running one is marked, and the worker
     * stops at its next read, removes the partial file and reports it.
     */
    private void cancel(String url) {
        for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
            final Intent request = it.next();
            if (request.getStringExtra(EXTRA + "FROM_URI").equals(url)) {
                it.remove();
                send("CANCELLED", request, null);
            }
        }
        // Only sets the flag; the worker thread, not this one, deletes the partial file and sends
        // CANCELLED.
        if (current != null && current.getStringExtra(EXTRA + "FROM_URI").equals(url))
            cancelled = true;
    }

    private void work() {
        while (true) {
            final Intent request;
            synchronized (this) {
                request = queue.poll();
                // Resetting the flag for each request keeps a cancel aimed at the previous
                // download from stopping this one.
                current = request;
                cancelled = false;
                // The worker is cleared and stopSelf is called under the same lock that
                // onStartCommand uses. A request queued at the same moment is therefore either
                // polled here or sees worker == null and starts a new thread.
                if (request == null) {
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
            }
            download(request);
        }
    }

    private void download(Intent request) {
        final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        send("DOWNLOADING", request, null);
        String error = null;
        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            try {
                conn.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                final int code = conn.getResponseCode();
                // Keeps only the media type, lowercased. For example, "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", which is then checked against UNACCEPTABLE_MIME_TYPES.
                final String type = conn.getContentType() == null ? ""
                        : conn.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
                // Any status outside 200–299 counts as an error; for example, 404 / 100 is 4.
                if (code / 100 != 2) {
                    error = getString(R.string.download_http_error, code, conn.getResponseMessage());
                } else if (request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES").contains(type)) {
                    error = getString(R.string.download_unacceptable_type, type);
                } else {
                    copy(conn, file, request);
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            error = e.toString();
        }
        // A cancelled or failed download never leaves a file at TO_PATH, even one that failed
        // before copying began.
        if (cancelled || error != null)
            file.delete();
        // A cancel takes precedence over an error, so an IOException during a cancelled download
        // is still reported as CANCELLED, carrying the error text.
        send(cancelled ? "CANCELLED" : error != null ? "ERROR" : "DOWNLOADED", request, error);
    }

    /**
     * Copies the body to the file, broadcasting PROGRESS for the first block, then at most every
     * quarter second and for the last block of a known length.
     */
    private void copy(HttpURLConnection conn, File file, Intent request) throws IOException {
        // This is -1 when the server gives no length. Then done never equals total, and only the
        // time rule triggers reports.
        final long total = conn.getContentLengthLong();
        long done = 0;
        // Starting at 0 means the first block always reports, because the current time is far more
        // than 250 ms after 0.
        long lastReport = 0;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[16384];
            int n;
            // cancelled is checked before each read, so a cancel takes effect within one 16 KB
            // block.
            while (!cancelled && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                final long now = System.currentTimeMillis();
                if (now - lastReport >= 250 || done == total) {
                    lastReport = now;
                    final Intent progress = new Intent(BROADCAST + "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress, request);
                }
            }
        }
    }

    private void send(String event, Intent request, String error) {
        final Intent intent = new Intent(BROADCAST + event);
        if (error != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        send(intent, request);
    }

    private void send(Intent intent, Intent request) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, including FROM_URI and TO_PATH, into the broadcast.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
