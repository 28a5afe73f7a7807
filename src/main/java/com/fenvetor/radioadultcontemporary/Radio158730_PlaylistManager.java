/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static query methods can read
 * progress from any ContextWrapper without holding the service. A loaded or expanded playlist is
 * kept in the static lastPlaylist, which EXPAND and SAVE read, so those actions need a prior load
 * or setCurrentPlaylist call. CANCEL is handled in onStartCommand on the calling thread, setting
 * flags that the worker checks once load or expand returns.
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

public class Radio158730_PlaylistManager extends IntentService {

	/**
	 * Also the base of every broadcast action name, and returned by getActionPrefix so receivers
	 * can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.";
	/**
	 * Name of the private preferences file; the status is stored in it under the key "STATUS".
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREF_KEY = "com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager";	

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";

	// one day
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

	/**
	 * Obtained in onCreate, which runs before any onHandleIntent call that sends broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	// held so that loading and expanding can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written by onStartCommand and read by the worker thread, so volatile makes the write visible
	 * there.
	 */
	private volatile boolean cancelled;

	// used to store the last Playlist loaded so it can be expanded
	private static Playlist lastPlaylist;

	/**
	 * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Radio158730_PlaylistManager() {
		super("Radio158730_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so a saved playlist of any
	 * age is accepted; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio158730_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the data is fresh;
	 * otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled load
	 * leaves the status at LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					final long ageMilliseconds = now - loader.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the
					// age exceeds the limit and the result is STALE with null returned. A negative
					// age, meaning a timestamp in the future, is also stale. A max age of 0 skips
					// both tests.
					if ((maxAgeMilliseconds > 0L) && ((ageMilliseconds < 0L) || (ageMilliseconds > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists that were returned.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works from any component; the
	 * result is UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * On a null playlist, a null or empty name, or an IOException, it sets ERROR_SAVING and
	 * broadcasts an error carrying the file name. On success it broadcasts PLAYLIST_SAVED and
	 * returns early, so the error path is not reached.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && "".equals(fileName) == false) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader with one wrapping this playlist, so a cancel arriving during the
			// save points at it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so getStatus called elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra lets receivers tell cancellation from failure, so setStatus must be called
	 * before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) { i.putExtra(EXTRA_FILENAME, fileName); }
		if (playlistId != null) { i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() { return lastPlaylist; }

	static boolean isExpanding(ContextWrapper contextWrapper) { return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING); }

	/**
	 * Like isExpanding, these read only the persisted status and need no running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading and expanding are cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECONDS);
				if (fileName != null && "".equals(fileName) == false) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Any of the three cancel signals overrides the status loadPlaylist set and
					// reports CANCELLED_LOADING as an error.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						// A null result that was not cancelled carries the status from
						// loadPlaylist, such as STALE or NOT_FOUND, to the receiver.
						if (playlist == null) {
							final Intent j = new Intent();
							j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							j.addCategory(Intent.CATEGORY_DEFAULT);
							j.putExtra(EXTRA_STATUS, status.name());
							j.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(j);
						}
						else {
							final Intent j = new Intent();
							j.setAction(BROADCAST_PLAYLIST_LOADED);
							j.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver that calls
							// getCurrentPlaylist gets this playlist.
							lastPlaylist = playlist;
							j.putExtra(EXTRA_FILENAME, fileName);
							j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(j);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the static field; the static one is written explicitly
				// further down.
				Playlist lastPlaylist = getCurrentPlaylist();
				if (lastPlaylist != null) {
					String playlistId = lastPlaylist.id;
					String fileName = null;
					Playlist newPlaylist = null;
					boolean saveAfterExpanding = false;

					// The four ids name string-array resources that are handed to the expander
					// together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null file name with the flag set gives true, because
					// "".equals(null) is false; savePlaylist then rejects the null name with
					// ERROR_SAVING.
					saveAfterExpanding = ("".equals(fileName) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before this point stops the request before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					}
					else {
						if (lastPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// this is a full Playlist, let's expand it
								expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = lastPlaylist.description;
									expander.author = lastPlaylist.author;
									expander.category = lastPlaylist.category;
									expander.image = lastPlaylist.image;
									expander.path = lastPlaylist.folder;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expand returns, so a cancel received during expansion is
					// reported instead of the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist read before expanding; the static
							// field is replaced by newPlaylist below.
							AudioService.onPlaylistExpanded(lastPlaylist);

							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Later SAVE and EXPAND requests will now use the expanded
								// playlist.
								Radio158730_PlaylistManager.lastPlaylist = newPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								// The save moves the status to SAVING and then to SAVED or
								// ERROR_SAVING, overwriting EXPANDED.
								savePlaylist(newPlaylist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// No playlist has been loaded or set, so the error carries neither a file name
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist; savePlaylist sets SAVING again and then the
				// final status.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist lastPlaylist = getCurrentPlaylist();
				savePlaylist(lastPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//	cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_CANCEL.equals(action))) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
