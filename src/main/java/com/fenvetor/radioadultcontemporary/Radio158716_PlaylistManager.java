/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome as a local broadcast. Each step
 * records its progress in a volatile status field and also writes it to private shared
 * preferences, so the static query methods can read it from other components without a service
 * instance. The last loaded or expanded playlist is held in a static field that EXPAND and SAVE
 * read, so both need a prior successful LOAD or a call to setCurrentPlaylist. A CANCEL intent is
 * caught in onStartCommand, on the main thread, so it can flag the running loader or expander
 * before the worker thread reaches that intent.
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
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist} docs in the
 * background so as not to hold up or stall the UI thread. Results are broadcast back
 * through the {@link LocalBroadcastManager}.
 *
 * The LOAD action takes a FILENAME extra and broadcasts, depending on the success of the loading:
 *   @see #ACTION_PLAYLIST_LOADED
 *   @see #ACTION_PLAYLIST_NOT_LOADED
 * The EXPAND action takes the resource id extras and an optional SAVE_AFTER_EXPANDING extra
 * and broadcasts on success:
 *   @see #ACTION_PLAYLIST_EXPANDED
 * The SAVE action takes a FILENAME extra and broadcasts on success:
 *   @see #ACTION_PLAYLIST_SAVED
 * Failures and cancellations are broadcast as:
 *   @see #ACTION_PLAYLIST_ERROR
 */
public class Radio158716_PlaylistManager extends IntentService {
	/**
	 * Prefix of every action and broadcast name below; getActionPrefix returns it.
	 */
	private static final String ACTION_PREFIX =
			"com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.";
	static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand rather than in the worker queue, and it stops an expansion as
	 * well as a load.
	 */
	static final String ACTION_CANCEL_LOADING =
			ACTION_PREFIX + "action.CANCEL";
	// Shared preferences holding the last status
	private static final String PREFERENCES_NAME =
			"com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus enum name and getStatus parses it back
	 * with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	/*
	 * Playlist Loader stuff
	 */
	static final String EXTRA_FILENAME =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra; 0 or a negative value skips the staleness check, and when the extra is absent
	 * the LOAD handler uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Replaced by every load and save; volatile because onStartCommand and onDestroy read it on
	 * the main thread and set its state to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	// Keep the reference to the last Playlist that was either loaded or expanded
	private static Playlist currentPlaylist;
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private LocalBroadcastManager broadcastManager;
	private static final String EXTRA_STATUS =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its
	 * name, and onDestroy checks it so a running save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset in this class, so later LOAD and EXPAND intents
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/*
	 * Playlist Expander stuff
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This and the next three extras are string-array resource ids, read with getIntExtra and a
	 * default of 0.
	 */
	static final String EXTRA_FILES_RES_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra; ignored when EXTRA_FILENAME is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// One day
	private static final long PLAYLIST_CACHE_TIMEOUT_MILLISECS = 86400000L;
	/*
	 * Playlist Saver stuff
	 */
	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries playlist.id on the LOADED, EXPANDED and ERROR broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
	/*
	 * Error handling
	 */
	private static final String ACTION_PLAYLIST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	public Radio158716_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio158716_PlaylistManager");
	}
	/**
	 * Builds an explicit LOAD intent for this service; because the age extra is 0, loads started
	 * this way never end as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio158716_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	/**
	 * Loads the file with a new loader kept in the field so it can be cancelled, then sets FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING. Only FRESH returns a playlist, which is also handed to
	 * AudioService; a cancelled load returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the data's age.
				long curTimelistMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long dataAge = curTimelistMillis - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, dataAge is larger
					// and the result is STALE; a negative age, a timestamp in the future, also
					// counts as stale.
					if(maxAgeInMillis > 0L && (dataAge < 0L || dataAge > maxAgeInMillis)) { // too old
						setStatus(PlaylistStatus.STALE);
					} else { // not yet stale
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the status that setStatus stored and falls back to UNKNOWN when none has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Sets the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Success sets SAVED and broadcasts SAVED with the filename; a null playlist, a null or empty
	 * filename or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savingOkay = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it, though onDestroy leaves it running while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					savingOkay = true;
					Intent playlistSaved = new Intent();
					playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSaved);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(!savingOkay) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Updates the field first, then writes the name synchronously with commit, so the static
	 * queries see the new state once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Sends the current status name, so callers set the specific error status before calling;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ACTION_PLAYLIST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These checks read the stored status, not the service field, so they work without a running
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
      * {@inheritDoc}
      */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent, so every broadcast below has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader (unless saving) and the expander if they are still busy
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// Setting the state directly is how the loader is cancelled here.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			// An expander that is still pending or running is cancelled too.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * Handle the LOAD, EXPAND and SAVE actions in the worker thread with the provided
     * parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so LOAD, EXPAND and SAVE intents are processed one
        // after another in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// Stored before the filename check so isLoadingOrExpanding reports true while the
				// load runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_CACHE_TIMEOUT_MILLISECS);
				// If filename is empty, dont even try to load
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means STALE, NOT_FOUND, ERROR_LOADING or a cancelled loader.
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Report the result only if nothing was cancelled meanwhile
				if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// The NOT_LOADED broadcast carries the status name, so receivers can tell a
					// stale file from a missing or unreadable one.
					if(playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(ACTION_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the playlist that EXPAND and SAVE use.
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loaded);
					} else {
						Intent notloaded = new Intent();
						notloaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notloaded.addCategory(Intent.CATEGORY_DEFAULT);
						notloaded.putExtra(EXTRA_STATUS, status.name());
						notloaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notloaded);
					}
				} else {
					// A cancelled load is reported as an error broadcast, not as NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local; the rest of the branch uses this reference even if the
				// static field changes meanwhile.
				final Playlist refPlaylist = currentPlaylist;
				if(refPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = refPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename is not the empty string, so it does not turn saving off;
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived earlier stops the branch before any resources are read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, refPlaylist.id);
					return;
				} else if(refPlaylist != null) {
					final Resources res = getResources();
					if(res != null) {
						// The expander starts from the reference playlist's id and name, and the
						// next lines copy its remaining metadata.
						expander = new Playlist.PlaylistExpander(refPlaylist.id, refPlaylist.name);
						if(expander != null) {
							// The four arrays are passed to expand in this order: files, titles,
							// descriptions, track types.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = refPlaylist.description;
							expander.image = refPlaylist.image;
							expander.author = refPlaylist.author;
							expander.category = refPlaylist.category;
							expander.path = refPlaylist.folder;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander was cancelled
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the reference playlist, while currentPlaylist and the
					// broadcast get the expanded one.
					AudioService.onPlaylistExpanded(refPlaylist);
					if(playlist != null) {
						final Intent expanded = new Intent();
						expanded.setAction(ACTION_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expanded);
					}
					// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first
					// and then SAVED or ERROR.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the last loaded or expanded playlist; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_LOADING.equals(action)) {
				// Cancellation is handled in onStartCommand()
            }
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier intent is still being handled.
		if(intent != null) {
			if(ACTION_CANCEL_LOADING.equals(intent.getAction())) {
				cancelled = true;
				// Stop the loader and the expander as quickly as possible
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; the intent still goes to super below, and
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
