/*
 * Runs as an IntentService that loads, expands and saves playlists one intent at a time on its
 * worker thread, choosing the work by the intent action in onHandleIntent. Cancel requests are
 * caught in onStartCommand on the main thread, so they can flag the loader or expander that the
 * worker thread is using. Every status change is stored both in the volatile field and in
 * SharedPreferences, so the static getStatus and isX helpers can read progress from any context.
 * Outcomes reach other components as LocalBroadcastManager broadcasts whose actions start with
 * PREFIX. A successful load or expand replaces the static currentPlaylist, which later expand and
 * save requests read.
 */
package com.fenvetor.radioadultcontemporary;

import static com.fenvetor.radioadultcontemporary.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio158722_PlaylistManager extends IntentService {

	/**
	 * Replaced on every load or save. It is volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only when an expand runs and kept afterwards, so later cancel checks in onHandleIntent
	 * still see the last expander.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds the value last written by setStatus; broadcastError and handleLoadFailed put its name
	 * into their intents.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; it is written by handleLoadSucceeded,
	 * handleExpandSucceeded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// Set once a cancel request has arrived
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Ends with a dot so that action and broadcast suffixes can be appended. The same string
	 * without that dot names the SharedPreferences file.
	 */
	private static final String PREFIX = "com.fenvetor"
			+ ".radioadultcontemporary"
			+ ".Radio158722.PlaylistManager.";

	public Radio158722_PlaylistManager() {
		super("Radio158722_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Puts a max age of 0L, which loadPlaylist treats as no age limit. Without this extra,
	 * onHandleIntent would apply its 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PREFIX + "action.LOAD", null, context,
				Radio158722_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, the file is empty, stale, missing or unreadable.
	 * Cancelled leaves the status at LOADING; empty sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			boolean loaded = false;
			PlaylistStatus errorStatus = null;

			try {
				// The clock is read before load, so age is measured from when loading began.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// loading cancelled or no result
					if (loader.hasFailed()) {
						setStatus(ERROR_LOADING);
					}
				} else {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// currentTime, age exceeds the limit and the status becomes STALE.
					long age = (currentTime - loader.timestamp);

					// A maxAgeMillis of zero or less skips the age test. A negative age, meaning a
					// timestamp later than currentTime, counts as stale.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						loaded = true;
						result = loader.getPlaylist(this);
						setStatus(FRESH);

						// AudioService hears of the load before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);

					} else {
						setStatus(STALE);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				errorStatus = NOT_FOUND;
				loaded = false;

			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = ERROR_LOADING;
				loaded = false;
			}

			// Only the two exception paths set errorStatus. The other paths have already set
			// FRESH, STALE or ERROR_LOADING, or left LOADING.
			if (!loaded && errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return result;
	}

	/**
	 * Goes SAVING, then SAVED, then a PLAYLIST_SAVED broadcast. A null playlist, a null or empty
	 * filename, or an IOException from save falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);

					Intent intent = new Intent();
					intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);

					// Returning here skips the error path below.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name, so callers set the status first. The filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously; the callers run on the onHandleIntent worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The file name must match the one getStatus reads.
		SharedPreferences sharedPrefs = getSharedPreferences(PREFIX.substring(0,
				PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException for any string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = UNKNOWN;
		SharedPreferences sharedPrefs = context
				.getSharedPreferences(PREFIX.substring(0,
						PREFIX.length() - 1),
						Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
						UNKNOWN.name()));
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio158722_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * This and the two helpers below read the persisted status, so they work from any context
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == LOADING) || (status == EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == SAVING) || (status == EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager
				.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != SAVING ) {
			// Only a loader that is still loading or saving is flagged. Setting its state field
			// directly is how a loader is cancelled, both here and in onStartCommand.
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent in turn, so loads, expands and saves
	 * never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);

				final String filename = intent.getStringExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.FILENAME");

				// Default limit: 24 × 60 × 60 × 1000 = 86400000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000 /* 24 hours */);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is tested before the result, so a cancel takes priority even
					// when a playlist came back.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						handleLoadSucceeded(playlist, filename);
					} else {
						// Reached for stale, failed, missing or unreadable files; handleLoadFailed
						// reports the status that loadPlaylist set.
						handleLoadFailed(filename);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);

				// Expansion works on the static current playlist, which a load, an earlier expand
				// or setCurrentPlaylist must have supplied.
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so that the error broadcasts below can name the playlist.
				final String playlistId = originalPlaylist.id;
				Playlist playlist = null;
				Resources resources = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;


				// Each id names a string-array resource, and an absent extra gives 0. The four
				// arrays are passed to expand together.
				int filesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary"
						+ ".PlaylistManager.extra.FILES_RES_ID", 0);

				int titlesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary"
						+ ".PlaylistManager.extra.TITLES_RES_ID", 0);

				int descriptionsResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary"
						+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

				int trackTypesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary"
						+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filename = intent.getStringExtra("com.fenvetor.radioadultcontemporary"
						+ ".PlaylistManager.extra.FILENAME");

				// Saving after expansion needs the SAVE_AFTER_EXPANDING extra; an empty filename
				// turns it off.
				final boolean saveAfterExpand = (!"".equals(filename))
						&& intent.getBooleanExtra(
								"com.fenvetor.radioadultcontemporary"
										+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				// The flag is checked once, before building. A cancel that arrives during
				// expansion is caught by expander.isCancelled below.
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {

					resources = getResources();

					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.name);

						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);

							// Metadata that expand does not take is copied from the original; the
							// original's folder becomes the expander's path.
							expander.description = originalPlaylist.description;
							expander.image = originalPlaylist.image;
							expander.author = originalPlaylist.author;
							expander.category = originalPlaylist.category;
							expander.path = originalPlaylist.folder;

							playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				if ((expander != null) && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (playlist != null) {
					setStatus(EXPANDED);
					// AudioService receives the original playlist, before handleExpandSucceeded
					// replaces currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(originalPlaylist);

					handleExpandSucceeded(playlist, filename, saveAfterExpand);

				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and saves the static current playlist.
				setStatus(SAVING);

				final String filename = intent.getStringExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.FILENAME");

				savePlaylist(Radio158722_PlaylistManager.currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach the loader and
	 * expander in use on the worker thread. The cancel intent is still passed on to
	 * super.onStartCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears the flag, so it stays set for the rest of this
				// instance's life.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// The resulting onDestroy repeats the cancel for any loader or expander still
				// active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets currentPlaylist before broadcasting, so receivers of PLAYLIST_LOADED can read it
	 * through getCurrentPlaylist.
	 */
	private void handleLoadSucceeded(Playlist result, String filename) {
		if (result != null) {
			Intent intent = new Intent();
			intent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = result;
			intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.FILENAME",
					filename);
			intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.PLAYLIST_ID",
					result.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The STATUS extra, for example STALE or NOT_FOUND, tells receivers why the load failed.
	 */
	private void handleLoadFailed(String filename) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts and replaces currentPlaylist first, then saves if asked. A failed save then moves
	 * the status from EXPANDED to ERROR_SAVING.
	 */
	private void handleExpandSucceeded(Playlist result, String filename,
			boolean saveAfterExpand) {
		if (result != null) {
			Intent intent = new Intent();
			intent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = result;
			intent.putExtra("com.fenvetor.radioadultcontemporary" + ".PlaylistManager.extra.PLAYLIST_ID",
					result.id);

			localBroadcastManager.sendBroadcast(intent);
		}

		if (saveAfterExpand) {
			savePlaylist(result, filename);
		}

	}

	// Actions this service can handle
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

}
