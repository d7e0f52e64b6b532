package com.mivorio.dev102374.app201319;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the details of an audio file with MediaMetadataRetriever; a subclass names the source.
abstract class TrackDetailsTask<Params> extends InfoLoadTask<Params, TrackDetails>
{
    private final TrackDetailsListener listener;

    TrackDetailsTask(TrackDetailsListener listener, Runnable failureTask)
    {
        super(failureTask);
        this.listener = listener;
    }

    // Throws a RuntimeException for a file the media framework cannot open or read.
    abstract void setDataSource(MediaMetadataRetriever retriever, Params file);

    @SafeVarargs
    @Override
    protected final TrackDetails doInBackground(Params... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(retriever, files[0]);
            return TrackDetails.read(retriever);
        }
        catch (RuntimeException e)
        {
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
    final void onLoaded(TrackDetails details)
    {
        listener.onTrackDetails(details);
    }
}
