/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each Intent's action string, and reports each outcome as a local broadcast.
 * The playlist being worked on lives in the static currentPlaylist: a successful LOAD or EXPAND
 * replaces it, while EXPAND and SAVE read it, so a LOAD must succeed (or setCurrentPlaylist be
 * called) before the others have anything to work on. Every step writes its PlaylistStatus both to
 * the status field and to private SharedPreferences, which lets the static getStatus helpers read
 * progress without a service instance. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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

/**
 * Business logic related to loading, expanding and saving a playlist
 * in the background.
 */
public class Radio158703_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance in the process: written on the worker thread by LOAD, EXPAND and
	 * setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.action.LOAD",
				null, context, Radio158703_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored something; the stored string is turned back into
	 * the enum with valueOf, so it must match a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Like the two checks below, this reads the persisted status, so it reflects the latest step
	 * written by any instance, even one that has since been destroyed.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED reply read it,
	 * so setStatus must run before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared here, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Radio158703_PlaylistManager() {
		super("Radio158703_PlaylistManager");
    }
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a load or expansion that is still running.
	 */
	@Override public void onDestroy() {
		// When the status is SAVING the loader is left alone so a save is not cut off; otherwise a
		// loader that is still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isLoading() ||
							loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.isPending() ||
						expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Like an IntentService, but also supports the cancel command.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL takes effect at once even while onHandleIntent is
		// busy with an earlier request on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still handed to super below, so it is queued as well;
				// onHandleIntent ignores it when its turn comes.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
				// give default max age of 1 day
				final long maxAgeMillis = intent.getLongExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty name fails before any loader is made; when the name is null, the
				// error broadcast has no FILENAME extra.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					// Returns null on cancel, failure, staleness or a missing file; in every case
					// except cancel, loadPlaylist has already set the matching status.
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over a result: a cancel that arrives during loading, or a
					// cancelled expander left from an earlier EXPAND in this instance, turns the
					// outcome into CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent reply = new Intent();
							reply.setAction("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_LOADED");
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current one before the
							// broadcast goes out, so receivers that call getCurrentPlaylist see
							// it.
							currentPlaylist = loadedPlaylist;
							reply.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
							reply.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(reply);
						}
					}
					else {
						// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING,
						// including when the loader reported failure.
						Intent reply = new Intent();
						reply.setAction("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						reply.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name());
						reply.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(reply);
					}
				}
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				String fileName = null;
				boolean saveAfterExpanding = false;
				
				if (playlist != null) {
					playlistId = playlist.id;
					// All four array resource ids must be supplied: the default 0 is not a valid
					// id, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
					// A save follows only when SAVE_AFTER_EXPANDING is true and the name is not
					// empty; a null name passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName);
					saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before any expander is built, so a cancel received earlier in this
					// instance stops the request at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand() runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								
								// carry over the original playlist's other details
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.image = playlist.image;
								expander.path = playlist.folder;
								
								// add the tracks from the resource arrays and build the expanded playlist
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancel during expansion is checked first, so any result built before the
					// cancel landed is thrown away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent reply = new Intent();
							reply.setAction("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							reply.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(reply);
						}
						// The save runs on this same worker thread after the EXPANDED broadcast,
						// so listeners hear of the expansion before they hear the save result.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; savePlaylist turns a null playlist or an
				// empty name into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * saved becomes true only after loader.save returns without throwing. Every other path ends in
	 * ERROR_SAVING and an error broadcast, including a null playlist, a null or empty name, and an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		try {
			if (playlist != null && fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				// Kept in the field so onDestroy can see that a save is in progress.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent reply = new Intent();
					reply.setAction("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_SAVED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(reply);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must check for them.
	 * STATUS is always present and comes from the status field.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent reply = new Intent();
		reply.setAction("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name());
		if (fileName!=null) {
			reply.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId!=null) {
			reply.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the saved
	 * copy is fresh enough; every other path returns null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the time spent reading the file does not count towards
				// the age.
				final long loadStartTime = System.currentTimeMillis();
				loader.load(this, fileName);
				
				// On a cancel the status stays at LOADING; onHandleIntent then sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}

				// Example: with maxAgeMillis 86400000, a load start of 1000000000 and a timestamp
				// of 900000000 give an age of 100000000, which is over the limit, so the status is
				// STALE and null is returned. A timestamp later than the start gives a negative
				// age, which is also STALE. A maxAgeMillis of 0 or less skips the check.
				final long ageMillis = loadStartTime - loader.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	/**
	 * Updates the field first for this instance's own broadcasts, then persists the name for the
	 * static getStatus. commit() writes synchronously, so the stored value is in place before the
	 * caller sends its broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
}
