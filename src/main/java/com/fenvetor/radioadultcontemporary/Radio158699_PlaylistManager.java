/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step writes a status both
 * to a field and to a private SharedPreferences file, so other components can poll it through the
 * static is-helpers without binding. The static currentPlaylist is shared state: a successful load
 * or expand replaces it, and expand and save read it. A CANCEL intent is intercepted in
 * onStartCommand on the main thread, where it flags the running loader and expander, and the
 * worker checks those flags after each load or expand.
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

public class Radio158699_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is also reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset here, so every later load or expand
	 * on this instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	public Radio158699_PlaylistManager() {
		super("Radio158699_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.action.LOAD", null, context, Radio158699_PlaylistManager.class);
		i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted however old.
		i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; every other path returns null
	 * after setting the status that explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;
		storage = new Playlist.PlaylistLoader();
		if ((storage != null)) {
			try {
				boolean stale = false;
				// Taken before load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					// Stale when maxAge is positive and the stored timestamp is either in the
					// future (negative age) or too old. Example: with maxAge 86400000 and a
					// timestamp 90000000 ms before now, age exceeds maxAge, so the status becomes
					// STALE and null is returned.
					if ((maxAge > 0) && ((age < 0) || age > maxAge)) {
						stale = true;
					}
				} else {
					// A failed load sets ERROR_LOADING here. The caller then reports that value,
					// unless a cancellation is detected.
					if (!storage.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				}
				if (stale) {
					setStatus(PlaylistStatus.STALE); // playlist file exists but is stale
				} else {
					ret = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH); // playlist loaded successfully from file
					// AudioService is told about the loaded playlist before the broadcast is sent.
					AudioService.onPlaylistLoaded(ret);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND); // playlist does not exist or cannot be located
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); // a problem occurred reading the playlist items
			}
		}
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a save still running when the
		// service is destroyed can finish writing.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before the filename is checked, so pollers see LOADING even for a
				// request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
				// Default of one day in milliseconds applies only when the sender omits the extra;
				// createLoadIntent always sets it to 0.
				final long maxAge = intent.getLongExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist ret = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a load that succeeded but was
					// cancelled is still reported as CANCELLED_LOADING and currentPlaylist stays
					// unchanged.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (ret != null) {
						if (ret != null) {
							final Intent br = new Intent();
							br.setAction("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_LOADED");
							br.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = ret;
							br.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
							br.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", ret.id);
							broadcaster.sendBroadcast(br);
						}
					} else {
						final Intent br = new Intent();
						br.setAction("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						br.addCategory("android.intent.category.DEFAULT");
						// Carries whichever status loadPlaylist last set, so receivers can tell a
						// stale or missing file apart from a read error.
						br.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name());
						br.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(br);
					}
					return;
				} else {
					// invalid or missing playlist filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; later writes to currentPlaylist do not affect
				// this expansion.
				final Playlist base = currentPlaylist;
				if (base != null) {
					final String id = base.id; // cleanup id if canceled
					final int filesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
					// A null filename still gives true here, since only the empty string is
					// excluded; savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
					Playlist ret = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id); // cleanup id if canceled
						return;
					} else if (base != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (expander != null) {
								// The four arrays come from the resource ids in the intent and are
								// passed to expand as parallel lists.
								final String[] files  = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs  = res.getStringArray(descriptionsResId);
								final String[] types  = res.getStringArray(trackTypesResId);
								// Metadata is copied from the base playlist onto the expander
								// before expand so the built playlist keeps it.
								expander.description = base.description;
								expander.image = base.image;
								expander.author = base.author;
								expander.category = base.category;
								expander.path = base.folder;
								ret = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// A cancel that arrives during expansion wins over any built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (ret != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist, while the broadcast and
						// currentPlaylist use the expanded one.
						AudioService.onPlaylistExpanded(base);
						if (ret != null) {
							Intent br = new Intent();
							br.setAction("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							br.addCategory("android.intent.category.DEFAULT");
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							currentPlaylist = ret;
							br.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", ret.id);
							broadcaster.sendBroadcast(br);
						}
						// The save runs after the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfter) {
							savePlaylist(ret, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id); // expanding returned no playlist
					}
					return;
				} else {
					// unexpected playlist object reference and corresponding id are both null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left; a null one makes
				// savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && "com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist objToSave, String filename) {
		if ((objToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(objToSave);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent br = new Intent();
					br.setAction("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_SAVED");
					br.addCategory("android.intent.category.DEFAULT");
					br.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(br);
					return;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlist_prefs = wrapper.getSharedPreferences("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager", Context.MODE_PRIVATE);
		if ((playlist_prefs != null) && playlist_prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(playlist_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * commit writes synchronously, so the new status is already in preferences when the broadcast
	 * that follows is received.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlist_prefs = getSharedPreferences("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager", Context.MODE_PRIVATE);
		if (playlist_prefs != null) {
			SharedPreferences.Editor prefs_editor = playlist_prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString("STATUS", status.name());
				prefs_editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must set the failure status before calling.
	 * Filename and playlist id are each added only when not null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		final Intent br = new Intent();
		br.setAction("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.ERROR");
		br.addCategory("android.intent.category.DEFAULT");
		br.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			br.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			br.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcaster.sendBroadcast(br);
	}

	/**
	 * The shared prefix of the action and broadcast strings used here.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist arg) {
		currentPlaylist = arg;
	}
}
