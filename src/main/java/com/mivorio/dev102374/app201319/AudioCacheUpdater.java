package com.mivorio.dev102374.app201319;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in the file named by AUDIO_CACHE_FILENAME. SAVED carries KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT from the request, so AudioCacheService can still start the autoplay; ERROR
 * carries KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev102374.app201319.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev102374.app201319.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev102374.app201319.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_KEY = "com.mivorio.dev102374.app201319.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev102374.app201319.extra.PATH";
    // Not R.id.audio_download_notification, for the same reason as in AudioCacheSaver.
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so startForeground is called for every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            File file = getFileStreamPath(filename);
            // A registered map holds the newest state of the file, and updating it keeps it
            // from overwriting this change when it is saved later.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        map.load(file);
                    } catch (FileNotFoundException e) {
                        // a new cache file
                    }
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
                saved = true;
            } catch (IOException e) {
                // reported as ERROR below
            }
        }

        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        if (saved) {
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
