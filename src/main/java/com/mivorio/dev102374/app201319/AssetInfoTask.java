package com.mivorio.dev102374.app201319;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the details of a bundled audio file. The task closes the descriptor it is given.
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackDetails>
{
    private final TrackDetailsListener listener;

    AssetInfoTask(TrackDetailsListener listener, Runnable failureTask)
    {
        super(failureTask);
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The asset is a slice of the app's package, so offset and length pick it out.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackDetails.read(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource throws for a file the media framework cannot read.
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
            try
            {
                file.close();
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
