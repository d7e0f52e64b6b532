package com.mivorio.dev102374.app201319;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's files
 * and reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.mivorio.dev102374.app201319.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev102374.app201319.AudioCacheSaver.broadcast.ERROR";
    // Not R.id.audio_download_notification: stopping this foreground notification must not take
    // the download progress notification of AudioCacheService with it.
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this with startForegroundService, which on API 26 and later needs
     * startForeground for every start, so it is called here on the main thread before queueing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // The quiet notification the cache's foreground workers show while they write a file.
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        boolean saved = false;
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                saved = true;
            } catch (IOException e) {
                // reported as ERROR below
            }
        }
        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
