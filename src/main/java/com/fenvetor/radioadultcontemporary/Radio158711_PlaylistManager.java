package com.fenvetor.radioadultcontemporary;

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
 * An {@link android.app.IntentService} subclass for handling playlist loading,
 * expanding and saving requests and broadcasting intents to be dispatched to all
 * listening activities.
 *
 * @see android.app.IntentService
 */

public class Radio158711_PlaylistManager extends IntentService {

	/**
	 * Every action, the broadcast action prefix and the preferences file name derive from this
	 * string, so changing it also changes which stored status getStatus finds.
	 */
	private static final String ACTION_PREFIX = 
		"com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	protected static final String EXTRA_PREFIX = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	protected static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	protected static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
		BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
		BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
		BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	protected static final String BROADCAST_ACTION_ERROR = 
		BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Status sent with error and not-loaded broadcasts.
	 */
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * This is ACTION_PREFIX minus its trailing dot, e.g. "...PlaylistManager." becomes
	 * "...PlaylistManager".
	 */
	protected static final String PLAYLIST_MANAGER_PREFS_NAME = ACTION_PREFIX.substring(0, 
			ACTION_PREFIX.length() - 1);
	protected static final String STATUS_PREFS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread, so it must be
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns the prefix for all PlaylistManager intent action constants.
	 *
	 * @return The prefix shared by all PlaylistManager actions.
	 *
	 * @see #ACTION_PREFIX
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
    /**
	 * Creates and returns an intent to load a playlist.
	 * 
	 * @param context
	 *            The context used to create the intent.
	 * @param filename
	 *            The filename of the playlist to load.
	 * @return The intent used to start the PlaylistManager service to load a
	 *         playlist.
	 */
    static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD);
		// Set the intent class to restrict it to the application's explicit PlaylistManager.
		loadIntent.setClass(context, Radio158711_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, so this intent loads a saved playlist of any age. Without the
		// extra, onHandleIntent would use one day.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
    /**
	 * Tries to load a saved playlist and passes it to the AudioService.
	 * 
	 * @param filename
	 *            The filename of the playlist to load.
	 * @param maxAgeMillisecs
	 *            The maximum age of the saved playlist. If its value is not
	 *            greater than 0 the age is not checked.
	 * @return The loaded playlist, or null if it was not loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age below is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				// Try to load the playlist.
				playlistLoader.load(this, filename);
				
				// If it was cancelled or failed return without a playlist.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// A failed load stores ERROR_LOADING, which the not-loaded broadcast then
					// carries.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// This is the age of the saved playlist. With maxAge 86400000 and a timestamp
				// 90000000 ms before now, the age exceeds the limit and the playlist counts as
				// stale. A negative age means a timestamp in the future, and that is also stale.
				long loadDuration = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (loadDuration < 0 || 
						loadDuration > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					// The stored playlist looks like a candidate for replacement so return without
					// a playlist.
					return playlist;
				} 
				// FRESH is stored before AudioService is notified.
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Pass the loaded playlist to the AudioService.
				AudioService.onPlaylistLoaded(playlist);					
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * @return The current status of the service.
	 */
	//package-private.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Return the last status.
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, 
				// Start as private.
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			// Only setStatus writes this key, always with an enum name(), so valueOf gets a valid
			// constant.
			storedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}
	
	public Radio158711_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Radio158711_PlaylistManager");
	}

	//package-private.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader == null) {
        		return;
        	}
        	try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(savedIntent);
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid input or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Saves the given status for later retrieval.
	 * 
	 * @param status
	 *            The PlaylistStatus value to save.
	 */
	private void setStatus(PlaylistStatus status) {
			// Store the basic status.
		this.status = status;	
		// Status is persisted, not only kept in the field, so static helpers such as
		// isLoadingOrExpanding can read it from any context.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 
				// Start as private.
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREFS_KEY, status.name());					
				// commit() writes synchronously, so the new status is visible as soon as this
				// returns. All calls here come from the worker thread.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before the broadcast, e.g. ERROR_SAVING or
		// CANCELLED_LOADING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the stored status is LOADING or EXPANDING.
	 * 
	 * @param contextWrapper
	 *            The context to get the status from.
	 * @return True if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			// Cancel loading or saving.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// Cancel expanding.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process. 
	 * Only one Intent is processed at a time.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms = 24 * 60 * 60 * 1000, one day.
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							//default of one day
							86400000L);
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	} else {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		    		// If the playlist load was cancelled, don't send a loaded/notLoaded 
					// intent.
		    		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
		    				(this.playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
		    		} else { 
		    			// If the playlist was loaded send a loaded intent, otherwise
		    			// send a not loaded intent.
		    			if (playlist != null) {
		    				if (playlist != null) {
			    				Intent loadedIntent = new Intent();
			    				loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			    		    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		    	    // Replaced before the broadcast, so receivers calling
		    		    	    // getCurrentPlaylist see the new playlist.
		    		    	    currentPlaylist = playlist;
			    		    	loadedIntent.putExtra(EXTRA_FILENAME, filename);
		    		    	    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    		broadcastManager.sendBroadcast(loadedIntent);
			    			}
		    			} else {
		    				Intent notLoadedIntent = new Intent();
				    		notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				    		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Receivers use the status to tell STALE, NOT_FOUND and ERROR_LOADING
				    		// apart.
				    		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			    		    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastManager.sendBroadcast(notLoadedIntent);
		    			}
		    		}
		    	}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so the expansion works on the playlist
				// that was current when this intent started.
				final Playlist playlistToExpand = currentPlaylist;
				final String playlistId; 
		    	if (playlistToExpand == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	} else {
		    		playlistId = playlistToExpand.id;
		    		Playlist expandedPlaylist = null;
		    		// All four extras must name string-array resources. The default 0 names none,
		    		// and getStringArray then throws Resources.NotFoundException.
		    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// Saving after expanding is off by default.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
	        	    if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	    	broadcastError(null, playlistId);
	        	    	return;
				    } else if (playlistToExpand != null) {
				    	Resources res = getResources();
				    	if (res != null) {
					    	playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, 
					    		playlistToExpand.name);
					    	if (playlistExpander != null) {
						    	String[] files = res.getStringArray(filesResId);
						    	String[] titles = res.getStringArray(titlesResId);
						    	String[] descriptions = res.getStringArray(descriptionsResId);
						    	String[] trackTypes = res.getStringArray(trackTypesResId);
						    	// Copies the source playlist's metadata so the expanded playlist
						    	// keeps its timestamps, version and duration.
						    	playlistExpander.description = playlistToExpand.description;
						    	playlistExpander.image = playlistToExpand.image;
						    	playlistExpander.author = playlistToExpand.author;
						    	playlistExpander.category = playlistToExpand.category;
						    	playlistExpander.path = playlistToExpand.folder;
						    	expandedPlaylist = playlistExpander.expand(files, titles, descriptions, 
						    		trackTypes).build();
						    }
				    	}
	        	    }
					
					// If the expansion was cancelled stop here, and don't send an expanded intent. 
	    	    	if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
		    		} else { 
		    			// If the playlist was expanded send an expanded intent, otherwise
		    			// broadcast an error.
		    			if (expandedPlaylist != null) {
	        				setStatus(PlaylistStatus.EXPANDED);
				        	AudioService.onPlaylistExpanded(playlistToExpand);
		    				if (expandedPlaylist != null) {
			    				Intent expandedIntent = new Intent();
			    				// The action is built inline here. Receivers must match
			    				// BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED".
			    				expandedIntent.setAction(BROADCAST_ACTION_PREFIX + 
			    					"PLAYLIST_EXPANDED");
			    		    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// Set before the broadcast and before saving, so both receivers
						    	// and the save use the expanded playlist.
						    	currentPlaylist = expandedPlaylist;
		    				    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		    broadcastManager.sendBroadcast(expandedIntent);
			    			}
		    				// Saving comes after the expanded broadcast, so the stored status
		    				// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    				if (savePlaylist) {
				        		savePlaylist(expandedPlaylist, filename);
				        	}
		    			} else {
	        				setStatus(PlaylistStatus.ERROR_EXPANDING);
			        		broadcastError(null, playlistId);
			    		}
		    		}
		    	}
			} else if (ACTION_SAVE.equals(action)) {
    			// SAVING is stored even when savePlaylist then rejects the input.
    			setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	// Handles cancel requests on the main thread so that they take effect while the worker
	// thread is still processing an earlier intent.
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the flags reach work
			// that is already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// The state field is written directly. The worker sees it through
					// isCancelled() after load returns.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
				    playlistExpander.cancel();
				}
				// Stops the service, which leads to onDestroy. The super call below still queues
				// this intent, and onHandleIntent ignores it.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
	
}
