/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager. Every status change is written both to
 * a volatile field and to SharedPreferences, so other components can query it through the static
 * helpers without holding an instance. The loaded or expanded playlist is kept in a static field,
 * and later expand and save requests work on it, so a load has to succeed before either can do
 * anything useful. Cancel intents are handled in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread is currently using.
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
 * <p>
 * Holds a reference to the current playlist to allow other activities to access it.
 */
public class Radio158710_PlaylistManager extends IntentService {
	/** Whether a Cancel was requested */
	private volatile boolean cancelled;

	/** Reference to a PlaylistLoader */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Reference to a PlaylistExpander */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Broadcaster used to inform the activities and the service of status changes */
	private LocalBroadcastManager broadcaster;
	
	/** Used to keep track of the status of the playlist */
	private volatile PlaylistStatus status;

	/** The current playlist */
	private static Playlist currentPlaylist;

	/**
	 * The name given to super names the worker thread; the initial UNKNOWN is in memory only and
	 * is not persisted until the first setStatus.
	 */
	public Radio158710_PlaylistManager() {
		super("Radio158710_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, since that check only runs
	 * when maxAge > 0; leaving the extra out would instead give the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio158710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * header read returns without changing status, so it stays LOADING; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread while load runs here.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the read, so time spent loading doesn't count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;

				// Reject a saved playlist that is older than the allowed age
				long age = now - loader.timestamp;
				// With the default maxAge of 86,400,000 and a timestamp 90,000,000 ms old, age >
				// maxAge gives STALE; a timestamp in the future gives a negative age and is
				// rejected too.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The playlist is not stored in currentPlaylist here; onHandleIntent does that
				// before broadcasting.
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

	/**
	 * Reads the persisted status, so it reflects the last value written by any instance; it is
	 * UNKNOWN only when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Matches the start of every ACTION_ string below, but not the EXTRA_ keys, which use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.";
	}

	/**
	 * Static, so the playlist is shared by every instance and outlives the service between
	 * requests.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks use persisted state, which can still read LOADING after a cancelled header read
	 * returned without a final status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must exist before any intent is handled, because every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel a save operation
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Actions other than load, expand and save, including cancel, fall through and do nothing
		// here.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The expander field still holds whatever an earlier expand request in this
				// instance left there, so its cancelled state is checked as well.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast the result of loading the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast the result of loading the playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = Radio158710_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Expand the playlist (if necessary)
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Should the expanded playlist be saved after expanding?
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; with the flag set, save is true and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// cancelled is never reset, so after one cancel every later expand request in
					// this instance ends here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Expand the playlist
						Resources res = null;
						String[] files = null, titles = null, descriptions = null, trackTypes = null;
						res = getResources();
						if (res != null) {
							// Stored in the field so a cancel can reach it; the metadata is copied
							// from the current playlist before expanding.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								files = res.getStringArray(filesResourceId);
								titles = res.getStringArray(titlesResourceId);
								descriptions = res.getStringArray(descriptionsResourceId);
								trackTypes = res.getStringArray(trackTypesResourceId);
									
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.path = playlist.folder;
								expanded = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
											
					// A cancel during expansion overrides whatever expand returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion, and is called
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
							
						// Broadcast the result of expanding the playlist
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the broadcast, so status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the last successful load or expand left, which may be null.
				final Playlist playlist = Radio158710_PlaylistManager.currentPlaylist;
				final String filename =  intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

		}
	}

	/**
	 * Replaces the loader field, so onDestroy and onStartCommand would now act on this save;
	 * onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
				
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
					
				// Broadcast the result of saving the playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returns early on success; an IOException falls through to report ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in other components sees the new value before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error along with the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * reaches work that is already running instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check to see whether we should cancel loading
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service triggers onDestroy; the cancel intent is still queued by
				// super and ignored by onHandleIntent.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

private static final String ACTION_LOAD_PLAYLIST = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND_PLAYLIST = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE_PLAYLIST = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.action.SAVE";
private static final String ACTION_CANCEL = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.action.CANCEL";

private static final String ACTION_PLAYLIST_LOADED = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String ACTION_PLAYLIST_SAVED = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String ACTION_ERROR = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager.broadcast.ERROR";

private static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
private static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
private static final String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";

private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

/**
 * 86,400,000 ms, one day; this fits in int arithmetic before widening to long.
 */
private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

/**
 * Name of the preferences file that holds the persisted status under PREF_STATUS.
 */
private static final String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158710.PlaylistManager";
private static final String PREF_STATUS = "STATUS";

}
