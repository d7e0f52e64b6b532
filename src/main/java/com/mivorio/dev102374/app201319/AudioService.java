package com.mivorio.dev102374.app201319;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and reports its state, position and errors
 * through local broadcasts. Asset tracks play from assets/<folder>/<uri>, downloaded tracks from
 * their file, remote tracks are streamed. The playlist is static, so the playlist manager can hand
 * one over while no service is running.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.mivorio.dev102374.app201319.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev102374.app201319.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev102374.app201319.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    // The cache file both screens make current in AudioCacheService; its map knows the downloads.
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * volatile: the playlist manager hands playlists over from its worker thread.
     */
    private static volatile Playlist playlist;

    /**
     * The id of a playlist the manager has just expanded. Expanding rebuilds the items, so when
     * that playlist arrives its current track is found again by uri instead of by position.
     */
    private static volatile String expandedPlaylistId;

    /**
     * The running service, so that the static setPlaylist can reach it. Set and cleared on the
     * main thread.
     */
    private static AudioService runningService;

    public int playerType;
    // The index of the loaded track in the playlist, -1 when none is loaded or it is not in it.
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private int pendingSeek;
    private AudioItem currentItem;
    private boolean cacheEnabled = true;
    private boolean autoplay = true;

    /**
     * A PLAY request that waits for its playlist to be loaded; it runs when setPlaylist hands over
     * a playlist with the id the request names.
     */
    private Intent pendingPlay;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (pendingSeek > 0) {
                mp.seekTo(pendingSeek);
            }
            pendingSeek = 0;
            // A pause while preparing leaves the state Paused, and the track waits for PLAY.
            if (state == PlaybackState.Preparing) {
                if (autoplay) {
                    startPlayer();
                } else {
                    setState(PlaybackState.Paused);
                }
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            // The repeat mode decides in moveNext: the same track again, the next, or none after
            // the last one.
            Playlist list = playlist;
            if (list != null && list.moveNext(Playlist.AdvanceMode.AUTO)) {
                playTrack(list.getCurrentIndex(), 0);
            } else {
                releasePlayer();
                setState(PlaybackState.Stopped);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            stopWithError(getString(R.string.error_unable_to_play, getTrackName(currentItem)));
            // Handled: no completion follows.
            return true;
        }
    };

    private static final Runnable playlistChanged = new Runnable() {
        @Override
        public final void run() {
            if (runningService != null) {
                runningService.onPlaylistChanged();
            }
        }
    };

    /**
     * A new object of the same playlist takes over the current track, unless it names one itself
     * (the list screen maps the track before handing a playlist over), and the playback state the
     * screens read from it. Any other playlist is taken as it is.
     */
    public static void setPlaylist(Playlist newPlaylist) {
        Playlist oldPlaylist = playlist;
        if (newPlaylist == oldPlaylist) {
            return;
        }
        if (newPlaylist != null && newPlaylist.isSamePlaylist(oldPlaylist)) {
            boolean expanded = newPlaylist.id != null && newPlaylist.id.equals(expandedPlaylistId);
            if (expanded) {
                expandedPlaylistId = null;
            }
            if (!newPlaylist.isValidIndex(newPlaylist.getCurrentIndex())) {
                int index = oldPlaylist.getCurrentIndex();
                if (expanded) {
                    String uri = oldPlaylist.getUri(index);
                    index = uri != null ? newPlaylist.indexOf(uri) : -1;
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playbackState = oldPlaylist.playbackState;
        }
        playlist = newPlaylist;

        // The manager calls this on its worker thread, and the player belongs to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            playlistChanged.run();
        } else {
            new Handler(Looper.getMainLooper()).post(playlistChanged);
        }
    }

    /**
     * Called by the playlist manager once it has expanded source. The expanded playlist keeps the
     * source's id, and the next one of that id handed over finds its current track by uri.
     */
    public static void markExpanded(Playlist source) {
        if (source != null) {
            expandedPlaylistId = source.id;
        }
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    // The loaded track keeps its index only if the new playlist holds it at its current index.
    private void onPlaylistChanged() {
        Playlist list = playlist;
        int index = list != null ? list.getCurrentIndex() : -1;
        currentTrackIndex = currentItem != null && currentItem.isSameAs(list != null ? list.get(index) : null) ? index : -1;

        if (pendingPlay != null && list != null
                && TextUtils.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID), list.id)) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            play(intent);
        }
    }

    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    public final String getStopAction() {
        return ACTION_STOP;
    }

    public final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public final String getNextAction() {
        return ACTION_NEXT;
    }

    public final boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public final boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public final boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public final boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    // Playing or preparing a remote URL.
    public final boolean isStreaming() {
        return streaming && (state == PlaybackState.Playing || state == PlaybackState.Preparing);
    }

    // Playing or preparing an asset or a file on the device.
    public final boolean isPlayingOffline() {
        return !streaming && (state == PlaybackState.Playing || state == PlaybackState.Preparing);
    }

    // Live streams report no duration.
    public final boolean hasDuration() {
        return player != null && prepared && player.getDuration() > 0;
    }

    public final int getDuration() {
        return hasDuration() ? player.getDuration() : 0;
    }

    // While preparing, the position the track will start from.
    public final int getPosition() {
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }
        return player != null ? pendingSeek : 0;
    }

    // -1 when no track is loaded.
    public final int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public final void seekTo(int millis) {
        if (player != null && prepared) {
            player.seekTo(millis);
        } else if (player != null) {
            pendingSeek = millis;
        }
    }

    // Never null: an empty item when no track is loaded.
    public final AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public final PlaybackState getPlaybackState() {
        return state;
    }

    public final Playlist.PlayOrder getPlayOrder() {
        Playlist list = playlist;
        return list != null ? list.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public final int getPlayerType() {
        return playerType;
    }

    public final String getNowPlayingText() {
        if (currentItem != null && !TextUtils.isEmpty(currentItem.title)) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    // With the cache enabled, a remote track that has been downloaded plays from its file.
    public final void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    // With autoplay off, a prepared track waits, paused, for PLAY.
    public final void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    // The playlist holds the repeat mode, which moveNext reads at the end of each track.
    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // Only keeps the service running for the screens that bind to it.
        } else if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            pendingPlay = null;
            releasePlayer();
            setState(PlaybackState.Stopped);
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            if (list == null) {
                stopWithError(getString(R.string.error_no_playlist));
            } else if (list.movePrevious()) {
                playTrack(list.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            if (list == null) {
                stopWithError(getString(R.string.error_no_playlist));
            } else if (list.moveNext(Playlist.AdvanceMode.MANUAL)) {
                playTrack(list.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    private void play(Intent intent) {
        Playlist list = playlist;

        // A request for a playlist the service does not hold has it loaded first; the request
        // runs when the playlist arrives through setPlaylist.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (list == null || !playlistId.equals(list.id))) {
            pendingPlay = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
                stopWithError(getString(R.string.error_no_playlist));
            }
            return;
        }

        // A newer request replaces one still waiting for its playlist.
        pendingPlay = null;
        if (list == null) {
            stopWithError(getString(R.string.error_no_playlist));
            return;
        }

        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int defaultIndex = list.getCurrentIndex() >= 0 ? list.getCurrentIndex() : 0;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, defaultIndex);
        // The list screen's Play sends the playlist's current index, which is -1 until a track
        // was chosen: that plays the default track too.
        if (index < 0) {
            index = defaultIndex;
        }

        // PLAY on the loaded track resumes it rather than starting it again.
        if (player != null && index == currentTrackIndex && list.get(index) != null
                && list.get(index).isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    startPlayer();
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        playTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void playTrack(int index, int seekTo) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.get(index) : null;
        if (item == null) {
            stopWithError(getString(list != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist));
            return;
        }

        releasePlayer();
        boolean trackChanged = index != currentTrackIndex || !item.isSameAs(currentItem);
        list.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        if (trackChanged) {
            Intent trackIntent = newBroadcast(BROADCAST_TRACK_CHANGED);
            trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
            localBroadcastManager.sendBroadcast(trackIntent);
            localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(list.folder) ? item.uri : list.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
            } else if (item.isDownloaded()) {
                player.setDataSource(item.uri);
                streaming = false;
            } else {
                String cachedPath = getCachedFilePath(item);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
        } catch (IOException e) {
            stopWithError(getString(R.string.error_unable_to_play, getTrackName(item)));
            return;
        }
        pendingSeek = seekTo;
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * The file of a downloaded remote track, or null to stream it. The downloads are known to the
     * map AudioCacheService registers for the shared cache file; a flag whose file is gone does
     * not count.
     */
    private String getCachedFilePath(AudioItem item) {
        if (!cacheEnabled || !item.isRemote()) {
            return null;
        }
        AudioCacheMap map = AudioCacheService.getMap(AUDIO_CACHE_FILENAME);
        if (map != null && map.isDownloaded(item.uri)) {
            String path = map.getFilePath(item.uri);
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pendingSeek = 0;
    }

    private void stopWithError(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    // The playlist keeps a copy of the state, which the list screen reads for its rows. The
    // screens read the current item's play state back from the shared cache map, so it is put
    // there too; Preparing leaves the entry alone.
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = newState;
        }
        AudioCacheMap map = cacheEnabled && currentItem != null ? AudioCacheService.getMap(AUDIO_CACHE_FILENAME) : null;
        if (map != null && newState != PlaybackState.Preparing) {
            map.setStatus(currentItem.uri, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private static String getTrackName(AudioItem item) {
        if (item == null) {
            return "";
        }
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }
}
