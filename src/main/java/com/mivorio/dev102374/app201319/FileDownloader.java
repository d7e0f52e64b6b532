/*
 * Fetches a remote file over HTTP into a local path and reports each stage through local
 * broadcasts. onStartCommand numbers each incoming intent on the main thread and records cancels
 * in cancelledUpTo, a concurrent map the worker thread reads. onHandleIntent checks that map
 * before connecting and again after each read. connect follows the redirects the connection will
 * not follow itself. The worker then rejects non-2xx codes and listed MIME types, streams into a
 * ".part" file with throttled progress broadcasts, and finishes with a cancelled, error or
 * downloaded broadcast.
 */
package com.mivorio.dev102374.app201319;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread. The
 * file is written under a temporary name and renamed when complete, so TO_PATH only ever holds a
 * whole download. Every broadcast carries FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT from the request, which AudioCacheService and the episode screen read.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev102374.app201319.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev102374.app201319.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev102374.app201319.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev102374.app201319.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev102374.app201319.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev102374.app201319.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev102374.app201319.extra.";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    // Set by onStartCommand on each request; see cancelledUpTo.
    private static final String EXTRA_REQUEST_NUMBER = EXTRA_PREFIX + "REQUEST_NUMBER";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    private static final long PROGRESS_INTERVAL_BYTES = 64 * 1024;

    /**
     * Requests are numbered in arrival order on the main thread. A cancel stores its number for
     * its uri, and a download of that uri with a lower number counts as cancelled, whether it is
     * running or still queued. Downloads requested after the cancel are not affected.
     */
    private final Map<String, Long> cancelledUpTo = new ConcurrentHashMap<>();
    /**
     * Changed only in onStartCommand on the main thread. The first request gets number 1, so the
     * default of 0 read in isCancelled is below any stored cancel number.
     */
    private long requestCount;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the download that
     * is running now. The cancel intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Example: a download of uri A arrives as request 1 and a cancel of A as request 2, so
            // cancelledUpTo holds A=2 and request 1 counts as cancelled. A later download of A
            // numbered 3 does not, because 3 < 2 is false.
            requestCount++;
            // The number travels inside the intent to onHandleIntent on the worker thread.
            intent.putExtra(EXTRA_REQUEST_NUMBER, requestCount);
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction()) && fromUri != null) {
                cancelledUpTo.put(fromUri, requestCount);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still arrive here in queue order, but all their work was already done in
        // onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing or empty extra produces an error broadcast with no DOWNLOADING broadcast
        // before it.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "No download source or destination");
            return;
        }
        // A download cancelled while still queued is reported without opening any connection.
        if (isCancelled(intent)) {
            broadcast(createBroadcast(BROADCAST_CANCELLED, intent));
            return;
        }
        broadcast(createBroadcast(BROADCAST_DOWNLOADING, intent));

        File target = new File(toPath);
        // Partial data sits beside the target, so episode.mp3 is written as episode.mp3.part.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connect(fromUri, intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            // connect has already followed redirects, so a 3xx here means the chain passed
            // MAX_REDIRECTS or had no Location header.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                String reason = connection.getResponseMessage();
                broadcastError(intent, "HTTP " + code + (reason != null ? " " + reason : ""));
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are dropped and the case is lowered, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg". The request's list must therefore hold bare lowercase
                // types. A response with no Content-Type skips the check.
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0) {
                    mimeType = mimeType.substring(0, semicolon);
                }
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown. Clamped to 0, it turns off the
            // short-download check below and is broadcast as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);

            File folder = target.getParentFile();
            if (folder != null) {
                // The result of mkdirs is ignored; a folder that cannot be made surfaces as an
                // IOException from FileOutputStream.
                folder.mkdirs();
            }
            long received = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long lastProgressTime = System.currentTimeMillis();
                long lastProgressBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so a cancel takes effect
                    // within one 8192-byte buffer or one read timeout.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    // Example: on a fast link that fills each 8192-byte buffer, the 64 KiB limit
                    // triggers on every eighth chunk; on a slow link the 250 ms limit triggers
                    // first.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS
                            || received - lastProgressBytes >= PROGRESS_INTERVAL_BYTES) {
                        lastProgressTime = now;
                        lastProgressBytes = received;
                        broadcastProgress(intent, received, total);
                    }
                }
            } finally {
                // Both streams are closed before the temporary file is renamed or deleted below.
                out.close();
                in.close();
            }

            if (cancelled) {
                temp.delete();
                broadcast(createBroadcast(BROADCAST_CANCELLED, intent));
            } else if (total > 0 && received < total) {
                temp.delete();
                broadcastError(intent, "Download incomplete: " + received + " of " + total + " bytes");
            } else if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(intent, "Unable to write " + target.getName());
            } else {
                // A final progress broadcast with the full count, because throttling may have
                // skipped the last chunks.
                broadcastProgress(intent, received, total);
                broadcast(createBroadcast(BROADCAST_DOWNLOADED, intent));
            }
        } catch (IOException e) {
            // Covers failures from connect, read and write. An exception with no message is
            // reported by its toString instead.
            temp.delete();
            String message = e.getMessage();
            broadcastError(intent, message != null && message.length() > 0 ? message : e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path once a connection exists, including the early returns above.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        Long cancelled = cancelledUpTo.get(fromUri);
        // Strictly less, because the cancel's own number equals the stored value and requests
        // after it have higher numbers.
        return cancelled != null && request.getLongExtra(EXTRA_REQUEST_NUMBER, 0) < cancelled;
    }

    /**
     * url.openConnection uses the JVM's proxy settings. HttpURLConnection follows redirects only
     * within one protocol, so redirects between http and https are followed here.
     */
    private static HttpURLConnection connect(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        // redirects counts the hops already followed. After five, the next response is returned
        // even if it is a redirect.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // The connection follows same-protocol redirects itself, so only the ones it declines,
            // such as http to https, reach the check below.
            connection.setInstanceFollowRedirects(true);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the timeouts and the Accept header must be set
            // before this call.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!redirect || location == null || redirects >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            // Location is resolved against the current URL, so a relative value such as
            // "/files/a.mp3" works.
            url = new URL(url, location);
        }
    }

    /**
     * Only the extras listed in the class comment are copied; the request number and Accept header
     * stay behind. AUTOPLAY defaults to false, and the autoplay intent is added only when the
     * request has one.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }

    private void broadcastProgress(Intent request, long received, long total) {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, received);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        // Stored under AudioCacheService's error key, which receivers read.
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The intent is delivered only to receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
