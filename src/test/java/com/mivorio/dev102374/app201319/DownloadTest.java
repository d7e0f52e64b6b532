/*
 * Drives a download from start to finish against a stub PodcastServer and checks what the user and
 * the app see at each step: the list screen Podcast_1597442015_29978c032e, its episode screen, the
 * AudioCacheService and its AudioCacheSaver. Each test gets a new Host, and so a new server and
 * new services. The tests call host.settle to run the app's pending work. The latches from
 * server.hold and holdBody keep an answer back, or stop it partway through its body, so a download
 * can be caught while it runs. Through the helpers at the end, the tests read row texts,
 * context-menu groups, option visibility, the download notification and the cached file.
 */
package com.mivorio.dev102374.app201319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev102374.app201319.CacheItem.CacheState;
import com.mivorio.dev102374.app201319.stubserver.PodcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Downloads into the audio cache, through the list's row menu and the episode screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    // Row 0 of the list: the feed's newest episode.
    private static final String EPISODE = "http://podcast.mivorio.example/episodes/episode3.mp3";
    /**
     * The key the stub server files its answers under: the episode's URL without its scheme.
     */
    private static final String EPISODE_PATH = "podcast.mivorio.example/episodes/episode3.mp3";
    // The list's context menu groups.
    private static final int SHARE = 4, TRACK_INFO = 6, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, STREAM = 14, PLAY = 15, DELETE = 19;

    private Host host;
    private PodcastServer server;
    private ActivityController<Podcast_1597442015_29978c032e> listController;
    private Podcast_1597442015_29978c032e list;

    @Before
    public void setUp() throws Exception {
        // Robolectric's default is "removed"; the device's storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new Host per test, so each test has a fresh server; tearDown stops it.
        host = new Host();
        server = host.startServer();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    @Test
    public void downloadFromTheListCachesTheEpisodeAndPlaysTheFile() {
        startList();
        // Before a download, the row offers download-and-play, download, stream, info and share.
        // Once the file is there (the check below), play and delete take the place of the three
        // fetching entries.
        assertEquals(Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD, STREAM, TRACK_INFO, SHARE), rowMenu(0));
        chooseInRowMenu(0, DOWNLOAD);
        host.settle();

        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(EPISODE));
        // The file lands in the cache's current folder, and its size is that of the stub server's
        // answer for this episode.
        assertEquals(new File(cache.getCurrentPath()), file.getParentFile());
        assertEquals(1152, file.length());
        assertTrue(cache.isDownloaded(EPISODE));
        assertEquals("Downloaded", rowStatus(0));
        assertEquals(Arrays.asList(PLAY, DELETE, TRACK_INFO, SHARE), rowMenu(0));

        chooseInRowMenu(0, PLAY);
        host.settle();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        // A downloaded episode plays from its file, not as a stream.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void episodeScreenFollowsTheProgressAndCancelStopsTheDownload() {
        startList();
        // A body of 200 KiB (204800 bytes). hold keeps back the whole answer until answer is
        // counted down, and holdBody stops it after 100 KiB until rest is counted down, so the
        // test sees the download first connecting and then midway.
        server.setResponse(EPISODE_PATH, 200, "audio/mpeg", new byte[200 * 1024]);
        CountDownLatch answer = server.hold(EPISODE_PATH);
        CountDownLatch rest = server.holdBody(EPISODE_PATH, 100 * 1024);
        Podcast_1597442015_29978c032e_Episode episode = openEpisode(0);
        chooseOption(episode, R.id.download);
        // The status shows a bare "Downloading" while no byte has arrived, and "Downloading x of
        // y" once bytes arrive.
        runUntil(() -> statusText(episode).equals("Downloading"));
        answer.countDown();
        runUntil(() -> statusText(episode).startsWith("Downloading "));

        // The bytes of the last PROGRESS so far, which its timing decides.
        Notification notification = downloadNotification();
        int bytes = notification.extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue(bytes > 0);
        // The notification counts in bytes. The screen shows 204800 bytes as "205 kB" and gives
        // its bar a maximum of 204800 / 1024 = 200, in kilobytes.
        assertEquals(200 * 1024, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(statusText(episode).endsWith(" of 205 kB"));
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(200, bar.getMax());
        // The bar's progress is the notification's byte count in kilobytes, rounded down.
        assertEquals(bytes / 1024, bar.getProgress());
        assertFalse(option(episode, R.id.download).isVisible());

        chooseOption(episode, R.id.cancel_download);
        // settle(0) lets the cancel take effect before rest is released, so the rest of the body
        // reaches a download that is already cancelled. After that, the partial file and the
        // notification are gone.
        host.settle(0);
        rest.countDown();
        host.settle();
        assertEquals("Cancelled", statusText(episode));
        assertEquals(View.GONE, bar.getVisibility());
        assertNull(downloadNotification());
        assertFalse(new File(host.service(AudioCacheService.class).getFilePath(EPISODE)).exists());
        assertTrue(option(episode, R.id.download).isVisible());
        assertFalse(option(episode, R.id.cancel_download).isVisible());

        // A failed download leaves the downloader's message in the status.
        server.setResponse(EPISODE_PATH, 404, "text/plain", "Not found".getBytes());
        chooseOption(episode, R.id.download);
        host.settle();
        assertEquals("Error: HTTP 404 Not Found", statusText(episode));
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeWhenTheFileHasArrived() {
        startList();
        CountDownLatch answer = server.hold(EPISODE_PATH);
        Podcast_1597442015_29978c032e_Episode episode = openEpisode(0);
        // On the episode screen, download-and-play is in the context menu of the play button,
        // under the same group id as in the list.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.play).createContextMenu(menu);
        episode.onContextItemSelected(menu.findItem(DOWNLOAD_AND_PLAY));
        runUntil(() -> statusText(episode).equals("Downloading"));
        AudioService audio = host.service(AudioService.class);
        // Nothing plays while the answer is held back. Playback starts only once the whole file
        // has arrived (checked below).
        assertFalse(audio.isPlaying());

        answer.countDown();
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void deleteRemovesTheFileAndTheStatusReturnsAfterItsDelay() {
        startList();
        Podcast_1597442015_29978c032e_Episode episode = openEpisode(0);
        chooseOption(episode, R.id.download);
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(EPISODE));
        assertTrue(file.exists());
        assertEquals("Downloaded", statusText(episode));

        chooseOption(episode, R.id.delete);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(EPISODE));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Deleted", statusText(episode));
        // After a delete, the "Deleted" status clears itself after a delay; idling the main looper
        // for 4.5 s lets that delay pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", statusText(episode));
        assertTrue(option(episode, R.id.download).isVisible());
        assertFalse(option(episode, R.id.delete).isVisible());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() throws IOException {
        startList();
        server.setResponse(EPISODE_PATH, 404, "text/plain", "Not found".getBytes());
        assertDownloadFails("HTTP 404 Not Found");

        // A 200 answer is still refused when its content type is HTML.
        server.setResponse(EPISODE_PATH, 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        assertDownloadFails("Unacceptable content type text/html");

        // The socket is closed when the try block ends, which leaves a free port with nothing
        // listening on it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // With the HTTP proxy port pointed at that port, the next download's connection is
        // refused.
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        assertDownloadFails("Connection refused");
    }

    @Test
    public void cacheStateIsSavedOnStopAndLoadedOnTheNextStart() throws IOException {
        // The screen's own cache file of an older version knows of a download.
        String episode2 = "http://podcast.mivorio.example/episodes/episode2.mp3";
        AudioCacheMap screenCache = new AudioCacheMap(10, null);
        File file2 = new File(screenCache.makeFilePath(episode2));
        file2.getParentFile().mkdirs();
        assertTrue(file2.createNewFile());
        screenCache.setPath(episode2, file2.getPath());
        screenCache.setDownloaded(episode2, true);
        screenCache.setStatus(episode2, CacheState.DOWNLOADED);
        File screenFile = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast_1597442015_29978c032e_cache.dat");
        screenCache.save(screenFile);

        startList();
        // On start, the list picks up episode 2 from that file (row 1) and removes the file.
        assertEquals("Downloaded", rowStatus(1));
        assertFalse(screenFile.exists());
        // Stopping the list has the cache state written; after restartApp, which keeps the files,
        // row 1 is still downloaded and offers delete.
        listController.pause().stop();
        host.settle();

        restartApp();
        assertEquals("Downloaded", rowStatus(1));
        assertTrue(rowMenu(1).contains(DELETE));
    }

    @Test
    public void downloadEndingAfterASwitchOfCacheFileIsRecordedByTheUpdater() throws IOException {
        startList();
        CountDownLatch answer = server.hold(EPISODE_PATH);
        chooseInRowMenu(0, DOWNLOAD);
        runUntil(() -> rowStatus(0).equals("Downloading"));
        // Another screen of the app makes its own cache file current.
        host.service(AudioCacheService.class).switchFile("Other_cache.dat");
        answer.countDown();
        host.settle();

        // The finished download is still written to audio_cache.dat, the list's file, and is shown
        // there when the list starts again.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(list.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isDownloaded(EPISODE));
        listController.pause().stop().start().resume();
        host.settle();
        assertEquals("Downloaded", rowStatus(0));
    }

    @Test
    public void syncTaskClearsADownloadWhoseFileHasGone() {
        startList();
        chooseInRowMenu(0, DOWNLOAD);
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The file is removed behind the cache's back while the entry still says downloaded.
        assertTrue(new File(cache.getFilePath(EPISODE)).delete());

        // Starting the list again runs its sync, which clears the flag for the missing file, so
        // the row no longer offers delete.
        listController.pause().stop().start().resume();
        host.settle();
        assertFalse(cache.isDownloaded(EPISODE));
        assertFalse(rowMenu(0).contains(DELETE));
    }

    @Test
    public void entryStatesFollowDownloadsOfFilesThatAreThereOrGone() {
        AudioCacheService cache = startCache();
        List<String> states = new ArrayList<>();
        // Collects the status extra of every status broadcast the cache sends.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(cache).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.mivorio.dev102374.app201319.extra.STATUS"));
            }
        }, filter);
        assertTrue(cache.download(EPISODE, false));
        host.settle();
        // Many broadcasts can repeat one state; the LinkedHashSet keeps each state once, in the
        // order it was first seen.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), new ArrayList<>(new LinkedHashSet<>(states)));

        // The file is there: no second fetch, and no download notification is left behind.
        assertTrue(cache.download(EPISODE, false));
        host.settle();
        assertEquals(CacheState.READY, cache.getStatus(EPISODE));
        // The second request for a file that is there made no new fetch.
        assertEquals(1, server.requests().size());
        assertNull(downloadNotification());
        // A flag whose file has gone is not enough: it is fetched again.
        File file = new File(cache.getFilePath(EPISODE));
        assertTrue(file.delete());
        // A second fetch, because the file has gone; the request count goes from 1 to 2.
        cache.download(EPISODE, false);
        host.settle();
        assertEquals(2, server.requests().size());
        assertTrue(file.exists());

        // Deleting the cached file brings the entry back to READY with the flag cleared.
        assertTrue(cache.deleteCachedFile(EPISODE));
        host.settle();
        assertEquals(CacheState.READY, cache.getStatus(EPISODE));
        assertFalse(cache.isDownloaded(EPISODE));
        assertFalse(file.exists());
    }

    @Test
    public void pendingDownloadsAreFetchedOnceAndTheNotificationStaysUntilTheLastEnds() {
        AudioCacheService cache = startCache();
        String episode2 = "http://podcast.mivorio.example/episodes/episode2.mp3";
        // Both answers are held, so neither download can finish until its latch is counted down.
        CountDownLatch answer = server.hold(EPISODE_PATH);
        CountDownLatch answer2 = server.hold("podcast.mivorio.example/episodes/episode2.mp3");
        cache.download(EPISODE, false);
        cache.download(episode2, false);
        runUntil(() -> cache.getStatus(EPISODE) == CacheState.DOWNLOADING);
        // Asking again for an episode that is downloading returns true, and the final count of 2
        // requests shows it was not fetched twice.
        assertTrue(cache.download(EPISODE, false));

        answer.countDown();
        // Once the first answer is released, episode 2 reaches DOWNLOADING. The notification is
        // still shown while episode 2 runs and goes only after that second download ends.
        runUntil(() -> cache.getStatus(episode2) == CacheState.DOWNLOADING);
        assertTrue(cache.isDownloaded(EPISODE));
        assertNotNull(downloadNotification());
        answer2.countDown();
        host.settle();
        assertTrue(cache.isDownloaded(episode2));
        assertNull(downloadNotification());
        assertEquals(2, server.requests().size());
    }

    @Test
    public void entriesSetBeforeTheFirstCacheFileAreKeptInIt() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The status is set before any cache file is current, and it is still there after
        // switchFile loads the first file.
        cache.setStatus(EPISODE, CacheState.QUEUED);
        startCache();
        assertEquals(CacheState.QUEUED, cache.getStatus(EPISODE));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsWrittenByTheNextSave() throws Exception {
        AudioCacheService cache = startCache();
        cache.setStatus(EPISODE, CacheState.QUEUED);
        // Starts a save of the cache's state through AudioCacheSaver.
        AudioCacheService.requestSave(cache, cache);
        // The saver writes the file on its own thread; its reply waits in the main looper.
        host.settle(0);
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        // Waits up to about 2 s for the saver to stop itself after writing. Its reply is still
        // waiting in the main looper at this point.
        for (int i = 0; i < 2000 && !shadowOf(saver).isStoppedBySelf(); i++) {
            Thread.sleep(1);
        }
        assertTrue(shadowOf(saver).isStoppedBySelf());
        Thread.sleep(2);
        // This change falls between the saver's write and the handling of its reply. The second
        // save must write it, and the load below checks that it did.
        cache.setStatus(EPISODE, CacheState.ERROR);
        host.settle();

        AudioCacheService.requestSave(cache, cache);
        host.settle();
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(cache.getFileStreamPath("audio_cache.dat"));
        assertEquals(CacheState.ERROR, saved.getStatus(EPISODE));
    }

    @Test
    public void stoppingTheListWhileASyncTaskRunsKeepsTheDownload() throws Exception {
        startList();
        chooseInRowMenu(0, DOWNLOAD);
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache's private currentMap, read by reflection so the test can hold its lock.
        AudioCacheMap map = ReflectionHelpers.getField(cache, "currentMap");
        // This broadcast has the list run a sync task against the named file.
        Intent loaded = new Intent(AudioCacheService.BROADCAST_LOADED).putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(list);
        // A sync task waits in the cache map for its first row while a second one queues and the
        // screen stops.
        synchronized (map) {
            broadcasts.sendBroadcastSync(loaded);
            awaitThreadBlockedIn("hasEntry");
            broadcasts.sendBroadcastSync(loaded);
            listController.pause().stop();
        }
        host.settle();
        assertTrue(cache.isDownloaded(EPISODE));
    }

    /**
     * Polls every thread's stack for up to 2000 rounds of 1 ms, looking for one that is BLOCKED
     * with the named method as its top frame; it throws an AssertionError if none appears.
     */
    private static void awaitThreadBlockedIn(String method) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] stack = thread.getValue();
                if (thread.getKey().getState() == Thread.State.BLOCKED && stack.length > 0
                        && stack[0].getMethodName().equals(method)) {
                    return;
                }
            }
            Thread.sleep(1);
        }
        throw new AssertionError("no thread waits in " + method);
    }

    /**
     * A failed download shows the message in a toast, sets the row to "Error", and leaves neither
     * the flag nor a file.
     */
    private void assertDownloadFails(String message) {
        chooseInRowMenu(0, DOWNLOAD);
        host.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(message));
        assertEquals("Error", rowStatus(0));
        assertFalse(host.service(AudioCacheService.class).isDownloaded(EPISODE));
        assertFalse(new File(host.service(AudioCacheService.class).getFilePath(EPISODE)).exists());
    }

    /**
     * Makes audio_cache.dat the cache's current file without any screen.
     */
    private AudioCacheService startCache() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchFile("audio_cache.dat");
        host.settle();
        return cache;
    }

    /**
     * setup takes the list through create to resume. The wait is until row 2 is bound, so rows 0
     * to 2 can be looked up.
     */
    private void startList() {
        listController = Robolectric.buildActivity(Podcast_1597442015_29978c032e.class).setup();
        list = listController.get();
        runUntil(() -> ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2) != null);
    }

    // A new process: the statics and the services start afresh, the files stay.
    private void restartApp() throws IOException {
        host.stopServer();
        host = new Host();
        server = host.startServer();
        startList();
    }

    // Runs the app until the condition holds: an answer the stub server holds back keeps it busy.
    private void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            host.settle(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private View row(int index) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowStatus(int index) {
        return ((TextView) row(index).findViewById(R.id.episode_status)).getText().toString();
    }

    // The row's context menu as a long press builds it: the groups of its entries.
    private List<Integer> rowMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(index).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Each entry's item id is the row's index, so only the group id tells the entries
            // apart.
            assertEquals(index, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Chooses the first entry of the given group; the error lists the groups that the menu did
     * have.
     */
    private void chooseInRowMenu(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry " + group + " in " + rowMenu(index));
    }

    private Podcast_1597442015_29978c032e_Episode openEpisode(int index) {
        // Clicking the row starts the episode screen, and the intent it started is used to build
        // that screen here.
        row(index).performClick();
        Podcast_1597442015_29978c032e_Episode episode = Robolectric.buildActivity(
            Podcast_1597442015_29978c032e_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        host.settle();
        return episode;
    }

    private static MenuItem option(Activity activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private static void chooseOption(Activity activity, int id) {
        MenuItem item = option(activity, id);
        // Choosing an option that is hidden fails the test, so the test only uses options the
        // screen shows.
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
    }

    private static String statusText(Activity episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with this id is showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }
}
