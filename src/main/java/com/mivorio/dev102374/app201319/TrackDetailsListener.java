package com.mivorio.dev102374.app201319;

// Receives a file's details from AssetInfoTask or RemoteInfoTask, on the main thread. A failed
// or cancelled fetch does not call it.
interface TrackDetailsListener
{
    void onTrackDetails(TrackDetails details);
}
