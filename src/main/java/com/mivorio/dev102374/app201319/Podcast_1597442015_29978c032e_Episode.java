/*
 * Shows one podcast episode from a loaded playlist, with play and pause buttons, a seek bar, time
 * and status labels, and download and cache controls. onStart binds to an audio playback service
 * and an audio cache service and registers three inner broadcast receivers; onStop unbinds both
 * services and unregisters the receivers. showTrack is the central refresh: it records trackIndex,
 * fills the text views, then pulls cache status, saved progress, duration and playback state.
 * startPlayback chooses between playing a local or cached file, streaming, or queuing a download
 * whose pending intent plays the file once it arrives. The options and context menus follow the
 * cache state and lead to the same service calls.
 */
package com.mivorio.dev102374.app201319;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * View references are looked up lazily and kept in fields, so helpers call findViewById only while
 * the field is still null; onStop clears statusText and seekBar so they are looked up again after
 * a restart.
 */
public class Podcast_1597442015_29978c032e_Episode extends MivorioActivity {

	/**
	 * Static, so every instance shares it; it gates the Download and Download-and-play context
	 * items and the download group in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Used only by isLicensed, which asks it with the key "none".
	 */
	private static MivorioActivity.AppSettings adManager = new MivorioActivity.AppSettings();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The four menu fields are set in onCreateOptionsMenu and stay null until the options menu
	 * exists, so every helper that toggles them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private View buttonsView;
	/**
	 * Holds the visibility the next blink tick applies; the tick flips it afterwards.
	 */
	private boolean blinkVisible;
	private int headerColor;
	/**
	 * Default accent colour, used until applyAccentColor replaces it; it stays unchanged when the
	 * theme attribute cannot be resolved.
	 */
	private int accentColor = 0xdfffffff;
	
	/**
	 * serviceBound becomes true only in onServiceConnected, while audioBindPending is set just
	 * before bindService, so onStart does not bind a second time while a connection is still on
	 * its way; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound;
	private boolean audioBindPending;
	/**
	 * Same pair for the cache service; cacheBound is set in onServiceConnected and both flags are
	 * cleared in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Stays -1 until onCreate finds a matching entry in the activity class array; it selects the
	 * label used in showTrack's analytics event.
	 */
	int classIndex = -1;

	private Playlist playlist;
	/**
	 * -1 means no track is shown yet; showTrack sets it, onSaveInstanceState stores it under
	 * "Track", and getCurrentUri uses it to find the uri every receiver compares against.
	 */
	private int trackIndex = -1;

	private boolean shareEnabled = true;

	/**
	 * Starts as STREAM and is replaced from the preferences in each onStart; the play button and
	 * context item 15 pass it to startPlayback.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	
	@Override
	protected final boolean isLicensed() {
		return adManager.isAllowed(this, "none");
	}
	
	@Override
    protected final void setContentLayout() 
	{
        setContentView(R.layout.audio_episode_main);
    }

	@Override
    protected final void applyColors(int toolbarColor, int accentColor) {
        // -1 means keep the current header colour; the accent colour is applied either way.
        if (toolbarColor != -1) {
	        
	        headerColor = toolbarColor;
	        
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null)
	        {
	        	musicControls.setBackgroundColor(headerColor);
	        }            
	        LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
	        if (episodeHeader != null)
	        {
	        	episodeHeader.setBackgroundColor(headerColor);
	        }
        }
        // Passing -1 here makes applyAccentColor resolve the colour from the theme instead.
        applyAccentColor(accentColor);
    }
	
    private void applyAccentColor(int color)
    {
        // With -1 the colour comes from the toolbar_theme attribute; if that attribute resolves to
        // 0, accentColor keeps its previous value and the views are still recoloured with it.
        if (color == -1)
        {
            int colorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorAttr != 0)
    		{
                color = ThemeUtils.resolveColor(ThemeUtils.getThemeRef(this, colorAttr));
                accentColor = color;
            }
    	}
        else
        {
            accentColor = color;
        }

        // SRC_IN keeps the shape of the play and pause icons and fills it with the accent colour
        // alone.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        // The elapsed, status, total, track-number and date labels all take the accent colour, so
        // a theme change reaches every text in the controls and header.
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }
    
    @Override
    protected final boolean hasActionBar() 
    {
    	return true;
    }    

    @Override
    public final String[] getActivityClassNames() 
    {
    	// The same resource array is searched in onCreate to find classIndex.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityKey() {
    	// This key string is also the category of the play analytics events.
    	return "Podcast Episode";
    }
    
    @Override
    protected final String getActivityTitle() {
    	return getString(R.string.Podcast_1597442015_29978c032e_activity_title);
    }
    
    /**
     * Used by the cache receiver to restore the real status a few seconds after showing the
     * deleted message.
     */
    private final Handler handler = new Handler();
    
    // Hace parpadear el tiempo transcurrido mientras la reproducción está en pausa
    private BlinkRunner blinkTimer = new BlinkRunner(
        new Runnable() {
            // Each tick applies blinkVisible and then flips it, so consecutive ticks alternate
            // between shown and hidden; startTimeBlink starts it on pause, and stopTimeBlink stops
            // it and forces the label visible again.
            @Override
            public final void run() {
                if (currentTimeText != null) {
                	if (blinkVisible) {
                		currentTimeText.setVisibility(View.VISIBLE);
                	}
                	else {
                		currentTimeText.setVisibility(View.INVISIBLE);
                	}
                	blinkVisible = !blinkVisible;
                }
            }
        });
    
    /**
     * Prefers the cache service's status and falls back when the service is unbound or reports
     * NONE. Example: a DOWNLOADED file shows DOWNLOADED while it plays; a file with status NONE
     * shows the fallback PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
        	status = cacheService.getStatus(fileName);
        }
        if (status != CacheItem.CacheState.NONE) {
        	return status;
        }
        return fallback;
    }    

    /**
     * Adds the item only when its id is not already in the menu, so a context menu built again
     * does not gain duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleID)
    {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleID);
		}
    }
    
    /**
     * The play button and, while play is visible, the buttons container use this listener; it
     * plays with the mode read from the preferences and records a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
        	startPlayback(playerMode);
            // Event tracking
            getString(R.string.Podcast_1597442015_29978c032e_activity_title);
       		Analytics.track("Podcast Episode", "Play", "Podcast_1597442015_29978c032e");
        }
    }
    
    // Pausa la reproducción actual
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
        	// pausePlayback acts only when the service is on the shown track, so a tap while
        	// another track plays does nothing.
        	pausePlayback();
        }
    }
    
    /**
     * One instance of each listener is kept; setPlayPauseVisible swaps which of the two the
     * buttons container receives.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

	// Inicia o resume la reproducción
	private void startPlayback(PlayMode playMode) {
		
    	// Nothing happens without a playlist and a valid trackIndex. A bound service first
    	// receives the playlist, player type 2 and autoplay. Then the route is chosen: a local or
    	// downloaded item plays at once; a downloadable item that is not streamed needs the cache
    	// service and plays from the cache, streams, or is queued for download; an item that fits
    	// neither case is left alone.
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) 
    		{        		
    			// Asigna la lista de reproducción actual al servicio de audio
            	audioService.setPlaylist(playlist);
            	
            	// Configura el tipo de reproductor
            	audioService.playerType = 2;
            	audioService.setAutoplay(true);
            }
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
        		// The start position is read from the seek bar, so playback resumes where the bar
        		// stands (for example where the user dragged it) and the same position is saved in
        		// the cache.
        		if (item.isLocal() || item.isDownloaded()) {
                	// Inicia el reproductor
		        	Intent intent = new Intent("com.mivorio.dev102374.app201319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        	intent.putExtra("com.mivorio.dev102374.app201319.extra.TRACK_INDEX",  trackIndex);
		        	intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYER_TYPE", 2);

		        	// Obtiene la posición actual para reanudar la reproducción
		        	int seekPosition = getSeekPosition();		        	 
		        	intent.putExtra("com.mivorio.dev102374.app201319.extra.SEEK_TO", seekPosition);
		        	// In this route the cache service may be unbound; the position is then only
		        	// carried in the intent.
		        	if (cacheService != null) {
		        		cacheService.setProgress(item.uri, seekPosition);
		        	}
		        	
		    		// Actualiza el estado
		        	updateStatus(CacheItem.CacheState.PLAYING);
		        	
		        	// Pasa al reproductor
		        	startAudioService(intent);			        	
        		}
        		else if (!item.isStreamed() && item.isDownloadable()) {
	        		// Downloadable items need the cache service to decide between cached playback,
	        		// streaming and downloading; without it the user gets a toast and nothing
	        		// starts.
	        		if (cacheService != null) {
	                	// A file already in the cache plays offline even when the mode is STREAM.
	                	if (cacheService.isDownloaded(item.uri)) {
	                    	// Inicia el reproductor
	        		        Intent intent = new Intent("com.mivorio.dev102374.app201319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        		        intent.putExtra("com.mivorio.dev102374.app201319.extra.TRACK_INDEX",  trackIndex);
	        		        intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYER_TYPE",  2);
	        		        
	        		        // Obtiene la posición actual para reanudar la reproducción
	        		        int seekPosition = getSeekPosition();
	        		        intent.putExtra("com.mivorio.dev102374.app201319.extra.SEEK_TO", seekPosition);
	        		        cacheService.setProgress(item.uri, seekPosition);
	        		        
	        		    	// Actualiza el estado
	        		    	CacheItem.CacheState status;
	        		    	// The label says STREAMING when the service is already streaming this
	        		    	// same uri, and PLAYING otherwise.
	        		    	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
	        		        	status = CacheItem.CacheState.STREAMING;
	        		        }
	        		        else {
	        		        	status = CacheItem.CacheState.PLAYING;
	        		        }
	        		        updateStatus(status);
	        				
	        		        // Pasa al reproductor
		        	        startAudioService(intent);
	                	}
	                	else {
	                        // En modo de transmisión, reproduce el archivo sin descargarlo
	                        if (playMode == PlayMode.STREAM) {
	                        	// Inicia el reproductor
			        	        Intent intent = new Intent("com.mivorio.dev102374.app201319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        	        // Streaming sends the same play intent as cached playback; only
			        	        // the status label differs.
			        	        intent.putExtra("com.mivorio.dev102374.app201319.extra.TRACK_INDEX",  trackIndex);
			        	        intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYER_TYPE",  2);
			        	        
			        	        // Obtiene la posición actual para reanudar la reproducción
			        	        int seekPosition = getSeekPosition();
			        	        intent.putExtra("com.mivorio.dev102374.app201319.extra.SEEK_TO", seekPosition);
			        	        cacheService.setProgress(item.uri, seekPosition);
			        	        
			        	        // Actualiza el estado
			        	        CacheItem.CacheState status;
		        		        // The reverse of the choice above: PLAYING only when the service
		        		        // already plays this uri offline, STREAMING otherwise.
		        		        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingOffline()) {
		        		        	status = CacheItem.CacheState.PLAYING;
		        		        }
		        		        else {
		        		        	status = CacheItem.CacheState.STREAMING;
		        		        }
		        		        updateStatus(status);

		        		        // Pasa al reproductor
	        		        	startAudioService(intent);
	                        }
	                        else {
		                    	// Asegúrese de que hay algo para descargar
	                    		if (isDownloadable(item.uri)) {
				                    
	                                // isDownloadable returns false while the file is QUEUED,
	                                // DOWNLOADING, DOWNLOADED or PLAYING, so a second tap while a
	                                // download is queued sends no second request.
	                                String uri = item.uri;
	                    			// A null or empty uri gives nothing to download, and the tap
	                    			// is silently ignored.
	                    			if (uri != null && uri.length() > 0) {
	                    				// Compruebe la disponibilidad del medio de almacenamiento
	                                	if (DownloadPolicy.isAllowed()) {
			                                // Guarda la posición actual para reanudar la reproducción
			                                cacheService.setProgress(item.uri, getSeekPosition());
	    		                    	
	    		                    		// Enviar la solicitud de descarga
	    	    		        	        if (!cacheService.downloadWithOptions(uri, false, true, Podcast_1597442015_29978c032e.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
	    	    		        	        {
	    	    		        	        	// As the menu's Download and play, the play intent runs
	    	    		        	        	// once the file is in; a false return means the request
	    	    		        	        	// was not accepted.
	    	    		        	        	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	    	    		        	        }
	                                	}
	                                	else {
	                        			    // Notifica al usuario que el almacenamiento externo no está disponible
	                        	            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
	                        		    }
	                    			}
	                    		}
	                        }
	                    }
	                }
	        		else {
	    			    // Notifica al usuario que no se puede acceder a la caché
	    	            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	        		}
        		}        		
    		}
    	}
	}    

	// Establecer visibilidad de los botones reproducir y pausar
	private void setPlayPauseVisible(boolean pauseVisible) {
		// The buttons container gets the listener of the visible button, so tapping the area does
		// the same as the icon shown. Example: pauseVisible true hides play, shows pause, and
		// makes the container pause.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(pauseVisible? pauseListener: playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(pauseVisible? View.GONE: View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!pauseVisible? View.GONE: View.VISIBLE);
		}
	}
	
	/**
	 * Without the cache service nothing counts as downloadable; any state other than the four
	 * listed, NONE included, returns true.
	 */
	private boolean isDownloadable(String fileName) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState status = cacheService.getStatus(fileName);
		if (status == CacheItem.CacheState.QUEUED ||
		    status == CacheItem.CacheState.DOWNLOADING ||
		    status == CacheItem.CacheState.DOWNLOADED ||
		    status == CacheItem.CacheState.PLAYING) {
			return false;
		}
		return true;
	}

	/**
	 * Does nothing when the playlist is missing or has no item at index. trackIndex is set before
	 * anything else because getCurrentUri and the cache, menu and playback helpers called below
	 * all read it.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) 
			{
				// Recuerda el índice actual
				trackIndex = index;
				
				// Obtener la información de la pista
				String trackTitle = item.title;
				String trackDesc = item.description;
				
		    	// Formatea la fecha de publicación como tiempo relativo
				CharSequence relativeTime = "";
				// A parsable date becomes a relative span from now with minute resolution and
				// abbreviated units; an unparsable date is shown as it stands, and a missing or
				// empty one hides the date label.
				if (item.pubDate != null && item.pubDate.length() > 0) {
		            Date date = DateParser.parse(item.pubDate);
		            Date now = new Date();
		            if (date != null) {
		            	relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		            }
		            else {
		            	// No se puede analizar, sólo la muestra
		            	relativeTime = item.pubDate; 
		            }
				}
	        	
	            // Muestra el título
		        TextView textView = (TextView)findViewById(R.id.title_text);
		        if (textView != null) {
		        	textView.setText(trackTitle);
		        }
	            
		        // Establecer el número de esta pista si existe
		        textView = (TextView)findViewById(R.id.track_text);
		        // The number shown is 1-based: index 0 in a playlist of 12 items formats x_of_y
		        // with 1 and 12.
		        if (trackIndex != -1 && playlist != null) {
		    		String x_of_y = getString(R.string.x_of_y, trackIndex+1, playlist.size());
		        	
		        	if (textView != null) {
		        		textView.setText(x_of_y);
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
		        }

		        // Mostrar la fecha de esta pista si existe
		        textView = (TextView)findViewById(R.id.date_text);
	            // An empty relative time hides the label, so no blank line is left in the header.
	            if (relativeTime != null && relativeTime.length() > 0) {
	            	if (textView != null) {
	                	textView.setText(relativeTime);
	            		textView.setVisibility(View.VISIBLE);
	        		}
	            }
	            else {
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
		        }

			    // Only a null description is replaced by the no_description text; an empty string
			    // is shown as it is.
			    textView = (TextView)findViewById(R.id.description_text);
			    if (textView != null) {
			    	if (trackDesc == null) {
			    		trackDesc = getString(R.string.no_description);
			    	}
                	textView.setText(trackDesc);
	            }
	    		
	    		// Muestre los datos del artista si los hay
	    		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
	    		View artistLine = findViewById(R.id.artist_line);
	    		textView = (TextView)findViewById(R.id.artist_text);
	            if ("".length() > 0) {
	            	if (artistHeading != null) {
	            		artistHeading.setVisibility(View.VISIBLE);
	            	}
	            	if (artistLine != null) {
	            		artistLine.setVisibility(View.VISIBLE);
	            	}
                	if (textView != null) {
	                	textView.setText("");
	                	textView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	    			if (artistHeading != null) {
	    				artistHeading.setVisibility(View.GONE);
	    			}
		        	if (artistLine != null) {
		        		artistLine.setVisibility(View.GONE);
		        	}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	            }
	            
	            // Muestra el estado de la caché y oculta el progreso si no hay una descarga en curso
                updateCacheStatus(item.uri);
                // The download bar is hidden unless this uri is downloading, so a bar left from
                // another track disappears; the downloader receiver shows it again on the next
                // progress broadcast.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                	hideDownloadProgress();
                }

                // Posicionar barra de progreso en progreso almacenado, si existe
                updateCacheProgress(item.uri);
                
                // Establecer el tiempo de reproducción total de la pista
	            int duration = item.duration;
                // The duration is multiplied by 1000 for the seek bar, so a duration of 125 sets
                // the maximum to 125000, the scale that service and cache positions are set on; a
                // duration of 0 or less leaves the total time and maximum unchanged.
                if (duration > 0) {
                	setTotalTime(TimeFormatter.formatDuration(duration));
            		if (getSeekBar() != null) {
                     	seekBar.setMax(duration * 1000);
            		}
                }
	            
		        // These three run last because they depend on the trackIndex and views set above.
		        updateGotoItemVisibility();
	            syncPlaybackState();
	            updateMenuItems();
	            
	            // Event tracking
	       		Analytics.track("Podcast (" + ActivityLabels.getLabel(this, classIndex) + ")", "Show Track", trackTitle);
			}
		}
    }

	// Devuelve Verdadero si el archivo se está descargando; de lo contrario, Falso
	private boolean isDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState status = cacheService.getStatus(fileName);
		return status == CacheItem.CacheState.DOWNLOADING;
	}
	
	// Devuelve Verdadero si el archivo está en cola de descarga o se está descargando; de lo contrario, Falso
	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState status = cacheService.getStatus(fileName);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}
	
	// Devuelve verdadero si el nombre de archivo es el archivo actual
	private boolean isCurrentFile(String fileName) {
		// Null or empty never matches; getCurrentUri returns "" when no item is shown, so
		// broadcasts then match nothing.
		if (fileName != null && fileName.length() > 0) {
			return fileName.equals(getCurrentUri());
		}
		return false;
	}
	
	// Obtener el estado actual de la caché para el nombre de archivo especificado
	private CacheItem.CacheState getCacheStatus(String fileName) {
		// Returns NONE while the cache service is unbound.
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(fileName);
		}
		return status;
	}

	/**
	 * STOPPED and READY clear the status text instead of showing a label; every other state shows
	 * its own label.
	 */
	private void updateStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	// Establecer el texto de estado
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	// Muestra el estado de la caché para el archivo indicado
	private void updateCacheStatus(String fileName) {
    	// While the cache service is unbound the status text keeps whatever it showed before.
    	if (cacheService != null) {
    		CacheItem.CacheState status = cacheService.getStatus(fileName);
            updateStatus(status);
    	}
	}

	// Muestra el progreso de reproducción guardado en la caché
	private void updateCacheProgress(String fileName) {
    	if (cacheService != null) {
    		// Determina el progreso
        	int progress = cacheService.getProgress(fileName);
        	// A saved progress of 0 or less leaves the bar and time untouched, so a track never
        	// played keeps what the bar already shows.
        	if (progress > 0 && getSeekBar() != null) {
            	seekBar.setProgress(progress);
            	setCurrentTime(TimeFormatter.formatTime(progress));
        	}
    	}
	}
	
	// Establecer el tiempo total formateado
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
    	if (totalTimeText != null) {
    		totalTimeText.setText(time);
    	}
	}

	// Establecer el tiempo transcurrido de reproducción formateado
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
    	if (currentTimeText != null) {
    		currentTimeText.setText(time);
    	}
	}

	// Obtiene la barra de búsqueda de progreso del reproductor
	private SeekBar getSeekBar() {
		// Looked up only on first use; onStop clears the field so the next call finds the view
		// again.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
	    }
		return seekBar;
	}

	// Devuelve Verdadero si el servicio está ejecutando la misma lista de reproducción
	private boolean isServiceOnCurrentPlaylist() {
		// False while the service or the playlist is missing; isServiceOnShownTrack relies on this
		// to avoid a null service.
		boolean samePlaylist = false;
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			samePlaylist = playlist.isSamePlaylist(serviceList);
		}
    	return samePlaylist;
	}
	
	// Devuelve Verdadero si se muestra ahora la pista actual de la lista de reproducción
	private boolean isCurrentTrack() {
		// Compares the playlist's own current index with the track on screen; after
		// onServiceConnected adopts the service's playlist, that index comes from the service.
		boolean currentTrack = false;
        if (playlist != null) {
        	int playlistIndex = playlist.getCurrentIndex();
        	if (playlistIndex == trackIndex) {
            	currentTrack = true;
            }
        }
        return currentTrack;
	}
	
	// Devuelve Verdadero si el servicio está en la pista mostrada
	private boolean isServiceOnShownTrack() {
    	// isServiceOnCurrentPlaylist is false whenever audioService is null, so the short-circuit
    	// keeps the second operand from reaching a null service.
    	return isServiceOnCurrentPlaylist() && audioService.currentTrackIndex == trackIndex;
	}
	
	// Pausa la reproducción actual, si hay alguna
	private void pausePlayback() {
		// The cache entry is marked PAUSED before the PAUSE action reaches the service, so a later
		// status lookup already reports it.
		if (isServiceOnCurrentPlaylist() && isServiceOnShownTrack()) {
	        if (cacheService != null) {
	    		cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
	    	}		            		
			startService(new Intent("com.mivorio.dev102374.app201319.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int  startPosition = 0;
		if (getSeekBar() != null) {
			// Obtiene la posición actual
			startPosition = seekBar.getProgress();
		}
		return startPosition;
	}
	
	// Devuelve el URI para el archivo actual
	private String getCurrentUri() {
		// Returns "" when there is no playlist or no item at trackIndex; every receiver compares
		// incoming uris against this value.
		String uri = "";
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			uri = item.uri;
    		}
    	}
    	return uri;
	}

	// Oculta el indicador de progreso de descarga
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	// Determine si el elemento de menú de la pista actual debe ser visible
	private void updateGotoItemVisibility() {
    	// The go-to-current-track item shows when the service is bound, a track is shown, the
    	// playlist is the service's, and the shown track is not the playlist's current one; the
    	// menu is invalidated only when the visibility actually changes.
    	if (gotoTrackItem != null) {
    		boolean menuVisible = gotoTrackItem.isVisible();
    		boolean gotoVisible = false;
    		if (audioService != null && trackIndex != -1 && isServiceOnCurrentPlaylist() && !isCurrentTrack()) {
    			gotoVisible = true;
    		}
    		if (menuVisible != gotoVisible) {
    			gotoTrackItem.setVisible(gotoVisible);
    	        supportInvalidateOptionsMenu();
    		}
    	}
	}
	
	// Establecer los elementos de menú visibles que se basan en el estado de la caché
	private void updateMenuItems() {
		// isAudioFile means downloadable and not yet in the cache. Download shows when the status
		// still allows a download, cancel only while DOWNLOADING (the context menu also includes
		// QUEUED), and delete when the file is cached. Without the cache service or a playlist all
		// three are hidden. The menu is invalidated once, at the end, only when something changed.
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
            String fileName = getCurrentUri();
            boolean isAudioFile = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
            	isAudioFile = item.isDownloadable() && !cacheService.isDownloaded(fileName);
            }
            if (downloadItem != null) {
	            boolean downloadVisible = downloadItem.isVisible();
				boolean showDownload = isAudioFile && isDownloadable(fileName); 
				if (downloadVisible != showDownload) {
					downloadItem.setVisible(showDownload);
					invalidate = true;
				}
            }
            if (cancelDownloadItem != null) {
	            boolean cancelVisible = cancelDownloadItem.isVisible();
				boolean showCancel = isAudioFile && isDownloading(fileName); 
				if (cancelVisible != showCancel) {
					cancelDownloadItem.setVisible(showCancel);
					invalidate = true;
				}
            }
            if (deleteItem != null) {
	            boolean deleteVisible = deleteItem.isVisible();
				// Delete does not depend on isAudioFile, so a cached file offers delete even
				// though the download and cancel items are hidden.
				boolean showDelete = cacheService.isDownloaded(getCurrentUri()); 
				if (deleteVisible != showDelete) {
	            	deleteItem.setVisible(showDelete);
					invalidate = true;
	            }
            }
    	}
    	else {
    		// Hides only items that are currently visible, so the invalidate flag is set only for
    		// a real change.
    		if (downloadItem != null && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			invalidate = true;
    		}
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
    			cancelDownloadItem.setVisible(false);
    			invalidate = true;
    		}
    		if (deleteItem != null && deleteItem.isVisible()) {
    			deleteItem.setVisible(false);
				invalidate = true;
    		}
    	}
    	if (invalidate) {
        	supportInvalidateOptionsMenu();
    	}
	}

	// Sincronizar el estado de los controles del reproductor con el estado del servicio
	private void syncPlaybackState() {
	    // Does nothing while the service is unbound; otherwise it sets the buttons from isPlaying
	    // and then handles each playback state.
	    if (audioService != null) {
    		setPlayPauseVisible(audioService.isPlaying());
	    	AudioService.PlaybackState playbackState = audioService.getPlaybackState();
    		// Playing: refresh the live position, stop blinking, and show the cache status, or
    		// PLAYING when the cache has none.
    		if (playbackState == AudioService.PlaybackState.Playing) {
    			refreshPlaybackUi();
        	    stopTimeBlink();

                String fileName = getCurrentUri();
        	    
        	    CacheItem.CacheState status = resolveCacheStatus(fileName, CacheItem.CacheState.PLAYING);
                updateStatus(status);
    		}
    		else if (playbackState == AudioService.PlaybackState.Paused) {
    			// Paused: blink the elapsed time as a visible cue.
    			startTimeBlink();
                updateStatus(CacheItem.CacheState.PAUSED);
    		}
    		else if (playbackState == AudioService.PlaybackState.Stopped) {
    			// Stopped: the bar and time go back to 0:00 and the status falls back to STOPPED,
    			// which updateStatus shows as empty text.
    			resetProgress();
    			stopTimeBlink();

    			String fileName = getCurrentUri();
        	    CacheItem.CacheState status = resolveCacheStatus(fileName, CacheItem.CacheState.STOPPED);
                updateStatus(status);
    		}
    		else if (playbackState == AudioService.PlaybackState.Preparing) {
    			stopTimeBlink();
    			if (playlist != null) {
    				AudioItem item = playlist.getItem(trackIndex);
    				if (item != null) {
    					if (item.isDownloadable()) {
        					if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
        						setStatusText(getString(R.string.buffering));
        					}    						
    					}
    				}
    			}
    		}
    	}
	}
	
	// Reinicia la barra de progreso a la posición cero
	private void resetProgress() {
		// Also writes "0:00" even when the seek bar cannot be found.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Actualiza el progreso de la interfaz de usuario en función del estado del servicio
	private void refreshPlaybackUi() {
    	// Looks the bar up again on every call instead of trusting the cached field.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without the bound service nothing here runs, not even attaching the seek listener.
		if (seekBar != null && audioService != null) {
			boolean currentMediaPlaying = false;
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.currentTrackIndex == trackIndex) {
						currentMediaPlaying = true;
					}
				}
			}
			// The live position and duration are used only when the service knows the duration and
			// is on the shown track; otherwise the saved cache progress is shown.
			if (audioService.hasDuration() && currentMediaPlaying) {
	    		// La información de duración está disponible
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
	        	String time = "0:00";
				// A position of 0 or less resets the bar to 0 and the label to 0:00.
				if (position > 0) {
					seekBar.setProgress(position);
					time = TimeFormatter.formatTime(position);
		        }
				else {
					seekBar.setProgress(0);
					time = "0:00";
				}
		        setCurrentTime(time);
	            // The total time shows 0:00 when the service reports no positive duration.
	            int duration = audioService.getDuration();
	            if (duration > 0) {
                	time = TimeFormatter.formatTime(duration);
	            }
	            else {
	            	time = "0:00";
	            }
                setTotalTime(time);
		
	            // Starts the once-per-second progressUpdater loop, which posts itself again while
	            // playback continues.
	            if (audioService.isPlaying()) {
	            	// Inicia la actualización periódica del progreso
	            	seekBar.postDelayed(progressUpdater, 1000);
	            }
	        }
	        else {
	    		// Muestra el progreso guardado en la caché
	            AudioItem item = null;
	        	if (playlist != null) {
	        		item = playlist.getItem(trackIndex);
	        	}
	    		// Saved progress is shown only when both the cache service and the item exist;
	    		// otherwise the bar is reset to 0 and the time label is left as it was.
	    		if (cacheService != null && item != null) {
	            	int cacheProgress = cacheService.getProgress(item.uri);
	            	String time;
	            	if (cacheProgress > 0) {
	                	seekBar.setProgress(cacheProgress);
	                	time = TimeFormatter.formatTime(cacheProgress);
	    			}
	    			else {
	    				seekBar.setProgress(0);
	    				time = "0:00";
	    			}
		        	setCurrentTime(time);
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    		}
		    }
		    // A new listener replaces the old one on each refresh. Drags by the user seek the
		    // service only when it is on the shown track, but the time label and saved cache
		    // progress always follow, so a later play resumes from the dragged point through
		    // getSeekPosition.
		    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Solo reacciona a los cambios de posición hechos por el usuario
					if (fromUser && audioService != null) {
						boolean playlistMatch = false;
						if (playlist != null) {
							Playlist serviceList = audioService.getPlaylist();
							playlistMatch = playlist.isSamePlaylist(serviceList);
						}
						boolean trackMatch = playlistMatch && 
								(audioService.currentTrackIndex == trackIndex);
						if (trackMatch) {
				        	// Busca a la posición del usuario seleccionado
							audioService.seekTo(progress);
						}
						// Actualiza la interfaz de usuario y el servicio de caché para que se pueda reanudar desde la ubicación seleccionada
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
				        	cacheService.setProgress(getCurrentUri(), progress);
				        }
			        }
			    }
			});
		    // Pause is shown only when the service is playing the track on screen; any other case
		    // shows play.
		    setPlayPauseVisible(audioService.isPlaying() && currentMediaPlaying);
		}
	}
    
    /**
     * Starts the blink ticks that toggle the elapsed-time label.
     */
    private void startTimeBlink() {
    	if (blinkTimer != null) {
    		blinkTimer.start();
    	}
	}
	
	/**
	 * Stops only once the time label has been looked up, then forces it visible so a stop between
	 * ticks does not leave it hidden.
	 */
	private void stopTimeBlink() {
    	if (blinkTimer != null) {
    		if (currentTimeText != null) {
    			blinkTimer.stop();
    			currentTimeText.setVisibility(View.VISIBLE);
    		}
    	}
	}

    /**
     * The service is started first so it keeps running after unbinding; when already bound the UI
     * is refreshed now, otherwise onServiceConnected refreshes it.
     */
    private void startAudioService(Intent intent) {
    	startService(intent);
    	if (!serviceBound) {
    		audioBindPending = true;
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	else {
    		// Sincroniza la interfaz con el estado de reproducción
    		refreshPlaybackUi();
    	}
    }
    
    /**
     * Runs while the service is playing or paused but posts itself again only while playing, so
     * after a pause the loop ends following one more update.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Stops silently when the seek bar is gone or the service unbound, for example after
			// onStop cleared them.
			if (seekBar != null && audioService != null && 
				(audioService.isPlaying() || audioService.isPaused())) {
				
				// Comprobar si tenemos el mismo archivo en ejecución
				boolean currentMediaPlaying = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.currentTrackIndex == trackIndex) {
						currentMediaPlaying = true;
					}
				}
				// The bar moves only for the shown track; another track playing keeps the loop
				// alive without touching this screen.
				if (currentMediaPlaying) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
			        }
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			    
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(
				ComponentName name, IBinder service) {
			
			// The binder holds a reference to the service; if it yields null the method returns
			// and serviceBound stays false.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			
			// Verifica si está conectado
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			
			// Refreshes the progress first, using the service's current playlist comparison.
			refreshPlaybackUi();

			// Playlist sync: an empty service gets this playlist; the same playlist is replaced by
			// the service's copy so its current index and state are shared; a different playlist
			// replaces the service's only when that one is not preparing, playing or paused.
			if (playlist != null) {
				// Sincroniza la lista de reproducción con el servicio de audio
		    	Playlist serviceList = audioService.getPlaylist();
		    	if (serviceList == null || serviceList.size() == 0) {
		    		// El servicio no está usando ninguna lista de reproducción, sólo inicialícela
		    		audioService.setPlaylist(playlist);
		    		audioService.playerType = 2;
		    	}
		    	else {
		    		// El servicio está usando una lista de reproducción, verifique que es la misma que la actual.
		    		if (playlist.isSamePlaylist(serviceList)) {
		    			// Es la misma lista de reproducción, usa la del servicio
		    			playlist = serviceList;
		    		}
		    		else {
	    				// Si no se reproduce ningún medio, esta lista de reproducción define la reproducción
	    				AudioService.PlaybackState state = serviceList.playbackState;
	    				if (state != AudioService.PlaybackState.Preparing && 
	    					state != AudioService.PlaybackState.Playing && 
	    					state != AudioService.PlaybackState.Paused) {
	    					// inicializa el servicio de audio con la lista de reproducción
	    					audioService.setPlaylist(playlist);
	    					audioService.playerType = 2;
	    				}
		    		}
		    	}
		    	
		       	// Menu items such as go-to-current-track depend on the playlist just settled.
		       	supportInvalidateOptionsMenu();

		    	// Si el servicio está en pausa con el mismo archivo, inicia el parpadeo
		    	if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
		    		if (audioService.state == AudioService.PlaybackState.Paused) {
		    			AudioItem item = playlist.getItem();
		    			if (item != null && item.isSameAs(audioService.getCurrentItem())) {
		    				startTimeBlink();
		    			}
		    		}
		    	}
			}
			else {
				// La actividad no posee ninguna lista de reproducción, pruebe el servicio en su lugar
		    	Playlist serviceList = audioService.getPlaylist();
		    	// With no playlist of its own the activity adopts the service's playlist only when
		    	// the player type is 2 and the class name equals or contains the playlist's stored
		    	// class name fragment, then shows its current track.
		    	if (serviceList != null && serviceList.size() > 0) {
			    	int serviceType = audioService.getPlayerType();
		    		if (serviceType == 2) {
		    			// Comprueba si la lista de reproducción del servicio pertenece a esta actividad
		    			String className = getClass().getName();
		    			if (className.equals(serviceList.className) || 
		    			    className.contains(serviceList.classNameFragment)) {
			    			playlist = serviceList;
			    			showTrack(playlist.getCurrentIndex());
		    			}
			    	}
		    	}
		    }
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing audioService makes every helper fall back to its unbound behaviour.
			serviceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * On connect the cache service loads the two cache files, the status of the shown track is
	 * refreshed, and saved progress is applied only when the service is not playing this track,
	 * because then the live position takes precedence.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(
				ComponentName name, IBinder service) {
			
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			// cacheBound is set even if the reference yields null, so onStop still unbinds.
			cacheBound = true;
			if (cacheService != null) {
				// Carga los archivos de caché necesarios
				cacheService.switchFile("audio_cache.dat");
				// The same two files are set again in onStart when already bound; the LOADED
				// broadcast handler reacts only to these two names.
				cacheService.preloadFile("Podcast_1597442015_29978c032e_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
		                updateCacheStatus(item.uri);

		                // Coloca la barra de progreso si el servicio no está reproduciendo el mismo archivo
						boolean currentMediaPlaying = false;
						// Compares against the service's playlist and track so the live position
						// is not overwritten with the stored one.
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			    			if (audioService.currentTrackIndex == trackIndex) {
			    				currentMediaPlaying = true;
			    			}
			    		}
			    		if (!currentMediaPlaying) {
		    				updateCacheProgress(item.uri);
			    		}
					}
					// Actualiza la interfaz de usuario
		            updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing cacheService makes the status, menu and download helpers fall back to their
			// unbound behaviour.
			cacheBound = false;
			cacheService = null;
		}
	};
	
	/**
	 * Receives playback broadcasts from the audio service through the local broadcast manager;
	 * registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
		    if ("com.mivorio.dev102374.app201319.broadcast.STATE_CHANGED".equals(action)) {
		    	String stateName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.STATE");
		    	int serviceType = intent.getIntExtra("com.mivorio.dev102374.app201319.extra.PLAYER_TYPE", 0);
		    	AudioItem item = intent.getParcelableExtra("com.mivorio.dev102374.app201319.extra.CURRENT_ITEM");
		    	// A state change applies only for player type 2, a broadcast item equal to the
		    	// playlist's current item, and that item being the shown track; any other case
		    	// resets the controls below. The state name must be a PlaybackState constant,
		    	// since valueOf throws on null or unknown names.
		    	if (serviceType == 2 && playlist != null && 
		    		item != null && playlist.getCurrentIndex() == trackIndex && 
		    		item.isSameAs(playlist.getItem())) {
			    	// Pause is shown only for Playing; Paused, Stopped and Preparing show play.
			    	setPlayPauseVisible(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);
			    	if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
			        	refreshPlaybackUi();
			    		stopTimeBlink();

			    		String fileName = getCurrentUri();
			    		CacheItem.CacheState status = resolveCacheStatus(fileName, CacheItem.CacheState.PLAYING);

			    		updateStatus(status);
			    	}
			    	else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Paused) {
			    		startTimeBlink();
		                updateStatus(CacheItem.CacheState.PAUSED);
			    	}
			    	else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Stopped) {
	    				resetProgress();
		    			stopTimeBlink();
		    			
		    			String fileName = getCurrentUri();
	            	    CacheItem.CacheState status = resolveCacheStatus(fileName, CacheItem.CacheState.STOPPED);
		                updateStatus(status);
			    	}
			    	else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Preparing) {
			    		stopTimeBlink();
						if (playlist != null) {
			    			AudioItem audioItem = playlist.getItem(trackIndex);
			    			if (audioItem != null) {
				    			if (audioItem.isDownloadable()) {
				        			if (cacheService == null || !cacheService.isDownloaded(audioItem.uri)) {
				        				// Hasta que se vuelva a sincronizar el estado
				        				setStatusText(getString(R.string.buffering));
				        			}    						
				    			}
			    			}
						}
			    	}
			    	
			    	// The go-to-current-track item is refreshed only when playback starts.
			    	if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
			    		// Actualiza la visibilidad del elemento de menú de la pista actual
				        updateGotoItemVisibility();
					}
		    	}
		    	else {
		    		// Otra pista está en reproducción, reinicia los controles
            		resetProgress();
            		// Another track is active, so this screen shows 0:00, the play button and a
            		// steady time label.
            		setPlayPauseVisible(false);
            		stopTimeBlink();
				}
		    }
		    else if ("com.mivorio.dev102374.app201319.broadcast.POSITION_CHANGED".equals(action)) {
		    	// A position broadcast for the shown file moves the bar and also saves the
		    	// position so it survives leaving the screen; a missing position extra counts as
		    	// 0.
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FILE");
		    	if (isCurrentFile(fileName)) {
		    		int seekPosition = intent.getIntExtra("com.mivorio.dev102374.app201319.extra.SEEK_POSITION", 0);
		    		if (getSeekBar() != null) {
		            	seekBar.setProgress(seekPosition);
		            	setCurrentTime(TimeFormatter.formatTime(seekPosition));
		        	}
		    		if (cacheService != null) {
		    			cacheService.setProgress(fileName, seekPosition);
		    		}
		    	}
            }
            else if ("com.mivorio.dev102374.app201319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// No se requiere ninguna acción
            }
		    else if ("com.mivorio.dev102374.app201319.broadcast.TRACK_CHANGED".equals(action)) {
            	// Muestra la nueva pista si ha cambiado
                int trackIndex = intent.getIntExtra("com.mivorio.dev102374.app201319.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, hence the qualified outer reference. A
                // missing extra gives -1. Only a track change in this screen's playlist moves it.
                if (trackIndex != Podcast_1597442015_29978c032e_Episode.this.trackIndex
                		&& audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                	// showTrack changes trackIndex, so the seek bar, status and menus follow the
                	// new track.
                	showTrack(trackIndex);
                }
			}
		    else if ("com.mivorio.dev102374.app201319.broadcast.ERROR".equals(action)) {
		    	// Playback errors are shown only while the service is bound.
		    	if (audioService != null) {
		    		updateStatus(CacheItem.CacheState.ERROR);
		    	}
            }
        }
	}

	/**
	 * Receives cache service broadcasts; each branch acts only when the broadcast uri equals the
	 * shown track's uri, except LOADED, which matches the cache file names.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
		    if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.LOADED".equals(action)) {
		    	// Actualiza los menús cuando se carga un archivo de caché de esta actividad
		    	String filename = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FILENAME");
		    	// Only the two cache files this activity loads trigger a menu refresh.
		    	if (filename != null && 
		    		(filename.equals("audio_cache.dat") || 
		    		 filename.equals("Podcast_1597442015_29978c032e_cache.dat"))) {
		            updateMenuItems();
		    	}
		    }
		    else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
		    	// Only the menus change when a download starts; the status and progress come from
		    	// other broadcasts.
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
		    	if (fileName != null && fileName.length() > 0) {
		    		if (fileName.equals(getCurrentUri())) {
		                updateMenuItems();
		    		}
		    	}
		    }
		    else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.DOWNLOADED".equals(action) || 
		    		 "com.mivorio.dev102374.app201319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		    	// Completion and already-cached are handled alike: hide the bar, refresh menus,
		    	// show DOWNLOADED and store it in the cache, together with the service's position
		    	// when the service is playing this very file.
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
		    	if (fileName != null && fileName.length() > 0) {
		    		if (fileName.equals(getCurrentUri())) {
		    			// Hide the progress indicator
		    			hideDownloadProgress();
			            updateMenuItems();
			            updateStatus(CacheItem.CacheState.DOWNLOADED);
			            // Guarda el estado y, si la hay, la posición de reproducción
		                if (fileName != null && cacheService != null && playlist != null) {
		                	// -1 marks that no live position is available, so only the status is
		                	// stored.
		                	int seekPosition = -1;
		                	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
		                		seekPosition = audioService.getPosition();
		                	}
		                	if (seekPosition != -1) {
			                	cacheService.setProgressAndStatus(fileName, seekPosition, CacheItem.CacheState.DOWNLOADED);
		                	}
		                	else {
		                		cacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
		                	}
		                }
		    		}
		    	}
		    }
		    else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.DELETED".equals(action)) {
		    	// A deletion shows the deleted text, then after 4500 ms restores the real status
		    	// and menus, and also shows a toast.
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
		    	if (fileName != null && fileName.length() > 0) {
		    		if (fileName.equals(getCurrentUri())) {
			    		// Show deleted status until recovers to current state
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
		        	        handler.postDelayed(new Runnable() {
		        				
		        				@Override
		        				public final void run() {
		                        	// Now resume the actual state of the service, if it's running
		                    		if (Podcast_1597442015_29978c032e_Episode.this.audioService != null) {
		                    			if (audioService.isPlaying()) {
		        			                updateStatus(CacheItem.CacheState.PLAYING);
		                    			}
		                    			else if (audioService.isPaused()) {
		                                    updateStatus(CacheItem.CacheState.PAUSED);
		                    			}
		                    			else {
		    	                			if (cacheService != null) {
		    	                				updateStatus(cacheService.getStatus(getCurrentUri()));
		    	                			}
		                    			}
		                    		}
		                    		else {
		            			        if (cacheService != null) {
		            				        updateStatus(cacheService.getStatus(getCurrentUri()));
		            			        }
		                    		}
		                    		// Menus are refreshed after the delay so delete disappears
		                    		// once the cache reflects the removal.
		                    		updateMenuItems();
		        				}
		        			}, 4500);
                        }
                		Toast.makeText(Podcast_1597442015_29978c032e_Episode.this, 
                				       context.getString(R.string.downloaded_file_deleted), 
                				       Toast.LENGTH_LONG).show();
        	    	}
		    	}
		    }
		    else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.CANCELLED".equals(action)) {
		    	// A cancelled cache download shows CANCELLED and restores the download item.
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
		    	if (fileName != null && fileName.length() > 0) {
		    		if (fileName.equals(getCurrentUri())) {
		    			updateStatus(CacheItem.CacheState.CANCELLED);
			            updateMenuItems();
	        	    }
		    	}
		    }
		    else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.ERROR".equals(action)) {
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
		    	if (fileName != null && fileName.length() > 0) {
		    		if (fileName.equals(getCurrentUri())) {
		    			// A non-empty message is formatted into the status text; otherwise the
		    			// generic ERROR label is shown.
		    			String message = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.ERROR_MESSAGE");
		    			if (message != null && message.length() > 0) {
			    			setStatusText(context.getString(R.string.error_message, message));
		    			}
		    			else {
			    			// Generic error, update status
			    			updateStatus(CacheItem.CacheState.ERROR);
		    			}
			            updateMenuItems();
	        	    }
		    	}
		    }
		    else if ("com.mivorio.dev102374.app201319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		    	// Actualiza el estado más reciente si es el actual
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FILE");
                // STATUS_CHANGE applies the status name for the shown file; the name must be a
                // CacheState constant, since valueOf throws on an unknown name.
                if (fileName != null && fileName.length() > 0) {
                	if (fileName.equals(getCurrentUri())) {
                    	String statusName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.STATUS");
                    	if (statusName != null) {
                    		CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                    		updateStatus(status);
		                    updateMenuItems();
		                }
			    	}
			    }
		    }
		}
	}
    
    /**
     * Receives file downloader broadcasts; handles progress, cancellation and errors for the shown
     * track's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
		    if ("com.mivorio.dev102374.app201319.FileDownloader.broadcast.PROGRESS".equals(action)) {
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                	if (fileName.equals(getCurrentUri())) {
		    	        // With a known total the status shows the byte counts and the bar uses
		    	        // toProgressUnits for both values; it is hidden once progress reaches the
		    	        // total. Example: prog 50 of total 100 is visible, 100 of 100 is hidden.
		    	        long progress = intent.getLongExtra("com.mivorio.dev102374.app201319.extra.PROGRESS_BYTES", 0);
		    	        long max = intent.getLongExtra("com.mivorio.dev102374.app201319.extra.TOTAL_BYTES", 0);
		    			if (max > 0) {
			    			// Progreso + barra de progreso
		    				String format = context.getString(R.string.downloading_x_of_y_bytesize);
			    			setStatusText(TimeFormatter.formatProgress(context, progress, max, format));
			    	        int prog = TimeFormatter.toProgressUnits(progress);
			    	        int total = TimeFormatter.toProgressUnits(max);
			    	        
			        		if (downloadProgress == null) {
			        			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
			        		}
			        		if (downloadProgress != null) {
			        			downloadProgress.setMax(total);
			        			downloadProgress.setProgress(prog);
			        			downloadProgress.setVisibility(prog < total? View.VISIBLE: View.GONE);
			        		}
		    			}
		    			else {
			    			// Sólo se mostrará el progreso
		    				String format = context.getString(R.string.downloading_x_bytesize);
			    			// An unknown or zero total shows only the downloaded amount and leaves
			    			// the bar as it was.
			    			setStatusText(TimeFormatter.formatProgress(context, progress, format));
		    			}
		    			// Menus are refreshed on each progress event, so cancel appears while
		    			// downloading.
		    			updateMenuItems();
		    		}
		    	}
		    }
		    else if ("com.mivorio.dev102374.app201319.FileDownloader.broadcast.CANCELLED".equals(action)) {
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
		    	if (fileName != null && fileName.length() > 0) {
		    		if (fileName.equals(getCurrentUri())) {
		    			// Hide the progress indicator
		    			updateStatus(CacheItem.CacheState.CANCELLED);
		    			// The bar is hidden after a cancellation so it does not keep showing
		    			// partial progress.
		    			hideDownloadProgress();
			            updateMenuItems();
	        	    }
		    	}
		    }
		    else if ("com.mivorio.dev102374.app201319.FileDownloader.broadcast.ERROR".equals(action)) {
		    	String fileName = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.FROM_URI");
		    	if (fileName != null && fileName.length() > 0) {
		    		if (fileName.equals(getCurrentUri())) {
		    			String message = intent.getStringExtra("com.mivorio.dev102374.app201319.extra.ERROR_MESSAGE");
		    			if (message != null && message.length() > 0) {
			    			setStatusText(context.getString(R.string.error_message, message));
		    			}
		    			else {
			    			// Generic error, update status
			    			updateStatus(CacheItem.CacheState.ERROR);
		    			}
		    			// Same message choice as the cache error, and the bar is hidden too.
		    			hideDownloadProgress();
			            updateMenuItems();
	        	    }
		    	}
		    }
        }		    	
	}

    /**
     * audioService and cacheService are set only by the service connections and cleared on
     * disconnect and in onStop, so every use checks them for null.
     */
    private AudioService audioService;
	/**
	 * The three receiver fields double as registration flags: non-null means registered, and
	 * onStop unregisters and clears them.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
    
	@Override
	public final void onAdLayoutReady()
	{
		super.onAdLayoutReady();
		findViewById(R.id.contentAdLayout);
		// The content ad is refreshed once the base class reports its layout ready.
		AdManager.refreshContentAd();
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);

    	// Must be set before onStart registers and onStop unregisters the receivers.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	// Inicializa los controles de visualización
    	initContentView();
    	
    	// Infla los controles del reproductor
	    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
	    // The stub is swapped for the episode controls layout; with NO_ID the inflated view keeps
	    // its own id, and a null result hides the stub.
	    if (controlsStub != null) {
	    	controlsStub.setLayoutResource(R.layout.episode_controls);
	    	controlsStub.setInflatedId(View.NO_ID);
	    	View view = controlsStub.inflate();
	    	if (view == null) {
	    		controlsStub.setVisibility(View.GONE);
	    	}
	    }
	    
	    // Controles de reproducción
	    if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
	    }
    	// Long pressing play, pause or the buttons container opens the context menu built in
    	// onCreateContextMenu.
    	if (playButton != null) {
    		playButton.setOnClickListener(playListener);    		
    		registerForContextMenu(playButton);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseListener);
    		registerForContextMenu(pauseButton);
    	}
    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
		if (buttonsView != null) {
    		registerForContextMenu(buttonsView);
		}
	    
	    // Looks for the first entry that, prefixed with the package name and a dot, equals the
	    // fixed class name string; classIndex stays -1 when no entry matches.
	    if (classIndex == -1) {
	    	// Busca el índice de la clase de esta actividad en la lista de actividades de los recursos
	        String [] classArray = getResources().getStringArray(R.array.activity_000_classes);
	        String packagePrefix = getPackageName() + ".";
	        for (int i = 0; i < classArray.length; i++) {
	            if ("com.mivorio.dev102374.app201319.Podcast_1597442015_29978c032e".equals(packagePrefix + classArray[i])) {
	            	classIndex = i;
	            	break;
	            }
	        }
	    }	    
	    
	    // The restored index comes from "Track"; the track is shown here only if a playlist is
	    // already set, otherwise onStart shows it after loading the playlist.
	    if (savedInstanceState != null) {
	    	trackIndex = savedInstanceState.getInt("Track");
	    	if (playlist != null && trackIndex != -1) {
	    		// Track text
	        	showTrack(trackIndex);
	        }
	    }
		// The intent's TRACK_INDEX defaults to -1, and showTrack then does nothing because the
		// playlist has no item at -1.
		if (playlist != null && trackIndex == -1) {
			// Lee el índice de pista de la intención
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1597442015_29978c032e_PlaylistManager.getLoadedPlaylist();
				// Texto de la pista
	        	showTrack(index);
			}
		}
		
		findViewById(R.id.contentAdLayout);
		AdManager.refreshContentAd();

    	// Configura el flujo para el control de volumen para el alcance de la aplicación
    	setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    	
		// -1 resolves the accent from the theme and recolours the inflated controls.
		applyAccentColor(-1);
    }
    
	/**
	 * Only the header is set unless both the cache service and a playlist exist; items 11 to 19
	 * are handled in onContextItemSelected.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
        	return;
        }

      	menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
            boolean isAudioFile = false;
            boolean notCached = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
            	// notCached is checked only for downloadable items; other items go to the plain
            	// play branch.
            	isAudioFile = item.isDownloadable();
            	if (isAudioFile) {
            		notCached = cacheService != null && !cacheService.isDownloaded(getCurrentUri());
            	}
            }
    		
            // Si el archivo todavía no está en caché, compruebe qué elementos de menú mostrar
	    	if (isAudioFile && notCached) {
                // For a file not yet cached, both download items appear only when downloads are
                // enabled and the status still allows one.
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
					// Elemento de menú para descargar y reproducir
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					// Elemento de menú para descargar
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
                String fileName = getCurrentUri();
        		// Cancel covers QUEUED as well as DOWNLOADING, unlike the options menu.
        		if (isQueuedOrDownloading(getCurrentUri())) {
					// Elemento de menú para cancelar la descarga
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
        		// Stream is offered unless the file is already streaming, downloading, downloaded,
        		// playing or paused; NONE and QUEUED allow it, so a queued file can still be
        		// streamed.
        		boolean notLoading = false;
        		if (cacheService != null) {
        	        CacheItem.CacheState status = cacheService.getStatus(fileName);
			        notLoading = status != CacheItem.CacheState.STREAMING && 
			        			 status != CacheItem.CacheState.DOWNLOADING && 
			        			 status != CacheItem.CacheState.DOWNLOADED &&
			        			 status != CacheItem.CacheState.PLAYING &&
			        			 status != CacheItem.CacheState.PAUSED;
        		}
	   			// notLoading stays false when the cache service is unbound, hiding the stream
	   			// item.
	   			if (notLoading) {
 					// Añade el elemento del menú de streaming
   					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	        	}
 				// Agrega elementos comunes de reproducción 
 				if (isServiceOnShownTrack() && audioService.isPlaying()) {
 					// Añade el elemento de menú de pausa
 					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
 				}
 				// Stop is offered when the shown track is playing or paused in the service.
 				if (isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
 					// Añade el elemento de menú de parada
 					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
	    	}
		    else {
	    		// No se debe cargar, simplemente reproducirlo
	    		if (audioService == null) {
					// audioService is null in this branch, so isServiceOnShownTrack is false and
					// the second operand is never evaluated.
					if (!isServiceOnShownTrack() || !audioService.isPlaying()) {
	    				// Añade el elemento de menú de reproducción
	    				addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
	    		}
	    		else {
	    			// Agrega elementos comunes de reproducción 
					if (!isServiceOnShownTrack() || !audioService.isPlaying()) {
	    				// Añade el elemento de menú de reproducción
	    				addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					// Pause and stop follow the same rules as in the download branch.
					if (isServiceOnShownTrack() && audioService.isPlaying()) {
	 					// Añade el elemento de menú de pausa
	 					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	 				}
	 				// Stop is offered when the shown track is playing or paused in the service.
	 				if (isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	 					// Añade el elemento de menú de parada
	 					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	                }
		        }
		    }
	        // Menu item for rewind (seek to 0:00)
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Rewind appears only when the bar is past 0.
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete menu item
	        if (cacheService.isDownloaded(getCurrentUri())) {
				// Delete appears whenever the shown file is in the cache.
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	        }
		}
    }
    
    /**
     * A new intent adopts the currently loaded playlist when there is one; a missing TRACK_INDEX
     * leaves the shown track unchanged.
     */
    @Override
	public void onNewIntent(Intent intent) 
	{
		if (intent != null) 
		{
			setIntent(intent);
			Playlist newPlaylist = Podcast_1597442015_29978c032e_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
	    		playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (index != -1) 
	    	{
	    		// Track text
	        	showTrack(index);
	        }
		}
	}

	@Override
    public void onDestroy() 
	{
        super.onDestroy();
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
    }

	@Override
    public void onResume() 
	{
        super.onResume();
    }
    
	/**
	 * Keeps references to the toggled items for later use; share is forced to always show with its
	 * icon, or removed when sharing is disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
  	
	    if (shareEnabled) {
		    MenuItem menuItem = menu.findItem(R.id.share);
		    if (menuItem != null) {
	    		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
		    		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		// Establece el icono de compartir
		    		menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	    	}
	    }
	    else {
	    	// Quitar el elemento de menú compartido
	    	menu.removeItem(R.id.share);
	    }
    
        // The base class completes the menu.
        return super.finishCreateOptionsMenu(inflater, menu);
    }
        
    /**
     * Go-to-current-track shows when the service plays this playlist and its current index is set
     * and differs from the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoTrackItem != null) {
    		// Default is not visible
    		boolean menuVisible = false;
    		if (playlist == null || audioService == null) {
    			menuVisible = false;
    		}
    		else {
        		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (samePlaylist) {
	    			int serviceIndex = playlist.getCurrentIndex();
	    			if (serviceIndex != -1 && serviceIndex != trackIndex) {
	    				menuVisible = true;
	    			}
	    		}
    		}
	    	gotoTrackItem.setVisible(menuVisible);
    	}
    	// Without downloads enabled, the cache service or a playlist, all three download items are
    	// hidden.
    	if (downloadEnabled && cacheService != null && playlist != null) {
            String fileName = getCurrentUri();
            boolean isAudioFile = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
            	isAudioFile = item.isDownloadable();
            }
    		// Files already in the cache and items that are not downloadable hide download and
    		// cancel; delete shows only for a file in the cache.
    		if (isAudioFile && !cacheService.isDownloaded(fileName)) {
                if (downloadItem != null) {
               		downloadItem.setVisible(isDownloadable(fileName));
                }
                if (cancelDownloadItem != null) {
               		cancelDownloadItem.setVisible(isQueuedOrDownloading(fileName));
                }
	       		if (deleteItem != null) {
	       			deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri())? true: false);
	       		}
    		}
		    else {
                if (downloadItem != null) {
           			downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
           			cancelDownloadItem.setVisible(false);
                }
	       		if (deleteItem != null) {
	       			// Cached files and items that cannot be downloaded still offer delete when the
	       			// file is in the cache.
	       			deleteItem.setVisible(cacheService.isDownloaded(fileName));
	       		}
		    }
        }
    	else {
            if (downloadItem != null) {
       			downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
       			cancelDownloadItem.setVisible(false);
            }
       		if (deleteItem != null) {
       			deleteItem.setVisible(false);
       		}
    	}

        // The base class prepares the rest of the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Controlar la selección de elementos
        switch (menuItem.getItemId()) {
	        case R.id.download: {
	            // Downloads without autoplay; when the cache service is unbound, a DOWNLOAD action
	            // intent starts it with the same uri and flag.
	            if (cacheService != null) {
	            	// Use cache service to download the file, do not autoplay
	            	cacheService.download(getCurrentUri(), false);
        		}
            	else {
    		        Intent intent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    		        intent.putExtra("com.mivorio.dev102374.app201319.extra.FROM_URI", getCurrentUri());
    		        intent.putExtra("com.mivorio.dev102374.app201319.extra.AUTOPLAY", false);
        	        startService(intent);
                }
            	return true; 
	        }
	        case R.id.cancel_download: {
	            // Cancel is ignored while the cache service is unbound.
	            if (cacheService != null) {
	            	cacheService.cancelDownload(getCurrentUri());
        		}
	            return true; 
	        }
	        case R.id.delete: {
	        	if (cacheService != null) {
	        		// Delete goes through the bound service, or otherwise through a DELETE action
	        		// intent.
	        		cacheService.deleteCachedFile(getCurrentUri());
        		}
	        	else {
    		        Intent intent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    		        intent.putExtra("com.mivorio.dev102374.app201319.extra.FROM_URI", getCurrentUri());
        	        startService(intent);
                }
            	return true; 
	        }
	        case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
            	return true; 
	        }
            // Without a playlist the toast says there is none; with a playlist but no current
            // index, it says there is no current track.
            case R.id.goto_current_track: {
            	String msg = getString(R.string.error_no_playlist);
            	if (playlist != null) {
                	int currentIndex = playlist.getCurrentIndex();
                	if (currentIndex != -1) {
                		showTrack(currentIndex);
                    	return true; 
                	}
                	msg = getString(R.string.no_current_track);
            	}
            	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            	return true; 
            }
            case R.id.rewind: {
        		// Seeks the service to 0 whenever it is on this playlist, resets the saved
        		// progress of the playlist's current item, and resets the bar only when that item
        		// is the shown track.
        		if (isServiceOnCurrentPlaylist()) {
            		// Vuelve al inicio de la pista
	            	audioService.seekTo(0);
	            	if (cacheService != null && playlist != null) {
	            		AudioItem currentItem = playlist.getItem();
	            		if (currentItem != null) {
	            			cacheService.setProgress(currentItem.uri, 0);
	            		}
	            	}
	            	if (getSeekBar() != null && isServiceOnShownTrack()) {
		            	seekBar.setProgress(0);
		            	setCurrentTime("0:00");
	            	}
        		}
        		return true;
        	}
            case R.id.stop: {
            	// Stop is sent only when the service is on this playlist.
            	if (isServiceOnCurrentPlaylist())
            	{
            		// Detener cualquier streaming
            		Intent intent = new Intent("com.mivorio.dev102374.app201319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            		startService(intent);
            	}
            	return true; 
            }
		    // The shared text is the item title with author, channel and publication date in
		    // parentheses, then the uri, for example "Title (Author, Channel, formatted date)
		    // uri"; an unparsable date is dropped, and without a playlist the activity title is
		    // used alone.
		    case R.id.share: {
	        	String title = "";
	        	String trackTitle = "";
	        	title = getTitle().toString();
	            if (playlist != null) {
	            	AudioItem item = playlist.getItem(trackIndex);
	            	if (item != null) {
		    			trackTitle = item.title;
	            		
		    			// Añade autor, canal y fecha de publicación al título de la pista
		    			String author = item.author;
		    			String channel = item.channel;
		    			String pubDate = item.pubDate;

		                boolean hasAuthor = author != null && author.length() > 0;
		    			boolean hasPublisher = channel != null && channel.length() > 0;
		                boolean hasDate = pubDate != null && pubDate.length() > 0;
		                if (hasAuthor || hasPublisher || hasDate) {
		                	trackTitle += " (";
			        		if (hasAuthor) {
			        			trackTitle += author;
			        			if (hasPublisher) {
			        				trackTitle += ", " + channel;
			        			}
			        			if (hasDate) {
					                Date date = DateParser.parse(pubDate);
					                if (date != null) {
					                	int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
					                	CharSequence formattedTime = DateUtils.formatDateTime(this, date.getTime(), dateFlags);
					        			trackTitle += ", " + formattedTime;
					                }
			        			}
			        		}
			        		else if (hasPublisher) {
			        			trackTitle += channel;
			        			if (hasDate) {
					                Date date = DateParser.parse(pubDate);
					                if (date != null) {
					                	int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
					                	CharSequence formattedTime = DateUtils.formatDateTime(this, date.getTime(), dateFlags);
					        			trackTitle += ", " + formattedTime;
					                }
			        			}
			        		}
			        		else if (hasDate) {
				                Date date = DateParser.parse(pubDate);
				                if (date != null) {
				                	int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
				                	CharSequence formattedTime = DateUtils.formatDateTime(this, date.getTime(), dateFlags);
				        			trackTitle += formattedTime;
				                }
			        		}
				       		trackTitle += ")";
		        		}
	    			
			        	// The uri is appended whether or not the parenthesised details were added.
			        	trackTitle += " " + item.uri;
	            	}
	                title = trackTitle;
	            }
	            Intent intent = new Intent(Intent.ACTION_SEND);
		    	intent.setType("text/plain");
		        // The listening_to string wraps the title in a plain text send intent.
		        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		        startActivity(intent); 
	        	return true; 
		    }
	        default:
	            return super.onOptionsItemSelected(menuItem);
        }
    	
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Ids 11 to 19 match those added in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent;
	    switch (item.getItemId()) {
	        // Each download takes a fresh request code, so its pending intent stays separate from
	        // earlier ones and plays this track once the download finishes.
	        case 11: { // Context menu item id
        		if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                		// Código de solicitud único para esta descarga
		            	int requestCode = RequestCodes.next();
	
		            	// Intención que reproduce la pista al terminar la descarga
	                	PendingIntent autoplayIntent = Podcast_1597442015_29978c032e.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
	                	
	                	// With the cache service unbound, the same request goes out as a DOWNLOAD
	                	// intent carrying the autoplay flag and the pending intent.
	                	if (cacheService != null) {
	        		    	// Envía el archivo para su descarga y luego ejecuta la intención
	        				cacheService.downloadWithOptions(getCurrentUri(), false, true, autoplayIntent);
	                	}
	                	else {
		                    // Envía la descarga al servicio de caché
	                		intent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            		    intent.putExtra("com.mivorio.dev102374.app201319.extra.FROM_URI", getCurrentUri());
	            		    intent.putExtra("com.mivorio.dev102374.app201319.extra.AUTOPLAY", true);
	        		        intent.putExtra("com.mivorio.dev102374.app201319.extra.AUTOPLAY_INTENT", autoplayIntent);
	            	        startService(intent);
	                	}
                		
                        // Event tracking
                        getString(R.string.Podcast_1597442015_29978c032e_activity_title);
                   		Analytics.track("Podcast Episode", "Play", "Podcast_1597442015_29978c032e");
                    }
        		}
        		return true; 
        	}
	        // Same as the options menu download: no autoplay, with the intent fallback when
	        // unbound.
	        case 12: { // Context menu item id
	            if (cacheService != null) {
	            	// Use cache service to download the file, do not autoplay
	            	cacheService.download(getCurrentUri(), false);
        		}
	            else {
    		        intent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    		        intent.putExtra("com.mivorio.dev102374.app201319.extra.FROM_URI", getCurrentUri());
    		        intent.putExtra("com.mivorio.dev102374.app201319.extra.AUTOPLAY", false);
        	        startService(intent);
                }
		    	return true; 
	        }
	        // Cancel is ignored while the cache service is unbound.
	        case 13: { // Context menu item id
	            if (cacheService != null) {
	            	cacheService.cancelDownload(getCurrentUri());
        		}         	
        		return true; 
	        }
		    // Streams regardless of the preferred mode.
		    case 14: { // Context menu item id
        		// Start streaming, no download
		        startPlayback(PlayMode.STREAM);
		        // Event tracking
		        getString(R.string.Podcast_1597442015_29978c032e_activity_title);
		        Analytics.track("Podcast Episode", "Play", "Podcast_1597442015_29978c032e");
        		return true; 
		    }
		    // Plays with the mode from the preferences.
		    case 15: { // Context menu item id
		        startPlayback(playerMode);
		        // Event tracking
		        getString(R.string.Podcast_1597442015_29978c032e_activity_title);
		        Analytics.track("Podcast Episode", "Play", "Podcast_1597442015_29978c032e");
        		return true; 
		    }
        	// pausePlayback makes the same check again, so this case does nothing when the service
        	// is on another track.
        	case 16: { // Context menu item id
        		// Pausa la reproducción
        		if (isServiceOnShownTrack()) {
        			pausePlayback();
        		}
        		return true;
        	}
        	// Stop is sent only when the service is on this playlist.
        	case 17: { // Context menu item id
        		// Detener la reproducción del servicio del medio
        		if (isServiceOnCurrentPlaylist()) {
            		intent = new Intent("com.mivorio.dev102374.app201319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            		startService(intent);
        		}
        		return true;
        	}
        	// Same steps as the rewind option: seek the service to 0, reset saved progress, and
        	// reset the bar for the shown track.
        	case 18: { // Context menu item id
        		if (isServiceOnCurrentPlaylist()) {
            		// Vuelve al inicio de la pista
	            	audioService.seekTo(0);
	            	if (cacheService != null && playlist != null) {
	            		AudioItem currentItem = playlist.getItem();
	            		if (currentItem != null) {
	            			cacheService.setProgress(currentItem.uri, 0);
	            		}
	            	}
	            	if (getSeekBar() != null && isServiceOnShownTrack()) {
		            	seekBar.setProgress(0);
		            	setCurrentTime("0:00");
	            	}
	        	}
	        	return true;
	        }
	        // Delete goes through the bound service, or otherwise through a DELETE action intent.
	        case 19: { // Context menu item id
	            // Elimina el archivo descargado de la caché
				if (cacheService != null) {
	        		cacheService.deleteCachedFile(getCurrentUri());
        		}
	        	else {
    		        intent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    		        intent.putExtra("com.mivorio.dev102374.app201319.extra.FROM_URI", getCurrentUri());
        	        startService(intent);
                }
	        	return true;
	        }
        	default: {
                return super.onContextItemSelected(item);
        	}
	    }
	}

	@Override
    public void onBackPressed() 
	{
		finish();
        super.onBackPressed();
    }
    
	/**
	 * Stores trackIndex so onCreate can show the same track after recreation.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) 
	{
        super.onSaveInstanceState(outState);
                
        // Guarda el estado de la interfaz de usuario de esta actividad
        outState.putInt("Track", trackIndex);
    }
    
	/**
	 * Loads the playlist if missing and shows the track, reads the play mode, binds the services,
	 * registers the three receivers, and finally refreshes the playback UI.
	 */
	@Override
    public void onStart() 
	{
        super.onStart();

    	// Asegúrese de que tenemos una lista de reproducción
    	if (playlist == null) {
    		// Reads whatever playlist the playlist manager currently holds; it may still be null.
    		playlist = Podcast_1597442015_29978c032e_PlaylistManager.getLoadedPlaylist();
    	}
    	if (playlist != null) {
    		// A restored or earlier index wins over the intent's TRACK_INDEX.
    		if (trackIndex != -1) {
    			// Texto de la pista
				showTrack(trackIndex);
	    	}
			else {
				// Lee el índice de pista de la intención
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						// Texto de la pista
	    				showTrack(index);
					}
				}
			}
    	}

    	// Modo de reproducción de las preferencias
        playerMode = PodcastPreferences.getPlayMode(this);
        
		// Binds only when not bound and no bind is on its way; the connection callback does the
		// rest.
		if (!serviceBound && !audioBindPending) {
    		// Enlaza al servicio de audio
	        audioBindPending = true;
	        // The audio service is bound here but not started; startAudioService starts it when
	        // the user plays.
	        Intent intent = new Intent("com.mivorio.dev102374.app201319.audio.action.START", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev102374.app201319.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}

		// The cache service is both started and bound, with BIND_IMPORTANT; when it is already
		// bound, the two cache files are set again instead.
		if (!cacheBound && !cacheBindPending) {
    		// Bind to audio cache service
	        cacheBindPending = true;
	        Intent intent = new Intent("com.mivorio.dev102374.app201319.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(intent);
	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	}
		else {
			// Reset the cache file names
			if (cacheBound && cacheService != null) {
				// Matches the files loaded in the cache connection callback.
				cacheService.switchFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1597442015_29978c032e_cache.dat");
			}
		}

    	// Register for audio service broadcast receiver
		if (audioReceiver == null) {
	    	// Filter for the audio service receiver; every action it handles is listed.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app201319.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev102374.app201319.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev102374.app201319.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev102374.app201319.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev102374.app201319.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioReceiver, filter);
	        }
		}
	    
    	// Registrarse para las transmisiones del servicio de descarga de archivos
		if (downloaderReceiver == null) {
	    	// Filter for the downloader receiver.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app201319.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev102374.app201319.FileDownloader.broadcast.PROGRESS");
	    	filter.addAction("com.mivorio.dev102374.app201319.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev102374.app201319.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	localBroadcastManager.registerReceiver(downloaderReceiver, filter);
	        }
		}

    	// Registrarse para las transmisiones del servicio de caché de audio
		if (cacheReceiver == null) {
	    	// Filter for the cache receiver, including ALREADY_IN_CACHE, which shares its branch
	    	// with DOWNLOADED.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev102374.app201319.AudioCache.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.STATUS_CHANGE");
	    	filter.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.LOADED");
	    	filter.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.DOWNLOADING");
	    	filter.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	filter.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.DELETED");
	    	filter.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev102374.app201319.AudioCache.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	        	localBroadcastManager.registerReceiver(cacheReceiver, filter);
	        }
		}

		// After a fresh bind audioService is still null here, so this refresh does nothing until
		// onServiceConnected calls it again.
		refreshPlaybackUi();
    }

	@Override
    public void onStop() 
	{
        super.onStop();

        // Solicita guardar los datos de la caché si se necesita
    	AudioCacheService.requestSave(this, cacheService);

    	// requestSave runs first, while cacheService is still set. Unbinding and clearing the
    	// flags lets the next onStart bind again.
    	if (serviceBound || audioBindPending) {
        	unbindService(audioConnection);
        	serviceBound = false;
        	audioBindPending = false;
        	audioService = null;
        }

    	// Cleared the same way as the audio binding.
    	if (cacheBound || cacheBindPending) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        	cacheBindPending = false;
        	cacheService = null;
        }

    	// Each receiver field is nulled so onStart registers a fresh one.
    	if (audioReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
    	if (downloaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
    	if (cacheReceiver != null) {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
    	
    	// Controles UI
    	statusText = null;
    	// Cleared views are looked up again on the next use, for example by getSeekBar and
    	// updateStatus.
    	seekBar = null;
    }

}
