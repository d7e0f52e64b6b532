package com.mivorio.dev102374.app201319;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the details of an audio file on a server, or of one already on the device.
final class RemoteInfoTask extends InfoLoadTask<String, TrackDetails>
{
    private final TrackDetailsListener listener;

    RemoteInfoTask(TrackDetailsListener listener, Runnable failureTask)
    {
        super(failureTask);
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The form with headers is the one that accepts http and https uris as well as paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource throws for a uri the media framework cannot open or read.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing is left to do with it.
            }
        }
    }

    @Override
    void onLoaded(TrackDetails details)
    {
        listener.onTrackDetails(details);
    }
}
