package com.mivorio.dev102374.app201319;

// Receives the results of a track info request for Podcast_1597442015_29978c032e.
final class TrackLoadCallbacks implements TrackInfoRequest.Listener
{
    final Podcast_1597442015_29978c032e owner;
    final AudioItem item;

    TrackLoadCallbacks(Podcast_1597442015_29978c032e activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    /**
     * The item was fixed when this callback was created. It goes to the owner together with the
     * loaded info.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Track info has been obtained
        owner.loadTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadFailed(String uri, int statusCode)
    {
        // Remember the stream's uri for BAD_RESPONSE and PAGE_NOT_PARSED.
        if (statusCode == TrackInfoRequest.BAD_RESPONSE
                || statusCode == TrackInfoRequest.PAGE_NOT_PARSED)
        {
            // Any other status code leaves lastBadHtml as it was, so it may still hold content
            // from an earlier failure.
            owner.lastBadHtml = uri;
        }
    }
}
