package com.mivorio.dev102374.app201319;

import android.widget.Toast;

// A runnable that notifies the user that the track info can't be displayed
final class TrackInfoErrorTask implements Runnable
{
    final Podcast_1597442015_29978c032e owner;

    TrackInfoErrorTask(Podcast_1597442015_29978c032e activity)
    {
        this.owner = activity;
    }

    /**
     * Only the loading dialog is dismissed. The track info fields and showingTrackInfo stay
     * unchanged, and dialog 2 is not shown.
     */
    @Override
    public final void run() {
        // Dismiss the loading dialog (id 3).
        owner.removeDialog(Podcast_1597442015_29978c032e.DIALOG_ID_GET_TRACK_INFO);
        owner.clearLoadingState();
        // Notify the user.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
