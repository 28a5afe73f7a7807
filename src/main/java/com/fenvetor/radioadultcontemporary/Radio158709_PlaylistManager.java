/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, while CANCEL is acted on at once in onStartCommand. Each step records
 * its progress through setStatus, which keeps a volatile field and a shared-preferences copy, so
 * the static helpers can read the status from any component. Results go out as local broadcasts.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE
 * read, so a LOAD or setCurrentPlaylist must come first. The active loader and expander are kept
 * in fields so cancellation and onDestroy can flag them.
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

public class Radio158709_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance's life; the LOAD and EXPAND branches test it.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; broadcastError and NOT_LOADED broadcasts report its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so cancellation reaches whichever loader ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Created in onCreate, before any intent is handled; every broadcast from this service goes
	 * through it and stays inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	
	public Radio158709_PlaylistManager() {
		super("Radio158709_PlaylistManager");
	}
	

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier LOAD or EXPAND; the intent is still passed to super and
	 * later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction ();
			if (ACTION_CANCEL.equals (action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly, and load checks that
					// state through isCancelled.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf ();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction ();
			
			if (ACTION_LOAD.equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals (filename)) {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else {
					playlist = loadPlaylist (filename, maxAgeMillisecs);
					// Cancellation is checked after load returns and wins over the result, so a
					// playlist read just as a CANCEL arrived is dropped and reported as
					// CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast goes out, so receivers
							// that call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra (EXTRA_FILENAME, filename);
							broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Here loadPlaylist returned null without cancellation, so the status it
						// left (STALE, NOT_FOUND or ERROR_LOADING) is sent in EXTRA_STATUS on its
						// own NOT_LOADED action, not on BROADCAST_ERROR.
						Intent broadcastIntent = new Intent ();
						broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
						broadcastIntent.putExtra (EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast (broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static playlist is copied to a local so a setCurrentPlaylist call during
				// expansion does not change which playlist is expanded.
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist != null) {
					// The caller must supply all four string-array resource ids, because the
					// expander receives the four arrays side by side.
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					// A missing filename (null) still passes the first test, and savePlaylist then
					// reports ERROR_SAVING for it.
					boolean saveAfterExpanding = !"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					String expandingPlaylistId = partialPlaylist.id;
					
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, partialPlaylist.id);
					}
					else if (partialPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander is made for each request from the partial playlist's
							// id and name; the other metadata is copied next so the built playlist
							// keeps it.
							playlistExpander = new Playlist.PlaylistExpander (partialPlaylist.id, partialPlaylist.name); 
							if (playlistExpander != null) {
								String[] files = res.getStringArray (filesResId);
								String[] titles = res.getStringArray (titlesResId);
								String[] descriptions = res.getStringArray (descriptionsResId);
								String[] trackTypes = res.getStringArray (trackTypesResId);
								playlistExpander.description = partialPlaylist.description;
								playlistExpander.image = partialPlaylist.image;
								playlistExpander.author = partialPlaylist.author;
								playlistExpander.category = partialPlaylist.category;
								playlistExpander.path = partialPlaylist.folder;
								playlist = playlistExpander.expand (files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported by the cancelled check above
					}
					else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, expandingPlaylistId);
					}
					else if (playlist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService receives the partial playlist object, not the newly built
						// one.
						AudioService.onPlaylistExpanded (partialPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (broadcastIntent);
						}
						// The save runs on this same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist (playlist, filename);
						}
					}
					else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, expandingPlaylistId);
					}
				}
				else {
					// No playlist was ever loaded or set, so the error carries neither a filename
					// nor a playlist id.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals (action)) {
				setStatus (PlaylistStatus.SAVING);
				// Saves whatever playlist is currently held; savePlaylist checks for a null
				// playlist or an empty filename.
				savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals (action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new loader stored in playlistLoader, writes it, and then broadcasts
	 * SAVED or an error. Because status is SAVING while the write runs, onDestroy does not mark
	 * this loader as cancelled.
	 */
	private void savePlaylist (final Playlist p, final String filename) {
		if (p == null || filename == null || "".equals (filename)) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
		else {
			setStatus (PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader (p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
					Intent intent = new Intent ();
					intent.setAction (BROADCAST_PLAYLIST_SAVED);
					intent.addCategory (Intent.CATEGORY_DEFAULT);
					intent.putExtra (EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast (intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (filename, null);
				}
			}
		}
	}
	
	
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh.
	 * Otherwise it returns null; a cancelled load sets no status here, so LOADING stays in place,
	 * and a failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist currentPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader ();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the age is measured from the start of the load
				// and the time spent reading does not count against freshness.
				long t0 = System.currentTimeMillis();
				playlistLoader.load (this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long timestamp = playlistLoader.timestamp;
					long age = t0 - timestamp;
					// With a max age of 86400000 and a file stamped 90000000 ms before t0, the age
					// is 90000000, which exceeds the limit, so the status is STALE and null is
					// returned. A timestamp later than t0 gives a negative age and is also stale.
					// A max age of 0 skips both tests.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus (PlaylistStatus.STALE);
					}
					else {
						currentPlaylist = playlistLoader.getPlaylist(this);
						setStatus (PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(currentPlaylist);
					}
				}
				else if (!playlistLoader.isCancelled()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException x) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException x) {
				x.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return currentPlaylist;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (this);
	}
	
	
	@Override
	public void onDestroy() {
		// Mark an unfinished load as cancelled unless a save is in progress
		if (status != PlaylistStatus.SAVING  && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// An expander that is either running or still pending is cancelled so its work stops when
		// the service goes away.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The max age of 0 turns off the freshness check, so any file that loads without error is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Radio158709_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * The status is read from shared preferences, so any component can check it without binding to
	 * the service; UNKNOWN is returned when nothing has been stored. Only setStatus writes the
	 * key, and it stores PlaylistStatus names, which valueOf turns back into the enum.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusName = prefs.contains (PREFS_STATUS) ? prefs.getString (PREFS_STATUS, PlaylistStatus.UNKNOWN.name ()) : PlaylistStatus.UNKNOWN.name ();
			status = PlaylistStatus.valueOf (statusName);
		}
		
		return status;
	}

	
	/**
	 * commit writes synchronously, so the stored status is on disk before the caller goes on to
	 * broadcast, and readers through getStatus see the same value as the field.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit (); 
			if (editor != null) {
			    editor.putString (PREFS_STATUS, status.name ());
			    editor.commit ();
			}
		}
	}

	
	/**
	 * The broadcast carries the status field as it stands, so every caller sets the error or
	 * cancel status first.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null) {
			intent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (intent);
	}
	
	
	private final static String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";
		
	
	/**
	 * Intent extra keys, shared by incoming requests and outgoing broadcasts; these use a
	 * different prefix from the action and broadcast names below.
	 */
	private final static String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
	
	
	private final static String ACTION_LOAD = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.action.CANCEL";
	
	
	private final static String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.ERROR";

	
	/**
	 * Static, so it outlives each service instance: an EXPAND or SAVE in a later start still finds
	 * the playlist that an earlier LOAD set.
	 */
	private static Playlist currentPlaylist;
	
	
    /**
     * The returned prefix matches the ACTION_ and BROADCAST_ strings but not the EXTRA_ keys,
     * which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.";
    }


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio158709_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	
	/**
	 * Reports the last persisted status, so it stays true until a later setStatus replaces
	 * EXPANDING.
	 */
	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus (context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus (context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus (context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
