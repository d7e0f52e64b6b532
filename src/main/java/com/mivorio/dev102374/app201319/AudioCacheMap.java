package com.mivorio.dev102374.app201319;

import android.net.Uri;
import android.os.Environment;

import com.mivorio.dev102374.app201319.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by uri: status, saved playback position, downloaded
 * flag and the path of the downloaded file.
 *
 * The main thread changes the map while AudioCacheSaver and AudioCacheUpdater write it on their
 * worker threads, so every access holds the map's lock. Listeners are called after the lock is
 * released.
 *
 * Each part of an entry (status, progress, file) keeps the time it was last set. mergeFrom uses
 * these times: for a uri in both maps each part takes the newer value, so an entry that only had
 * its status set does not wipe the downloaded file the other map knows of.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;
    private static final String CACHE_FOLDER = "Android/data/com.mivorio.dev102374.app201319/cache/audio";

    private static final class Entry {
        CacheState status = CacheState.NONE;
        long statusTime;
        int progress = -1;
        long progressTime;
        boolean downloaded;
        String path = "";
        long fileTime;

        Entry copy() {
            Entry entry = new Entry();
            entry.status = status;
            entry.statusTime = statusTime;
            entry.progress = progress;
            entry.progressTime = progressTime;
            entry.downloaded = downloaded;
            entry.path = path;
            entry.fileTime = fileTime;
            return entry;
        }
    }

    volatile CacheManager.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxEntries;
    // Insertion order, so the oldest entries are the first to go past maxEntries.
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * Read each time, because the external storage directory is only known at run time.
     */
    public final String getPath() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * The same uri always gives the same path. The hash of the whole uri keeps episodes with the
     * same file name on different paths apart; the name and its extension stay readable, as the
     * download notification shows them.
     */
    public final String makeFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        String fileName = name + "-" + Integer.toHexString(uri.hashCode()) + extension;
        return new File(getPath(), fileName).getAbsolutePath();
    }

    public final synchronized boolean hasEntry(String uri) {
        return uri != null && entries.containsKey(uri);
    }

    public final synchronized boolean isDownloaded(String uri) {
        Entry entry = get(uri);
        return entry != null && entry.downloaded;
    }

    public final synchronized CacheState getStatus(String uri) {
        Entry entry = get(uri);
        return entry != null ? entry.status : CacheState.NONE;
    }

    public final synchronized int getProgress(String uri) {
        Entry entry = get(uri);
        return entry != null ? entry.progress : -1;
    }

    public final synchronized String getFilePath(String uri) {
        Entry entry = get(uri);
        return entry != null ? entry.path : "";
    }

    public final synchronized String getFileName(String uri) {
        Entry entry = get(uri);
        return entry != null ? fileNameOf(entry.path) : "";
    }

    public final synchronized CacheItem getItem(String uri) {
        Entry entry = get(uri);
        if (entry == null) {
            return CacheItem.empty();
        }
        CacheItem item = new CacheItem();
        item.uri = uri;
        item.fileName = fileNameOf(entry.path);
        item.state = entry.status;
        item.downloaded = entry.downloaded;
        item.progress = entry.progress;
        return item;
    }

    public final void setStatus(String uri, CacheState state) {
        update(uri, null, state);
    }

    public final void setProgress(String uri, int progress) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        List<Map.Entry<String, Entry>> evicted;
        synchronized (this) {
            Entry entry = put(uri);
            entry.progress = progress;
            entry.progressTime = System.currentTimeMillis();
            evicted = evict();
        }
        deleteFiles(evicted);
    }

    public final void setProgressAndStatus(String uri, int progress, CacheState state) {
        update(uri, progress, state);
    }

    /**
     * A changed flag is reported to the status listener with the entry's status, so that the
     * change is saved like a status change.
     */
    public final void setDownloaded(String uri, boolean downloaded) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        boolean changed;
        CacheState state;
        List<Map.Entry<String, Entry>> evicted;
        synchronized (this) {
            Entry entry = put(uri);
            changed = entry.downloaded != downloaded;
            entry.downloaded = downloaded;
            entry.fileTime = System.currentTimeMillis();
            state = entry.status;
            evicted = evict();
        }
        if (changed) {
            notifyStatus(uri, state);
        }
        deleteFiles(evicted);
    }

    public final void setPath(String uri, String path) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        List<Map.Entry<String, Entry>> evicted;
        synchronized (this) {
            Entry entry = put(uri);
            entry.path = path != null ? path : "";
            entry.fileTime = System.currentTimeMillis();
            evicted = evict();
        }
        deleteFiles(evicted);
    }

    /**
     * Uris only in other are added. For uris in both, each part of the entry (status, progress,
     * downloaded flag with path) takes other's value when other set it later than this map did.
     * Nothing is reported to the status listener: the caller announces the merged map as a whole.
     */
    public final void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // A copy taken under other's lock, so the two locks are never held together.
        List<Map.Entry<String, Entry>> otherEntries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                otherEntries.add(new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().copy()));
            }
        }
        List<Map.Entry<String, Entry>> evicted;
        synchronized (this) {
            for (Map.Entry<String, Entry> e : otherEntries) {
                Entry theirs = e.getValue();
                Entry ours = entries.get(e.getKey());
                if (ours == null) {
                    entries.put(e.getKey(), theirs);
                    continue;
                }
                if (theirs.statusTime > ours.statusTime) {
                    ours.status = theirs.status;
                    ours.statusTime = theirs.statusTime;
                }
                if (theirs.progressTime > ours.progressTime) {
                    ours.progress = theirs.progress;
                    ours.progressTime = theirs.progressTime;
                }
                if (theirs.fileTime > ours.fileTime) {
                    ours.downloaded = theirs.downloaded;
                    ours.path = theirs.path;
                    ours.fileTime = theirs.fileTime;
                }
            }
            evicted = evict();
        }
        deleteFiles(evicted);
    }

    /**
     * Replaces the entries with those read from file. A missing file throws FileNotFoundException
     * and leaves the map as it was.
     */
    final void load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int version = in.readInt();
            if (version != FILE_VERSION) {
                throw new IOException("Unsupported audio cache file version " + version);
            }
            LinkedHashMap<String, Entry> loaded = new LinkedHashMap<>();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                Entry entry = new Entry();
                try {
                    entry.status = CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache state in " + file.getName());
                }
                entry.statusTime = in.readLong();
                entry.progress = in.readInt();
                entry.progressTime = in.readLong();
                entry.downloaded = in.readBoolean();
                entry.path = in.readUTF();
                entry.fileTime = in.readLong();
                loaded.put(uri, entry);
            }
            synchronized (this) {
                entries.clear();
                entries.putAll(loaded);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes a temporary file beside file and renames it over file, so a failed write leaves the
     * previous file whole. The temporary name is unique because the saver and the updater can
     * write the same file at once.
     */
    final void save(File file) throws IOException {
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                synchronized (this) {
                    out.writeInt(FILE_VERSION);
                    out.writeInt(entries.size());
                    for (Map.Entry<String, Entry> e : entries.entrySet()) {
                        Entry entry = e.getValue();
                        out.writeUTF(e.getKey());
                        out.writeUTF(entry.status.name());
                        out.writeLong(entry.statusTime);
                        out.writeInt(entry.progress);
                        out.writeLong(entry.progressTime);
                        out.writeBoolean(entry.downloaded);
                        out.writeUTF(entry.path);
                        out.writeLong(entry.fileTime);
                    }
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to rename " + temp.getName() + " to " + file.getName());
            }
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    // A null progress leaves the saved position as it is.
    private void update(String uri, Integer progress, CacheState state) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        boolean changed;
        List<Map.Entry<String, Entry>> evicted;
        synchronized (this) {
            Entry entry = put(uri);
            long now = System.currentTimeMillis();
            if (progress != null) {
                entry.progress = progress;
                entry.progressTime = now;
            }
            changed = entry.status != state;
            entry.status = state;
            entry.statusTime = now;
            evicted = evict();
        }
        if (changed) {
            notifyStatus(uri, state);
        }
        deleteFiles(evicted);
    }

    private Entry get(String uri) {
        return uri != null ? entries.get(uri) : null;
    }

    // Must hold the lock.
    private Entry put(String uri) {
        Entry entry = entries.get(uri);
        if (entry == null) {
            entry = new Entry();
            entries.put(uri, entry);
        }
        return entry;
    }

    // Must hold the lock. Removes the oldest entries past maxEntries and returns them.
    private List<Map.Entry<String, Entry>> evict() {
        List<Map.Entry<String, Entry>> evicted = null;
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        while (entries.size() > maxEntries && it.hasNext()) {
            Map.Entry<String, Entry> e = it.next();
            if (evicted == null) {
                evicted = new ArrayList<>();
            }
            evicted.add(new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue()));
            it.remove();
        }
        return evicted;
    }

    /**
     * An evicted entry's downloaded file would be out of reach of the cache, so it is deleted in
     * the background and the outcome is reported to the delete listener.
     */
    private void deleteFiles(List<Map.Entry<String, Entry>> evicted) {
        if (evicted == null) {
            return;
        }
        for (Map.Entry<String, Entry> e : evicted) {
            final String uri = e.getKey();
            final String path = e.getValue().path;
            if (e.getValue().downloaded && path.length() > 0) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDelete(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDelete(uri, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void notifyStatus(String uri, CacheState state) {
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    private static String fileNameOf(String path) {
        return path.length() > 0 ? new File(path).getName() : "";
    }
}
