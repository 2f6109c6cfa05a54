/*
 * Runs downloads in order on the IntentService worker, while cancels are recorded on the calling
 * thread as they arrive. Each request is checked against cancelTimes before connecting, before
 * each buffer is written and after the copy; a cancel deletes the partial file. Progress is
 * broadcast after every buffer, and each broadcast copies the request's extras so receivers can
 * match it to what they sent. A bad status code, an unacceptable type or any IOException deletes
 * the file and reports ERROR.
 */
package com.tellabex.rayyan;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on the worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel request; it is queued like any start but does nothing on the worker.
     */
    private static final String ACTION_CANCEL = "com.tellabex.rayyan.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.tellabex.rayyan.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.tellabex.rayyan.extra.";

    /**
     * The time of the last cancel of each uri. A request stamped no later than it is cancelled.
     * Cancels are taken in onStartCommand, so they reach a download that is under way.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Fetched in onCreate, once the service has a context.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel is stamped now, stopping every request for that uri
            // stamped up to this moment. For a cancel at 1500, a request stamped 1000 stops and
            // one stamped 2000 still runs.
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The super call queues the intent for the worker and does IntentService's start
        // bookkeeping; onHandleIntent then drops the cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal stamps count as cancelled.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent event(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra goes along, so a receiver can tell which uri and path the event is
        // for.
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // A request without a stamp gets 0, so any recorded cancel for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Checked before connecting, so a request cancelled while queued never touches the
        // network.
        if (isCancelled(fromUri, timestamp)) {
            broadcaster.sendBroadcast(event(intent, "CANCELLED"));
            return;
        }
        broadcaster.sendBroadcast(event(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            // Anything but 200 is an error, with a message made of the code and the server's
            // reason phrase.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType() == null ? ""
                    : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                throw new IOException(getString(R.string.unacceptable_type, type));
            }
            // getContentLength is -1 when the length is unknown, reported as a total of 0.
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            // Opening the output creates or truncates the file at TO_PATH.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // Each read fills at most 64 KiB; a read returning -1 at the end stops the loop.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // A cancel stops before this chunk is written; the partial file is removed
                    // below.
                    if (isCancelled(fromUri, timestamp)) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    broadcaster.sendBroadcast(event(intent, "PROGRESS")
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                }
            }
            // Checked again, because a cancel may have broken the loop or come after the last
            // chunk.
            if (isCancelled(fromUri, timestamp)) {
                file.delete();
                broadcaster.sendBroadcast(event(intent, "CANCELLED"));
            } else {
                broadcaster.sendBroadcast(event(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // The partial or empty file is removed, and the message includes the uri and the
            // exception's text.
            file.delete();
            broadcaster.sendBroadcast(event(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                    getString(R.string.download_error, fromUri, e.getMessage())));
        } finally {
            // Runs on success, cancel and error alike.
            if (connection != null) connection.disconnect();
        }
    }
}
