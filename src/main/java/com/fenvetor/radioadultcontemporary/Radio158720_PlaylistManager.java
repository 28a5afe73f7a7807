package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetor.radioadultcontemporary.Playlist.PlaylistExpander;
import com.fenvetor.radioadultcontemporary.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous tasks through 
 * intents running in a background service. 
 * Use the supplied static methods to start this service, which handles the
 * various actions defined in this class. Status can be queried using the
 * static getStatus(ContextWrapper) method.
 */
public class Radio158720_PlaylistManager extends IntentService {

	// Actions this IntentService can perform
	public static final String ACTION_LOAD =
			"com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
			"com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
			"com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = 
			"com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = 
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Holds a PlaylistStatus name so receivers can tell which outcome occurred.
	 */
	public static final String EXTRA_STATUS = 
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";

	// Preference names
	private static final String PREF_NAME = "com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager"; 
	private static final String PREF_STATUS = "STATUS";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening
	 * to long. It applies only when a LOAD intent has no max age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

	/**
	 * These are written by onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	
	// Persist across invocation
	private static Playlist sharedPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an {@link Intent} to load the specified playlist.
	 */
	static Intent createLoadIntent(
			Context context, 
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio158720_PlaylistManager.class);
		intent.putExtra(Radio158720_PlaylistManager.EXTRA_FILENAME, filename);

		// A max age of zero means the loaded copy is never treated as stale
		intent.putExtra(
				Radio158720_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Gets the current playlist status as recorded in the preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned only when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));			
		}
		return result;
	}

	/**
	 * Creates the service; the name is used for the worker thread.
	 */
	public Radio158720_PlaylistManager() {
		super("Radio158720_PlaylistManager");
	}

	/**
	 * True if expanding is in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Loads a playlist from the specified file unless it is older than the
	 * maximum age; a maximum age of zero or less accepts any age.
	 */
	private Playlist loadPlaylist(
			String filename, 
			long maxAgeMilliseconds) {
		Playlist result = null;
		// Instantiate
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the time spent opening the file does not
				// count towards the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
	
				// If the open was cancelled, null is returned and the status stays as the caller
				// left it (LOADING); if it failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a file stamped two days ago has an age of 172,800,000, above the
					// one-day default, so it is STALE and null is returned. A timestamp later than
					// now gives a negative age and is also STALE unless the max age is zero or
					// less.
					long age = 
						now - loader.timestamp;
			
					// Only use the file if it is not too old
					if (maxAgeMilliseconds <= 0 
							|| (age > -1 && age <= maxAgeMilliseconds)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and stores the shared playlist.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return result;
	}

	/**
	 * Returns the prefix used in key names.
	 */
	public static String getActionPrefix() {
		return PREF_NAME + ".";
	}
	/**
	 * Sets the playlist shared across invocations.
	 */
	static void setCurrentPlaylist(Playlist value) {
		sharedPlaylist = value;
	}

	/**
	 * Saves the supplied playlist to the specified file and broadcasts it with action
	 * PLAYLIST_SAVED; broadcasts ERROR if saving fails.
	 */
	private void savePlaylist(
			Playlist playlist, 
			String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			// Status is set before writing so that isSavingOrExpanding reports it while the file
			// is written.
			status = PlaylistStatus.SAVING;
			setStatus(status);
			// This replaces the loader field, so an ACTION_CANCEL during the save reaches this
			// loader.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Set save status
					status = PlaylistStatus.SAVED;
					setStatus(status);
	
					// Broadcast saved event.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					// Always include this to receive the broadcast
					intent.addCategory(Intent.CATEGORY_DEFAULT);
	
					// Identify filename
					intent.putExtra(EXTRA_FILENAME, filename);
	
					broadcastManager.sendBroadcast(intent);
					// Returning here skips the error path below. Every other outcome (null
					// playlist, null or empty filename, IOException) falls through to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}

		// Status must be set before broadcastError, which copies it into the intent.
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(
				filename,
				(String) null);
	}

	/**
	 * Sets status in SharedPreferences and in the memory variable.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist to SP.
		SharedPreferences prefs = 
				getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Store enum name
				edit.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an ERROR PlaylistEvent
	 */
	private void broadcastError(
			String filename, 
			String playlistId) {
		// Broadcast error event.
		Intent intent = new Intent();
		// Receivers get the error kind from EXTRA_STATUS, so every caller sets status before
		// calling this.
		intent.setAction(BROADCAST_ERROR);
		// Always include this to receive the broadcast
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Include status so receiver can tell what error occurred
		intent.putExtra(
				EXTRA_STATUS,  
				status.name());
		
		// Include filename if specified
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// Include expanded playlist ID if specified
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the last Playlist to have been loaded or expanded fully
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class depends on this, and local broadcasts reach only receivers
		// in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isLoading()
				|| loader.isSaving())) {
			// A loader is left alone while status is SAVING, so destroying the service does not
			// mark a save as cancelled.
			loader.state = 
					PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isRunning() 
				|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent runs on the single worker thread, so intents are handled one at a time in
		// arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies. createLoadIntent always passes
				// 0, which accepts any age.
				final long maxAgeMilliseconds = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(
							filename, 
							maxAgeMilliseconds);
					// Check for cancellation
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancellation takes precedence over a loaded result: the shared playlist
						// is not replaced and an ERROR broadcast is sent instead.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					}
					// If no error
					else if (loadedPlaylist != null) {
						// If new playlist, set in memory
						if (loadedPlaylist != null) {
							// Broadcast playlist event
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							
							// Always include this to receive the broadcast
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The shared playlist is set before the LOADED broadcast, so receivers
							// can read it through getSharedPlaylist.
							Radio158720_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
	
							// Identify filename
							intent2.putExtra(EXTRA_FILENAME, filename);
	
							// Set playlist ID
							intent2.putExtra(
									EXTRA_PLAYLIST_ID, 
									loadedPlaylist.id);
	
							broadcastManager.sendBroadcast(intent2);
						}						
					}
					else {
						// Broadcast not loaded event.
						Intent intent2 = new Intent();
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						// Always include this to receive the broadcast
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
	
						// Include status so receiver can tell what error occurred
						intent2.putExtra(
								EXTRA_STATUS,  
								status.name());
						// Identify filename
						intent2.putExtra(EXTRA_FILENAME, filename);
	
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else {
					// A null or empty filename is reported as ERROR_LOADING without opening
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get playlist
				Playlist playlist = sharedPlaylist;
				// EXPAND works on the playlist from an earlier LOAD. With none, ERROR_EXPANDING is
				// broadcast without a playlist ID.
				if (playlist != null) {
					// Kept because playlist is later replaced by the expanded result or set to
					// null, and the error broadcasts still need the loaded ID.
					String loadedPlaylistId = 
							playlist.id;
					// A missing resource ID defaults to 0, for which getStringArray throws
					// Resources.NotFoundException.
					int stringsResourceId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Save
					String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null and passes the empty-string test, so savePlaylist
					// then reports ERROR_SAVING.
					boolean doSave = 
							!"".equals(filename) 
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					// Check for cancellation
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null) {
						// Get resources
						Resources resources = getResources();
						if (resources != null) {
							// Create an expander over the playlist ID
							expander = new PlaylistExpander(
									playlist.id,
									playlist.name);
							if (expander != null) {
								String[] filenames = 
										resources.getStringArray(
												stringsResourceId);
								String[] titles = 
										resources.getStringArray(
												titlesResourceId);
								String[] descriptions = 
										resources.getStringArray(
												descriptionsResourceId);
								String[] trackTypes = 
										resources.getStringArray(
												trackTypesResourceId);
								
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.path = playlist.folder;
	
								// Expand the playlist
								playlist = expander.expand(filenames, titles, descriptions, trackTypes)
									.build();
							}
						}
						else {
							playlist = null;
						}
					}
					// Check for cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, loadedPlaylistId);
					}
					else {
						// If expansion succeeded, set in memory, broadcast
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(sharedPlaylist);

							// If new playlist, set in memory
							if (playlist != null) {
								// Broadcast playlist event
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								// Always include this to receive the broadcast
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
	
								// Replaced before the EXPANDED broadcast, so receivers reading
								// getSharedPlaylist get the expanded playlist.
								Radio158720_PlaylistManager.setCurrentPlaylist(playlist);
	
								// Set playlist ID
								intent2.putExtra(
										EXTRA_PLAYLIST_ID, 
										playlist.id);
	
								broadcastManager.sendBroadcast(intent2);
							}

							// Save
							if (doSave) {
								// Saving follows the EXPANDED broadcast, so status moves on from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} 
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Broadcast an error event.
							broadcastError((String) null, loadedPlaylistId);
						}							
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast an error event.
					broadcastError((String) null, (String) null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds. With nothing loaded, this ends in
				// ERROR_SAVING.
				savePlaylist(
						Radio158720_PlaylistManager.sharedPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Main work is done in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(
			Intent intent, 
			int flags, 
			int startId) {
		// Custom handling before passing to IntentService
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because a CANCEL queued for the worker
			// thread would only be seen after the current intent finishes.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel current operation and stop
				cancelled = true;
				// Cancel any loading or expanding
				if (loader != null) {
					loader.state = 
							PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start ID stops the service even if other intents are queued,
				// and onDestroy then cancels again.
				stopSelf();
			}
		}
		// The intent is still queued, but its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
