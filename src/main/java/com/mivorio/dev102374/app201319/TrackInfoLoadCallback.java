/*
 * Fills the activity's track-info fields when track details arrive, then replaces the loading
 * dialog with the track info dialog.
 */
package com.mivorio.dev102374.app201319;

// Receives the loaded track details for Podcast_1597442015_29978c032e.
final class TrackInfoLoadCallback implements TrackDetailsListener
{
    final Podcast_1597442015_29978c032e owner;
    final AudioItem item;

    TrackInfoLoadCallback(Podcast_1597442015_29978c032e activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo)
    {
        // Dismiss the loading dialog (id 3).
        owner.removeDialog(Podcast_1597442015_29978c032e.DIALOG_ID_GET_TRACK_INFO);
        owner.clearLoadingState();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank and only
        // the item's title and description filled in.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayImage();
        owner.showingTrackInfo = true;
        // Runs only after every field has been assigned and before the dialog is shown.
        owner.prepareTrackInfo();
        // Show the track info dialog (id 2).
        owner.showDialog(Podcast_1597442015_29978c032e.DIALOG_ID_TRACK_INFO);
    }
}
