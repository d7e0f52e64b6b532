package com.mivorio.dev102374.app201319;

// A runnable that simply displays whatever track info we have (from AudioItem).
final class ShowTrackInfoTask implements Runnable
{
    final Podcast_1597442015_29978c032e owner;
    final AudioItem item;

    ShowTrackInfoTask(Podcast_1597442015_29978c032e activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dismiss the loading dialog (id 3).
        owner.removeDialog(Podcast_1597442015_29978c032e.DIALOG_ID_GET_TRACK_INFO);
        owner.clearLoadingState();
        owner.prepareTrackInfo();
        // Display the best track info we have.
        owner.trackInfoTitle = item.title;
        // Only the title and description come from the item. The other fields are cleared so that
        // no earlier track's details remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayImage();
        // The flag is set before dialog 2 is shown, the same as in TrackInfoLoadCallback.
        owner.showingTrackInfo = true;
        // Show the track info dialog (id 2).
        owner.showDialog(Podcast_1597442015_29978c032e.DIALOG_ID_TRACK_INFO);
    }
}
