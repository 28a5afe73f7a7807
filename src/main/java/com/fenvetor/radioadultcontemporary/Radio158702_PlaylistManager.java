/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports
 * progress through a status kept in SharedPreferences and reports results through local
 * broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a file through
 * Playlist.PlaylistLoader and publishes the result as the static currentPlaylist. EXPAND builds a
 * larger playlist from string-array resources on top of currentPlaylist and may then save it, and
 * SAVE writes currentPlaylist to a file, so both need an earlier LOAD or setCurrentPlaylist call.
 * A CANCEL intent is caught in onStartCommand on the main thread, which flags the service and
 * stops the loader and expander while the worker may still be busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio158702_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast action starts with this prefix, and getActionPrefix returns it to
	 * other components.
	 */
	private static final String ACTION_BASE = "com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_BASE
			+ "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_BASE
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE
			+ "action.SAVE";

	/**
	 * These actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String ACTION_BASE_BROADCAST = ACTION_BASE
			+ "broadcast.";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BASE_BROADCAST
			+ "ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_SAVED";

	/**
	 * This prefix lacks the Radio158702 segment that ACTION_BASE has, so extras must be read with
	 * these constants rather than with a derived prefix.
	 */
	private static final String EXTRA_BASE = "com.fenvetor.radioadultcontemporary.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
			+ "extra.PLAYLIST_ID";
	
	/**
	 * The status is stored under PREFS_KEY_STATUS as the enum's name(), and getStatus turns it
	 * back into the enum with valueOf.
	 */
	private static final String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 ms, used as the maximum data age when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent sets them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The field is static, so the loaded or expanded playlist outlives any one service instance
	 * for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	public Radio158702_PlaylistManager() {
		super("Radio158702_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted. A LOAD intent built without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio158702_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the data is stale, the load was cancelled or failed, or the file could not
	 * be read. On cancellation the status is left as it was; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus newStatus;

		// The loader is stored in the field so that onStartCommand and onDestroy can cancel this
		// load while it runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dataAge = now - loader.timestamp;

					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
					// dataAge is 90000000, which is greater than maxAge, so the status becomes
					// STALE. A negative dataAge, meaning a timestamp in the future, also counts as
					// stale.
					if (maxAgeMillis > 0
							&& (dataAge < 0 || dataAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist here, before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// of NOT_LOADED can tell the two apart.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();

				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent. A stored string that is not an
	 * enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Radio158702_PlaylistManager.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Lets other code set the base playlist for EXPAND and SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast. An IOException leads to the same outcome.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps this playlist, and because the status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this,
						filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				// This early return keeps a successful save from reaching the ERROR_SAVING code
				// below.
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field serves broadcastError and onDestroy, while the stored copy serves the
	 * static query helpers. commit() writes synchronously, so getStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes in every error broadcast so receivers can tell which step
	 * failed. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the two helpers below read the stored status, so they reflect the last value
	 * written by any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast uses this manager, and Android runs onCreate before any onHandleIntent
		// call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Let on-going save operations continue.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			// The load is cancelled by setting the loader's state directly, which is the same way
			// onStartCommand does it.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}
	 *            . This may be null if the service is being restarted after
	 *            its process has gone away; see
	 *            {@link android.app.Service#onStartCommand}
	 *            for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit, while createLoadIntent sends 0 to turn
				// the limit off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				Playlist playlist = null;

				// A null or empty filename never reaches the loader. It ends at ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after the load from three sources: the service flag, the
				// loader's state and the expander's state. If any one is set, the result is
				// CANCELLED_LOADING and an error broadcast rather than LOADED or NOT_LOADED.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						// Broadcast that playlist is ready.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so a receiver
							// that calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;

				// All four ids must name string-array resources. An absent extra reads as 0.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				// The static field is copied into a local, so a later reassignment cannot change
				// the base partway through the expansion.
				final Playlist basePlaylist = currentPlaylist;

				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = basePlaylist.id;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				Playlist playlist;

				// Saving is taken from the extra unless the filename is empty. A null filename
				// still passes this check, and savePlaylist then ends at ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// A cancel that arrived before the expansion started stops here, and the error
				// broadcast carries the base playlist's id.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the base playlist's id, name and metadata.
						// expand() then takes the four resource arrays as parallel lists.
						expander = new Playlist.PlaylistExpander(
								basePlaylist.id,
								basePlaylist.name);

						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypeStrings = resources
									.getStringArray(trackTypesResId);

							expander.image = basePlaylist.image;
							expander.description = basePlaylist.description;
							expander.author = basePlaylist.author;
							expander.category = basePlaylist.category;
							expander.path = basePlaylist.folder;

							playlist = expander.expand(files,
									titles, descriptions, trackTypeStrings)
									.build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}

				// Cancellation is checked after the expansion and wins over any playlist it
				// produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the base playlist, while currentPlaylist is then
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs on the same worker thread right after the EXPANDED broadcast,
					// so SAVED or ERROR_SAVING replaces EXPANDED in the stored status.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int arg1, int arg2) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the intent being handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() without a start id stops the service outright, which leads to onDestroy
			// cancelling anything still pending.
			stopSelf();
		}

		// The CANCEL intent is still passed on to the superclass, which queues it for
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, arg1, arg2);
	}
}
