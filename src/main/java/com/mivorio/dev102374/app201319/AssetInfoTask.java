package com.mivorio.dev102374.app201319;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the details of a bundled audio file. The task closes the descriptor it is given.
final class AssetInfoTask extends TrackDetailsTask<AssetFileDescriptor>
{
    AssetInfoTask(TrackDetailsListener listener, Runnable failureTask)
    {
        super(listener, failureTask);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file)
    {
        try
        {
            // The asset is a slice of the app's package, so offset and length pick it out. The
            // retriever needs the descriptor only during this call.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
        finally
        {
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
}
