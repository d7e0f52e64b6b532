package com.mivorio.dev102374.app201319;

// A live stream's statistics as its Shoutcast server reports them on its 7.html page.
final class TrackInfo
{
    // Shared, so the list screen can tell "nothing fetched" apart by identity.
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // Non-zero while a source is feeding the stream.
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    // In kbit/s.
    final int bitrate;
    private final String songTitle;

    // The arguments come in the order the page lists them.
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackInfo empty()
    {
        return EMPTY;
    }

    // Never null: "" when the server names no song.
    String getSongTitle()
    {
        return songTitle;
    }
}
