package com.mivorio.dev102374.app201319;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves podcast playlists one request at a time on the
 * IntentService worker thread. It records each status change in SharedPreferences and reports
 * results through local broadcasts. The last loaded or expanded playlist is kept in a static field
 * that other components can read.
 */
public class Podcast_1597442015_29978c032e_PlaylistManager extends IntentService {
    // ****************** Intent actions this service will respond to:

    private static final String ACTION_LOAD_PLAYLIST = actionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = actionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = actionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";
    // ****************** Intent actions this service may broadcast

    private static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = actionPrefix() + "broadcast.ERROR";

    // Intent extra constants
    private static final String EXTRA_PREFIX = "com.mivorio.dev102374.app201319.PlaylistManager.extra.";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // For SharedPreferences
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives the service instance. broadcastLoaded and broadcastExpanded replace
     * it before sending their broadcasts.
     */
    private static Playlist loadedPlaylist;

    // createLoadIntent() is a convenience method which packages up an Intent to load a playlist
    // with the given parameters.
    // Calling startService with this Intent will launch the load in the background and a status broadcast will
    // later notify you of the result.
    //
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast_1597442015_29978c032e_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. Leaving the extra out instead gives the 24
        // hour default in onHandleIntent.
        intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    // These member variables are 'volatile' to ensure their updated values are visible whenever read
    // since they could be modified from a different thread.
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Builder playlistBuilder;
    // The current status of the playlist i.e. Loading, Expanding, Saving, etc.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by onStartCommand on the main thread. Once true it stays true for this service instance,
     * so any request it still handles ends as cancelled.
     */
    private volatile boolean cancelled;


    public Podcast_1597442015_29978c032e_PlaylistManager() {
        super("Podcast_1597442015_29978c032e_PlaylistManager");
    }

    // Loads a saved playlist from the given file name.
    // The max age for the playlist may be supplied or specified as zero to indicate no age check
    // should be performed.
    //
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        this.playlistLoader = new Playlist.Loader();
        if (this.playlistLoader != null)
        {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                boolean failed = playlistLoader.state == Playlist.Loader.State.FAILED;

                if (!playlistLoader.isRunning() && !failed) {
                    long fileAge = now - playlistLoader.loadedAt;
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        // File was loaded successfully.
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the new playlist to the audio service.
                        AudioService.setPlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (failed) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Helper method to generate name that include app's package
    //
    public static String actionPrefix() {
        return "com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.";
    }

    // Set the loaded playlist to the given playlist so it will be available to other activities
    // that ask for "getLoadedPlaylist".
    //
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Saves the given playlist to the given file name.
    //
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;
        // A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a loader from the given playlist so we can use it to save the file.
            this.playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    playlistSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only after save returns without an IOException.
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // If there was a problem saving then update the status and tell our listeners.
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written through to SharedPreferences, so the static isLoading,
     * isExpanding and isSavingOrExpanding checks can read it from any component.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename)
    {
        // Broadcast the saved playlist.
        Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(response);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // We will use the SharedPreferences editor to modify the preferences.
            SharedPreferences.Editor editor =  prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the next step of the request runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so setStatus must be called first for the broadcast to carry the
     * right status. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the error.
        Intent response = new Intent();
        response.setAction(ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(STATUS, status.name());
        if (filename != null)
        {
            response.putExtra(FILENAME, filename);
        }
        if (playlistId != null)
        {
            response.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(response);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return Podcast_1597442015_29978c032e_PlaylistManager.loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        // Expanding also counts as loading, so callers treat both states as busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Returns the recorded status, or UNKNOWN if none has been recorded.
    //
    private static PlaylistStatus loadStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // The stored name must be a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException otherwise.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the broadcast mechanism.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we get terminated while loading/building something then stop those tasks
        // so our threads don't try to send results to us after we're dead.
        // A save operation is not cancelled.
        if (this.status != PlaylistStatus.SAVING && playlistLoader != null)
        {
            // Only a loader that is started or running is marked cancelled. Finished or failed
            // states are kept as they are.
            if (playlistLoader.state == Playlist.Loader.State.STARTED
                    || playlistLoader.state == Playlist.Loader.State.RUNNING)
            {
                playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if (playlistBuilder != null)
        {
            if (playlistBuilder.state == Playlist.Builder.State.STARTED
                    || playlistBuilder.state == Playlist.Builder.State.RUNNING)
            {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the single IntentService worker thread, so requests are handled one after another in
     * arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only respond to Intents with proper actions.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Get MAX_AGE_MILLISECS and default to 24 hrs if not specified.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Only send the intent if this task was not cancelled.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isRunning())
                            && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            // Reached for NOT_FOUND, STALE and ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works from one source playlist even if
                // setLoadedPlaylist is called in the meantime.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String loadedPlaylistId = sourcePlaylist.id;
                    Playlist playlist = null;
                    // Handle additional Intent parameters...
                    int filesResId, titlesResId, tracktypesResId, descriptionsResId;
                    // Get the tracks id.
                    filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    tracktypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Saving after expansion requires SAVE_AFTER_EXPANDING to be true and the file
                    // name not to equal the empty string.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res != null) {
                            playlistBuilder = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistBuilder != null)
                            {
                                // Use this resource id to get the actual array.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(tracktypesResId);
                                // Copy the playlist properties to the builder, then expand and build it.
                                playlistBuilder.author = sourcePlaylist.author;
                                playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                                playlistBuilder.description = sourcePlaylist.description;
                                playlistBuilder.link = sourcePlaylist.link;
                                playlist = playlistBuilder
                                        .addTracks(files, titles, descriptions, tracktypes)
                                        .build();
                            }
                        }
                    }
                    // Once the build is complete then only send the intent if the task wasn't cancelled.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.markExpanded(sourcePlaylist);
                        // This replaces the static loaded playlist with the expanded one before
                        // any save happens.
                        broadcastExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
            } else {
                boolean explicitCancel = ACTION_CANCEL.equals(action);
                if (explicitCancel) {
                    // Cancel requests are handled in onStartCommand.
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier request is still being handled rather than waiting behind it.
        // The cancel intent is still passed to super and queued, and onHandleIntent then ignores
        // it.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel the playlist loader if it exists.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Quit the service if we've been asked to cancel.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // When loading is done this broadcasts an Intent so other activities/services can receive the results.
    private void broadcastLoaded(String filename, Playlist playlist) {
        // Broadcast the loaded playlist.
        Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast, so receivers that call getLoadedPlaylist get this playlist.
        loadedPlaylist = playlist;
        response.putExtra(FILENAME, filename);
        response.putExtra(PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(response);
    }

    // When loading fails this broadcasts an Intent so other activities/services can receive the results.
    private void broadcastNotLoaded(String filename) {
        // Broadcast that the playlist was not loaded.
        Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set during the load attempt, such as NOT_FOUND or STALE, so receivers
        // can tell why loading failed.
        response.putExtra(STATUS, status.name());
        response.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(response);
    }

    // When expanding is done this broadcasts an Intent so other activities/services can receive the results.
    private void broadcastExpanded(Playlist playlist) {
        // Broadcast the expanded playlist.
        Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_EXPANDED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        response.putExtra(PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(response);
    }
}
