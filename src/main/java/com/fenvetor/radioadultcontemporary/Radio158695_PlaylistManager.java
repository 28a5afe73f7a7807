/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action names built from the action prefix. Each step records a
 * PlaylistStatus in the instance and in private shared preferences, where the static status
 * queries read it back. Each outcome is reported as a local broadcast carrying filename, playlist
 * id or status extras. A successful load or expand replaces the static currentPlaylist, which
 * EXPAND and SAVE also read, so a playlist must be loaded or set before those actions can succeed.
 * Cancel requests are caught in onStartCommand on the main thread, which sets flags the worker
 * checks after loading or expanding and then stops the service.
 */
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
 * Loads, expands and saves the playlist in the background.
 */
public class Radio158695_PlaylistManager extends IntentService {
	/**
	 * The Playlist singleton model object.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The current playlist loader/saver.
	 */
	private volatile PlaylistLoader loader;
	/** 
	 * The current expander. 
	 */
	private volatile PlaylistExpander expander;
	/** 
	 * The local LocalBroadcastManager instance. 
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Last status passed to updateStatus. broadcastError and the not-loaded broadcast read it, so
	 * it must be updated before either is sent. onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set when a cancel request was received.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a default instance.
	 */
	public Radio158695_PlaylistManager() {
		super("Radio158695_PlaylistManager");
	}

	/**
	 * Every action, every broadcast action and the preferences file name come from this prefix,
	 * which ends with a dot; getStatus and updateStatus drop that last character to name the
	 * preferences file.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.";
	}
	
	/**
	 * Creates an Intent that loads a playlist.
	 *
	 * @param context the Context.
	 * @param filename the filename of the playlist file.
	 * @return the Intent that starts the service.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio158695_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old it is.
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Loads a playlist file and returns the Playlist DTO.
	 *
	 * @param filename the filename of the playlist file.
	 * @param maxAgeMillisecs the maximum age of the saved playlist (in milliseconds), 0 for any age
	 * @return the Playlist DTO, or null.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread while load runs on the worker thread.
		loader = new PlaylistLoader();
			
		if (loader != null) {
			try {
				Playlist playlist = null;
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If open was cancelled, no status is set here and null is returned. A failed
				// open sets ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the time taken just before load started. For example,
					// with maxAgeMillisecs 86400000 and a file saved 90000000 ms earlier, age is
					// above the limit, so the status becomes STALE and null is returned. A
					// negative age, from a timestamp later than now, also counts as stale.
					long age = now - loader.timestamp;
					
					if (maxAgeMillisecs > 0 && (age < 0  || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch returns a playlist; every other outcome returns null
						// and leaves the reason in the status.
						playlist = loader.getPlaylist(this);
					
						updateStatus(PlaylistStatus.FRESH);
	
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
					
				// A cancelled load returns null without changing the status; onHandleIntent then
				// sees the cancelled loader and reports CANCELLED_LOADING.
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to give NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return null;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Static, so it reads the last stored status from shared preferences rather than from a
	 * running instance, and returns UNKNOWN when none was ever stored. PlaylistStatus.valueOf
	 * throws IllegalArgumentException if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves a playlist to a file.
	 *
	 * @param playlist the playlist to save.
	 * @param filename the filename of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
	
			if (loader != null) { 
				try {
					loader.save(this, filename);

					// On success the method returns right after the PLAYLIST_SAVED broadcast, so
					// the error lines below run only when the checks fail or save throws.
					updateStatus(PlaylistStatus.SAVED);
				
					Intent intent = new Intent();
					
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(intent);
						
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Stores the status in memory and in the shared preferences.
	 *
	 * @param status the new status.
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field is set first because broadcastError, which most callers invoke right after,
		// reports this.status.
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				
				// commit writes synchronously, so a static getStatus call made after this returns
				// sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error.
	 *
	 * @param filename the filename of the playlist file, or null.
	 * @param playlistId the playlist id, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries this.status, so callers set the error status through updateStatus before calling
		// this.
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// Sent through LocalBroadcastManager, so only receivers in this app's process get it.
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A callback method that is called when the service is first initialized.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A callback method that is called when the service is shutting down.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running. Otherwise a loader that is still
		// loading or saving is marked CANCELLED, and a pending or running expander is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * An Intent callback method.
	 * 
	 * Called on handler thread.
	 */
	@Override	
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Each branch stores a starting status first, so the static queries report work in
			// progress while it runs.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename fails at once with ERROR_LOADING; the error
				// broadcast then carries no filename extra when the name is null.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
			
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked after loading returns. If the service flag, the loader
				// or an expander left from an earlier EXPAND is cancelled, the result becomes
				// CANCELLED_LOADING and the playlist is not published, even when one was loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				} else {
					// A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, and the status
					// set by loadPlaylist goes out with the PLAYLIST_NOT_LOADED broadcast.
					if (playlist == null) {
						Intent notFoundIntent = new Intent();
						
						notFoundIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						notFoundIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name());
						notFoundIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(notFoundIntent);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						
						loadedIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on whatever the static playlist holds, so a LOAD or
				// setCurrentPlaylist must come first; otherwise it ends in ERROR_EXPANDING.
				final Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				
				if (sourcePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				} else {
					playlistId = sourcePlaylist.id;
					
					// All four string-array resource ids must be supplied for getStringArray
					// below; 0 is what an absent extra yields.
					final int filesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
					final String filename = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
					// A save happens only with a non-empty filename and a true
					// SAVE_AFTER_EXPANDING extra. A null filename passes this empty check, and
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean saveAfterExpanding = !"".equals(filename);
					final boolean shouldSave = saveAfterExpanding && intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		
					Playlist expandedPlaylist = null;
		
					// A cancel that arrived before this point ends the action before any resources
					// are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							this.expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								this.expander.description = sourcePlaylist.description;
								this.expander.source = sourcePlaylist.source;
								this.expander.category = sourcePlaylist.category;
								this.expander.image = sourcePlaylist.image;
								this.expander.path = sourcePlaylist.folder;

								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation takes precedence over a result: if the expander was cancelled,
					// no expanded playlist is published even when build returned one.
					if (this.expander != null && this.expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);						
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the source playlist here, and the call comes
						// before currentPlaylist is switched to the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							
							expandedIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}
	
						// Saving runs on the same worker thread after the EXPANDED broadcast and
						// moves the status on to SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and
				// an error broadcast.
				updateStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A callback method - cancel the loading/expanding Task.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before the intent is queued for
		// onHandleIntent. IntentService handles queued intents one at a time, so a CANCEL that
		// reached onHandleIntent would run only after the current work finished; it is acted on
		// here instead.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// The worker thread reads this volatile flag in onHandleIntent after loading and
				// before expanding.
				cancelled = true;
				
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed to the superclass, which queues it, and onHandleIntent
		// then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
