/*
 * Starts the list screen against the stub server that Host runs for each test and stopped again in
 * tearDown. It checks three things: the list shows three episodes, "Episode 3: Live at the Studio"
 * is in row 0, and a playlist file has been saved in app storage.
 */
package com.mivorio.dev102374.app201319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.startServer();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    @Test
    public void startShowsTheFeedEpisodesAndSavesThePlaylist() {
        Podcast_1597442015_29978c032e activity =
            Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup().get();
        // The adapter is read only after host.settle(), so the checks see what the start-up work
        // has done.
        host.settle();

        RecyclerView list = activity.findViewById(R.id.recycler);
        EpisodeAdapter adapter = (EpisodeAdapter) list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Episode 3: Live at the Studio", ((AudioItem) adapter.getItem(0)).title);
        // getFileStreamPath resolves the name in the app's private files directory, so this checks
        // only that the file exists.
        assertTrue(activity.getFileStreamPath("Podcast_1597442015_29978c032e_playlist.json").exists());
    }
}
