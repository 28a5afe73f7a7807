/*
 * Runs playlist work off the main thread as an IntentService, handling queued load, expand, save
 * and cancel intents one at a time. Load reads a playlist file and rejects it if too old. Expand
 * builds a full playlist from four string-array resources plus the loaded playlist's attributes.
 * Save writes the current playlist to a file. The current playlist lives in a static field that
 * load writes and expand and save read, so expand needs a prior load or setCurrentPlaylist. Each
 * step records its status in shared preferences for other components to query, and reports results
 * through local broadcasts.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvetor.radioadultcontemporary.Playlist.PlaylistExpander;
import com.fenvetor.radioadultcontemporary.Playlist.PlaylistLoader;
import com.fenvetor.radioadultcontemporary.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio158696_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set on the main thread by onStartCommand while onHandleIntent runs on the worker thread,
	 * hence volatile; once true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
		
	public Radio158696_PlaylistManager() {
		super("Radio158696_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio158696_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads started through
		// this helper accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Returns null on any failure, after loadPlaylist has set NOT_FOUND, STALE or
			// ERROR_LOADING.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			/* bail early if the task was cancelled or is cancelling now */
			if (cancelled || 
					(playlistLoader != null && (playlistLoader.isCancelled())) ||
					(playlistExpander != null && (playlistExpander.isCancelled()))) {
				// Checked after loading so a cancel that arrived mid-load is reported as an error
				// rather than as a loaded or not-loaded result.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent outIntent = new Intent();
			        outIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The loaded playlist becomes the input for later expand and save intents.
			        loadedPlaylist = playlist;
			        outIntent.putExtra(EXTRA_FILENAME, filename);
			        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(outIntent);
				}
			} else { // If loading failed
				Intent outIntent = new Intent();
		        outIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Carries whatever status loadPlaylist left, for example STALE when the file was
		        // older than the max age.
		        outIntent.putExtra(EXTRA_STATUS, status.name());
		        outIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(outIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand works only on a playlist already loaded or set; with none it reports
			// ERROR_EXPANDING and stops.
			final Playlist unexpandedPlaylist = loadedPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}			
			final String playlistId = unexpandedPlaylist.id;
			// All four array resource ids must be supplied; each defaults to 0 when missing.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename gives null, which passes the empty check; savePlaylist then
			// rejects it with ERROR_SAVING after a successful expand.
			final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if (unexpandedPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// Stored in the field before expanding so onStartCommand and onDestroy can
					// cancel it while expand runs.
					playlistExpander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
					if (playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						
						// apply loaded playlist attributes to the expander
						playlistExpander.description = unexpandedPlaylist.description;
						playlistExpander.image = unexpandedPlaylist.image;
						playlistExpander.author = unexpandedPlaylist.author;
						playlistExpander.category = unexpandedPlaylist.category;
						playlistExpander.path = unexpandedPlaylist.folder;
						
						// The four arrays are passed in the same order as their resource ids.
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// check to see if cancellation was requested just now
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the unexpanded playlist; the expanded one then
				// replaces the shared static playlist.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				if (playlist != null) {
					Intent outIntent = new Intent();
			        outIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        loadedPlaylist = playlist;
			        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(outIntent);
				}
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else { // If expanding failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the shared playlist; savePlaylist reports ERROR_SAVING if none is loaded or
			// the filename is missing or empty.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a running load or expand at once instead of waiting behind it. The cancel intent is
		// still queued by super and then ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not cut off when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so age is measured from when this load began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;
				// Example with the 24-hour default: a file stamped 90,000,000 ms before now gives
				// age 90,000,000 > 86,400,000, so it is STALE; a stamp later than now gives a
				// negative age and is also STALE.
				final long age = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Status becomes FRESH and AudioService is notified only when the file loaded, was
				// not cancelled and was young enough.
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
		
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees this saving loader and skips cancelling it
		// while the status is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent outIntent = new Intent();
		        outIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        outIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(outIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field serves this instance; commit writes the preferences synchronously, so getStatus
	 * calls elsewhere see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_NAME, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; stored values always come from setStatus as
	 * enum constant names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_NAME))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * The status extra is the current status; filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
        outIntent.setAction(ACTION_BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	outIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(outIntent);		
	}
	
	// the preferences name followed by a trailing dot
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so nothing may be sent before
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param loadedPlaylist the loadedPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Radio158696_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	// ============ Intent actions & extras ============ //
	public static final String ACTION_LOAD = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.action.CANCEL";
	
	// ============== Intent broadcast actions ============== //
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary" + ".PlaylistManager" + ".extra" + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary" + ".PlaylistManager" + ".extra" + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary" + ".PlaylistManager" + ".extra" + ".PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary" + ".PlaylistManager" + ".extra" + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary" + ".PlaylistManager" + ".extra" + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary" + ".PlaylistManager" + ".extra" + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary" + ".PlaylistManager" + ".extra" + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary" + ".PlaylistManager" + ".extra" + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary" + ".PlaylistManager" + ".extra" + ".STATUS";

	/**
	 * The action strings begin with this name, so getActionPrefix() + "action.LOAD" equals
	 * ACTION_LOAD.
	 */
	public static final String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager";
	public static final String STATUS_NAME = "STATUS";

	/**
	 * @return whether the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// These helpers read the persisted status rather than the field, so they need only a
		// context, not a running service.
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return whether the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
}
