/*
 * Robolectric tests that drive the podcast list screen and its episode screen through button
 * clicks, row long-press menus and options items, then check the AudioService fields, row status
 * text, toasts and saved preferences. Each test gets a started Host server and its AudioService in
 * setUp, and the server is stopped in tearDown. Every private helper that acts calls host.settle
 * before returning, so the assertion that follows sees the state the action led to. Timing tests
 * advance the main looper clock with idle, and their second counts rely on each episode lasting 60
 * s.
 */
package com.mivorio.dev102374.app201319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivorio.dev102374.app201319.AudioService.PlaybackState;
import com.mivorio.dev102374.app201319.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback from the list screen, go to current track and repeat mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    // The feed's episodes in list order; each plays for 60 s (Host).
    private static final String EPISODE_3 = "Episode 3: Live at the Studio";
    /**
     * EPISODE_3 is row 0 and EPISODE_2 is row 1, so stepping back from row 1 lands on EPISODE_3.
     */
    private static final String EPISODE_2 = "Episode 2: Field Recordings";
    /**
     * Data source URIs of those two episodes; the error test registers failures for exactly these
     * in ShadowMediaPlayer.
     */
    private static final String EPISODE_2_URL = "http://podcast.mivorio.example/episodes/episode2.mp3";
    private static final String EPISODE_3_URL = "http://podcast.mivorio.example/episodes/episode3.mp3";

    private Host host;
    /**
     * Tests read this instance's state and currentTrackIndex fields directly after each settled
     * action.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.startServer();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    @Test
    public void buttonsAndRowMenuDrivePlaybackAndTheRowsFollow() {
        Podcast_1597442015_29978c032e list = startList();

        // Buttons first: play starts index 0, next moves to 1 and resets row 0 to Stopped, and
        // prev from the paused track restarts index 0 as Playing.
        click(list, R.id.play);
        assertPlaying(0);
        assertEquals("Streaming", rowStatus(list, 0));
        click(list, R.id.next);
        assertPlaying(1);
        assertEquals("Stopped", rowStatus(list, 0));
        assertEquals("Streaming", rowStatus(list, 1));
        click(list, R.id.pause);
        assertEquals(PlaybackState.Paused, service.state);
        assertEquals("Paused", rowStatus(list, 1));
        click(list, R.id.prev);
        assertPlaying(0);
        click(list, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.state);
        assertEquals("Stopped", rowStatus(list, 0));

        // Then the third row's long-press menu: Stream plays index 2, and after 5 s of play Rewind
        // brings the position back under 1000 ms.
        choose(list, 2, "Stream");
        assertPlaying(2);
        idle(5);
        choose(list, 2, "Rewind");
        assertTrue(service.getCurrentPosition() < 1000);
        choose(list, 2, "Pause");
        assertEquals("Paused", rowStatus(list, 2));
        choose(list, 2, "Stop");
        assertEquals(PlaybackState.Stopped, service.state);
        assertEquals("Stopped", rowStatus(list, 2));
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisodeFromBothScreens() {
        Podcast_1597442015_29978c032e list = startList();
        click(list, R.id.play);

        // With episode 0 playing, the option starts the episode screen with TRACK_INDEX 0 in its
        // intent.
        list.onOptionsItemSelected(option(list, R.id.goto_current_track));
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1597442015_29978c032e_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));

        // From the screen opened on row 2, the same option switches that screen to the playing
        // episode, EPISODE_3 at index 0.
        Podcast_1597442015_29978c032e_Episode episode = openEpisode(list, 2);
        episode.onOptionsItemSelected(option(episode, R.id.goto_current_track));
        assertEquals(EPISODE_3, text(episode, R.id.title_text));
    }

    @Test
    public void repeatModeFromTheOptionsAndTheButton() {
        Podcast_1597442015_29978c032e list = startList();
        Playlist playlist = service.getPlaylist();

        // Choosing the option stores the mode in preferences and shows no toast, unlike the
        // indicator button below.
        list.onOptionsItemSelected(option(list, R.id.repeat_mode_all));
        assertEquals(RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("ALL_TRACKS", savedRepeatMode(list));
        assertNull(ShadowToast.getLatestToast());

        // The button moves on from the current mode: all, off, one track, all.
        click(list, R.id.indicator_repeat);
        assertEquals(RepeatMode.OFF, playlist.repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(list, R.id.indicator_repeat);
        assertEquals(RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("ONE_TRACK", savedRepeatMode(list));
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        click(list, R.id.indicator_repeat);
        assertEquals(RepeatMode.ALL_TRACKS, playlist.repeatMode);

        list.onOptionsItemSelected(option(list, R.id.repeat_mode_off));
        assertEquals(RepeatMode.OFF, playlist.repeatMode);
        assertEquals("OFF", savedRepeatMode(list));
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSaysAndTheEpisodeScreenFollows() {
        Podcast_1597442015_29978c032e list = startList();
        Podcast_1597442015_29978c032e_Episode episode = openEpisode(list, 0);
        click(list, R.id.play);
        // 5 s into episode 0, the open episode screen's clock reads 0:05.
        idle(5);
        assertEquals("0:05", text(episode, R.id.time_current));

        // 56 s more makes 61 s, past the 60 s end of episode 0, so playback moves on to index 1
        // and the episode screen's title follows it.
        idle(56);
        assertPlaying(1);
        assertEquals(EPISODE_2, text(episode, R.id.title_text));
        // Next jumps to the last episode, index 2; with no repeat mode chosen, its end 61 s later
        // stops playback and leaves the index at 2.
        click(list, R.id.next);
        idle(61);
        assertEquals(PlaybackState.Stopped, service.state);
        assertEquals(2, service.currentTrackIndex);

        // Play from the stopped index 2 under ALL_TRACKS reaches index 0 after 61 s, so the end
        // wrapped round; under ONE_TRACK another 61 s keeps index 0.
        list.onOptionsItemSelected(option(list, R.id.repeat_mode_all));
        click(list, R.id.play);
        idle(61);
        assertPlaying(0);
        list.onOptionsItemSelected(option(list, R.id.repeat_mode_single));
        idle(61);
        assertPlaying(0);
    }

    @Test
    public void prevAndNextOnlyMoveTheCursorWhileTheServicePlaysAnotherPlaylist() {
        // A one-track playlist the service plays before the list screen exists.
        Playlist radio = new Playlist.Builder("radio", "Radio").addTracks(new String[] {"http://stream.mivorio.example:8000/"},
            new String[] {"Radio"}, new String[] {""}, new String[] {"stream"}).build();
        AudioService.setPlaylist(radio);
        Context app = RuntimeEnvironment.getApplication();
        // The service is started with its own play action, so it plays radio, not the list's feed.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class));
        host.settle();

        // The feed is still loading: no playlist yet.
        Podcast_1597442015_29978c032e list = Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup().get();
        // The list is built without settling, so next finds no playlist and only shows a toast;
        // click's settle runs afterwards.
        click(list, R.id.next);
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());

        // Three nexts and a prev must leave the list's cursor on index 1, as the play below shows,
        // while the service keeps radio at index 0 and goto finds no episode of this list playing.
        click(list, R.id.next);
        click(list, R.id.next);
        click(list, R.id.next);
        click(list, R.id.prev);
        assertSame(radio, service.getPlaylist());
        assertPlaying(0);
        list.onOptionsItemSelected(option(list, R.id.goto_current_track));
        assertEquals("No episode is playing.", ShadowToast.getTextOfLatestToast());

        // Play starts the list's track at its cursor.
        click(list, R.id.play);
        assertPlaying(1);
        assertEquals(EPISODE_2, service.getCurrentItem().title);
    }

    @Test
    public void gotoCurrentTrackWithNoneShowsAToastAndIsHidden() {
        Podcast_1597442015_29978c032e list = startList();
        // Nothing plays, so the option is hidden, yet calling it directly still answers with a
        // toast.
        assertFalse(option(list, R.id.goto_current_track).isVisible());
        list.onOptionsItemSelected(option(list, R.id.goto_current_track));
        assertEquals("No episode is playing.", ShadowToast.getTextOfLatestToast());

        Podcast_1597442015_29978c032e_Episode episode = openEpisode(list, 1);
        // Cleared so the next assertion sees the episode screen's toast rather than the list's
        // earlier one.
        ShadowToast.reset();
        episode.onOptionsItemSelected(option(episode, R.id.goto_current_track));
        assertEquals("No episode is playing.", ShadowToast.getTextOfLatestToast());

        click(list, R.id.play);
        // Visibility is read from a rebuilt menu: invalidating and running the main looper makes
        // the shadow's menu reflect that play has begun.
        list.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(option(list, R.id.goto_current_track).isVisible());
    }

    @Test
    public void aListOpenedAgainTakesTheServicesCopyOfItsPlaylist() {
        // Offline, the list shows the bundled playlist (an asset, an episode, a live stream) and
        // hands it to the service as it connects.
        Host.goOffline();
        ActivityController<Podcast_1597442015_29978c032e> first =
            Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup();
        host.settle();
        // The bundled playlist reached the service: its first URI is the asset name intro.mp3.
        assertEquals("intro.mp3", service.getPlaylist().getUri(0));
        choose(first.get(), 0, "Play");
        assertPlaying(0);
        // This row reads Playing, where a feed episode started by Stream reads Streaming.
        assertEquals("Playing", rowStatus(first.get(), 0));
        choose(first.get(), 2, "Play");
        assertPlaying(2);
        // Destroying the first screen leaves the service playing index 2 of the bundled playlist.
        first.pause().stop().destroy();

        // The new screen's rows follow the service's playlist, so row 2 still offers the controls
        // of a playing track and row 0 only Play.
        Podcast_1597442015_29978c032e list = startList();
        idle(5);
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Track info", "Share"), rowMenu(list, 2));
        assertEquals(Arrays.asList("Play", "Track info", "Share"), rowMenu(list, 0));
        choose(list, 2, "Pause");
        assertEquals(Arrays.asList("Play", "Stop", "Rewind", "Track info", "Share"), rowMenu(list, 2));
    }

    @Test
    public void theRowMenuOffersWhatTheRowsStateAllows() {
        Podcast_1597442015_29978c032e list = startList();
        // Menu of a row that is not the current track.
        List<String> idle = Arrays.asList("Download and play", "Download", "Stream", "Track info", "Share");
        assertEquals(idle, rowMenu(list, 0));

        click(list, R.id.play);
        idle(5);
        // The playing row drops Download and play and Stream and gains Pause, Stop and Rewind.
        assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Track info", "Share"), rowMenu(list, 0));
        assertEquals(idle, rowMenu(list, 1));
        click(list, R.id.pause);
        // Once paused, the row offers the starting entries again but keeps Stop and Rewind.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Stop", "Rewind", "Track info", "Share"), rowMenu(list, 0));
    }

    @Test
    public void anItemThatCannotBePlayedEndsInAnErrorTheScreensShow() {
        // Episode 2 fails as its data source is set; episode 3 lasts 60000 ms, prepares with no
        // delay and raises MEDIA_ERROR_UNKNOWN at 2000 ms.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_2_URL), new IOException("unreadable"));
        ShadowMediaPlayer.MediaInfo breaksOff = new ShadowMediaPlayer.MediaInfo(60000, 0);
        breaksOff.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_3_URL), breaksOff);
        Podcast_1597442015_29978c032e list = startList();
        Podcast_1597442015_29978c032e_Episode episode = openEpisode(list, 1);

        // Streaming row 1 fails at once: the service is stopped and both screens report the error.
        choose(list, 1, "Stream");
        assertEquals(PlaybackState.Stopped, service.state);
        assertEquals("Unable to play " + EPISODE_2, text(list, R.id.track_title));
        assertEquals("Error", text(episode, R.id.status_text));

        // Prev goes to row 0, episode 3, which plays until its error at 2 s; idle(3) runs past
        // that point.
        click(list, R.id.prev);
        assertPlaying(0);
        idle(3);
        assertEquals(PlaybackState.Stopped, service.state);
        assertEquals("Unable to play " + EPISODE_3, text(list, R.id.track_title));
    }

    /**
     * Builds the list screen through its setup lifecycle and settles before handing it back.
     */
    private Podcast_1597442015_29978c032e startList() {
        Podcast_1597442015_29978c032e list = Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup().get();
        host.settle();
        return list;
    }

    // Taps the row and opens the episode screen it starts.
    private Podcast_1597442015_29978c032e_Episode openEpisode(Podcast_1597442015_29978c032e list, int position) {
        // The row's click starts the episode screen; its intent is taken from the list's shadow
        // and that screen is built with it.
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast_1597442015_29978c032e_Episode episode =
            Robolectric.buildActivity(Podcast_1597442015_29978c032e_Episode.class, intent).setup().get();
        host.settle();
        return episode;
    }

    private void click(Podcast_1597442015_29978c032e list, int buttonId) {
        list.findViewById(buttonId).performClick();
        host.settle();
    }

    /**
     * Advances the main looper clock by the given span, running callbacks due within it, then
     * settles.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    /**
     * Checks state and index together, since a stopped service keeps its last index.
     */
    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, service.state);
        assertEquals(index, service.currentTrackIndex);
    }

    /**
     * Looks the item up in the menu the activity's shadow recorded, so the options menu must have
     * been created.
     */
    private static MenuItem option(Activity activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the REPEAT_MODE string the repeat options store; null if none was stored.
     */
    private static String savedRepeatMode(Activity activity) {
        return activity.getSharedPreferences("com.mivorio.dev102374.app201319.SoundBoardActivity", Context.MODE_PRIVATE)
            .getString("REPEAT_MODE", null);
    }

    // The row's view after a layout pass, so it shows the adapter's latest data.
    private static View row(Podcast_1597442015_29978c032e list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Laying out creates and binds the holder; without a pass findViewHolderForAdapterPosition
        // can return null.
        Host.layout(recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowStatus(Podcast_1597442015_29978c032e list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.episode_status)).getText().toString();
    }

    // A long press on the row opens its context menu as a dialog.
    private static AlertDialog longPress(Podcast_1597442015_29978c032e list, int position) {
        // The long click must be consumed, else the latest dialog could be an older one.
        assertTrue(row(list, position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> rowMenu(Podcast_1597442015_29978c032e list, int position) {
        // Entry titles are read from the dialog's list adapter in shown order.
        ListAdapter entries = longPress(list, position).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        return titles;
    }

    private void choose(Podcast_1597442015_29978c032e list, int position, String entry) {
        // rowMenu leaves its dialog open, so the latest dialog is that same menu and the index
        // found applies to it.
        int index = rowMenu(list, position).indexOf(entry);
        assertTrue(entry + " is offered", index >= 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking through the ListView's shadow runs the dialog's item listener as a tap would.
        shadowOf(menu.getListView()).performItemClick(index);
        host.settle();
    }
}
