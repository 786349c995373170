/*
 * Downloads a URI into a file on the IntentService worker thread and reports each step as a local
 * broadcast. Each broadcast carries the request's extras plus TOTAL_BYTES, PROGRESS_BYTES or
 * ERROR_MESSAGE. Cancel requests are handled in onStartCommand on the main thread, which records a
 * time in a static map. The worker checks that map before it starts and after each read, so a
 * queued or running download whose TIMESTAMP is no later than that time stops. A cancelled or
 * failed download deletes the target file.
 */
package com.valvinia.laguipankmp3offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends LocalReportingService {

    private static final String ACTION_CANCEL = "com.valvinia.laguipankmp3offline.FileDownloader.action.CANCEL";

    /**
     * The time of the last cancel request for each URI: the downloads requested until then stop
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    private static boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_BASE + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        // For example, a cancel at 1500 stops a request stamped 1000, but not one stamped 2000.
        return cancelTime != null && request.getLongExtra(EXTRA_BASE + "TIMESTAMP", 0) <= cancelTime;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel request has to reach the download that runs on the worker thread

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded before the intent is queued, so it takes effect while the worker is busy
            // with an earlier download. A cancel without TIMESTAMP uses the current time and stops
            // everything requested so far.
            cancelTimes.put(intent.getStringExtra(EXTRA_BASE + "FROM_URI"), intent.getLongExtra(EXTRA_BASE + "TIMESTAMP", System.currentTimeMillis()));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach the queue, but they were already handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        File toFile = new File(intent.getStringExtra(EXTRA_BASE + "TO_PATH"));

        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }

        // Only an explicit false OVERWRITE keeps an existing file and reports it as downloaded.
        if (toFile.exists() && !intent.getBooleanExtra(EXTRA_BASE + "OVERWRITE", true)) {
            broadcast("DOWNLOADED", intent);
            return;
        }

        broadcast("DOWNLOADING", intent);

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_BASE + "FROM_URI")).openConnection();

            String acceptHeader = intent.getStringExtra(EXTRA_BASE + "ACCEPT_HEADER");

            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            if (connection.getResponseCode() >= 300) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            // Strips parameters such as charset; a missing content type becomes the text null.
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES");

            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }

            // This is -1 when the server sends no length.
            intent.putExtra(EXTRA_BASE + "TOTAL_BYTES", (long) connection.getContentLength());

            long bytes = 0;
            byte[] buffer = new byte[65536];

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                // Cancellation is checked after each read, so the chunk just read is dropped when
                // a cancel hits.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(intent); ) {
                    out.write(buffer, 0, count);
                    bytes += count;

                    intent.putExtra(EXTRA_BASE + "PROGRESS_BYTES", bytes);
                    broadcast("PROGRESS", intent);
                }
            }

            if (isCancelled(intent)) {
                toFile.delete();
                broadcast("CANCELLED", intent);
            }
            else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            toFile.delete();

            intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcast("ERROR", intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
