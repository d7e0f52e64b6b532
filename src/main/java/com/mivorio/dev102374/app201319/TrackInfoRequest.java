package com.mivorio.dev102374.app201319;

// A request for a live stream's statistics (ShoutcastInfoTask), and the codes its failures carry.
final class TrackInfoRequest
{
    // The page was fetched but is not a statistics page.
    static final int PAGE_NOT_PARSED = -1;
    // The server could not be reached or the connection broke.
    static final int IO_ERROR = -2;
    // The server answered with a status other than 200.
    static final int BAD_RESPONSE = -3;

    private TrackInfoRequest()
    {
    }

    // Called on the main thread; a cancelled request calls neither method.
    interface Listener
    {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        /**
         * For PAGE_NOT_PARSED and BAD_RESPONSE, uri is the stream's: the list screen keeps it
         * as lastBadHtml and compares it with the item's uri, so the next request for that stream
         * shows what the item has without fetching a page that will fail again. For IO_ERROR,
         * which may pass, uri is null and nothing is remembered.
         */
        void onLoadFailed(String uri, int statusCode);
    }
}
