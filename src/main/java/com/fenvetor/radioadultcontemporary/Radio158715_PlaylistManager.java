/*
 * Runs playlist loading, expansion and saving as requests queued on one background thread, with
 * the intent action choosing LOAD, EXPAND or SAVE. Each step writes a PlaylistStatus both to the
 * status field and to private shared preferences, so other components can poll it through the
 * static helpers without reaching the service. Results go out as local broadcasts: loaded, not
 * loaded, expanded, saved, or a generic ERROR carrying the status name. The last loaded or
 * expanded playlist sits in a static field that EXPAND and SAVE read, so either needs a successful
 * LOAD or setCurrentPlaylist first. CANCEL is caught in onStartCommand, which flags the running
 * loader or expander.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio158715_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL on the main thread and read on the worker thread, hence volatile; nothing in
	 * this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader or expander of the request in progress, kept in fields so a cancel or onDestroy
	 * can flag it while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances: replaced on a successful load or expand, and the input for EXPAND
	 * and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Builds an explicit LOAD intent for this service; the max age of 0 is what makes loadPlaylist
	 * skip its age check.
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.action.LOAD", null, c, Radio158715_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //load current playlist no matter how old
		return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing is stored yet; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper sp) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = sp.getSharedPreferences("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Matches the start of every action and broadcast name used in this class.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Keeps the loaded playlist only if it is fresh enough, else returns null with the status
	 * saying why. Age is now minus loader.timestamp: with a limit of 86400000 and a file stamped
	 * 90000000 ms ago the age exceeds the limit, so the status is STALE; a timestamp in the future
	 * gives a negative age, also STALE, unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Holds the current time first; it becomes the age once the file's timestamp is
				// known.
				long diffMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				// On a parse error or wrong version, ERROR_LOADING is set and null is returned.
				if (!loader.hasFailed()) {
					diffMillisecs = diffMillisecs - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((diffMillisecs >= 0) && (diffMillisecs <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks whether the
						// request was cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes playlist to fileName and broadcasts PLAYLIST_SAVED with the name; a null playlist, a
	 * null or empty name, or an IOException ends in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see the loader while it saves.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
				}
				catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio158715_PlaylistManager() {
		super("Radio158715_PlaylistManager");
	}
	
	/**
	 * These helpers read the persisted status, so they answer from any context without a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper sp) {
		return (getStatus(sp) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper sp) {
		PlaylistStatus status = getStatus(sp);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper status) {
		PlaylistStatus status2 = getStatus(status);
		return ((status2 == PlaylistStatus.SAVING) || (status2 == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result path sends through it;
		// LocalBroadcastManager delivers only inside this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is loading or saving is
		// marked CANCELLED, and a pending or running expander is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			else if (loader.isSaving())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null) {
			if (expander.isPending())
				expander.cancel();
			else if (expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
				// Without this extra the age limit is 86400000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty name skips loading and reports ERROR_LOADING.
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A CANCEL seen during loadPlaylist, or a cancelled loader or expander
					// turns the result into CANCELLED_LOADING, even if a playlist was parsed.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current only when the load was not
								// cancelled.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
								loadedIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the current playlist; with none it ends in ERROR_EXPANDING with
				// neither file name nor id in the broadcast.
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesRes = 0;
				int titlesRes = 0;
				int descriptionsRes = 0;
				int trackTypesRes = 0;
				String fileName = null;
				boolean save = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each extra is a string-array resource id; a missing one stays 0, for which
					// getStringArray throws Resources.NotFoundException, so a caller must send all
					// four.
					filesRes = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesRes = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsRes = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesRes = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
					// Saving after expansion also needs the SAVE_AFTER_EXPANDING flag; a null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName) && intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						save = true;
					
					// A CANCEL received before this point ends the request before any expander is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						//expand playlist
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptionsHtml = resources.getStringArray(descriptionsRes);
								String[] trackTypes = resources.getStringArray(trackTypesRes);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.image = playlist.image;
								expander.path = playlist.folder;
								// The playlist's metadata is copied onto the expander first, then
								// build produces the new playlist from the four arrays.
								expandedPlaylist = expander.expand(files, titles, descriptionsHtml, trackTypes).build();
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already reported above.
					}
					else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// On success the expanded playlist replaces the current one,
						// PLAYLIST_EXPANDED carries its id, and a save follows only when
						// requested.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if (save)
							savePlaylist(expandedPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist turns a null current playlist or a null or empty name into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.action.CANCEL".equals(action)) {
				//use onStartCommand to catch cancel intent instead
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before super queues it, so a CANCEL
		// takes effect while onHandleIntent is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// whatever is still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Updates the field and the persisted copy; commit writes synchronously, so a getStatus call
	 * right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends ERROR with the current status name, so setStatus must come first; the file name and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			errorIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			errorIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
}
