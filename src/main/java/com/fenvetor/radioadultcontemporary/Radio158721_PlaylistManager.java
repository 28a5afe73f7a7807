/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent takes
 * action intents one at a time on the worker thread, calls loadPlaylist, a
 * Playlist.PlaylistExpander or savePlaylist, and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus in a field and in SharedPreferences through updateStatus, so
 * static helpers such as getStatus and isLoadingOrExpanding can answer from other components of
 * the app. The latest loaded or expanded playlist is kept in a static field shared within the
 * process. Cancel requests skip the queue: onStartCommand flags the running loader or expander
 * directly.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetor.radioadultcontemporary.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/***
 * A service that loads, saves and expands playlists.
 * 
 * Its current status is kept in SharedPreferences, so clients can query whether
 * playlists are being loaded, expanded or saved. Results are reported through
 * local broadcasts.
 */
public class Radio158721_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, so every method that sends a broadcast depends on onCreate having run
	 * first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; a new loader replaces it on each load or save.
	 */
	private volatile PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist
	 * callers in the same process; it is set after a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL in onStartCommand and never cleared, so once true, later loads in this
	 * instance report CANCELLED_LOADING and later expands report CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Name of the SharedPreferences file that holds the single "STATUS" key; it is also the start
	 * of the action and broadcast prefixes.
	 */
	private final static String PREFERENCES_NAME = "com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager";
	final static String BROADCAST_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast";
	static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.action";

	public final static String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	public final static String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	public final static String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

	private final static String EXTRA_PREFIX = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra";
	final static String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	// Broadcasts sent by this service
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

	public Radio158721_PlaylistManager() {
		super("Radio158721_PlaylistManager");
	}


	/**
	 * Builds an explicit intent aimed at this service, so only this class receives the load
	 * request.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent receiver = new Intent(ACTION_LOAD, null, ctx, Radio158721_PlaylistManager.class);
		receiver.putExtra(EXTRA_FILENAME, fileName);
		// 0: accept the saved playlist no matter how old it is
		receiver.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return receiver;
	}


	/**
	 * Returns the playlist only if reading was neither cancelled nor failed and the file is recent
	 * enough. Otherwise it returns null, and status holds the reason (STALE, NOT_FOUND,
	 * ERROR_LOADING) or, after a cancel, stays as it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist ret = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before reading, so age counts from the start of the load; with
				// a limit of 86400000 and a file timestamp 25 hours old, age exceeds the limit and
				// the status becomes STALE.
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// A timestamp in the future gives a negative age, which is also STALE; a limit
					// of 0 or less skips the age check entirely.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						ret = this.loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// tell AudioService about the new playlist
						AudioService.onPlaylistLoaded(ret);
					}
				}
				else if (this.loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}


	/**
	 * Reads the last status stored by this service.
	 * @param ctx A context in the same application as this service.
	 * @return The stored status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf needs the stored text to match a constant name exactly; updateStatus only
			// writes name(), so the round trip holds.
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}


	/**
	 * Prefix shared by the names of this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return PREFERENCES_NAME + ".";
	}

	
	/**
	 * Lets code in the same process replace the playlist that ACTION_SAVE writes and ACTION_EXPAND
	 * extends.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Radio158721_PlaylistManager.currentPlaylist = p;
	}


	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; success sets SAVED and sends PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		boolean playlistSaved = false;
		if (pl != null && fileName != null && !"".equals(fileName)) {
			updateStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can reach it; onDestroy leaves it running while
			// status is SAVING.
			this.loader = new PlaylistLoader(pl);		
			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					playlistSaved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}

		}
		if (playlistSaved) {
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_SAVED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra(EXTRA_FILENAME, fileName);
			this.broadcastManager.sendBroadcast(bcast);
		}
		else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	/**
	 * commit() writes synchronously, so getStatus() from other components sees the new state once
	 * this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The field copy lets broadcastError and onDestroy read the status without touching
		// SharedPreferences.
		this.status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edtr = sp.edit();
			if (edtr != null) {
				edtr.putString("STATUS", newStatus.name());
				edtr.commit();
			}
		}
	}


	/**
	 * Sends BROADCAST_ERROR with the current status name, so callers must run updateStatus first
	 * to record the failure reason; file name and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			bcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(bcast);
	}


	/**
	 * For access from the same process.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio158721_PlaylistManager.currentPlaylist;
	}


	/**
	 * @param ctx A Context in the same application as this service.
	 * @return A boolean indicating whether expansion is taking place.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}


	/**
	 * @param ctx A Context in the same application as this service.
	 * @return A boolean indicating whether loading or expansion is taking place.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currStatus = getStatus(ctx);
		return currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currStatus = getStatus(ctx);
		return currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor, because the service's context is only
		// usable once onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// stop unfinished work, unless a save is in progress
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the file name is checked, so a missing name moves
				// straight from LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist pl = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after loading returns, because onStartCommand may
					// flag the service, the loader or an earlier expander from the main thread
					// while the load runs.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) 
							|| (this.expander != null && this.expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (pl != null) {
							if (pl != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is updated before the broadcast goes out, so
								// receivers that call getCurrentPlaylist already get the new
								// playlist.
								currentPlaylist = pl;
								bcast.putExtra(EXTRA_FILENAME, fileName);
								bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								this.broadcastManager.sendBroadcast(bcast);
							}
						}
						else {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
							// tells receivers why nothing was loaded.
							bcast.putExtra(EXTRA_STATUS, this.status.name());
							bcast.putExtra(EXTRA_FILENAME, fileName);
							this.broadcastManager.sendBroadcast(bcast);
						}
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expands the current playlist with the tracks given as string-array resources.
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist; // local copy, the static field may change meanwhile
				if (pl != null) {
					boolean saveNeeded = false;
					String plid = pl.id;
					// Each id defaults to 0 when absent, and Resources.getStringArray throws
					// Resources.NotFoundException for an id with no resource, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, so a true EXTRA_SAVE_AFTER_EXPANDING
					// then reaches savePlaylist with null and ends in ERROR_SAVING; an empty name
					// turns saving off.
					if (!"".equals(fileName)) {
						boolean store = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						saveNeeded = "".equals(fileName) || store; 
					}
					Playlist expanded = null;
					// A cancel that arrived before expansion starts ends the request here, before
					// any expander is built.
					if (this.cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in the field so that onStartCommand and onDestroy can reach it
							// while expand() runs on this thread.
							this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (this.expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// copy the base metadata of the playlist
								this.expander.description = pl.description;
								this.expander.image = pl.image;
								this.expander.author = pl.author;
								this.expander.category = pl.category;
								this.expander.path = pl.folder;
								expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because the main thread may have cancelled the
					// expander while it ran; a cancelled expansion is reported as cancelled even
					// if a playlist was built.
					if (this.expander != null && this.expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					}
					else {
						if (expanded != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(pl);
							if (expanded != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								this.broadcastManager.sendBroadcast(bcast);
							}
							// The save runs after the broadcast, so receivers hear of the
							// expansion before the file is written, and the final status is SAVED
							// or ERROR_SAVING rather than EXPANDED.
							if (saveNeeded) {
								this.savePlaylist(expanded, fileName);
							}
						}
						else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plid);
						}
					}
				}
				else {
					// No playlist has been loaded or set in this process, so there is nothing to
					// expand.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING here means the status passes through SAVING even when
				// savePlaylist rejects its input and sets ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread before the intent joins the worker queue, so a cancel can act on
	    // a job already in progress instead of waiting behind it.
	    final String action = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action)) { 
			this.cancelled = true; 
			if (this.loader != null) {
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels any loader or expander that is still
			// active.
			stopSelf();
		}
	    // The cancel intent is still passed to the superclass, which queues it; onHandleIntent
	    // then ignores ACTION_CANCEL.
	    return super.onStartCommand(intent, flags, startId);
	}

}
