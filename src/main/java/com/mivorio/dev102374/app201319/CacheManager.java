package com.mivorio.dev102374.app201319;

/**
 * What the screens and the episode adapter read from the audio cache.
 */
public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState newState);
    }

    // The saved playback position of key in milliseconds, -1 when none is known.
    int getProgress(String key);

    // NONE when key has no entry.
    CacheItem.CacheState getStatus(String key);
}
