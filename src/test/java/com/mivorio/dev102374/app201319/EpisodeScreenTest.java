/*
 * Robolectric tests for the episode screen opened from the podcast list, checking that its text,
 * play and pause buttons, seek bar and toolbar options follow AudioService and AudioCacheService.
 * setUp makes a fresh Host with its stub server and sets up the list screen. openEpisode taps a
 * row and builds the episode screen from the intent the list started. backToList destroys that
 * screen and resumes the list. After each step that reaches a service or background work,
 * host.settle() runs the app until idle, while timed effects wait for the main looper's clock to
 * be advanced with idleFor.
 */
package com.mivorio.dev102374.app201319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * URL of the episode in row 0, shown as Episode 3, and the key under which AudioCacheService
     * keeps that episode's stored progress.
     */
    private static final String EPISODE3 = "http://podcast.mivorio.example/episodes/episode3.mp3";

    private Host host;
    /**
     * Kept for the whole test so backToList can restart the same list screen after an episode
     * screen is destroyed.
     */
    private ActivityController<Podcast_1597442015_29978c032e> list;

    @Before
    public void setUp() throws Exception {
        // The Host comes first: its constructor empties the app's statics and registers the
        // service binders that the list screen binds during setup.
        host = new Host();
        host.startServer();
        list = Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup();
        host.settle();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    @Test
    public void rowTapOpensTheEpisodeAndItsControlsFollowTheService() {
        // Row 1 opens the second track, so the track text counts from one and reads 2 of 3.
        Podcast_1597442015_29978c032e_Episode episode = openEpisode(1).get();
        assertFalse(episode.isFinishing());
        assertEquals("Episode 2: Field Recordings", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("May 27, 2024", text(episode, R.id.date_text));
        assertEquals("Sounds of the city and the forest, and how they were captured.", text(episode, R.id.description_text));
        assertEquals("45:10", text(episode, R.id.time_total));

        // The same instance the screens are bound to, so its state reflects the button clicks
        // below.
        AudioService service = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(service.isPlaying() && service.isStreaming());
        // The service plays the index the screen was opened with, not the first track.
        assertEquals(1, service.currentTrackIndex);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
        // The elapsed time blinks while paused.
        View time = episode.findViewById(R.id.time_current);
        // Half a second of clock hides the elapsed time and the next half shows it again, so each
        // blink phase lasts 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        // The status follows a resume and a stop too.
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals("Streaming", text(episode, R.id.status_text));
        selectOption(episode, R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        // A stopped service leaves the status empty rather than showing a word.
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void seekBarSeeksThisTrackAndStoresTheProgressOfAnother() {
        // Storage reads as mounted from the start, and the download option later in this test runs
        // under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Podcast_1597442015_29978c032e_Episode> second = openEpisode(1);
        second.get().findViewById(R.id.play).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        // A tap at 50% on the playing track seeks the service, so its position matches the bar's
        // progress.
        SeekBar bar = touchSeekBar(second.get(), 50);
        assertTrue(bar.getProgress() > 0);
        assertEquals(bar.getProgress(), service.getPosition());
        int playing = service.getPosition();

        backToList(second);
        Podcast_1597442015_29978c032e_Episode first = openEpisode(0).get();
        // A tap at 1% on the first row's track, which is not playing, goes to the cache as stored
        // progress instead of seeking the service.
        bar = touchSeekBar(first, 1);
        int stored = bar.getProgress();
        assertTrue(stored > 0);
        assertEquals(stored, host.service(AudioCacheService.class).getProgress(EPISODE3));
        // The service plays on where it was (the clock moves a little with the host's steps).
        assertEquals(1, service.currentTrackIndex);
        assertEquals(playing, service.getPosition(), 1000);
        // A download of this episode keeps its progress, not the playing track's.
        selectOption(first, R.id.download);
        host.settle();
        assertEquals(stored, host.service(AudioCacheService.class).getProgress(EPISODE3));

        // Play starts this track from the stored progress.
        first.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(0, service.currentTrackIndex);
        // The 1000 ms tolerance covers the clock moving during settle between the click and the
        // read.
        assertEquals(stored, service.getPosition(), 1000);
    }

    @Test
    public void optionsShareGoToRewindAndStop() {
        ActivityController<Podcast_1597442015_29978c032e_Episode> controller = openEpisode(0);
        Podcast_1597442015_29978c032e_Episode episode = controller.get();
        selectOption(episode, R.id.goto_current_track);
        // With no track playing, going to the current track only shows a toast.
        assertEquals("No episode is playing.", ShadowToast.getTextOfLatestToast());

        selectOption(episode, R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 3: Live at the Studio (Mivorio, Mivorio Podcast, Jun 3, 2024) " + EPISODE3,
            share.getStringExtra(Intent.EXTRA_TEXT));

        AudioService service = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        // Five seconds of clock let playback progress run, so the position is above zero before
        // the rewind.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(service.getPosition() > 0);
        selectOption(episode, R.id.rewind);
        host.settle();
        assertEquals(0, service.getPosition());
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());

        selectOption(episode, R.id.stop);
        host.settle();
        assertTrue(service.isStopped());

        // Another episode's screen goes to the playlist's current track.
        backToList(controller);
        Podcast_1597442015_29978c032e_Episode other = openEpisode(2).get();
        selectOption(other, R.id.goto_current_track);
        assertEquals("Episode 3: Live at the Studio", text(other, R.id.title_text));
        // After the stop the playlist's current track is still index 0, so the other screen
        // switches to it and shows 1 of 3.
        assertEquals("1 of 3", text(other, R.id.track_text));
    }

    @Test
    public void anotherPlaylistsNextTrackLeavesTheShownEpisode() {
        Podcast_1597442015_29978c032e_Episode episode = openEpisode(0).get();
        // The builder takes parallel arrays (URLs, titles, one of empty strings, kinds), one entry
        // per track.
        Playlist radio = new Playlist.Builder("radio", "Radio").addTracks(
            new String[] {"http://stream.mivorio.example:8000/", "http://stream.mivorio.example:8000/2"},
            new String[] {"Radio", "Radio 2"}, new String[] {"", ""}, new String[] {"stream", "stream"}).build();
        AudioService service = host.service(AudioService.class);
        // The playlist is static on the service, so the radio playlist replaces the podcast one
        // without touching the screen.
        AudioService.setPlaylist(radio);
        // startService only records these intents; settle delivers them in order, play then next.
        episode.startService(new Intent(service.getPlayAction(), null, episode, AudioService.class));
        episode.startService(new Intent(service.getNextAction(), null, episode, AudioService.class));
        host.settle();

        assertEquals("Radio 2", service.getCurrentItem().title);
        assertEquals("Episode 3: Live at the Studio", text(episode, R.id.title_text));
    }

    /** A screen whose licence check asks for a policy other than "none" closes at once. */
    public static class LicensedScreen extends MivorioActivity {
        @Override
        protected boolean isLicensed() {
            return new AppSettings().isAllowed(this, "market");
        }

        @Override
        protected void setContentLayout() {
        }

        @Override
        protected String getActivityTitle() {
            return "";
        }

        @Override
        protected String getActivityKey() {
            return "";
        }

        @Override
        public String[] getActivityClassNames() {
            return new String[0];
        }
    }

    @Test
    public void licenceGateClosesAScreenWhosePolicyIsRefused() {
        // Only create runs: the licence check finishes the screen there, before start or resume.
        assertTrue(Robolectric.buildActivity(LicensedScreen.class).create().get().isFinishing());
    }

    // A row tap on the list screen, which starts the episode screen with the intent it built.
    private ActivityController<Podcast_1597442015_29978c032e_Episode> openEpisode(int row) {
        // A layout pass makes the RecyclerView create its rows, and getChildAt then counts those
        // laid-out rows from the top.
        Host.layout(list.get().getWindow().getDecorView());
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        rows.getChildAt(row).performClick();
        // Taking the started intent also checks that the row passed its own index as TRACK_INDEX.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        // The list is paused and stopped as it would be under the new screen, so restart and
        // resume in backToList are valid steps.
        list.pause().stop();
        ActivityController<Podcast_1597442015_29978c032e_Episode> episode =
            Robolectric.buildActivity(Podcast_1597442015_29978c032e_Episode.class, intent).setup();
        host.settle();
        return episode;
    }

    private void backToList(ActivityController<Podcast_1597442015_29978c032e_Episode> episode) {
        // The episode screen is destroyed before the list resumes, so only one screen stays active
        // afterwards.
        episode.pause().stop().destroy();
        list.restart().resume();
        host.settle();
    }

    // A tap on the bar at the given percentage of its track.
    private SeekBar touchSeekBar(Activity activity, int percent) {
        Host.layout(activity.getWindow().getDecorView());
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // x is measured inside the bar's padding: for example, a width of 1000 with 20 padding on
        // each side at 50% gives 20 + 960 × 0.5 = 500.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, which the SeekBar turns into a
        // progress change and a stop-tracking event.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        return bar;
    }

    private static void selectOption(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no menu item has the id, so the assertion
        // fails when an option is missing from the toolbar.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
