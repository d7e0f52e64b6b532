/*
 * Robolectric tests of how the podcast list screen gets its playlist: fetching and parsing the
 * feed from a stub PodcastServer, saving it to a file in the app's files directory, reusing that
 * file while fresh, refreshing, cancelling and handling bad input. The tests observe effects from
 * outside: the server's request log counts feed fetches, the RecyclerView's adapter gives shown
 * titles and items, the PlaylistManager's STATUS preference gives its outcome, and the saved
 * file's text shows what was written. Each start and stop helper settles the Host afterwards, so
 * these reads follow the work each step set off.
 */
package com.mivorio.dev102374.app201319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.mivorio.dev102374.app201319.stubserver.PodcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The list screen loads, expands, saves and refreshes the podcast's playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoadTest {
    /**
     * Name of the saved playlist in the app files directory; tests write it directly to stage an
     * earlier save.
     */
    private static final String FILE = "Podcast_1597442015_29978c032e_playlist.json";
    /**
     * Request path of the feed on the stub server; entries of requests() are counted against it.
     */
    private static final String FEED = "podcast.mivorio.example/feed.xml";
    private static final String RSS = "application/rss+xml";
    /**
     * Milliseconds in an hour, for setting file ages.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * A one-item playlist in the saved format; when it is used instead of the feed, the first
     * title reads Saved episode.
     */
    private static final String SAVED = "{\"id\":\"Podcast_1597442015_29978c032e/podcast_playlist_0\",\"items\":"
        + "[{\"uri\":\"http://podcast.mivorio.example/episodes/episode1.mp3\",\"title\":\"Saved episode\"}]}";

    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;
    private PodcastServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = host.startServer();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    // The file the first start saved is loaded by the next one, and the feed is not fetched.
    @Test
    public void laterStartLoadsTheSavedPlaylistWithoutFetchingTheFeed() {
        // The first start fetches the feed and saves it; that screen is destroyed before the
        // second start, so the second load is its own.
        List<String> shown = titles(stop(start()));

        Podcast_1597442015_29978c032e later = start().get();

        assertEquals(1, feedFetches());
        assertEquals(shown, titles(later));
        assertEquals("Episode 3: Live at the Studio", shown.get(0));
    }

    // Options > Refresh expands again with the progress view up until the new episodes arrive.
    @Test
    public void refreshShowsProgressUntilTheFeedsNewEpisodesArrive() throws Exception {
        Podcast_1597442015_29978c032e activity = start().get();
        // The next feed response adds Episode 4, so a fetch after this point shows in the titles.
        server.setResponse(FEED, 200, RSS, feedWithNewEpisode());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));

        // Choosing refresh stores listIndex at once and puts a progress action view on the item
        // before any settling.
        activity.onOptionsItemSelected(refreshItem(activity));
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
        assertNotNull(MenuItemCompat.getActionView(refreshItem(activity)));
        host.settle();

        // After settling the action view is gone and the list holds the feed's three episodes plus
        // the new one, which comes first.
        assertNull(MenuItemCompat.getActionView(refreshItem(activity)));
        assertEquals(4, titles(activity).size());
        assertEquals("Episode 4: Brand New", titles(activity).get(0));
        assertTrue(savedFile().contains("Episode 4: Brand New"));
    }

    @Test
    public void savedFileIsUsedForADayThenTheFeedIsExpandedAgain() throws Exception {
        long now = System.currentTimeMillis();
        // Written 24 h minus a minute ago the file is still used; 24 h plus a minute ago it is
        // stale and the feed is fetched.
        assertStartFetchesFeed(SAVED, now - 24 * HOUR + 60000, false);
        assertStartFetchesFeed(SAVED, now - 24 * HOUR - 60000, true);
        // Written "in the future": the clock was set back, so its age is unknown.
        assertStartFetchesFeed(SAVED, now + HOUR, true);
        // Content that is no playlist leads to a fetch even when the file is fresh.
        assertStartFetchesFeed("not a playlist", now, true);
    }

    // The player asks for the saved file with no screen open; a file that is no playlist must not
    // leave the manager busy, or the next start would load nothing.
    @Test
    public void aLoadOfAFileThatIsNoPlaylistEndsInAnError() throws Exception {
        Files.write(app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        // The load intent goes straight to the manager service while no activity is open.
        app.startService(Podcast_1597442015_29978c032e_PlaylistManager.createLoadIntent(app, FILE));
        host.settle();
        assertEquals("ERROR_LOADING", status());

        // A later start still ends with the feed's episodes, so the failed load did not block it.
        assertEquals("Episode 3: Live at the Studio", titles(start().get()).get(0));
    }

    @Test
    public void withoutANetworkTheBundledPlaylistShowsAtOnceWithNoRefresh() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A disconnected Wi-Fi network makes the playlist not expandable; a null active network is
        // then set for the start below.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Playlist.isExpandable(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Podcast_1597442015_29978c032e activity =
            Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup().get();
        // Titles are checked before settling, so the bundled playlist is in place as soon as setup
        // returns.
        assertEquals(Arrays.asList("Welcome to the Mivorio Podcast", "Episode 1: Welcome", "Mivorio Radio (live)"),
            titles(activity));
        host.settle();

        // No refresh option, and the stub server saw no request at all.
        assertNull(refreshItem(activity));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aFeedThatCannotBeFetchedOrParsedStopsTheProgressAndKeepsTheList() throws Exception {
        Podcast_1597442015_29978c032e activity = start().get();
        List<String> shown = titles(activity);
        String saved = savedFile();
        byte[] notFound = "Not found".getBytes(StandardCharsets.UTF_8);
        // Cut off after a whole episode: that episode must not slip through.
        byte[] cutOff = ("<rss><channel><item><title>Half</title><enclosure url=\"http://podcast.mivorio.example/h.mp3\"/>"
            + "</item><item><title>Bro").getBytes(StandardCharsets.UTF_8);
        // Well-formed, but no feed.
        byte[] page = "<html><body><p>Down for maintenance</p></body></html>".getBytes(StandardCharsets.UTF_8);

        for (byte[] body : Arrays.asList(notFound, cutOff, page)) {
            // The identity check gives the 404 status only to the notFound body; the other two
            // arrive with 200.
            server.setResponse(FEED, body == notFound ? 404 : 200, RSS, body);
            activity.onOptionsItemSelected(refreshItem(activity));
            host.settle();

            // Each failure drops the progress view, keeps the shown titles and the saved file
            // unchanged, and records ERROR_EXPANDING.
            assertNull(MenuItemCompat.getActionView(refreshItem(activity)));
            assertEquals(shown, titles(activity));
            assertEquals("ERROR_EXPANDING", status());
            assertEquals(saved, savedFile());
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        Podcast_1597442015_29978c032e activity = start().get();
        List<String> shown = titles(activity);
        server.setResponse(FEED, 200, RSS, feedWithNewEpisode());
        // Feed requests are held on this latch until it is counted down below.
        CountDownLatch slowFeed = server.hold(FEED);

        activity.onOptionsItemSelected(refreshItem(activity));
        // Polls in 50 ms steps, at most 200 times (10 s), until the refresh's fetch, the second
        // after the start's, reaches the server.
        for (int i = 0; i < 200 && feedFetches() < 2; i++) {
            host.settle(50);
        }
        // The cancel is a service intent whose action is the manager's prefix plus action.CANCEL.
        activity.startService(new Intent(Podcast_1597442015_29978c032e_PlaylistManager.actionPrefix() + "action.CANCEL",
            null, activity, Podcast_1597442015_29978c032e_PlaylistManager.class));
        // The cancel is taken while the expand still waits for the feed.
        assertFalse(host.settle(100));
        // Releasing the latch lets the held request finish; its Episode 4 must not reach the list
        // or the file.
        slowFeed.countDown();
        host.settle();

        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(shown, titles(activity));
        assertFalse(savedFile().contains("Episode 4"));
    }

    // The manager's status lives in SharedPreferences: a screen that starts while it says EXPANDING
    // starts no load of its own and shows the progress of the running one.
    @Test
    public void aStoredExpandingStatusStartsNoLoadAndShowsTheProgress() {
        // STATUS is written into the manager's preferences before any screen starts.
        app.getSharedPreferences("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager",
            Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();

        Podcast_1597442015_29978c032e activity = start().get();

        assertTrue(server.requests().isEmpty());
        assertNotNull(MenuItemCompat.getActionView(refreshItem(activity)));
    }

    @Test
    public void eachFeedItemWithAnEnclosureBecomesAnEpisode() {
        String episodes = "http://podcast.mivorio.example/episodes/";
        // Three items with enclosures and one text post; A has both author tags, B only a plain
        // author, C an unreadable duration.
        server.setResponse(FEED, 200, RSS, ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Chan</title><image><title>Logo</title></image>"
            + "<item><title>A</title><description>About A</description><pubDate>Mon, 03 Jun 2024 08:00:00 GMT</pubDate>"
            + "<author>a@x (Plain)</author><itunes:author>Itunes</itunes:author><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"" + episodes + "a.mp3\"/></item>"
            + "<item><title>Text post</title></item>"
            + "<item><title>B</title><author>Plain</author><itunes:duration>45:10</itunes:duration>"
            + "<enclosure url=\"" + episodes + "b.mp3\"/></item>"
            + "<item><title>C</title><itunes:duration>soon</itunes:duration><enclosure url=\"" + episodes + "c.mp3\"/></item>"
            + "</channel></rss>").getBytes(StandardCharsets.UTF_8));

        Podcast_1597442015_29978c032e activity = start().get();

        // The text post is dropped because it has no enclosure.
        assertEquals(Arrays.asList("A", "B", "C"), titles(activity));
        AudioItem a = item(activity, 0);
        // For A, itunes:author wins over author, the channel title Chan is used rather than the
        // image's Logo, and 1:02:03 becomes 3600 + 120 + 3 = 3723 s.
        assertEquals(Arrays.asList(episodes + "a.mp3", "About A", "Mon, 03 Jun 2024 08:00:00 GMT", "Itunes", "Chan", 3723,
            AudioItem.Type.REMOTE), Arrays.asList(a.uri, a.description, a.pubDate, a.author, a.channel, a.duration, a.type));
        // B keeps its plain author, and 45:10 becomes 45 * 60 + 10 = 2710 s.
        assertEquals("Plain", item(activity, 1).author);
        assertEquals(2710, item(activity, 1).duration);
        // C's duration "soon" cannot be read and becomes 0.
        assertEquals(0, item(activity, 2).duration);
    }

    @Test
    public void aPlaylistReadsBackFromItsFileAsItWasSaved() throws Exception {
        // Builds the bundled playlist from the same resource path that SAVED's id names.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.resourcePath = "Podcast_1597442015_29978c032e/podcast_playlist_0";
        Playlist bundled = builder.loadFromResources(app).build();

        // Saved through one Loader and read back through a fresh one, so nothing carries over in
        // memory.
        new Playlist.Loader(bundled).save(app, "copy.json");
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, "copy.json");
        Playlist copy = new Playlist(loader, app);

        // loadedAt is taken from the saved file's modification time.
        assertEquals(app.getFileStreamPath("copy.json").lastModified(), loader.loadedAt);
        assertEquals(Arrays.asList(bundled.id, bundled.title, bundled.author, bundled.description, bundled.link, bundled.folder),
            Arrays.asList(copy.id, copy.title, copy.author, copy.description, copy.link, copy.folder));
        assertEquals(3, copy.size());
        for (int i = 0; i < bundled.size(); i++) {
            AudioItem b = bundled.get(i);
            AudioItem c = copy.get(i);
            assertEquals(Arrays.asList(b.uri, b.title, b.description, b.pubDate, b.author, b.channel, b.year, b.duration, b.type),
                Arrays.asList(c.uri, c.title, c.description, c.pubDate, c.author, c.channel, c.year, c.duration, c.type));
        }
        // The live stream has no date or year: they stay absent rather than turning into text.
        assertNull(copy.get(2).pubDate);
    }

    /**
     * Stages FILE with the given content and modification time, runs one start and stop, and
     * checks whether exactly one feed fetch happened and which playlist was shown.
     */
    private void assertStartFetchesFeed(String content, long writtenAt, boolean fetches) throws Exception {
        File file = app.getFileStreamPath(FILE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // The file's age is measured from this time, so the call has to succeed for the check to
        // mean anything.
        assertTrue(file.setLastModified(writtenAt));
        int before = feedFetches();

        List<String> shown = titles(stop(start()));

        assertEquals(fetches ? before + 1 : before, feedFetches());
        // A fetched feed shows Episode 3 first; a used file shows its one Saved episode.
        assertEquals(fetches ? "Episode 3: Live at the Studio" : "Saved episode", shown.get(0));
    }

    private ActivityController<Podcast_1597442015_29978c032e> start() {
        ActivityController<Podcast_1597442015_29978c032e> controller =
            Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup();
        host.settle();
        return controller;
    }

    /**
     * Runs the rest of the lifecycle through destroy and settles, returning the activity so its
     * shown titles can still be read.
     */
    private Podcast_1597442015_29978c032e stop(ActivityController<Podcast_1597442015_29978c032e> controller) {
        controller.pause().stop().destroy();
        host.settle();
        return controller.get();
    }

    private static MenuItem refreshItem(Podcast_1597442015_29978c032e activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    private static AudioItem item(Podcast_1597442015_29978c032e activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter is an EpisodeAdapter whose items are AudioItem objects.
        return (AudioItem) ((EpisodeAdapter) list.getAdapter()).getItem(position);
    }

    private static List<String> titles(Podcast_1597442015_29978c032e activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // A screen with no adapter yet gives an empty list rather than failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            titles.add(item(activity, i).title);
        }
        return titles;
    }

    private int feedFetches() {
        // Counts the requests whose path is the feed; other requests are ignored.
        return Collections.frequency(server.requests(), FEED);
    }

    private String status() {
        return app.getSharedPreferences("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager",
            Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private String savedFile() throws Exception {
        return new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] feedWithNewEpisode() throws Exception {
        // Reads the stub server's feed file under the basedir property, or under the working
        // directory when it is unset.
        String feed = new String(Files.readAllBytes(new File(System.getProperty("basedir", "."),
            "stubs/server/files/" + FEED).toPath()), StandardCharsets.UTF_8);
        // Inserting right after the language element puts Episode 4 ahead of the existing items.
        return feed.replace("<language>en</language>", "<language>en</language><item><title>Episode 4: Brand New</title>"
            + "<enclosure url=\"http://podcast.mivorio.example/episodes/episode4.mp3\"/></item>")
            .getBytes(StandardCharsets.UTF_8);
    }
}
