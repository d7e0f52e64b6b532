/*
 * Shows a podcast's episodes as a RecyclerView list backed by a Playlist, and drives playback,
 * downloads and ringtone setting for them through started and bound services. onCreate builds the
 * playlist from resources or asks the playlist manager service to load it; onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers; onStop saves,
 * cancels, unbinds and unregisters in turn, so these calls must stay paired. The service
 * connections and the playlist manager receiver decide which Playlist instance this screen and
 * AudioService share, and CacheSyncTask matches each row's cache state with the files on storage
 * and with the player. Row taps open the episode screen, while the context menu, toolbar menu and
 * player buttons send intents to the services, and two managed dialogs fetch and then show track
 * details.
 */
package com.mivorio.dev102374.app201319;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click target for the player buttons, as the adapter's row-tap listener through
 * onEpisodeSelected, and as the adapter's context menu builder through populateContextMenu;
 * onContextItemSelected then acts on the items that builder adds.
 */
public class Podcast_1597442015_29978c032e extends MivorioActivity
        implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeMenuListener {

    /**
     * Static, so it is shared by every instance; when false, populateContextMenu leaves out the
     * Download and Download-and-play items while still offering Cancel, Stream and the player
     * actions.
     */
    private static boolean downloadFeatureEnabled = true;

    /**
     * Static settings object; isAdPolicyAllowed asks it about the "none" policy for this activity.
     */
    private static MivorioActivity.AppSettings appSettings = new MivorioActivity.AppSettings();

    /**
     * Stays -1 until onCreate finds this class's name in R.array.activity_000_classes; the share
     * handlers pass it to ActivityLabels.getLabel for the fallback "listening to" text.
     */
    int activityIndex = -1;

    /**
     * Last text shown in the track_title view by setStatusText; saved under "StatusText" and shown
     * again in onCreate after a restore.
     */
    private String statusText;

    /**
     * These ids are used as menu group ids, while each item's own id carries the playlist index.
     * The three SET_AS values also double as permission request codes, so ensureStoragePermission
     * and onRequestPermissionsResult depend on them staying distinct and small.
     */
    private static final int CONTEXT_MENU_ID_SET_AS_RINGTONE    = 1;
    private static final int CONTEXT_MENU_ID_SET_AS_NOTIFY_SND = 2;
    private static final int CONTEXT_MENU_ID_SET_AS_ALARM_SND  = 3;
    private static final int CONTEXT_MENU_ID_SHARE             = 4;
    private static final int CONTEXT_MENU_ID_TRACK_INFO        = 6;
    private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ID_DOWNLOAD          = 12;
    private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD   = 13;
    private static final int CONTEXT_MENU_ID_STREAM            = 14;
    private static final int CONTEXT_MENU_ID_PLAY              = 15;
    private static final int CONTEXT_MENU_ID_PAUSE             = 16;
    private static final int CONTEXT_MENU_ID_STOP              = 17;
    private static final int CONTEXT_MENU_ID_REWIND            = 18;
    private static final int CONTEXT_MENU_ID_DELETE            = 19;

    /**
     * Remember which action and which playlist row are waiting for a permission; -1 in either
     * means nothing is pending. Every deny, cancel or completed action resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Ids for the managed dialogs: GET_TRACK_INFO is the progress dialog shown while details load,
     * TRACK_INFO the details dialog that onPrepareDialog fills from the trackInfo fields.
     */
    static final int DIALOG_ID_TRACK_INFO     = 2;
    static final int DIALOG_ID_GET_TRACK_INFO = 3;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it may still
     * point at the service after onStop has unbound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on cache service connection and cleared in onStop; the adapter receives the same
     * instance as its cache manager.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Bound turns true in onServiceConnected; Binding turns true when bindService is called and
     * stays true until onStop. onStart checks both so a second bind is not made while one is in
     * progress or done.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Same bound and binding pair as for AudioService, but for the cache service connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * These three gate the set-as ringtone, notification and alarm handlers in
     * onContextItemSelected; a selection for a disabled kind does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the per-row Share item and its handler; showShareAction decides in
     * onCreateOptionsMenu whether the toolbar share action is pinned as an icon or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so every runnable posted to it runs on the
     * UI thread; loadTrackInfo relies on this to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated in onCreateDialog for DIALOG_ID_TRACK_INFO; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the details dialog should be up; the OK and cancel listeners clear it, and it is
     * saved and restored so onCreate knows a dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings fill the details dialog; a null or empty value hides that row, its
     * heading and its rule in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details dialog, captured in onSaveInstanceState and reset to 0
     * whenever a new track is loaded.
     */
    int trackInfoScrollY;

    /**
     * The list this screen shows. It is replaced by a loaded or expanded playlist, or by
     * AudioService's own instance when both describe the same playlist, so that index and playback
     * state are shared.
     */
    private Playlist playlist;

    /**
     * Updated by setSavedPosition whenever it is given an index other than -1.
     */
    private int playbackPosition;
    /**
     * True when the playlist comes from the playlist manager service rather than being built from
     * resources; it decides the refresh action, the save in onStop and the ad restart in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0; cleared in onCreate, and cleared again by whichever of
     * onServiceConnected or setupAdapter acts on it first.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * The item whose details are being fetched; non-null means a fetch is pending, and
     * onSaveInstanceState parcels it so onCreate can treat the fetch as pending again.
     */
    AudioItem trackInfoItem;
    /**
     * The running details fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Volatile, so a write made on a background thread is seen by the UI thread. hasNewHtml
     * compares a stream URI against it to choose between a new fetch and showing what is already
     * held.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheManager cacheObserver;

    /**
     * Created in onCreate; most handlers call recyclerView.getAdapter() without a null check on
     * the view, so it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, or null when the menu has not been built or has no refresh action;
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across restarts.
     */
    private boolean needRefreshAction;

    private int flagMaskA = -536870913;
    private int flagMaskB = -536870913;

    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is played once both
     * playlist and AudioService are present, then reset to -1 so it plays only once.
     */
    private int pendingAutoPlayTrack = -1;

    /*
     * serviceConnection defines callbacks used to bind with AudioService
     * and stores the service instance when bound
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // If AudioService already holds a non-empty playlist that isSamePlaylist with ours, this
        // screen adopts the service's instance and the adapter follows it; if the service holds
        // none or an empty one, ours is handed over. A different non-empty service playlist is
        // left in place, though a pending auto-play below still calls playTrackAt, which gives the
        // service ours.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Player type 2 and the cache flag are set on each hand-over in this
                        // class, together with setPlaylist.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // Row states depend on what the service is now playing, so the cache states are
                // reconciled as soon as the service is known.
                startCacheSyncTask();

                // An explicit track from the launching intent wins over the play-first-track
                // request, and both flags are cleared so a later reconnect does not start playback
                // again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /*
     * audioCacheServiceConnection defines callbacks used to bind with AudioCacheService
     * and stores the service instance when bound
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Selects the shared cache file and preloads this screen's own one; the receiver's LOADED
        // branch reacts to either name. Then it enables caching if the service is playing our
        // playlist, gives the adapter the cache manager and reconciles the row states.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1597442015_29978c032e_cache.dat");

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }

            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache manager so rows stop reading from a service that is
            // gone; the audioCacheService field itself is cleared only in onStop.
            audioCacheBound = false;
            cacheObserver = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };

    // Toggles the visibility of the current time view on each tick
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
        // Each run toggles the current time view; it does nothing while that view has not been
        // looked up yet.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once per second while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 from the service means there is no position, so the time text shows
            // "0:00" instead of a formatted value.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The updater reschedules itself one second later only while playing, so it stops
                // by itself when playback pauses or stops and needs a new post to run again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast_1597442015_29978c032e.this.seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives AudioCacheService broadcasts between onStart and onStop. STATUS_CHANGE redraws
     * every row, DELETED toasts only for a URI in this playlist, LOADED for either cache file
     * reconciles and redraws, and ERROR toasts any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev102374.app201319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriString = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uriString);
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (playlist != null) {
                        // indexOf returns -1 for a URI not in this playlist, so deletions of other
                        // podcasts' files stay silent here.
                        if (playlist.indexOf(uriString) != -1) {
                            Toast.makeText(Podcast_1597442015_29978c032e.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FILENAME");
                if (fileName != null) {
                    // Only the two files chosen in the cache connection matter; a LOADED broadcast
                    // for any other cache file is ignored.
                    if (fileName.equals("audio_cache.dat")
                          || fileName.equals("Podcast_1597442015_29978c032e_cache.dat")) {
                        startCacheSyncTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1597442015_29978c032e.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /* Background task to run through the play list and verify that actual cached state of each
       file is correctly reflected in the adapter.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Walks every playlist item that has a cache entry and repairs it: a downloaded entry
         * whose file is gone is unpinned, a DOWNLOADED state with the file present is pinned and
         * without it is reset to NONE, queued items start downloading when policy allows, and
         * stale PLAYING or STREAMING rows become STOPPED. The current track then takes its state
         * from the player. The result says whether anything was written.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Read once: onStop and onDestroy clear the fields while an older run may still go on.
            AudioCacheService audioCacheService = Podcast_1597442015_29978c032e.this.audioCacheService;
            AudioService audioService = Podcast_1597442015_29978c032e.this.audioService;

            if (playlist != null && audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, since a cached file only has to exist to be
                // played.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

                boolean allowDownloads = DownloadPolicy.isAllowed();

                if (audioService != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() serves as a marker that matches no row when the service
                    // plays another playlist, so isCurrentItem is false for all of them.
                    AudioItem currentAudioItem = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the walk
                    // between items rather than mid-item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentAudioItem);

                            if (audioCacheService.hasEntry(uriString)) {
                                CacheItem cacheItem = audioCacheService.getItem(uriString);

                                // The downloaded flag and the DOWNLOADED state are checked
                                // separately: the flag means the file was pinned before, while the
                                // state alone means a download finished but the entry has not been
                                // pinned yet.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = storageMounted
                                        && cachedFileExists(audioCacheService, cacheItem.fileName);

                                    // With storage unmounted, hasFile is false, so every
                                    // downloaded entry is unpinned until a later run sees the
                                    // files again.
                                    if (!hasFile) {
                                        audioCacheService.setPinned(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = storageMounted
                                        && cachedFileExists(audioCacheService, cacheItem.fileName);

                                    if (hasFile) {
                                        audioCacheService.setPinned(uriString, true);
                                    } else {
                                        // Missing file, reset to NONE
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }

                                    // Marked as changed whether the entry was pinned or reset, so
                                    // the adapter redraws in both cases.
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are started only for remote, non-live items;
                                // when downloads are not allowed the entry stays QUEUED for a
                                // later run.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatch || !isCurrentItem)) {
                                    audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs even when the current track has no cache entry. A playing
                            // service writes STREAMING or PLAYING, a paused one PAUSED, and a
                            // service in any other state leaves the entry unchanged.
                            if (playlistMatch && isCurrentItem) {
                                CacheItem.CacheState state;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                    audioCacheService.setStatus(uriString, state);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setStatus(uriString, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the file checks run; playing states and
                    // queued downloads are left for a run with the service present.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (audioCacheService.hasEntry(uriString)) {
                                CacheItem cacheItem = audioCacheService.getItem(uriString);

                                if (cacheItem.downloaded) {
                                    boolean hasFile = storageMounted
                                        && cachedFileExists(audioCacheService, cacheItem.fileName);

                                    if (!hasFile) {
                                        audioCacheService.setPinned(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = storageMounted
                                        && cachedFileExists(audioCacheService, cacheItem.fileName);

                                    if (hasFile) {
                                        audioCacheService.setPinned(uriString, true);
                                    } else {
                                        // Missing file
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread; a cancelled run or one that wrote nothing does not redraw.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives AudioService broadcasts between onStart and onStop, but ignores all of them unless
     * the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev102374.app201319.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev102374.app201319.extra.STATE");
                intent.getIntExtra("com.mivorio.dev102374.app201319.extra.PLAYER_TYPE", 0);

                // The rows show the cache state, which the sync task sets from the new state.
                startCacheSyncTask();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev102374.app201319.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek position
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev102374.app201319.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev102374.app201319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev102374.app201319.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev102374.app201319.broadcast.ERROR".equals(action)) {
                // Update status text
                String message = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop like the other receivers, for the ringtone
     * service's result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev102374.app201319.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev102374.app201319.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives this podcast's playlist manager broadcasts. LOADED adopts the stored playlist,
     * shares it with AudioService, rebuilds the adapter and saves; NOT_LOADED asks for an
     * expansion; EXPANDED does the same as LOADED without the save and stops the spinner; ERROR
     * inspects the status name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it tests the old list: the service
                // receives the new one only if it had none or was playing the list this screen
                // showed before.
                boolean handToService = audioService != null
                    && (audioService.getPlaylist() == null
                          || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();

                Playlist loadedPlaylist = Podcast_1597442015_29978c032e_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded instance gets repeat OFF and the play order from getPlayOrder,
                    // regardless of what the stored file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // Hands the loaded list back to the manager and asks it to write the JSON
                    // file.
                    savePlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();

                Playlist loadedPlaylist = Podcast_1597442015_29978c032e_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    // No save here, since expandPlaylist sends SAVE_AFTER_EXPANDING with its
                    // request.
                    setupAdapter();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.ERROR".equals(action)) {
                String expandStatusName = intent.getStringExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.STATUS");
                if (expandStatusName != null) {
                    // valueOf throws IllegalArgumentException for a name not in PlaylistStatus. Only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(expandStatusName);
                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the service's current track over to a newly loaded playlist and gives the service that playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If AudioService holds a playlist that differs from this screen's in any compared field,
        // the new list is given the service's current track: first the service's own index, then a
        // search by equality, then a search by URI. If the service's list is a different playlist
        // altogether, nothing changes. The playback state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.validate();
                Playlist current = playlist;
                boolean unchanged = true;
                // The same instance in both places counts as unchanged, which skips the track
                // search but still copies the playback state.
                if (current != audioServicePlaylist) {
                    // instanceof is false only for null here, so a screen with no playlist yet is
                    // treated as changed.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.areEqual(audioServicePlaylist.key, current.key)
                                || !ObjectUtils.areEqual(audioServicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(audioServicePlaylist.resourcePath, current.resourcePath)
                                || !ObjectUtils.areEqual(audioServicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(audioServicePlaylist.playOrder, current.playOrder)
                                || !ObjectUtils.areEqual(audioServicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.areEqual(audioServicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(audioServicePlaylist.detailActivityClassName, current.detailActivityClassName)
                                || !ObjectUtils.areEqual(audioServicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(audioServicePlaylist.title, current.title)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }

                if (!unchanged) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Returning here leaves the service's playlist and player type as they
                        // were.
                        return;
                    }

                    // Make sure we're at the same track
                    int currentPosition = audioServicePlaylist.getCurrentIndex();
                    if (currentPosition == -1
                            || !AudioItem.areSame(audioServicePlaylist.get(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPosition = -1;
                            if (newPlaylist.items != null) {
                                int itemCount = newPlaylist.items.size();
                                for (int i = 0; i < itemCount; i += 1) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentPosition = i;
                                        break;
                                    }
                                }
                            }

                            // The URI search finds the track when the items no longer compare
                            // equal, such as after a refresh that changed their details.
                            if (currentPosition == -1) {
                                // Try just the file name
                                currentPosition = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }

                    // isValidIndex rejects -1, so when the track is not found the new list keeps
                    // whatever index it had.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // populateContextMenu reads the playback state from the playlist, so it is copied
                // onto the new instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void startCacheSyncTask() {
        // Each call creates a fresh task and keeps only the newest in the field, so onStop can
        // cancel only that one; AsyncTask.execute queues the runs on one background thread, one
        // after another.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * False for a null or empty name and without a cache service.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // Resolves the stored name through the service's cache path; for example, an entry whose
        // file name is empty or null is reported missing without touching storage.
        return audioCacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and then kept; onStop does not clear this one.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void stopRefreshAnimation() {
        // Puts back the plain refresh icon and drops any deferred request, so a later
        // onCreateOptionsMenu does not start the spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // Stores the current playlist in the manager's static slot, then starts the SAVE action
        // with the JSON file name for it.
        Intent intent = new Intent(
            "com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast_1597442015_29978c032e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.FILENAME", "Podcast_1597442015_29978c032e_playlist.json");
        Podcast_1597442015_29978c032e_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int position, final String title, final int requestCode) {
        // Flag 0 means a PendingIntent with an equal intent and the same request code is reused
        // with its old extras; equality ignores extras, so each caller passes a fresh code to keep
        // a different track index.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, position, title), 0);
    }

    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int position, final String title) {
        // Builds the PLAY intent for AudioService with the track index, player type 2, the
        // playlist id when there is a playlist, the manager's action prefix, the title when
        // non-empty, and a PendingIntent that makes the manager load this podcast's JSON file.
        Intent intent = new Intent("com.mivorio.dev102374.app201319.audio.action.PLAY",
            null,
            context,
            AudioService.class);
        intent.putExtra("com.mivorio.dev102374.app201319.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYER_TYPE", 2);

        // Primary playlist identifier
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYLIST_ID", playlist.id);
        }

        String playlistPrefix = Podcast_1597442015_29978c032e_PlaylistManager.actionPrefix();
        intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev102374.app201319.extra.TITLE", title);
        }

        Intent playlistIntent = Podcast_1597442015_29978c032e_PlaylistManager.createLoadIntent(context, "Podcast_1597442015_29978c032e_playlist.json");
        // A fresh request code again keeps this load PendingIntent separate from the play one.
        PendingIntent playlistIntentPending = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
        intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYLIST_LOAD_INTENT", playlistIntentPending);

        return intent;
    }

    private void playTrackAt(final int position) {
        // The index is set first, so the playlist's selection moves even when the play request
        // below is skipped.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item;
        // The item comes from the adapter rather than the playlist, so nothing plays until
        // setupAdapter has installed an adapter, or without a bound service.
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            // Ensure the AudioService has our current play list
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            // Uses the service's own play action and class, then adds only the track index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev102374.app201319.extra.TRACK_INDEX", position);

            // Resume from the saved position, if any
            if (audioCacheService != null) {
                // A stored progress of 0 or more is sent as SEEK_TO, so playback resumes where it
                // was left; a negative value sends no seek.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev102374.app201319.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Dropping the cached view makes the next setStatusText look the view up again.
            trackTitleView = null;

            // The same intent is reused for binding, which happens only while not bound.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private String buildNowPlayingText(final AudioItem item) {
        // Builds "title (album, artist, date) uri", keeping only the parts present, and wraps the
        // result in R.string.listening_to. For example, a title with only an artist gives "title
        // (artist) uri". Without a title only the URI is used, and a null item gives the format
        // with an empty string.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Album
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;

                // Artist
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;

                // Year
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed to a Date and shown as an abbreviated date
                            // in the device's format.
                            Date yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date yearDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;

                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Installs the adapter on first call and afterwards only swaps the playlist in; the cache
     * manager is replaced only when one is bound, so a bound manager is never cleared from here.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheManager(audioCacheService);
                }
            }
        }

        // Scrolls to the row saved by savePlayerState, or the top when none is saved.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A pending track plays only when the service is stopped, or paused on another
            // playlist; a service playing anything, or paused on this playlist, is left alone. The
            // request is dropped either way.
            if (pendingAutoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(pendingAutoPlayTrack);
                } else if (audioService.isPaused() && !playlistMatch) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayFirstTrack = false;
            } else if (autoPlayFirstTrack) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !playlistMatch) {
                    playTrackAt(0);
                }

                autoPlayFirstTrack = false;
            }
        }
    }

    private Playlist.PlayOrder getPlayOrder() {
        // Starts from SEQUENTIAL and returns it; onCreate, expandPlaylist and the playlist manager
        // receiver all stamp this order on their playlists.
        Playlist.PlayOrder result = Playlist.PlayOrder.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity, apart from the repeat mode file
        // used by setRepeatMode.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlayerState() {
        // Saves the first fully visible row, or 0 when none is fully visible, plus the playback
        // state name and current index when there is a playlist; commit writes synchronously
        // before onPause returns.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is known and plays a playlist that isSamePlaylist with this
        // screen's; several handlers use it to choose between driving the service and moving the
        // local selection.
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M apps need no runtime grant to write system settings, so this is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? canWriteSettingsMarshmallow()
            : true;
    }

    @TargetApi(value = Build.VERSION_CODES.M)
    private boolean canWriteSettingsMarshmallow() {
        return Settings.System.canWrite(this);
    }

    private boolean isPhoneDevice() {
        // A device with no TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports false,
        // which setAsRingtone uses to refuse setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Unlike the sync task's check, a read-only mount counts as not mounted here, since setting a
     * ringtone needs to write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the request is stored and onCreateOptionsMenu starts the spinner
        // once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    public final void onEpisodeSelected(int position) {
        // Negative positions come from rows without an index and are ignored.
        if (position < 0) {
            return;
        }

        // Opens the episode screen at the tapped index, clearing any screens above an existing
        // instance, and passes the playlist through the manager's static slot; the launch waits
        // for AdManager's interstitial.
        Intent intent = new Intent(this, Podcast_1597442015_29978c032e_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast_1597442015_29978c032e_PlaylistManager.setLoadedPlaylist(playlist);

        AdManager.runAfterInterstitial(this, new StartActivityAction(this, intent));
    }

    @Override
    protected final void setSavedPosition(int index, int scrollY) {
        // -1 means no index was saved, so the previous value is kept.
        if (index != -1) {
            playbackPosition = index;
        }
    }

    /**
     * OK and cancel both clear the flag, so the details dialog is not shown again after a restart.
     */
    class TrackInfoClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            showingTrackInfo = false;
        }
    }

    class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
        }
    }

    /**
     * Runs only when a fetch is under way: it cancels the task, drops the pending item so
     * onSaveInstanceState does not store it, and removes the progress dialog so the next
     * showDialog builds and prepares a new one.
     */
    class TrackInfoCancelRequestListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(DIALOG_ID_GET_TRACK_INFO);
            }
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, final int index) {
        // An invalid index or missing playlist gives an empty menu without a header.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.get(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service only Track info and Share are offered. Remote items that
        // may be downloaded but are not yet get download and stream items; all others get play
        // controls driven by the playlist's playback state.
        if (audioCacheService != null) {
            boolean shouldShowDownloadItems = item != null
                    && item.isRemote()
                    && !item.isStreamOnly()
                    && !audioCacheService.isDownloaded(item.uri);

            if (shouldShowDownloadItems) {
                if (downloadFeatureEnabled) {
                    CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                    // For example, a NONE state offers Download-and-play and Download; STREAMING
                    // offers only Download, since it is already playing; QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING offer neither.
                    boolean showDownload = state != CacheItem.CacheState.QUEUED
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING;
                    if (showDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            contextMenu.add(CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(CONTEXT_MENU_ID_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only during an active download, not for a queued one.
                boolean showCancel = audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (showCancel) {
                    contextMenu.add(CONTEXT_MENU_ID_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                // Stream is offered for NONE, QUEUED, PAUSED and STOPPED entries, but not while
                // the item is already streaming, downloading, downloaded or playing.
                boolean showStream = streamState != CacheItem.CacheState.STREAMING
                    && streamState != CacheItem.CacheState.DOWNLOADING
                    && streamState != CacheItem.CacheState.DOWNLOADED
                    && streamState != CacheItem.CacheState.PLAYING;
                if (showStream) {
                    contextMenu.add(CONTEXT_MENU_ID_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                }

                boolean playlistMatch = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackMatch = playlistMatch && playlist.isCurrentIndex(index);

                // Pause appears only for this playlist's current track while the service plays;
                // Stop also while paused. Rewind appears once the player position is above 0, or
                // for other tracks once their saved progress is above 0.
                if (trackMatch && audioService.isPlaying()) {
                    contextMenu.add(CONTEXT_MENU_ID_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                }

                if (trackMatch && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(CONTEXT_MENU_ID_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        contextMenu.add(CONTEXT_MENU_ID_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        contextMenu.add(CONTEXT_MENU_ID_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean playlistMatch = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackMatch = playlistMatch && playlist.isCurrentIndex(index);

                // The playback state is read from the playlist rather than the service, which is
                // why syncServicePlaylist copies it onto new instances.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                boolean playing = trackMatch && playbackState == AudioService.PlaybackState.Playing;

                // Play is offered for every row except the current track while it plays.
                if (!playing) {
                    contextMenu.add(CONTEXT_MENU_ID_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                }

                if (trackMatch) {
                    // Pause is offered while preparing as well as while playing; Stop in any state
                    // other than Stopped.
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(CONTEXT_MENU_ID_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(CONTEXT_MENU_ID_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        contextMenu.add(CONTEXT_MENU_ID_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        contextMenu.add(CONTEXT_MENU_ID_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for files in the cache.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    contextMenu.add(CONTEXT_MENU_ID_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }

        contextMenu.add(CONTEXT_MENU_ID_TRACK_INFO, index, Menu.NONE, R.string.track_info_dialog_title);
        if (shareEnabled) {
            contextMenu.add(CONTEXT_MENU_ID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isAdsDisabled() {
        return false;
    }

    @Override
    public final String[] getActivityClassNames() {
        // The same class list onCreate searches to find this activity's index.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityKey() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast_1597442015_29978c032e_activity_title);
    }

    @Override
    protected final boolean isAdPolicyAllowed() {
        // Asks the shared settings object about the "none" ad policy for this activity.
        return appSettings.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onAdLayoutReady() {
        // Refreshes the content ad once the base class reports its ad layout is ready.
        super.onAdLayoutReady();

        findViewById(R.id.contentAdLayout);
        AdManager.refreshContentAd();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by ensureWriteSettingsPermission; once write access is
        // granted, the pending action goes on to the storage permission step, otherwise it is
        // dropped. Every result still reaches the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the player controls by view id; Play, Pause and Stop need a bound service,
        // while Previous and Next fall back to moving the local selection when the service is not
        // playing this playlist.
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play gives the service this playlist and starts it at the playlist's current index, or 0
        // with no playlist, then records an analytics event.
        if (id == R.id.play) {
            if (audioService != null) {
                // Ensure the AudioService has our current play list
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev102374.app201319.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getString(R.string.Podcast_1597442015_29978c032e_activity_title);

                Analytics.track("Podcast", "Play", "Podcast_1597442015_29978c032e");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
                // Without the service only the selection moves, and the rows are redrawn to show
                // it.
                if (playlist != null) {
                    playlist.movePrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist that the user asked for the move.
                    playlist.moveNext(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example,
            // a playlist on ONE_TRACK moves to ALL_TRACKS and shows "repeating all songs". No
            // playlist counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in
        // the SoundBoardActivity preferences file, and toasts the message when one is given; the
        // menu items pass null, so they change the mode silently.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev102374.app201319.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // populateContextMenu put the playlist index in the item id and the action in the group
        // id; -1 means the item did not come from that menu and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackPlay = false;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_ID_SET_AS_RINGTONE:
                // On Android M and later, write-settings access is requested first;
                // onActivityResult then passes on to the storage permission step, which finally
                // calls setAsRingtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_ID_SET_AS_RINGTONE, position);
                    } else {
                        ensureWriteSettingsPermission(CONTEXT_MENU_ID_SET_AS_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_ID_SET_AS_NOTIFY_SND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_ID_SET_AS_NOTIFY_SND, position);
                    } else {
                        ensureWriteSettingsPermission(CONTEXT_MENU_ID_SET_AS_NOTIFY_SND, position);
                    }
                }
                break;
            case CONTEXT_MENU_ID_SET_AS_ALARM_SND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_ID_SET_AS_ALARM_SND, position);
                    } else {
                        ensureWriteSettingsPermission(CONTEXT_MENU_ID_SET_AS_ALARM_SND, position);
                    }
                }
                break;
            case CONTEXT_MENU_ID_SHARE:
                if (shareEnabled) {
                    // Shares the row's now-playing text as plain text through the system chooser;
                    // a missing item or playlist only toasts.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null) {
                        // The item is stored before the progress dialog is shown, because
                        // onPrepareDialog reads it to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    // Download-and-play applies only to remote items that are not live streams.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent from reusing an
                        // earlier one with another track index.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request goes out as an intent with the
                                // auto-play extras.
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev102374.app201319.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev102374.app201319.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev102374.app201319.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            trackPlay = true;
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev102374.app201319.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev102374.app201319.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ID_STREAM:
            // Stream and Play both go through playTrackAt, which streams or plays from cache as
            // the service decides.
            case CONTEXT_MENU_ID_PLAY:
                playTrackAt(position);
                trackPlay = true;
                break;
            case CONTEXT_MENU_ID_PAUSE: {
                // Pause and Stop act only on the service's current track of this playlist; on any
                // other row they do nothing.
                boolean playlistMatch = audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackMatch = playlistMatch
                    && playlist.isCurrentIndex(position);
                if (trackMatch) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_ID_STOP: {
                boolean playlistMatch = audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackMatch = playlistMatch
                    && playlist.isCurrentIndex(position);
                if (trackMatch) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_ID_REWIND:
                // For the current track the player seeks to 0 and the saved progress is cleared;
                // for any other row only the saved progress is cleared. Rows are redrawn so the
                // progress shown resets.
                if (audioService != null && playlist != null) {
                    boolean trackMatch = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    boolean progressReset = false;
                    if (trackMatch) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getUri(position),
                                0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.getUri(position),
                            0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ID_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null) {
                        // Without a bound cache service the deletion goes out as a DELETE intent;
                        // either way the DELETED broadcast later toasts for this playlist's files.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev102374.app201319.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Download-and-play, Stream and Play record the same analytics event as the Play button.
        if (trackPlay) {
            getEventName();
            getString(R.string.Podcast_1597442015_29978c032e_activity_title);

            Analytics.track("Podcast", "Play", "Podcast_1597442015_29978c032e");
        }
        // Every handled group reports true, even when its conditions stopped any action.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Sets up the list, finds this activity's index, restores transient state, reads the
        // auto-play request, then either builds the playlist from resources or asks the playlist
        // manager to load it.
        super.onCreate(savedInstanceState);

        // Obtain a LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        initContentView();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks for an entry whose package-qualified name equals this class's name; for example,
        // entry i matches when packageName + "." + entry i is the class name, and activityIndex
        // becomes i.
        if (this.activityIndex == -1) {
            String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String expectedPrefix = getPackageName() + ".";
            int activityCount = classNames.length;
            for (int i = 0; i < activityCount; i += 1) {
                if (thisClassName.equals(expectedPrefix + classNames[i])) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        // True when the details dialog was showing or a fetch was pending before the restart; it
        // changes the max age sent with the load request below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys read here must stay identical to those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning nothing to auto-play.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // If the manager is not already loading, an expandable playlist is requested from the
        // manager with a one-day max age, or 0 when track info was pending, and its result arrives
        // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise the playlist is built from
        // resources at once.
        if (!Podcast_1597442015_29978c032e_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !trackInfoPending
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L;

                Intent serviceIntent = new Intent(
                    "com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Podcast_1597442015_29978c032e_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.FILENAME", "Podcast_1597442015_29978c032e_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.resourcePath = "Podcast_1597442015_29978c032e/podcast_playlist_0";
                // The list is built synchronously from the resource path, so the adapter can be
                // installed straight away.
                Playlist.PlaylistBuilder loadedBuilder = builder.loadFromResources(this);
                loadedBuilder.sourceType = Playlist.SourceType.MANUAL;
                loadedBuilder.playOrder = getPlayOrder();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.detailActivityClassName = "com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e_Episode";
                playlist = loadedBuilder.build();
                setupAdapter();
            }
        } else {
            // The manager is already working, as after a rotation: the flags are worked out again
            // only on a fresh start, and the spinner is restored if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1597442015_29978c032e_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.refreshContentAd();

        // Records the display rotation once the screen is set up.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // TRACK_INFO inflates the details view and keeps it in trackInfoView so onPrepareDialog
        // and onSaveInstanceState can reach it; GET_TRACK_INFO is an indeterminate progress dialog
        // whose cancel stops the fetch.
        Dialog result = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                result = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoClickListener())
                        .setOnCancelListener(new TrackInfoCancelListener())
                        .create();
                break;
            }
            case DIALOG_ID_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new TrackInfoCancelRequestListener());
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needRefreshAction is set, and a
        // spinner requested earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.finishCreateOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops any details fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        // Handles the toolbar items; anything not handled, including both shuffle items, goes to
        // the base class.
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.goto_current_track: {
                int position = -1;
                // The current track is offered only when the service plays this playlist and an
                // index is set; otherwise a toast says there is none.
                if (playlist != null && audioService != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    position = playlist.getCurrentIndex();
                    if (!playlistMatch || position == -1) {
                        position = -1;
                    }
                }
                if (position != -1) {
                    intent = new Intent(this, Podcast_1597442015_29978c032e_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", position);

                    Podcast_1597442015_29978c032e_PlaylistManager.setLoadedPlaylist(playlist);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.share: {
                String message = "";
                // With an active service the text comes from its now-playing text, skipping the
                // "no track" placeholder, followed by the current item's URI; otherwise from the
                // playlist's current item; otherwise from this activity's label.
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                result = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // setupAdapter can return to it afterwards.
                savePlayerState();
                expandPlaylist();

                getEventName();
                getString(R.string.Podcast_1597442015_29978c032e_activity_title);

                Analytics.track("Podcast", "Refresh", "Podcast_1597442015_29978c032e");

                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.repeat_mode_off:
                // The repeat menu items change the mode without a toast and count as handled only
                // when there is a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    void loadTrackInfo(final AudioItem item, final TrackInfo streamInfo) {
        // Clears the pending fetch, then on the UI thread removes the progress dialog, fills the
        // trackInfo fields and shows the details. With stream info the title becomes the item
        // title, two line separators and the song title, and a stream block lists status,
        // listeners, peak, maximum and bitrate on separate lines.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);

                    String divider = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    // TrackInfo.empty() is compared by identity, so only that marker, or null,
                    // counts as no stream info.
                    if (streamInfo != null && streamInfo != TrackInfo.empty()) {
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                            ? item.title + divider + divider + streamInfo.getSongTitle()
                            : item.title;
                        shoutcastInfo += getString(streamInfo.status
                            != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + divider;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + divider;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + divider;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + divider;
                        shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers once a fetch has ended, as loadTrackInfo does first, so
     * onSaveInstanceState no longer stores it.
     */
    void clearLoadingState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Readies the info dialog for a newly loaded track, before showDialog(DIALOG_ID_TRACK_INFO)
     * fills it: like loadTrackInfo, it starts scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The helpers call this after setting the track info fields. audio_track_info has no image
     * view, so no image is shown.
     */
    void displayImage() {
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by the button constant; the cancel
        // listener covers the back key and taps outside the dialog.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private boolean hasNewHtml(final String uriString) {
        // False for a null URI and for the URI stored in lastBadHtml; onPrepareDialog then shows
        // the held details rather than fetching again.
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible under the same test its handler uses.
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean showOption = false;
            if (playlist != null && audioService != null) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (playlistMatch && position != -1) {
                    showOption = true;
                }
            }

            gotoMenuItem.setVisible(showOption);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void ensureStoragePermission(final int type, final int position) {
        // Stores the pending action, then either asks for storage permission, explaining first
        // when the system says so, or runs the action at once. The action type is the request
        // code, so onRequestPermissionsResult can map it back; for example, ringtone 1 returns as
        // code 1 and sets TYPE_RINGTONE.
        pendingPermissionType = type;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type, still set from above, is the request code
                                // here.
                                ActivityCompat.requestPermissions(Podcast_1597442015_29978c032e.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission directly
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
            }
        } else {
            // With permission already granted the action runs now, and the pending pair is cleared
            // afterwards.
            switch (type) {
                case CONTEXT_MENU_ID_SET_AS_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_ID_SET_AS_NOTIFY_SND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ID_SET_AS_ALARM_SND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private void ensureWriteSettingsPermission(final int type, final int position) {
        // Asks the user to grant write-settings access; OK opens the system page for this package
        // with request code 50, which onActivityResult picks up, while Cancel or dismissing drops
        // the pending action.
        pendingPermissionType = type;
        pendingPermissionItem = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev102374.app201319"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Maps a RingtoneManager type to its display name, checking alarm first; any type other
        // than ringtone, notification or alarm throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setAsRingtone(int position, int type) {
        // Checks in order that storage is mounted, a playlist exists, the index is valid, the item
        // is not a live stream, and a ringtone is only set on a phone; each failure toasts and
        // stops. The item, playlist folder and type then go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.get(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev102374.app201319.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev102374.app201319.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev102374.app201319.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setStatusText(String text) {
        // The text is stored before the view is touched, so it is saved and restored even when the
        // view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /*
     * getEventName returns the name of the events recorded by this Activity
     */
    private static String getEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Stores a resource-based skeleton playlist with the same settings as onCreate in the
        // manager's static slot, then sends the resource arrays for files, titles, descriptions
        // and track types, the JSON file name and a save-after flag; the result comes back as
        // PLAYLIST_EXPANDED or as ERROR.
        Intent intent = new Intent("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1597442015_29978c032e_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.resourcePath = "Podcast_1597442015_29978c032e/podcast_playlist_0";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e_Episode";
        Podcast_1597442015_29978c032e_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1597442015_29978c032e_track_files);
        intent.putExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1597442015_29978c032e_track_titles);
        intent.putExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1597442015_29978c032e_track_descriptions);
        intent.putExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1597442015_29978c032e_track_types);
        intent.putExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.FILENAME", "Podcast_1597442015_29978c032e_playlist.json");
        intent.putExtra("com.mivorio.dev102374.app201319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner starts at once, or is deferred until the menu exists.
        startRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // State is saved on every pause, so a later restoreScrollPosition finds the last position.
        savePlayerState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // TRACK_INFO fills the details dialog only while showingTrackInfo is set and its view
        // exists: the title falls back to "no title", and every other row's heading, rule and text
        // are shown only for a non-empty value.
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }
                View dialogRow = trackInfoView.findViewById(R.id.artist_heading);
                View dialogHRule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.VISIBLE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.GONE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                dialogRow = trackInfoView.findViewById(R.id.album_heading);
                dialogHRule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.VISIBLE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.GONE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                dialogRow = trackInfoView.findViewById(R.id.year_heading);
                dialogHRule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.VISIBLE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.GONE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                dialogRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                dialogHRule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.VISIBLE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.GONE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                dialogRow = trackInfoView.findViewById(R.id.description_heading);
                dialogHRule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.VISIBLE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the scroll is applied after the new description has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (dialogRow != null) {
                        dialogRow.setVisibility(View.GONE);
                    }
                    if (dialogHRule != null) {
                        dialogHRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GET_TRACK_INFO) {
            // GET_TRACK_INFO starts the fetch that suits the item: live streams query stream info,
            // assets are read through an opened file descriptor, and everything else is fetched by
            // URI. Each task reports through a load callback and a TrackInfoErrorTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoRequest.Listener onComplete = new TrackLoadCallbacks(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(onComplete, new TrackInfoErrorTask(this));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Posted, as the progress dialog can be removed only after this prepare call
                    // returns.
                    handler.post(new ShowTrackInfoTask(this, item));
                    return;
                }

                trackInfoItem = item;
                TrackDetailsListener onComplete = new TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(onComplete, new TrackInfoErrorTask(this));
                    trackInfoTask = task;
                    try {
                        String filePath = item.uri;
                        String fileRoot = playlist.folder;
                        // For example, a folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a
                        // null or empty folder opens the URI as given.
                        String assetPath = fileRoot != null && !"".equals(fileRoot)
                            ? fileRoot + "/" + filePath
                            : filePath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // An asset that cannot be opened drops the pending fetch. The progress
                        // dialog is removed, and the user told, in a post after this prepare call
                        // returns.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoErrorTask(this));
                        }
                    }
                    return;
                }

                RemoteInfoTask task = new RemoteInfoTask(onComplete, new TrackInfoErrorTask(this));
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Nothing to fetch, so the progress dialog is removed on a later pass of the message
            // loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the SET_AS action types from ensureStoragePermission; a grant runs
        // that action on the stored row. Other codes go to the base class, and the pending pair is
        // cleared in every case.
        switch (requestCode) {
            case CONTEXT_MENU_ID_SET_AS_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_ID_SET_AS_NOTIFY_SND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ID_SET_AS_ALARM_SND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager hears of the restart only for playlists served by the manager.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change; onPause
        // clears it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * onSaveInstanceState is used to save transient state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate; the pending item is stored only
        // during a fetch, and the scroll is read from the live view only while the details dialog
        // is showing.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds AudioService with a START intent, and starts then binds AudioCacheService, each
        // only when not already bound or binding; then registers each receiver whose field is
        // null, which onStop nulls again.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to the AudioService
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev102374.app201319.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            // Start AudioCacheService so it can run after it loses connection to this activity.
            final Intent intent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.START",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            startService(intent);

            // BIND_IMPORTANT raises the cache service's priority while this activity is bound to
            // it.
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the cache service is already bound, the same two files are selected again as on
            // first connection.
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1597442015_29978c032e_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            // Setup for AudioCacheService local broadcasts
            IntentFilter cacheFilterStatus = new IntentFilter("com.mivorio.dev102374.app201319.AudioCache.broadcast.DOWNLOADED");
            cacheFilterStatus.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilterStatus.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilterStatus.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.DELETED");
            cacheFilterStatus.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.LOADED");
            cacheFilterStatus.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.CANCELLED");
            cacheFilterStatus.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.ERROR");
            cacheFilterStatus.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                        cacheFilterStatus);
            }
        }

        if (audioServiceReceiver == null) {
            // Setup for AudioService local broadcasts
            IntentFilter filterStatus = new IntentFilter("com.mivorio.dev102374.app201319.broadcast.STATE_CHANGED");
            filterStatus.addAction("com.mivorio.dev102374.app201319.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterStatus.addAction("com.mivorio.dev102374.app201319.broadcast.POSITION_CHANGED");
            filterStatus.addAction("com.mivorio.dev102374.app201319.broadcast.TRACK_CHANGED");
            filterStatus.addAction("com.mivorio.dev102374.app201319.broadcast.ERROR");
            filterStatus.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filterStatus);
            }
        }

        if (setRingtoneReceiver == null) {
            // Setup for SetRingtone local broadcasts
            IntentFilter setRingtoneFilterStatus = new IntentFilter("com.mivorio.dev102374.app201319.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilterStatus.addAction("com.mivorio.dev102374.app201319.SetRingtoneService.ERROR");
            setRingtoneFilterStatus.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneFilterStatus);
            }
        }

        if (playlistManagerReceiver == null) {
            // Setup for PlaylistManager local broadcasts
            IntentFilter filterStatus = new IntentFilter("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterStatus.addAction("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterStatus.addAction("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterStatus.addAction("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterStatus.addAction("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e.PlaylistManager.broadcast.ERROR");
            filterStatus.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filterStatus);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Order matters: the playlist is saved unless the manager is busy, the sync task is
        // cancelled, AudioService is unbound, the adapter drops its cache manager before the cache
        // service is released, and only then are the receivers removed.
        if (playlistExpandable && !Podcast_1597442015_29978c032e_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service, also while its connection is still on its way
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }

        // Runs before the unbind below, so the bound instance, if any, is still passed.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind the cache service
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Stop the AudioService broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes later updates look them up again after the next onStart.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
