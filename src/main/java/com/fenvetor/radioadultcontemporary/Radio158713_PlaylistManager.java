/*
 * Runs playlist work (load, expand, save) one request at a time on the IntentService worker
 * thread, and reports each result as a local broadcast whose action starts with getActionPrefix().
 * Each status change goes to a field and also to private shared preferences, so the static helpers
 * such as getStatus and isLoadingOrExpanding can read it from any component. A successful load or
 * expand puts its result in the static currentPlaylist, which later expand and save requests work
 * on, so a load has to come first. Cancel requests are handled in onStartCommand on the main
 * thread, which sets flags that the worker checks once a step finishes.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio158713_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance. It is set by a successful load or expand and
	 * by setCurrentPlaylist, and it is the input to expand and save requests.
	 */
	private static Playlist currentPlaylist = null;
	
    /**
     * Set in onCreate, and every result broadcast goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * The loader for the current load or save, replaced on each one; a cancel request or onDestroy
	 * can mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * The expander for the current expand request; a cancel request or onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL is acted on only in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.action.CANCEL";

	/**
	 * FILENAME, STATUS and PLAYLIST_ID are also put on the outgoing broadcasts; the rest are read
	 * only from request intents.
	 */
	private static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file and key where setStatus stores the status name and getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	public Radio158713_PlaylistManager() {
		super("Radio158713_PlaylistManager");
	}

	/**
	 * Set by a cancel request and not reset anywhere here, so any later load or expand handled by
	 * the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
    /**
     * Creates an intent that asks this service to load the given playlist file,
     * whatever the age of the file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio158713_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age makes loadPlaylist accept a file of any age; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist with the given filename. If the file is too old, cannot be
     *  found, or if loading the file fails, then return null.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		// Stays null on every path except an accepted file, and the status tells the caller why:
		// NOT_FOUND, ERROR_LOADING or STALE, or left unchanged after a cancel.
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
        	
	        	try {
	        		// Taken before the load, so the time spent reading does not count toward the
	        		// file's age.
	        		long now = System.currentTimeMillis();
	        		
	        		playlistFile.load(this, filename);
                    // A cancelled open returns null and leaves the status as the caller set it. A
                    // failed open returns null with the status ERROR_LOADING.
                    if (playlistFile.isCancelled() || playlistFile.hasFailed())  {
                    	if (!playlistFile.isCancelled()) {
                    		setStatus(PlaylistStatus.ERROR_LOADING);
                    	}
                    	return playlist;
                    }
	        		// Example: with a timestamp of 1,000 and now at 5,000 the age is 4,000 ms; a
	        		// maxAgeMillis of 3,000 marks the file STALE, while 0 accepts it. A negative
	        		// age, from a timestamp later than now, is rejected unless maxAgeMillis is
	        		// zero or less.
	        		long fileAgeMillis = now - playlistFile.timestamp;
	        		// a maximum age of zero or less accepts a file of any age
	        		if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
	        			
	        			playlist = playlistFile.getPlaylist(this);
	        			
	        			setStatus(PlaylistStatus.FRESH);
	        			
                        // AudioService gets the playlist before the caller sends its
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
	        			
	        		} else {
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        		
	        	} catch (FileNotFoundException e) {
		        	// FileNotFoundException is caught before its superclass IOException, so a
		        	// missing file gets NOT_FOUND instead of ERROR_LOADING.
		        	setStatus(PlaylistStatus.NOT_FOUND);
	        	} catch (IOException e) {
	        		e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
        }
        return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist (nothing loaded yet) or a null or empty filename fails at once with
        // ERROR_SAVING and an error broadcast that carries no id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see it; onDestroy does not cancel the loader while
        // the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                // PLAYLIST_SAVED, carrying the filename, is sent only after save returns without
                // an exception.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the copy that getStatus reads always
     * hold the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		
		SharedPreferences savedValues = getSharedPreferences(
				PREFS_NAME,
 			    MODE_PRIVATE);

		if (savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString(
						PREFS_STATUS, 
						status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// already current when the broadcast that follows is sent.
				editor.commit();
			}
		}  			

    }
    
    /**
     * The broadcast carries the current status name, so callers run setStatus first to say which
     * step failed; filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

	
   @Override
    public void onCreate() {
    	super.onCreate();

        // Created before any intent is handled, since every result path sends through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	
    	// stop reading the file
    	if (status != PlaylistStatus.SAVING &&
    			playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
    		// Lets a load or save that is still reading or writing see the cancel; while the
    		// status is SAVING, the save is left to run.
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// stop expanding the playlist
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		// Cancels an expansion that is still running or pending.
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action other than LOAD, EXPAND or SAVE (including CANCEL), does
        // nothing here.
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so isLoadingOrExpanding
            	// reports true for the whole request.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, this defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                
				Playlist playlist = null;
				
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null) ;
                	return;
                }
				playlist = loadPlaylist(filename, maxAgeMillis);
	        	
	        	// Cancellation is checked before the null result, because a cancelled load also
	        	// returns null and would otherwise be reported as not loaded.
	        	if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
            			(playlistExpander != null && playlistExpander.isCancelled())) {
	        		
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	        	} else if (playlist == null) {
                    // Covers not found, stale and failed loads; the broadcast carries the status
                    // that loadPlaylist set, so receivers can tell these apart.
                    Intent retry = new Intent();
                    retry.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    retry.addCategory(Intent.CATEGORY_DEFAULT);
                    retry.putExtra(EXTRA_STATUS, status.name());
                    retry.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(retry);
	        	} else {
	        		if (playlist != null) {
	                    Intent loaded = new Intent();
	                    loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // already sees the new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcaster.sendBroadcast(loaded);
	        		}
	        	}
            } else if (ACTION_EXPAND.equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the last loaded or expanded playlist; without one it fails
            	// with ERROR_EXPANDING.
            	final Playlist original = currentPlaylist;
            	if (original == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
            	}
				final String id = original.id;
                // Each extra names a string-array resource; a missing extra gives 0, which
                // getStringArray cannot resolve, so the caller must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the boolean extra. An empty filename turns it off,
                // while a missing filename leaves it on, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean savePlaylistAfterExpcanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

	        	// A cancel that arrived before this request stops it before any resources are
	        	// read.
	        	if (cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, original.id);
		        	return;
	        	} else if (original != null) {

                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the original's id and name and copies its
                        // descriptive fields; expand takes the four arrays, and build produces the
                        // new playlist.
                        playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = original.description;
                            playlistExpander.image = original.image;
                            playlistExpander.author = original.author;
                            playlistExpander.category = original.category;
                            playlistExpander.path = original.folder;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
	        	}
	        	// Cancellation is checked first, so a cancelled run is reported as cancelled even
	        	// if a playlist was built.
	        	if (playlistExpander != null && playlistExpander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, id);
	        	} else if (playlist == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, id);
	        	} else {
		        	setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is passed the original playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(original);

                    String newId = null;
                    if (playlist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later save writes
                        // it, and the broadcast carries the expanded playlist's id.
                        currentPlaylist = playlist;
                        newId = playlist.id;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, newId);
                        broadcaster.sendBroadcast(expanded);
                    }
                    // The save runs after the EXPANDED status and broadcast, so the stored status
                    // moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylistAfterExpcanding) {
                        savePlaylist(playlist, filename);
                    }
	        	}

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; null goes down savePlaylist's ERROR_SAVING
                // path.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel can
     * reach the loader and expander while the worker is busy. The cancel intent is still passed to
     * super, and onHandleIntent ignores it later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        if (intent != null) {
    		action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistFile != null) {
    				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			// stopSelf leads to onDestroy, which runs its own cancel checks.
    			stopSelf();
    		}
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The shared start of every broadcast action this service sends, for example prefix +
     * "broadcast.ERROR"; receivers must match the same string.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.";
    }

    /**
     * Reads the stored status, so it needs no service instance; it returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences savedValues = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (savedValues != null && savedValues.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(savedValues.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they show the last value
     * written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus myStatus = getStatus(context);
        return myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus myStatus = getStatus(context);
        return myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus myStatus = getStatus(context);
        return myStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
