package com.mivorio.dev102374.app201319;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a new map, registers it with AudioCacheService under
 * the file name and reports the outcome. The request's FILENAME and MERGE_AND_DELETE go back with
 * every broadcast, because AudioCacheService tells a preload from a plain load by them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev102374.app201319.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev102374.app201319.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        // The service attaches its listeners when the map becomes current.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.load(getFileStreamPath(filename));
            // Registered before the broadcast, so the receiver finds it with getMap.
            AudioCacheService.registerMap(filename, map);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
