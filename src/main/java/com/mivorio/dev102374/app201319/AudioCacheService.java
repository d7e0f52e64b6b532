/*
 * Keeps one current in-memory audio cache map and shares it through a static registry keyed by
 * cache file name. It drives separate services that download audio and that load, save and update
 * cache files. Public calls such as downloadWithOptions, deleteCachedFile and switchFile change
 * the current map and start those services with intents. Results come back as local broadcasts to
 * four inner receivers registered in onCreate, which update item states, the pendingUrls set and
 * the activeDownloads counter, then re-announce results as this service's BROADCAST_* actions.
 * When the counter reaches zero the service saves if lastChangeTime is past lastSaveTime and
 * leaves the foreground.
 */
package com.mivorio.dev102374.app201319;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.mivorio.dev102374.app201319.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Used both by the notification builder and by the channel that onCreate creates on Android O
     * and later, so the two must match.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Read only in onCreate, when the map is null or EMPTY. The currentMap field initializer and
     * setCurrentFile pass 1024 directly, so changing this value alone does not resize those maps.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }


    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finish under a cache file other than the current one. The URI and path arrive under
     * extra.KEY and extra.PATH, the same keys FileDownloaderReceiver puts on the updater intent,
     * not under EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev102374.app201319.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.PATH");

                    // The autoplay PendingIntent fires before any pending check, so it runs even
                    // when this service never counted the URI. A cancelled PendingIntent is
                    // skipped and does not stop the rest of the handling.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent onDownloadedIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (onDownloadedIntent != null) {
                            try {
                                onDownloadedIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Only a URI in pendingUrls lowers activeDownloads. A SAVED result for any
                    // other URI is still re-announced as DOWNLOADED but leaves the count alone, so
                    // untracked results cannot drag it below the number of downloads actually
                    // started.
                    if (isPendingDownload(from_uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty()) {
                                // An empty set is replaced by null. Every reader checks for null
                                // first, and addPendingDownload creates a fresh set on the next
                                // add.
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Example: two downloads started give activeDownloads 2. The first result
                        // lowers it to 1 and the notification stays up. The second lowers it to 0,
                        // which saves changed content and calls stopForeground(true), removing the
                        // notification. The clamp to 0 keeps extra end events from making the
                        // count negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater only clear bookkeeping for a pending URI.
                // They send no broadcast and change no item state.
                String from_uri = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.KEY");
                if (from_uri != null && from_uri.length() > 0 && isPendingDownload(from_uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.KEY");
                if (from_uri != null && from_uri.length() > 0 && isPendingDownload(from_uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Package-private and set in onCreate. Every broadcast this class sends or receives goes
     * through it, so all of them stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once on first use and reused, so each progress update edits the same notification
     * instead of creating a new builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download this service started or saw reported as DOWNLOADING and that have not
     * ended yet. Null stands for the empty set.
     */
    private Set<String> pendingUrls;

    /**
     * Handles FileDownloader events. An event counts as current when its cache file name equals
     * currentFileName. Otherwise it is still handled if the current map holds an entry for the
     * URI, so a download started under an earlier file can still update the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audio_cache_file_name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download starts while "a" is current, then switchFile("b") runs. Its
            // events still carry "a", so handleCurrent is false, and they update the map only if
            // "b"'s map has that URI.
            boolean handleCurrent = audio_cache_file_name != null && audio_cache_file_name.equals(currentFileName);

            if ("com.mivorio.dev102374.app201319.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                // DOWNLOADING adds the URI to pendingUrls but does not raise activeDownloads; only
                // startForegroundNotification raises it. The event is re-sent as
                // BROADCAST_DOWNLOADING with the same URI and path.
                if (from_uri != null && from_uri.length() > 0 &&  (handleCurrent || currentMap.hasEntry(from_uri))) {
                    String to_path = intent.getStringExtra(EXTRA_TO_PATH);

                    currentMap.setStatus(from_uri, CacheState.DOWNLOADING);
                    addPendingDownload(from_uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, from_uri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, to_path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a fresh if, not an else-if, so a DOWNLOADING action also runs through the
            // chain below, where no branch matches it.
            if ("com.mivorio.dev102374.app201319.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    boolean isTracked = handleCurrent || currentMap.hasEntry(from_uri);
                    if (isTracked) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status, so a status listener sees
                        // the item already flagged as downloaded.
                        currentMap.setDownloaded(from_uri, true);
                        currentMap.setStatus(from_uri, CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent onDownloadedIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (onDownloadedIntent != null) {
                                try {
                                    onDownloadedIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // isPending must be read before the URI is removed from pendingUrls below;
                        // reading it afterwards would always give false for a tracked URI and the
                        // counter would never drop. A current-file event counts as pending even
                        // when the URI is not in the set.
                        boolean isPending = handleCurrent || isPendingDownload(from_uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // DOWNLOADED is re-broadcast for every tracked URI, whether or not this
                        // service counted it.
                        broadcastDownloaded(from_uri, to_path);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // An event for another cache file is forwarded to AudioCacheUpdater as a
                    // foreground service. It carries all original extras plus the file name, KEY
                    // and PATH. This happens even when the current map also tracked the URI above.
                    // If the file name, URI or path is null or empty, nothing is forwarded. The
                    // updater's results come back to AudioCacheUpdaterReceiver.
                    if (!handleCurrent) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audio_cache_file_name == null || audio_cache_file_name.isEmpty() ||
                                from_uri == null || from_uri.isEmpty() || to_path == null || to_path.isEmpty()) {
                        }
                        else {
                            Intent updaterIntent = new Intent("com.mivorio.dev102374.app201319.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audio_cache_file_name);
                            updaterIntent.putExtra("com.mivorio.dev102374.app201319.extra.KEY", from_uri);
                            updaterIntent.putExtra("com.mivorio.dev102374.app201319.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && (handleCurrent || currentMap.hasEntry(from_uri))) {
                    // Both byte counts default to 0 when the extra is missing.
                    long progress = intent.getLongExtra("com.mivorio.dev102374.app201319.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev102374.app201319.extra.TOTAL_BYTES", 0);
                    String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The shown name is the part after the last '/', or after the last '\' if
                    // there is no '/'. Example: "/data/cache/a1.mp3" gives "a1.mp3", and
                    // "song.mp3" gives "song.mp3". A null path gives an empty name.
                    String filename = "";
                    if (to_path != null) {
                        int filename_start = to_path.lastIndexOf('/');
                        if (filename_start < 0) {
                            filename_start = to_path.lastIndexOf('\\');
                        }
                        if (filename_start < 0) {
                            filename = to_path;
                        }
                        else {
                            filename = to_path.substring(filename_start+1);
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder().setContentText(filename);
                    // The long byte counts are cast to int for setProgress, and the indeterminate
                    // flag is false. The notification id is the same one startForeground uses, so
                    // this replaces the foreground notification rather than adding another.
                    Notification notification = builder.setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev102374.app201319.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && (handleCurrent || currentMap.hasEntry(from_uri))) {
                    // Any tracked URI is marked CANCELLED, but pendingUrls and the counter change
                    // only when the download is pending or belongs to the current file.
                    currentMap.setStatus(from_uri, CacheState.CANCELLED);
                    boolean isPending = handleCurrent || isPendingDownload(from_uri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev102374.app201319.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0 && (handleCurrent || currentMap.hasEntry(from_uri))) {
                    currentMap.setStatus(from_uri, CacheState.ERROR);
                    // With a message, a BROADCAST_ERROR carrying the message and EXTRA_FROM_URI is
                    // sent. Without one, broadcastError sends a bare error whose EXTRA_FILE is
                    // empty, so listeners cannot tell which URI failed.
                    String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error_message != null && error_message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error_message);
                        errorIntent.putExtra(EXTRA_FROM_URI, from_uri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean isPending = handleCurrent || isPendingDownload(from_uri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result naming savingFileName is acted on; results
     * for other names are ignored. Every accepted outcome clears savingFileName, which lets
     * startSaver accept the next save of that name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev102374.app201319.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // The file holds what changed before the save started, so a change made
                    // while it ran still counts as unsaved in hasChangedSinceSave.
                    lastSaveTime = saveStartTime;
                    // Only a successful save moves lastSaveTime. CANCELLED and ERROR leave it
                    // behind lastChangeTime, so the next saveIfChanged tries again.
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra. Merge
     * mode comes from preloadFile and absorbs another cache file into the current one. Normal mode
     * comes from loadFile and makes the loaded map current, but only if its name is still
     * currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev102374.app201319.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean doDelete = false;
                        if (!filename.equals(currentFileName)) {

                            // Acts only when a map is registered under the loaded name. If none
                            // is, nothing changes and no LOADED broadcast goes out.
                            AudioCacheMap preloadedMap = getMap(filename);
                            if (preloadedMap != null) {
                                doDelete = true;
                                preloadedMap.deleteListener = mapCallback;
                                preloadedMap.statusListener = mapListener;
                                // Entries flow from the current map into the loaded map, which
                                // then replaces the current map.
                                if (preloadedMap != currentMap && currentMap != null) {
                                    preloadedMap.mergeFrom(currentMap);
                                }
                                currentMap = preloadedMap;
                                // Registered under currentFileName, not the loaded name, so the
                                // merged map takes over the current file's slot. The loaded name's
                                // registry entry is removed further down.
                                registerMap(currentFileName, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a FileDeleteTask and its
                                // result is ignored.
                                final File oldCache = getFileStreamPath(filename);
                                final String oldPath = oldCache.getAbsolutePath();
                                if (oldCache.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDelete(boolean success) {
                                            // ignore
                                        }
                                    });
                                    deleteTask.execute(oldPath);
                                }
                                // Once marked not found, preloadFile skips this name. No code here
                                // clears the flag.
                                markNotFound(AudioCacheService.this, filename);
                                if (sharedCaches != null) {
                                    sharedCaches.remove(filename);
                                }
                            }
                        }
                        if (doDelete) {
                            // Stamping lastChangeTime makes hasChangedSinceSave true, so the next
                            // saveIfChanged writes the merged content under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFileName)) {
                            // If no map is registered under the name, setCurrentFile would request
                            // another load. loadFile drops it, because loadingFileName still holds
                            // this name; it is cleared only further down.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel is reported only for the load in flight; stale cancels for other names
                // are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only recorded, with no broadcast, so preloadFile
                // stops asking for it. In normal mode it is an error, reported only for the load
                // in flight.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev102374.app201319.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev102374.app201319.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without a broadcast and without marking
                // the file not found, so a later preloadFile can retry.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Actions this service sends through localBroadcastManager; listeners register for these, not
     * for the helper services' own actions.
     */
    public static final String BROADCAST_SAVED = "com.mivorio.dev102374.app201319.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev102374.app201319.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev102374.app201319.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev102374.app201319.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev102374.app201319.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev102374.app201319.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.mivorio.dev102374.app201319.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev102374.app201319.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev102374.app201319.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev102374.app201319.extra.FILENAME";

    /**
     * Actions handled by onStartCommand; ACTION_SET_ITEM matches a branch there but does nothing.
     */
    private static final String ACTION_START = "com.mivorio.dev102374.app201319.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev102374.app201319.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev102374.app201319.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev102374.app201319.AudioCache.action.SET_ITEM";
    private static final String ACTION_DELETE = "com.mivorio.dev102374.app201319.AudioCache.action.DELETE";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev102374.app201319.AudioCache.action.DOWNLOAD";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev102374.app201319.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev102374.app201319.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev102374.app201319.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev102374.app201319.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev102374.app201319.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev102374.app201319.extra.ONLY_IF_CHANGED";

    /**
     * Name of the save in flight; set to empty in onCreate, and empty means none. startSaver
     * refuses a second save of the same name while it is set.
     */
    private String savingFileName;
    /**
     * Name of the load in flight; loadFile drops a repeat request for this name, and the loader
     * receiver clears it when the load ends.
     */
    private String loadingFileName;
    /**
     * Empty until a file is chosen; switchFile then merges the unnamed map's entries into the
     * first file it opens.
     */
    private String currentFileName = "";
    private String queuedFileName = "";
    /**
     * Downloads started through downloadWithOptions that have not ended yet; receivers clamp it at
     * zero.
     */
    private int activeDownloads;

    /**
     * Static, so every service instance in the process shares it and it outlives onDestroy.
     * Created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> sharedCaches = null;

    /**
     * Returns null for a null or empty key, or when no map was ever registered.
     */
    public static AudioCacheMap getMap(String key) {
        if (key == null || key.length() <= 0) {
            return null;
        }
        return sharedCaches == null ? null : sharedCaches.get(key);
    }

    /**
     * Empty keys are ignored, and a null map removes the key. ConcurrentHashMap rejects null
     * values, so the removal path also keeps put from being given null.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (sharedCaches == null) {
            sharedCaches = new ConcurrentHashMap<>();
        }
        if (sharedCaches == null) {
            return;
        }
        if (map == null) {
            sharedCaches.remove(key);
        } else {
            sharedCaches.put(key, map);
        }
    }

    /**
     * Writes notfound_<name> = true into the private "AudioCacheService" preferences. apply()
     * saves in the background, so a preloadFile call right after already sees the value in memory.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();

    }

    /**
     * Declared above currentMap, whose initializer passes it to the map constructor. Java runs
     * field initializers in source order, so moving currentMap above this field would hand the map
     * a null callback. A failed delete sends the message built from the unable_to_delete_file
     * string with the path.
     */
    private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Every status change of the current map stamps lastChangeTime, which marks the cache unsaved.
     * It then broadcasts STATUS_CHANGE and forwards the change to listener when one is set.
     */
    private CacheManager.StatusListener mapListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, newState);
            if (listener != null) {
                listener.onStatusChanged(uri, newState);
            }
        }
    };
    private CacheManager.StatusListener listener;

    private void broadcastStatusChange(String uri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so a receiver can rebuild it with
        // CacheState.valueOf.
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns -1 when there is no map, for example after onDestroy has set currentMap to null.
     */
    @Override
    public final int getProgress(String key) {
        if (currentMap != null) {
            return currentMap.getProgress(key);
        } else {
            return -1;
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheState state) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(key, progress, state);
        }
    }

    public final void setStatus(String key, CacheState state) {
        if (currentMap != null) {
            currentMap.setStatus(key, state);
        }
    }

    /**
     * Returns NONE when there is no map, so callers never see null.
     */
    @Override
    public final CacheState getStatus(String key) {
        if (currentMap != null) {
            return currentMap.getStatus(key);
        } else {
            return CacheState.NONE;
        }
    }

    /**
     * With no map registered under fileName, a new one is created, registered and filled by a load
     * request. When the load reports LOADED, the receiver merges into it. loadMergeContent merges
     * the current map's entries into the map that becomes current.
     */
    private void setCurrentFile(String fileName, boolean loadMergeContent) {
        // A map already in the registry is reused as it is, and no load is started for it.
        AudioCacheMap newCache = getMap(fileName);
        if (newCache == null) {
            // start a new cache
            AudioCacheMap oldCache = currentMap;
            // The old map's entries are copied only when loadMergeContent is true; otherwise the
            // new map starts empty until the load fills it.
            currentMap = new AudioCacheMap(1024, mapCallback);
            if (loadMergeContent) {
                currentMap.mergeFrom(oldCache);
            }
            currentMap.statusListener = mapListener;
            registerMap(fileName, currentMap);

            // The loader receiver's normal LOADED branch acts only when the loaded name equals
            // currentFileName, which is set right below, before any result can arrive.
            loadFile(fileName);

        } else {
            newCache.deleteListener = mapCallback;
            newCache.statusListener = mapListener;

            // Merging is skipped when the registered map is already current, so a map never merges
            // into itself.
            if (loadMergeContent && currentMap != null && newCache != currentMap) {
                newCache.mergeFrom(currentMap);
            }
            currentMap = newCache;
        }
        // Set last in both branches, after the map has been swapped.
        currentFileName = fileName;
    }

    public final String getCurrentPath() {
        if (currentMap != null) {
            return currentMap.getPath();
        } else {
            return "";
        }
    }

    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev102374.app201319.extra.TIMESTAMP";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev102374.app201319.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_TO_PATH = "com.mivorio.dev102374.app201319.extra.TO_PATH";

    /**
     * fileName must not be null, since length() is called on it. The load runs in merge mode, so
     * on success the other file's map is absorbed into the current one and its file is deleted.
     * Names marked not found, and the current name, are skipped.
     */
    public final void preloadFile(String fileName) {
        if (fileName.length() > 0) {
            boolean file_not_found = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    file_not_found = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!file_not_found && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                loadIntent.putExtra("com.mivorio.dev102374.app201319.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * filename must not be null. The same name is a no-op. With no current name yet, the new file
     * merges in what the unnamed map holds. Otherwise the current map is registered and saved
     * under its own name, then the new file becomes current without merging.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerMap(currentFileName, currentMap);
                saveFile(currentFileName);
            }
            setCurrentFile(filename, false);
        }
    }

    // asynchronous download - will load into cache when downloaded
    public final boolean download(String fromUri, boolean autoplay) {
        return downloadWithOptions(fromUri, false, autoplay, null);
    }

    // asynchronous download - will load into cache when downloaded
    public final boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onDownloaded) {
        // A URI already pending returns true at once, so a repeated call neither starts a second
        // download nor raises activeDownloads.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, an item flagged downloaded whose file still exists is
            // marked READY and announced as ALREADY_IN_CACHE, and no download starts. If the file
            // is gone, the flag alone does not stop a new download.
            if (!overwrite && currentMap.isDownloaded(fromUri)) {
                String downloadedPath = currentMap.getFilePath(fromUri);
                File cacheFile = new File(downloadedPath);
                if (cacheFile.exists()) {
                    currentMap.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, downloadedPath);
                    return true;
                }
            }

            // When DownloadPolicy refuses, the method returns false and leaves the item's state
            // unchanged.
            if (DownloadPolicy.isAllowed()) {
                // The item is marked QUEUED and its path is stored before the intent is built, so
                // the TO_PATH extra and later getFilePath calls agree. The result of mkdirs is not
                // checked.
                currentMap.setStatus(fromUri, CacheState.QUEUED);
                File cacheDir = new File(currentMap.getPath());
                cacheDir.mkdirs();
                String path = currentMap.makeFilePath(fromUri);
                currentMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev102374.app201319.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (onDownloaded != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, onDownloaded);
                }
                // The downloader always gets EXTRA_OVERWRITE false; the overwrite argument only
                // bypasses the already-in-cache shortcut above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");  // reject HTML responses
                intent.putStringArrayListExtra("com.mivorio.dev102374.app201319.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a started download raises the count that its end event lowers.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The notification starts with empty text; PROGRESS events later fill in the file
                // name on the same notification id.
                startForegroundNotification(notification);
                startService(intent);

                // when the downloaded broadcast is received, we will process it
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    // delete an existing downloaded file
    public final boolean deleteCachedFile(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (DownloadPolicy.isAllowed() && currentMap.isDownloaded(fromUri)) {
                final String path = currentMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDelete(boolean success) {
                                if (success) {
                                    // The callback reads currentMap when the delete finishes, not
                                    // when it was requested.
                                    currentMap.setDownloaded(fromUri, false);
                                    currentMap.setStatus(fromUri, CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // A file already missing only gets its flags reset; no DELETED broadcast
                        // is sent.
                        currentMap.setDownloaded(fromUri, false);
                        currentMap.setStatus(fromUri, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items send a CANCEL to FileDownloader. pendingUrls and
     * activeDownloads are adjusted later, when the downloader reports CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = currentMap.getStatus(fromUri);
            boolean inProgress = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
            if (inProgress) {
                Intent intent = new Intent("com.mivorio.dev102374.app201319.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    public final void setPinned(String key, boolean pinned) {
        if (currentMap != null) {
            // Writes the same downloaded flag that the in-cache shortcut and deleteCachedFile
            // read.
            currentMap.setDownloaded(key, pinned);
        }
    }

    /**
     * Millisecond stamps. Example: a change at 1000, a save starting at 1500 and a change at 1600
     * leave lastSaveTime at 1500 when the save ends; 1600 > 1500, so the cache still counts as
     * changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Static so a caller without a service instance can still request a save. The intent route
     * starts the service with ONLY_IF_CHANGED, so a fresh instance saves only if it already has
     * changes.
     */
    static void requestSave(Context context, AudioCacheService activeCache) {
        // if we have a service, ask it to save, otherwise start the service with a save request
        if (activeCache != null) {
            activeCache.saveIfChanged();
        } else {
            Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveIntent);
        }
    }

    /**
     * A no-op when nothing changed or no current file name is set, since startSaver rejects an
     * empty name.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            //  save
            startSaver(currentFileName, currentMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void startForegroundNotification(Notification notification) {
        // The count rises before startForeground, so each started download is counted exactly
        // once.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is made silent and ongoing: it alerts only once, shows no time and uses
            // the system download icon.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        } else {
            return "";
        }
    }

    /**
     * Resolves fileName inside the current map's directory; returns empty when there is no map.
     */
    public final String getCacheFilePath(String fileName) {
        if (currentMap != null) {
            return new File(currentMap.getPath(), fileName).getAbsolutePath();
        } else {
            return "";
        }
    }

    public final String getFileName(String key) {
        if (currentMap != null) {
            return currentMap.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isDownloaded(String key) {
        return (currentMap != null) && currentMap.isDownloaded(key);
    }

    public final boolean hasEntry(String key) {
        return (currentMap != null) && currentMap.hasEntry(key);
    }

    private void addPendingDownload(String from_uri) {
        if (pendingUrls == null) {
            // ArraySet ignores duplicates, so DOWNLOADING after downloadWithOptions does not add
            // the URI twice.
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(from_uri);
    }

    final boolean isPendingDownload(String from_uri) {
        return (pendingUrls != null) && from_uri != null && pendingUrls.contains(from_uri);
    }

    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat request for the file already loading is dropped. loadingFileName is set
            // before startService, so a second call made right after is also dropped.
            if (filename.equals(loadingFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    private void saveFile(String filename) {
        // Unlike saveIfChanged, this saves whether or not anything changed.
        startSaver(filename, currentMap);
    }

    private static final String EXTRA_STATUS = "com.mivorio.dev102374.app201319.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev102374.app201319.extra.FILE";

    /**
     * Null or empty names and a null map are ignored, as is a second save of the name already
     * saving. The map is registered under the name first, so getMap(filename) returns it while the
     * saver runs. saveStartTime is taken before the saver starts, which is why changes made during
     * the save still count as unsaved.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (filename.equals(savingFileName)) {
            return;
        }

        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerMap(filename, cache);
        saverIntent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    private void broadcastSaved(String filename) {
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_SAVED);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(finishedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_LOADED);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(finishedIntent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is sent empty, unlike broadcastErrorMessage, which names the key.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String error_message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error_message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Exists from construction, so calls made before onCreate find a map; onCreate attaches
     * mapListener to it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(1024, mapCallback);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel exists only on O and later. It uses low importance, is hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is null or EMPTY is replaced so the listeners below always have a real map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
        }
        currentMap.statusListener = mapListener;

        // Each receiver is registered only when its field is null, which onDestroy restores, so a
        // repeated onCreate on the same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app201319.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev102374.app201319.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev102374.app201319.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev102374.app201319.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev102374.app201319.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.mivorio.dev102374.app201319.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev102374.app201319.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev102374.app201319.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the name at registration means a save result from before this instance
                // existed cannot match.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.mivorio.dev102374.app201319.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev102374.app201319.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev102374.app201319.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action are read without a null check, so every start must carry an
        // action. START_NOT_STICKY tells Android not to restart the service after it is killed.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            boolean onlyIfChanged = false;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no name given, the current file is used; if both are empty, saveFile reaches
            // startSaver, which ignores the empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED, the save runs even when nothing changed.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent onDownloaded = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The same path as a direct downloadWithOptions call, so the pending and
            // already-cached checks apply to intent requests too.
            downloadWithOptions(from_uri, overwrite, autoplay, onDownloaded);
        } else if (action.equals(ACTION_DELETE)) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(from_uri);
        }

        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so its result is not handled by this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before saveIfChanged runs below; otherwise startSaver
            // would refuse a save of the same name still marked as in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save any modifications to the cache
        saveIfChanged();

        // Detaching the listeners keeps a map that stays in the static registry from calling back
        // into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
