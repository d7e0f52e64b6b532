package com.mivorio.dev102374.app201319;

/**
 * Status of the playlist manager's work. Its names are stored in SharedPreferences and sent in
 * the manager's STATUS extra, so they are read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
