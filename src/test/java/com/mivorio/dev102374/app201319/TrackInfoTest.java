package com.mivorio.dev102374.app201319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivorio.dev102374.app201319.stubserver.PodcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

/** Track info, from the row's context menu (command group 6). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    // Rows of the bundled playlist the list shows with no network.
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;
    private static final String EPISODE1 = "http://podcast.mivorio.example/episodes/episode1.mp3";
    private static final String PAGE = "stream.mivorio.example/7.html";

    private Host host;
    private PodcastServer server;
    private Podcast_1597442015_29978c032e activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = host.startServer();
        Host.goOffline();
        activity = Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup().get();
        host.settle();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    @Test
    public void liveStreamShowsItsServerStatistics() {
        selectTrackInfo(STREAM);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertProgressRemoved();
        assertTrue(info.isShowing());
        assertEquals("Mivorio Radio (live)\n\nArtist - Live Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (30 unique)\nPeak listeners: 40\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps", row(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        assertEquals("The live stream.", row(info, R.id.description_heading, R.id.description_line, R.id.description_text));
    }

    @Test
    public void infoRowsShowWhatTheFileHas() throws Exception {
        // The asset is read through a descriptor into the resource package: its offset names it.
        AssetFileDescriptor intro = activity.getAssets().openFd("Podcast_1597442015_29978c032e/intro.mp3");
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        DataSource asset = DataSource.toDataSource("package@" + intro.getStartOffset());
        intro.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Show");
        // No year tag: the year is taken from the date.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");

        Dialog info = showTrackInfo(ASSET);
        assertEquals("Welcome to the Mivorio Podcast", text(info, R.id.title_text));
        assertEquals("Host", row(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertEquals("Show", row(info, R.id.album_heading, R.id.album_line, R.id.album_text));
        assertEquals("2008", row(info, R.id.year_heading, R.id.year_line, R.id.year_text));
        assertNull(row(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        assertEquals("A one-second hello that ships with the app.",
            row(info, R.id.description_heading, R.id.description_line, R.id.description_text));

        // A file with fewer details hides the rows it does not have.
        info = showTrackInfo(REMOTE);
        assertEquals("Episode 1: Welcome", text(info, R.id.title_text));
        assertEquals("Mivorio", row(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertNull(row(info, R.id.album_heading, R.id.album_line, R.id.album_text));
        assertNull(row(info, R.id.year_heading, R.id.year_line, R.id.year_text));
    }

    @Test
    public void failedFetchesShowTheErrorAndABadStreamPageIsNotFetchedAgain() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE1), new IllegalArgumentException());
        showTrackInfo(REMOTE);
        assertProgressRemoved();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());

        // A server that cannot be reached may be back later: the next request fetches again.
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket proxy = brokenProxy()) {
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            showTrackInfo(STREAM);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(2, ShadowToast.shownToastCount());

        server.setResponse(PAGE, 500, "text/html", new byte[0]);
        showTrackInfo(STREAM);
        assertEquals(1, server.requests().size());
        assertProgressRemoved();
        assertEquals(3, ShadowToast.shownToastCount());

        // The page that failed is remembered: title and description are shown without a fetch.
        Dialog info = showTrackInfo(STREAM);
        assertEquals(1, server.requests().size());
        assertEquals("Mivorio Radio (live)", text(info, R.id.title_text));
        assertNull(row(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        assertEquals("The live stream.", row(info, R.id.description_heading, R.id.description_line, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The fetch waits behind this, so it is still pending when the dialog is cancelled.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        selectTrackInfo(STREAM);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        host.settle();

        assertFalse(progress.isShowing());
        assertProgressRemoved();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(server.requests().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void statisticsPageIsParsed() {
        TrackInfo info = ShoutcastInfoTask.parse(
            "<HTML><BODY>5,0,9,50,7,64,Rock &amp; Roll, Part 2</BODY></HTML>");
        assertEquals(5, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Rock & Roll, Part 2", info.getSongTitle());

        assertNull(ShoutcastInfoTask.parse("<html><body>5,1,9,50,7,64</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>5,1,nine,50,7,64,Song</body></html>"));
        assertNull(ShoutcastInfoTask.parse("5,1,9,50,7,64,Song"));
    }

    // A long press on the row, and its context menu's Track info.
    private void selectTrackInfo(int row) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        Host.layout(rows);
        assertTrue(rows.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if ("Track info".equals(entries.getItem(i).toString())) {
                shadowOf(menu.getListView()).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no Track info in the row's menu");
    }

    // Selects the command and lets the fetch end; returns the dialog shown last.
    private Dialog showTrackInfo(int row) {
        // Robolectric's showDialog prepares a dialog only when it creates it, where Android
        // prepares it on every showing: a new info dialog stands in for that.
        activity.removeDialog(2);
        selectTrackInfo(row);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // The text of a row whose heading, rule and text all show; null when all three are hidden.
    private static String row(Dialog dialog, int heading, int line, int text) {
        int shown = 0;
        for (int id : new int[] {heading, line, text}) {
            shown += dialog.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        if (shown == 0) {
            return null;
        }
        assertEquals("a row shows in part", 3, shown);
        return text(dialog, text);
    }

    // Robolectric's removeDialog only forgets the dialog, where Android also dismisses it.
    private void assertProgressRemoved() {
        assertNull(shadowOf(activity).getDialogById(3));
    }

    // A proxy on 127.0.0.1 that closes each connection it takes: the fetch ends in an IOException.
    // (A proxy that refuses connections would make HttpURLConnection try the host directly.)
    private static ServerSocket brokenProxy() throws IOException {
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    proxy.accept().close();
                }
            } catch (IOException e) {
                // Closed by the test.
            }
        });
        thread.setDaemon(true);
        thread.start();
        return proxy;
    }
}
