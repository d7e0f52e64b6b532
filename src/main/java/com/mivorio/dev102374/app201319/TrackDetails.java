package com.mivorio.dev102374.app201319;

import android.media.MediaMetadataRetriever;

// The tags of an audio file; a field is null when the file does not have it.
final class TrackDetails
{
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    // The retriever must already have its data source.
    static TrackDetails read(MediaMetadataRetriever retriever)
    {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null)
        {
            // Some files carry only a date such as "20080101T000000.000Z"; it starts with the year.
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.length() >= 4)
            {
                year = date.substring(0, 4);
            }
        }
        return new TrackDetails(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year);
    }
}
