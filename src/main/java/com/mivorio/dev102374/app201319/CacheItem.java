package com.mivorio.dev102374.app201319;

import android.content.Context;

/**
 * A copy of one cache entry, as AudioCacheMap.getItem hands it out. Changing it does not change
 * the map.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    public String uri = "";
    // The name of the downloaded file inside the cache folder, "" when there is none.
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    // The saved playback position in milliseconds, -1 when none was saved.
    public int progress = -1;

    public static CacheItem empty() {
        // A new instance each time, because the fields can be changed by whoever gets it.
        return new CacheItem();
    }
}
