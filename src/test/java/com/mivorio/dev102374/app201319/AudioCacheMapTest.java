/*
 * Checks two rules of AudioCacheMap under Robolectric. The first test checks that mergeFrom
 * combines a map as read from its file with the one changed in memory since, field by field. The
 * second checks that save followed by load brings back every field of each entry. It also shows
 * that load replaces what the target map held rather than adding to it, that a save leaves no
 * temporary file beside its target, and that a load that fails keeps the entries of the last
 * successful one.
 */
package com.mivorio.dev102374.app201319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivorio.dev102374.app201319.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** The rules of the audio cache's map: merging two maps and writing one to its file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String EPISODE1 = "http://podcast.mivorio.example/episodes/episode1.mp3";
    private static final String EPISODE2 = "http://podcast.mivorio.example/episodes/episode2.mp3";

    @Test
    public void mergeKeepsTheNewerPartOfEachEntry() {
        // As a loaded file: episode 1 downloaded, a position in episode 2.
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setPath(EPISODE1, "/cache/episode1.mp3");
        loaded.setDownloaded(EPISODE1, true);
        loaded.setStatus(EPISODE1, CacheState.DOWNLOADED);
        loaded.setProgress(EPISODE2, 5000);
        // In memory since: only the status of episode 1.
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus(EPISODE1, CacheState.PLAYING);

        // The merge goes into current, so current's own status for episode 1 stays PLAYING over
        // the loaded DOWNLOADED, while what current never set (the downloaded flag, the path and
        // episode 2's position) is taken from loaded.
        current.mergeFrom(loaded);
        assertEquals(CacheState.PLAYING, current.getStatus(EPISODE1));
        assertTrue(current.isDownloaded(EPISODE1));
        assertEquals("/cache/episode1.mp3", current.getFilePath(EPISODE1));
        assertEquals(5000, current.getProgress(EPISODE2));
    }

    @Test
    public void saveAndLoadKeepEveryEntry() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_cache.dat");
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(EPISODE1, "/cache/episode1.mp3");
        map.setDownloaded(EPISODE1, true);
        map.setProgressAndStatus(EPISODE1, 1500, CacheState.DOWNLOADED);
        map.setStatus(EPISODE2, CacheState.ERROR);
        map.save(file);
        // A second save over a file that already exists must succeed and still leave only the one
        // file, which the count below checks.
        map.save(file);

        AudioCacheMap loaded = new AudioCacheMap(10, null);
        // An entry that only the target map holds before the load; the assertion below shows that
        // load drops it.
        loaded.setStatus("http://other.example/x.mp3", CacheState.QUEUED);
        loaded.load(file);
        CacheItem item = loaded.getItem(EPISODE1);
        // fileName is the last part of the stored path: "/cache/episode1.mp3" gives
        // "episode1.mp3".
        assertEquals("episode1.mp3", item.fileName);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(1500, item.progress);
        assertEquals(CacheState.ERROR, loaded.getStatus(EPISODE2));
        assertFalse(loaded.hasEntry("http://other.example/x.mp3"));
        // The temporary file of each save is gone.
        assertEquals(1, file.getParentFile().list().length);

        // Loading a file that does not exist throws FileNotFoundException, and the entries read by
        // the previous load are still there afterwards.
        try {
            loaded.load(new File(file.getParentFile(), "missing.dat"));
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loaded.isDownloaded(EPISODE1));
        }
    }
}
