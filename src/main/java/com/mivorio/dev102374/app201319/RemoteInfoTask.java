package com.mivorio.dev102374.app201319;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the details of an audio file on a server, or of one already on the device.
final class RemoteInfoTask extends TrackDetailsTask<String>
{
    RemoteInfoTask(TrackDetailsListener listener, Runnable failureTask)
    {
        super(listener, failureTask);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri)
    {
        // The form with headers is the one that accepts http and https uris as well as paths.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
