/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Load reads a
 * file into a Playlist. Expand rebuilds the current playlist from four string-array resources.
 * Save writes the current playlist to a file. Every status change goes through setStatus, which
 * writes it to SharedPreferences so the static getStatus and the is-helpers can read it from any
 * context. The static currentPlaylist carries the result of a load or expand forward to later
 * expand and save intents. Cancel intents are acted on in onStartCommand and flag the running
 * loader or expander.
 */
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

public class Radio158708_PlaylistManager extends IntentService {
	// Actions.
	private static final String ACTION_LOAD = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.action.CANCEL";
	
	// Broadcasts.
	private static final String BROADCAST_PLAYLIST_LOADED = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.ERROR";
	
	// Intent extras.
	private static final String EXTRA_FILENAME = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
	
	// Intent extras for expansion parameters.
	private static final String EXTRA_FILES_RES_ID = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Shared prefs constants.
	private static final String PREFS_NAME = 
		"com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * loader and expander are written on the worker thread but read by onStartCommand and
	 * onDestroy on the main thread, hence volatile; every load or save replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status given to setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so every later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; it is set by a successful load or expand and
	 * by setCurrentPlaylist, and it is read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio158708_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Radio158708_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading a specified playlist, with a default of no
	 * max age.
	 * 
	 * @param context the context
	 * @param filename the playlist filename
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service; the 0 max age makes loadPlaylist skip the
		// staleness check, unlike the one-day default used when the extra is absent.
		Intent intent = new Intent(
				com.fenvetor.radioadultcontemporary.Radio158708_PlaylistManager.ACTION_LOAD, 
				null, context, com.fenvetor.radioadultcontemporary.Radio158708_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null on cancellation, failure, staleness or a missing file;
	 * each outcome other than cancellation is recorded with setStatus before returning.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long now;
			try {
				// The time is taken before the read, so the age is measured from when loading
				// began.
				now = System.currentTimeMillis();
				
				loader.load(this, path);
				
				// A cancelled or failed read returns null; failure sets ERROR_LOADING. The
				// caller then checks for cancellation.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				
				// Example: now 10000, timestamp 4000 and max age 5000 give age 6000, so the result
				// is STALE. A timestamp later than now gives a negative age and is also STALE.
				// With max age 0, any age passes.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets the status of the playlist manager.
	 * 
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the status persisted by setStatus; the result is UNKNOWN when nothing has been
		// stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf expects one of the enum names that setStatus writes.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename. On success it records SAVED and broadcasts PLAYLIST_SAVED with
	 * the filename; otherwise it records ERROR_SAVING and broadcasts an error. A null playlist, a
	 * null or empty filename, or an IOException all take the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist does the writing; keeping it in the field lets
			// onDestroy and a cancel reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = 
						new Intent(com.fenvetor.radioadultcontemporary.Radio158708_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the error tail below, which every other path reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory status and persists it with a synchronous commit, so a getStatus call
	 * from another component sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences settings = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, stat.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR carrying the current status name, which tells receivers which failure
	 * or cancellation occurred; filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = 
			new Intent(com.fenvetor.radioadultcontemporary.Radio158708_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if a playlist is being expanded.
	 * 
	 * @param context the context
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if a playlist is being loaded or expanded.
	 * 
	 * @param context the context
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if a playlist is being saved or expanded.
	 * 
	 * @param context the context
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here so it is ready before any intent reaches onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running; otherwise a loading or saving loader is flagged
		// CANCELLED, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so a load,
	 * an expand and a save never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					// A null or empty filename fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)  {
					if (playlist != null) {
						Intent broadcastIntent = 
							new Intent(com.fenvetor.radioadultcontemporary.Radio158708_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the input for later expand and save intents.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Stale, not-found and failed loads all land here, and EXTRA_STATUS tells them
					// apart.
					Intent broadcastIntent = 
						new Intent(com.fenvetor.radioadultcontemporary.Radio158708_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or from setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each resource id names a string array; the four arrays are handed to the
				// expander together.
				int filesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving even when the flag is set. A null filename
				// with the flag set reaches savePlaylist, which records ERROR_SAVING.
				boolean saveExpanded = 
					"".equals(filename) ? 
						false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expanding, so a cancel handled in
						// onStartCommand can reach it mid-expansion.
						expander = 
							new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] audioFiles = 
								resources.getStringArray(filesResId);
							String[] audioTitles = 
								resources.getStringArray(titlesResId);
							String[] audioDescriptions = 
								resources.getStringArray(descriptionsResId);
							String[] audioTrackTypes = 
								resources.getStringArray(trackTypesResId);
							// Metadata is copied from the current playlist, and the playlist's
							// folder becomes the expander's path.
							expander.description = playlist.description;
							expander.image = playlist.image;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.path = playlist.folder;

							expandedPlaylist = 
								expander.expand(
										audioFiles, audioTitles, 
										audioDescriptions, audioTrackTypes)
											.build();							
						}
					}
				}
				// An expander cancelled mid-run is reported as cancelled even if it produced a
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {		
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null)  {
						Intent broadcastIntent = 
							new Intent(com.fenvetor.radioadultcontemporary.Radio158708_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before the broadcast and
						// before the optional save.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveExpanded) 
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent. The cancel intent is still passed to
	 * super.onStartCommand, and it does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf ends the service, which leads to onDestroy and its own cancellation
				// pass.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
