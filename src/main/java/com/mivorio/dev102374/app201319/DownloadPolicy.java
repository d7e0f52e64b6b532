package com.mivorio.dev102374.app201319;

import android.os.Environment;

final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * Downloads go to the cache folder on external storage, so they need it mounted writable.
     */
    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
