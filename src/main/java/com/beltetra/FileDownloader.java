/*
 * Runs HTTP downloads as an IntentService. Requests queue up, and onHandleIntent takes them one at
 * a time on a single worker thread, while onStartCommand sees every intent first on the main
 * thread. The only state shared between those two threads is cancelTimes: CANCEL writes it in
 * onStartCommand, and isCancelled reads it before and during each download. Every outcome goes out
 * through send as a local broadcast that carries a copy of the request's extras.
 */
package com.beltetra;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time on the worker thread.
 * Replies DOWNLOADING once the server has answered, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1
 * when unknown) at most twice a second, then DOWNLOADED, CANCELLED or ERROR (with an
 * ERROR_MESSAGE). Every reply carries all the extras of the request, so AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService. A reply whose content type is one of
 * UNACCEPTABLE_MIME_TYPES is refused. With OVERWRITE false an existing file at TO_PATH is kept and
 * reported DOWNLOADED. A download that fails or is
 * cancelled while writing leaves no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a cancel request; its FROM_URI and TIMESTAMP select the downloads to stop.
     */
    private static final String CANCEL = "com.beltetra.FileDownloader.action.CANCEL";
    private static final String DOWNLOADING = "com.beltetra.FileDownloader.broadcast.DOWNLOADING";
    private static final String PROGRESS = "com.beltetra.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADED = "com.beltetra.FileDownloader.broadcast.DOWNLOADED";
    private static final String CANCELLED = "com.beltetra.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "com.beltetra.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.beltetra.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.beltetra.extra.TIMESTAMP";

    /**
     * Time of the last CANCEL by URI. A request made at or before that time is cancelled, whether
     * it is running or still queued; a later request of the same URI is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, so that it reaches a download that is running on
     * the worker thread; it then reaches onHandleIntent too, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction())) {
            // A later CANCEL of the same URI replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra("com.beltetra.extra.TO_PATH"));
        // A request queued behind a cancel that came after it was made is dropped here, without
        // any network access.
        if (isCancelled(intent)) {
            reply(CANCELLED, intent);
            return;
        }
        // OVERWRITE defaults to false when missing, so an existing file is reported DOWNLOADED
        // without contacting the server.
        if (!intent.getBooleanExtra("com.beltetra.extra.OVERWRITE", false) && file.exists()) {
            reply(DOWNLOADED, intent);
            return;
        }

        HttpURLConnection connection = null;
        // Once opened for writing, the file holds only what was downloaded.
        boolean opened = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.beltetra.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 is reported as ERROR with its code and message, such as
            // "404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                return;
            }
            // The MIME type is the content type without its parameters, e.g. "; charset=utf-8".
            String type = connection.getContentType();
            // Lower-casing with Locale.ROOT lets "Audio/MPEG" match a refused entry written in
            // lower case; a missing content type becomes the empty string.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.beltetra.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                error(intent, getString(R.string.download_refused, mimeType));
                return;
            }
            // getContentLength gives -1 when the server sends no length or the length does not fit
            // in an int, and PROGRESS passes that on as an unknown TOTAL_BYTES.
            long total = connection.getContentLength();
            // DOWNLOADING is sent only after the status and type checks pass, so a refused or
            // failed request never reports it.
            reply(DOWNLOADING, intent);

            boolean cancelled = false;
            // Opening the FileOutputStream creates or truncates the file, so opened turns true
            // only once the old content is gone; a failure before that leaves an existing file
            // untouched.
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                opened = true;
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the chunk just read is
                    // dropped when a cancel has arrived.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.uptimeMillis();
                    // lastProgress starts at 0, so the first chunk is reported at once. For chunks
                    // arriving 100, 400 and 700 ms after a report, only the one at 700 sends
                    // another.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = new Intent(PROGRESS);
                        progress.putExtra("com.beltetra.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.beltetra.extra.TOTAL_BYTES", total);
                        send(progress, intent);
                    }
                }
            }
            // Reached after try-with-resources has closed both streams, so the partial file is
            // deleted only once nothing holds it open.
            if (cancelled) {
                file.delete();
                reply(CANCELLED, intent);
            } else {
                reply(DOWNLOADED, intent);
            }
        } catch (IOException e) {
            // Only a file that this request opened is deleted; an IOException before that point,
            // such as a failed connect, keeps any file already at TO_PATH.
            if (opened) {
                file.delete();
            }
            error(intent, getString(R.string.download_failed, e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path once the connection exists, including the early returns for a
                // bad status or a refused type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: a CANCEL stamped 1000 stops requests stamped 900 or 1000 but not one stamped
        // 1100; a missing TIMESTAMP reads as 0 on either side.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void error(Intent request, String message) {
        Intent error = new Intent(ERROR);
        error.putExtra("com.beltetra.extra.ERROR_MESSAGE", message);
        send(error, request);
    }

    private void reply(String action, Intent request) {
        send(new Intent(action), request);
    }

    private void send(Intent reply, Intent request) {
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because every category of an
        // intent has to be in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra into the reply, so a receiver can tell which download a reply
        // belongs to by FROM_URI or TO_PATH.
        reply.putExtras(request);
        // LocalBroadcastManager delivers only within this process, and only to receivers
        // registered with it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
