/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus in the status field and in private SharedPreferences, so other components can
 * poll it through the static getStatus helpers. The last loaded or expanded playlist is kept in
 * the static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist call has
 * to come first. Cancel requests arrive through onStartCommand on the main thread and set flags
 * that the worker checks after each long step.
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
public class Radio158718_PlaylistManager extends IntentService {
	
	/// Action constants
	private static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158718" + ".PlaylistManager.";
	/**
	 * These are request actions matched in onHandleIntent. ACTION_CANCEL is acted on in
	 * onStartCommand instead, so it takes effect at once rather than waiting behind queued
	 * requests.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/// Broadcast action constants
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Each result action is sent with CATEGORY_DEFAULT, and each is package-visible so receivers
	 * can build filters from it.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/// Parameter symbol constants
	private static final String EXTRA_PREFIX = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";
	/**
	 * In error broadcasts, EXTRA_PLAYLIST_ID carries the source playlist id of a failed expansion,
	 * not the id of a new playlist.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * SharedPreferences name
	 */
	private static final String SHAREDPREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length() - 1);
	/**
	 * SharedPreferences key for the status
	 */
	private static final String PREF_STATUS = "STATUS";
	
	///
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel the loader and expander on the
	 * main thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the internal state, which is also stored in SharedPreferences
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Used to make the service stop at the next available opportunity
	 */
	private volatile boolean cancelled; 
	/**
	 * Static, so it outlives each service instance. It is replaced after a successful load or
	 * expansion, or by setCurrentPlaylist, and is read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
    public Radio158718_PlaylistManager() {
        super("Radio158718_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any stored playlist counts as
     * FRESH. Load intents built without this extra get the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio158718_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns the playlist only when it loaded and is young enough, otherwise null, with the
     * reason left in status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled load leaves status at
     * LOADING. The method replaces playlistLoader so that a cancel request reaches this load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	long timeCurrent;
    	long ageCompare; 
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader(); 
    	if (playlistLoader != null) {
    	    try {
    	    	// The time is read before loading, so time spent loading does not count toward the
    	    	// age.
    	    	timeCurrent = System.currentTimeMillis(); 
    	    	playlistLoader.load(this, filename);
    	    	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { 
    	    		ageCompare = timeCurrent - playlistLoader.timestamp;
    	    		// With a max age of 86400000 and a timestamp 3600000 ms before now, the age is
    	    		// 3600000, which passes. A timestamp later than now gives a negative age and
    	    		// counts as STALE.
    	    		if (maxAgeMillis <= 0 || (ageCompare >= 0 && ageCompare <= maxAgeMillis)) {
    	    			playlist = playlistLoader.getPlaylist(this);
    		    		this.updateStatus(PlaylistStatus.FRESH);
    		    		AudioService.onPlaylistLoaded(playlist);
    		    	} else {
        				this.updateStatus(PlaylistStatus.STALE);
        				playlist = null;
    	    		}
    	    	} else if (playlistLoader.hasFailed()) {
    	    		this.updateStatus(PlaylistStatus.ERROR_LOADING);
    	    	}
    	    } catch (FileNotFoundException e) {
    	    	this.updateStatus(PlaylistStatus.NOT_FOUND);
    	    } catch (IOException e) {
				e.printStackTrace();
    	    	this.updateStatus(PlaylistStatus.ERROR_LOADING);
			} 
    	} 
    	return playlist;
    }
    
	/**
	 * Reads the persisted status, so this works from any context whether or not the service is
	 * running. It returns UNKNOWN when nothing was stored. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences pref;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		pref = context.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/// 
	public static String getActionPrefix() {
		return ACTION_PREFIX; 
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;		
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
	 * and no file is written. Otherwise the playlist is wrapped in a new loader held in
	 * playlistLoader, so a cancel request can reach the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		this.updateStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null); 
    		return; 
    	}
		this.updateStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
    		return; 
		}
    	try {
			playlistLoader.save(this, filename);
    		this.updateStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
    	} catch (IOException e) {
			e.printStackTrace();
    		this.updateStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null); 
		}
    }

    /**
     * The field is set first, then commit writes synchronously, so a getStatus call made right
     * afterwards sees the new value. All shown callers run on the worker thread.
     */
    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences pref = null;
		SharedPreferences.Editor edit = null;
		
		pref = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			edit = pref.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
    }
	
	/**
	 * Sends the current status name, so callers must record the failure with updateStatus first.
	 * Null arguments are left out of the intent.
	 */
	private void sendErrorBroadcast(String filename, String expanded_filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expanded_filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded_filename);
		}
		broadcaster.sendBroadcast(intent); 
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status; 
		status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;  
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status; 
		status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  
	}
    
    /**
     * @see android.app.Service#onCreate()
     */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// While a save is running, the loader is not cancelled, so the save can finish writing. A
    	// pending or running expander is cancelled in every case.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		String filename;
        		long maxAgeMillis;
        		Playlist playlist = null;
        		
        		updateStatus(PlaylistStatus.LOADING);
        		// extract parameters
        		filename = intent.getStringExtra(EXTRA_FILENAME);
        		// default maximum age is one day
        		maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		// load playlist
        		if (filename == null || "".equals(filename)) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename, null); 
        		} else {
        			playlist = loadPlaylist(filename, maxAgeMillis);
        			// short-circuit
        			if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
        					|| (playlistExpander != null && playlistExpander.isCancelled())) {
            			// Reached when any cancel flag is set, even if a playlist loaded; that
            			// result is dropped. A fresh playlist has already been passed to
            			// AudioService inside loadPlaylist by this point.
            			updateStatus(PlaylistStatus.CANCELLED_LOADING);
            			sendErrorBroadcast(filename, null); 
        			} else 
        			if (playlist == null) {
        				// The status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes
        				// out with the filename, so receivers know why nothing loaded.
        				Intent intentBroadcast = new Intent();
        				intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        				broadcaster.sendBroadcast(intentBroadcast);
        			} else {
        				if (playlist != null) {
        					Intent intentBroadcast = new Intent();
        					intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        					// Stored before the broadcast is sent, so a receiver calling
        					// getCurrentPlaylist sees the new playlist.
        					currentPlaylist = playlist;
        					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					broadcaster.sendBroadcast(intentBroadcast);
        				} 
        			}
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	String current_playlist_id;
            	String new_filename;
            	String[] files;
            	String[] titles; 
            	String[] descriptions;
            	String[] track_types;
            	Playlist sourcePlaylist;
        		Playlist playlist = null;
        		
        		updateStatus(PlaylistStatus.EXPANDING);
        		// extract parameters
        		sourcePlaylist = getCurrentPlaylist();
        		if (sourcePlaylist == null) {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            		return;
        		}
        		current_playlist_id = sourcePlaylist.id;
        		// A missing id extra gives 0, which getStringArray rejects with
        		// Resources.NotFoundException.
        		int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
        		int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		new_filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename passes this test, since "".equals(null) is false; savePlaylist
        		// then rejects it with ERROR_SAVING.
        		boolean save_after_expanding = !"".equals(new_filename) 
        				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		if (this.cancelled) {
            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		sendErrorBroadcast(null, sourcePlaylist.id);
        			playlist = null;
        			return;
        		} else if (sourcePlaylist != null) {
        			// get resource arrays
        			Resources resources = this.getResources();
        			if (resources != null) {
        				// The metadata copied below carries over into the built playlist, and the
        				// source folder becomes the expander path.
        				playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
        				if (playlistExpander != null) {
        					files = resources.getStringArray(files_res_id); 
        					titles = resources.getStringArray(titles_res_id);
        					descriptions = resources.getStringArray(descriptions_res_id);
        					track_types = resources.getStringArray(track_types_res_id);
        					// copy parameters into expander
        					playlistExpander.description = sourcePlaylist.description;
        					playlistExpander.source = sourcePlaylist.source; 
        					playlistExpander.category = sourcePlaylist.category;
        					playlistExpander.image = sourcePlaylist.image;
        					playlistExpander.path = sourcePlaylist.folder;
        					// Expansion runs on the worker thread, where a cancel from
        					// onStartCommand can mark the expander cancelled; that is checked
        					// below.
        					playlist = playlistExpander
        						.expand(files, titles, descriptions, track_types)
        						.build();
        				} else {
        					playlist = null;
        				}
        			} else {
        				playlist = null;
        			}
        		}
        		// short-circuit
        		if (this.playlistExpander != null && (this.playlistExpander.isCancelled())) {
            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		sendErrorBroadcast(null, current_playlist_id);
                    return; 
        		} 
        		// On success, AudioService gets the source playlist and currentPlaylist becomes
        		// the expanded one before the broadcast. An optional save then moves status on to
        		// SAVING, then SAVED or ERROR_SAVING.
        		if (playlist != null) {
            		updateStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(sourcePlaylist);
            		if (playlist != null) {
            			Intent intentBroadcast = new Intent();
            			intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = playlist;
            			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcaster.sendBroadcast(intentBroadcast);
            		}
            		if (save_after_expanding) {
            			this.savePlaylist(playlist, new_filename);
            		}
        		} else {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, current_playlist_id);
            		return; 
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	String filename;
        		updateStatus(PlaylistStatus.SAVING);
        		// extract parameters
        		filename = intent.getStringExtra(EXTRA_FILENAME);
        		this.savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            } 
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is queued, so a cancel reaches
     * work already running on the worker thread. The flags are set before stopSelf, so both
     * onDestroy and the worker see them. The cancel intent is still queued, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			this.cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			this.stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
