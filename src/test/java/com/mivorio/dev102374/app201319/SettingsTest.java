/*
 * Tests the play-mode setting: opening it from the episode screen and from the list, storing a
 * choice, and how Play then acts for each kind of item. Robolectric records started activities as
 * intents instead of launching them. The tests therefore build each next screen from the recorded
 * intent and move the older screens through pause, stop, restart and resume, as a device would.
 * The list controller field is set by startList and then used by openEpisode and backToList, so
 * startList must run first in each test.
 */
package com.mivorio.dev102374.app201319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivorio.dev102374.app201319.stubserver.PodcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Request entries as the stub server records them, without the scheme; server.requests() is
     * compared against these.
     */
    private static final String EPISODE1 = "podcast.mivorio.example/episodes/episode1.mp3";
    private static final String EPISODE2 = "podcast.mivorio.example/episodes/episode2.mp3";

    /**
     * Default SharedPreferences come from this application context, so setPlayMode and getPlayMode
     * see the same store the settings screen writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;
    private PodcastServer server;
    /**
     * Replaced by each startList call; openEpisode and backToList read it.
     */
    private ActivityController<Podcast_1597442015_29978c032e> list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = host.startServer();
        // Downloads need mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    @Test
    public void settingsFromTheEpisodeChangeThePlayModeAndPlayFollowsIt() {
        startList();
        ActivityController<Podcast_1597442015_29978c032e_Episode> episode = openEpisode(1);
        // performIdentifierAction returns true only when an item with that id handled the action;
        // the started settings intent is then taken from the shadow.
        assertTrue(toolbar(episode.get()).getMenu().performIdentifierAction(R.id.preferences, 0));
        Intent intent = shadowOf(episode.get()).getNextStartedActivity();
        // The episode is stopped but not destroyed, as when settings cover it, so restart() can
        // bring it back later.
        episode.pause().stop();

        // Building from the recorded intent gives the settings screen the extras the episode sent.
        ActivityController<PodcastPreferences> settings = Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
        Toolbar toolbar = toolbar(settings.get());
        assertEquals("Settings", toolbar.getTitle());
        ListPreference playMode = playModePreference(settings.get());
        assertEquals("Stream", playMode.getSummary());

        // The list opens as a dialog; choosing an entry stores it and the summary follows.
        playMode.performClick();
        // The dialog is posted through the main looper; idling runs that work so getLatestDialog
        // finds it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download, then play", playMode.getSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(context));

        // The up button closes the settings.
        navigationButton(toolbar).performClick();
        // isFinishing shows that the up button called finish; the controller must still be driven
        // through destroy by hand.
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();

        // Back on the episode, Play downloads the file, then plays it from the cache.
        episode.restart().resume();
        host.settle();
        episode.get().findViewById(R.id.play).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        // The EPISODE2 request shows the file was downloaded; isPlayingOffline shows playback came
        // from the cached file rather than the stream.
        assertTrue(server.requests().contains(EPISODE2));
        assertTrue(service.isPlaying() && service.isPlayingOffline());
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void listOptionsOpenSettingsShowingTheStoredMode() {
        // Nothing stored yet: stream.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(context));
        // Writes the same key the preference screen uses, so the read below sees DOWNLOAD.
        setPlayMode(PlayMode.DOWNLOAD);
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(context));

        startList();
        assertTrue(toolbar(list.get()).getMenu().performIdentifierAction(R.id.preferences, 0));
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The started intent must name the settings activity before it is built.
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        assertEquals("Download, then play", playModePreference(settings).getSummary());
    }

    @Test
    public void playTakesThePathOfItsItemKind() {
        // Without a network at start the list shows the bundled playlist: an asset, a remote
        // episode and a live stream. The network comes back after that.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored once the list has started.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network at start, the list loads its bundled playlist.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startList();
        // Restored after startList so the download later in this test can reach the stub server.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // This one service instance is checked after each Play below.
        AudioService service = host.service(AudioService.class);

        // The asset plays at once, even in download mode.
        setPlayMode(PlayMode.DOWNLOAD);
        ActivityController<Podcast_1597442015_29978c032e_Episode> episode = play(openEpisode(0));
        assertTrue(service.isPlaying() && service.isPlayingOffline());
        assertEquals(0, service.currentTrackIndex);

        // The live stream is left alone.
        backToList(episode);
        episode = play(openEpisode(2));
        // The index is still 0 from the asset, so playing the live stream did not change the
        // current track.
        assertEquals(0, service.currentTrackIndex);
        // No request yet also shows that the asset played without any fetch.
        assertTrue(server.requests().isEmpty());

        // A remote episode already downloaded plays from its file, even in stream mode.
        setPlayMode(PlayMode.STREAM);
        backToList(episode);
        episode = openEpisode(1);
        assertTrue(toolbar(episode.get()).getMenu().findItem(R.id.download).isVisible());
        assertTrue(toolbar(episode.get()).getMenu().performIdentifierAction(R.id.download, 0));
        // Settles so the download ends before the status text is read.
        host.settle();
        assertEquals("Downloaded", ((TextView) episode.get().findViewById(R.id.status_text)).getText().toString());
        play(episode);
        assertTrue(service.isPlaying() && service.isPlayingOffline());
        assertEquals(1, service.currentTrackIndex);
        // Exactly one request, the download itself: playing the downloaded file fetched nothing
        // more.
        assertEquals(1, server.requests().size());
        assertEquals(EPISODE1, server.requests().get(0));
    }

    private void setPlayMode(PlayMode mode) {
        // Stores the enum name under the ListPreference's key; commit() writes at once, so the
        // next read already sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", mode.name()).commit();
    }

    private void startList() {
        list = Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup();
        host.settle();
    }

    // A row tap on the list screen, which starts the episode screen with the intent it built.
    private ActivityController<Podcast_1597442015_29978c032e_Episode> openEpisode(int row) {
        // Rows exist only after a layout pass; getChildAt(row) is the attached child at that
        // index, which matches the adapter position only while the list is scrolled to the top.
        Host.layout(list.get().getWindow().getDecorView());
        ((RecyclerView) list.get().findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Stopped as when the episode screen covers it; backToList restarts it.
        list.pause().stop();
        ActivityController<Podcast_1597442015_29978c032e_Episode> episode =
            Robolectric.buildActivity(Podcast_1597442015_29978c032e_Episode.class, intent).setup();
        host.settle();
        return episode;
    }

    /**
     * Returns its argument so calls chain, as in play(openEpisode(0)).
     */
    private ActivityController<Podcast_1597442015_29978c032e_Episode> play(ActivityController<Podcast_1597442015_29978c032e_Episode> episode) {
        episode.get().findViewById(R.id.play).performClick();
        host.settle();
        return episode;
    }

    private void backToList(ActivityController<Podcast_1597442015_29978c032e_Episode> episode) {
        // The episode is destroyed, so callers must not reuse its controller afterwards.
        episode.pause().stop().destroy();
        list.restart().resume();
        host.settle();
    }

    private static ListPreference playModePreference(PodcastPreferences settings) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
            settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    /**
     * Returns the first ImageButton child, taken as the up button; if there is none, it throws
     * AssertionError and the test fails with a message.
     */
    private static View navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no up button");
    }
}
