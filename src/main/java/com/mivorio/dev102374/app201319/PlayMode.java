package com.mivorio.dev102374.app201319;

/**
 * How an episode is played: streamed from its URL, or downloaded to the cache first. The names are
 * the entry values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
