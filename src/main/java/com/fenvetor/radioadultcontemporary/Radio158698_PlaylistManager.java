/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static helpers can read progress from any
 * context. The static currentPlaylist links the actions: a successful load or expand sets it, and
 * expand and save read it. Cancel requests skip the queue in onStartCommand, which sets a flag and
 * cancels the active loader or expander; the worker checks them after its step.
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

public class Radio158698_PlaylistManager extends IntentService {
	
	/**
	 * Holds the loader and expander of the current request so that onStartCommand and onDestroy,
	 * which run on the main thread, can cancel them; volatile makes the worker's assignments
	 * visible there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so a status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared by every instance and outlives the service for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Set only by a cancel request in onStartCommand and not cleared anywhere in this class, so it
     * also applies to later requests this instance handles.
     */
    private volatile boolean cancelled; 
	
	private LocalBroadcastManager broadcastManager;

	public Radio158698_PlaylistManager() {
		super("Radio158698_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes load skip the staleness check, so a saved file is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String baseFileName) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio158698_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, baseFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
    /**
     * Returns null when the saved file is stale, missing, unreadable, or the loader was cancelled
     * or failed. If the loader failed without an exception, status is ERROR_LOADING.
     */
    private Playlist load(String baseFileName,long maxAgeInMilliseconds) {
    	
        Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before loading starts, against the timestamp the loader
				// read.
				long now = System.currentTimeMillis();
				loader.load(this, baseFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A max age of 0 or less turns the check off, and a negative age (a timestamp
					// in the future) counts as stale. Example: with the 86,400,000 ms default and
					// a file saved 25 hours ago, age is 90,000,000, so the method returns null
					// with status STALE.
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
						return null; 
					}
					playlist = loader.getPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}				
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so any component can check it without a reference
	 * to the service; UNKNOWN if nothing is stored. The stored string must name a PlaylistStatus
	 * constant, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(PREF_STATUS)) {
	    	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    } 
	    return status;
	}
	
	public static String getActionPrefix() {
		return "com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.";
	}
	
    /**
     * Sets the playlist that later ACTION_SAVE and ACTION_EXPAND requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the file name and returns early. A null
	 * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void save(Playlist playlist,String baseFileName) {
		
		if (playlist != null && baseFileName != null && !"".equals(baseFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, baseFileName);
				setStatus(PlaylistStatus.SAVED);
		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, baseFileName);
		        broadcastManager.sendBroadcast(intent);  
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(baseFileName, null);
		
	}
	
	/**
	 * commit writes to storage before returning, so the persisted status matches the field once
	 * this call ends.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(PREF_STATUS, status.name());
	    		editor.commit();
	    	}
	    	
	    }
	}
	
	/**
	 * The file name and playlist id are added only when non-null, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(String baseFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (baseFileName != null) {
        	intent.putExtra(EXTRA_FILENAME, baseFileName);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } 
        broadcastManager.sendBroadcast(intent);  
	}
	
	/**
	 * ACTION_CANCEL is handled in onStartCommand, not in onHandleIntent.
	 */
	public static final String LIFE_CYCLE_ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.action.";
	public static final String ACTION_LOAD = LIFE_CYCLE_ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = LIFE_CYCLE_ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = LIFE_CYCLE_ACTION_PREFIX + "CANCEL";
	public static final String ACTION_EXPAND = LIFE_CYCLE_ACTION_PREFIX + "EXPAND";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    public static final String BROADCAST_ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    public static final String EXTRA_PREFIX = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		
    /**
     * Preferences file and key under which setStatus stores the status name.
     */
    public static final String SHARED_PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager";
	public static final String PREF_STATUS ="STATUS";
	
	
	/**
	 * These checks use the persisted status, so they reflect the last step any instance recorded,
	 * not whether a service is running now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Leaves the loader alone while status is SAVING, so a save in progress can finish its write,
	 * but still cancels a running or pending expander.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the file name is checked, so an empty name goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// 1440 minutes times 60,000 ms gives 86,400,000 ms, one day; it is used only when
				// the intent lacks EXTRA_MAX_AGE_MILLISECS.
				final long DEFAULT_MAX_AGE = 1440 * 60 * 1000; 
				final String baseFileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (baseFileName != null && !"".equals(baseFileName)) {  
					Playlist result = null;
					result = load(baseFileName, maxAgeInMilliseconds);
					// Any cancellation overrides the load result, so even a loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(baseFileName, null);
					} else {
						
				        if (result != null) {
				        	if (result != null) {
						        Intent loadedIntent = new Intent();
						        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // Set before the broadcast, so a receiver that calls
						        // getCurrentPlaylist gets the new playlist.
						        currentPlaylist = result;
						        loadedIntent.putExtra(EXTRA_FILENAME, baseFileName);
						        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						        broadcastManager.sendBroadcast(loadedIntent);       
				        	}
				        	
				        } else {
					        // Covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS carries the
					        // status set inside load so receivers can tell them apart.
					        Intent notLoadedIntent = new Intent();
					        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					        notLoadedIntent.putExtra(EXTRA_FILENAME, baseFileName);
					        broadcastManager.sendBroadcast(notLoadedIntent);         	
				        }
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(baseFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The local copy keeps this request on one playlist even if setCurrentPlaylist
				// replaces the static field during the expansion.
				Playlist currentPlaylist = Radio158698_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) { 
					String playlistId = currentPlaylist.id;
					// Each id defaults to 0 when the extra is missing and is passed straight to
					// getStringArray.
					int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String baseFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					if (!"".equals(baseFileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, currentPlaylist.id);
				        return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and name and
							// copies its metadata, so the result keeps them and takes its tracks
							// from the four arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(trackFilesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.path = currentPlaylist.folder;
								playlist = expander.expand(trackFiles, titles, descriptions, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(currentPlaylist);
				        if (playlist != null) {
					        Intent loadedIntent = new Intent();
					        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The expanded playlist replaces currentPlaylist before the broadcast,
					        // and a save that follows writes this new playlist.
					        Radio158698_PlaylistManager.currentPlaylist = playlist;
					        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(loadedIntent);         	
				        }
				        if (saveAfterExpanding) {
				        	save(playlist, baseFileName);
				        }
					}  else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist has been loaded or set, so there is no id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// save sets SAVING again and then SAVED or ERROR_SAVING, and writes whatever
				// currentPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				String baseFileName = intent.getStringExtra(EXTRA_FILENAME);
				save(currentPlaylist, baseFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while the worker is still busy with an earlier request. The intent still goes to
			// super and is queued, and onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
