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
 * Background service that loads playlists off the UI thread. Also provides the
 * ability to expand a playlist using the PlaylistExpander class, and to save
 * playlist changes to a disk file. The service broadcasts Intents to report on
 * the status of loading, expanding, or saving Playlist objects. 
 */
public class Radio158719_PlaylistManager extends IntentService {
    
    /** Prefix of all action and broadcast names. */
    private static final String actionPrefix = 
            "com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.";
    
    /** Prefix of all Intent extra names. */
    private static final String extraPrefix = 
            "com.fenvetor.radioadultcontemporary.PlaylistManager.";
    
    /** Playlist loaded most recently. */
    private static Playlist currentPlaylist;
    
    /** Utility for loading and saving Playlist objects. */
    private volatile Playlist.PlaylistLoader loader;
    
    /** Utility for expanding a Playlist object. */
    private volatile Playlist.PlaylistExpander expander;
    
    /** Set to true during onStartCommand() when this service is cancelled. */ 
    private volatile boolean cancelled;
    
    /** Used to broadcast status Intents. */
    private LocalBroadcastManager broadcaster;
    
    /** Keeps track of the last PlaylistStatus value achieved by the service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    /** Constructor */
    public Radio158719_PlaylistManager() {
        // The name passed to IntentService names its single worker thread. All intents are handled
        // one at a time on that thread.
        super("Radio158719_PlaylistManager");
    }
    
    
    /**
     * Creates an Intent to load a playlist file from internal storage. The
     * calling activity is responsible for spawning a new service instance using
     * this Intent.
     * 
     * @param context Application context from which the Intent is spawned.
     * @param fileName Name of a local file from which the playlist is loaded.
     * @return An Intent with information about where to find the file to load.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, 
                Radio158719_PlaylistManager.class);
        intent.putExtra(extraPrefix + "extra.FILENAME", fileName);
        // A zero max age skips the staleness check, which only runs for values above zero. Without
        // this extra, loadPlaylist(Intent) would fall back to its one-day default.
        intent.putExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    
	/**
	 * Loads a playlist file and records the status of the operation. 
	 * 
	 * @param fileName Name of a local file from which the playlist is loaded.
	 * @param maxAgeMillisecs Maximum age in milliseconds of a saved playlist
	 * file, to determine if the playlist needs updating. Pass in -1 to avoid
	 * checking the age of the file.
	 * @return A playlist loaded from the specified file, or null if unable to
	 * load the file.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
			    // Load playlist file, but check file age & "lastModified"
			    // property before accepting the results.
			    long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// Returns null, setting ERROR_LOADING if the load failed without being cancelled.
				// The caller then decides between reporting cancellation and broadcasting
				// PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()) {
				    // Loading was cancelled or did not complete.
				    if (!loader.isCancelled()) {
				        setStatus(PlaylistStatus.ERROR_LOADING);
				    }
				    return playlist;
				} else {
				    // Age is measured from when loading began. A negative value means lastModified
				    // is later than the start, and that also counts as stale. For example, with
				    // maxAge 86400000 (one day) and a file last modified 90000000 ms before start,
				    // elapsed is 90000000, so the result is STALE.
				    long elapsed = startTime - loader.timestamp;
				    if (maxAgeMillisecs > 0 && 
				            (elapsed < 0 || elapsed > maxAgeMillisecs)) {
				        setStatus(PlaylistStatus.STALE);
				        // Returning null with status STALE makes loadPlaylist(Intent) broadcast
				        // PLAYLIST_NOT_LOADED carrying STALE.
				        return null;
				    } else {
		                playlist = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                
		                // Hand the loaded playlist to the audio service.
		                AudioService.onPlaylistLoaded(playlist);
				    }
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException, because FileNotFoundException is a
				// subclass of it. Missing files get their own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Retrieves a PlaylistStatus value from SharedPreferences. This is a static
	 * method which can be called from an activity UI thread to check the status 
	 * of the service without using inter-process communication.
	 * 
	 * @param context Context required for accessing Android SharedPreferences.
	 * @return The most recent PlaylistStatus value set by the service; or 
	 * UNKNOWN if status has not been set.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name and the "STATUS" key must match setStatus(). Status is shared
        // through SharedPreferences so that UI code can read it without binding to the service.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", 
                    status.name());
            // valueOf throws IllegalArgumentException if the stored text is not an exact constant
            // name, for example after an enum constant is renamed.
            status = PlaylistStatus.valueOf(statusStr);
        }    
        return status;
	}


	/**
	 * Get the action prefix for all PlaylistManager Intents such as 
	 * PlaylistManager.action.LOAD and 
	 * PlaylistManager.broadcast.PLAYLIST_LOADED.
	 * 
	 * @return Action prefix String.
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}


	/**
	 * Store a new value for the currentPlaylist reference. This can be called
	 * from an activity UI thread to update the playlist that is loaded in the
	 * service, without using inter-process communication.
	 * 
	 * @param playlist The playlist most recently loaded into the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static so it survives each service instance. IntentService stops itself
		// once its queue is empty, and a later instance or an activity still sees the same
		// playlist.
		Radio158719_PlaylistManager.currentPlaylist = playlist;
	}


    /**
     * Saves the current playlist to a file. Broadcasts an intent depending
     * on success or failure; also, stores the new status in SharedPreferences.
     * 
     * @param playlist A Playlist object for which a file copy is to be saved.
     * @param filename Name of the playlist file to be saved to disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, and no
        // loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any previous loader. onDestroy() leaves it alone while the status is
            // SAVING, so a save is not cut short.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(extraPrefix + "extra.FILENAME", 
                            filename);
                    broadcaster.sendBroadcast(intent);                
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    

    /**
     * Stores a status value in SharedPreferences. 
     * 
     * @param status The current playlist loading/expanding/saving status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field must be updated before broadcastError(), which copies status.name() into the
        // STATUS extra. For that reason setStatus() always precedes broadcastError().
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously. That is acceptable here because this runs on the
                // worker thread, and a later getStatus() then sees the new value.
                editor.commit();
            }
        }
    }


	/**
	 * Broadcasts an ERROR intent.
	 * 
	 * @param filename A playlist filename or null if not applicable.
	 * @param playlistId Playlist ID or null if not applicable.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraPrefix + "extra.STATUS", 
                status.name());
        if (filename != null) {
            intent.putExtra(extraPrefix + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}
    
	
	/**
	 * Retrieves the playlist object that was most recently loaded or expanded. 
	 * Returns a reference to the object without going through disk storage. 
	 * 
	 * @return The playlist loaded most recently into the service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


    /**
     * Checks whether the service is in the midst of expanding a playlist.
     * 
     * @param context Context of the activity making the request.
     * @return True if expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Checks whether the service is loading or expanding a playlist.
     * 
     * @param context Context of the activity making the request.
     * @return True if loading or expanding a playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }
    

    /**
     * Checks whether the service is either in the process of saving the 
     * playlist, or expanding it, which would require saving right afterwards.
     * 
     * @param context Context of the activity making the request.
     * @return True if client needs to wait while saving or expanding is in 
     * progress, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }

    
    /** Initializes the service. */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    
    /** Allows a loading/expanding Thread to be stopped immediately. */
    @Override
    public void onDestroy() {
        // Do not cancel the saving operation.
        if (status != PlaylistStatus.SAVING && loader != null 
                && (loader.isLoading() || loader.isSaving())) {
            // A running save is deliberately not cancelled, while loading is stopped by marking
            // the loader state.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Loads or expands or saves a playlist depending on the value of 
     * action included in the passed Intent. Also sends a broadcast Intent 
     * if the loading or expanding or saving task succeeds. 
     * 
     * Note: cancellation is flagged in onStartCommand().
     * 
     * @param intent Specifies the type of service task to execute.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;
        String action = intent.getAction();
        if ((actionPrefix + "action.LOAD").equals(action)) {
            loadPlaylist(intent);
        } else if ((actionPrefix + "action.EXPAND").equals(action)) {
            expandPlaylist(intent);
        } else if ((actionPrefix + "action.SAVE").equals(action)) {
            savePlaylist(intent);
        } else if ((actionPrefix + "action.CANCEL").equals(action)) {
            // Cancellation is already handled in onStartCommand().
        }
    }

    
    /**
     * Flags a cancellation request before the Intent is queued for 
     * onHandleIntent(), then lets IntentService handle the Intent as usual.
     * 
     * @param intent Intent with information to start the service.
     * @param flags Start flags.
     * @param startId Unique number for this startService()-to-stopSelf(). 
     * @return int value (comes from IntentService's implementation).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
        // reaches a loader or expander that is busy on the worker thread, which a queued intent
        // could not do.
        if (intent != null 
                && (actionPrefix + "action.CANCEL").equals(intent.getAction())) {
            // Notify a running loader or expander that it is cancelled, then
            // stop the service.
            cancelled = true; // Sampled in onHandleIntent().
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super.onStartCommand below still queues the CANCEL intent. onHandleIntent then finds
            // it and does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    
    /**
     * Loads playlist data from a file, and broadcasts an Intent to signal the 
     * completion of a load operation. Sets the LOADING status immediately,
     * before loading begins.
     * 
     * @param intent Intent containing info about a file to be loaded.
     */
	private void loadPlaylist(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(extraPrefix 
        		+ "extra.FILENAME");
		// Defaults to one day.
		long maxAgeMillisecs = intent.getLongExtra(extraPrefix 
				+ "extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_LOADING);
        	broadcastError(filename, null);
        } else {
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancelled flag, a cancelled loader or an expander left cancelled by an earlier
            // EXPAND each suppress the load result. In all three cases CANCELLED_LOADING is
            // reported instead.
            if (!cancelled && (loader == null || !loader.isCancelled()) 
                    && (expander == null || !expander.isCancelled())) {
                // Broadcast intent based on whether or not loading succeeded.
                if (playlist != null) {
                    actionLoaded(filename, playlist);
                } else {
                    // A failed load broadcasts the status set during loading, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, alongside the filename.
                    Intent intentReportNot = new Intent();
                    intentReportNot.setAction(actionPrefix 
                            + "broadcast.PLAYLIST_NOT_LOADED");
                    intentReportNot.addCategory(Intent.CATEGORY_DEFAULT);
                    intentReportNot.putExtra(extraPrefix 
                            + "extra.STATUS", status.name());
                    intentReportNot.putExtra(extraPrefix 
                            + "extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intentReportNot);                    
                }
            } else {
                // Loading was cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
	}
	
	
    /**
     * Broadcasts a PLAYLIST_LOADED Intent.
     * 
     * @param filename The name of the file from which the loaded Playlist
     * object was loaded.
     * @param playlist A Playlist object that was successfully loaded.
     */
	private void actionLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intentReportOK = new Intent();
			intentReportOK.setAction(actionPrefix 
					+ "broadcast.PLAYLIST_LOADED");
			intentReportOK.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so receivers calling
			// getCurrentPlaylist() already see the new playlist.
			currentPlaylist = playlist;
			intentReportOK.putExtra(extraPrefix + "extra.FILENAME", 
			        filename);
			intentReportOK.putExtra(extraPrefix + "extra.PLAYLIST_ID", 
			        playlist.id);
			broadcaster.sendBroadcast(intentReportOK);
		}
	}
	
	
    /**
     * Expands the current playlist based on a series of parallel arrays
     * specified in the intent. Also saves the expanded playlist immediately if
     * specified.
     * 
     * @param intent An Intent set up by the caller to specify parameters 
     * required for playlist expansion.
     */
    private void expandPlaylist(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from the static currentPlaylist. Without an earlier load or
        // setCurrentPlaylist(), it fails with ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = playlist.id;
        // The four resource arrays are parallel. A missing extra yields ID 0, which getStringArray
        // rejects with Resources.NotFoundException.
        int filesResId = intent.getIntExtra(
                extraPrefix + "extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(
                extraPrefix + "extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(
                extraPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra(
                extraPrefix + "extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra(extraPrefix 
                + "extra.FILENAME");
        // An empty filename disables saving. A null filename passes this check, but savePlaylist()
        // then reports ERROR_SAVING.
        boolean saveAfterExpanding = 
        		"".equals(filename)? false 
        		: intent.getBooleanExtra(
        				extraPrefix + "extra.SAVE_AFTER_EXPANDING", 
        				false);
        
        Playlist expanded = null;
        
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    
                    // Initialize various optional fields. 
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.category = playlist.category;
                    expander.image = playlist.image;
                    expander.path = playlist.folder;
                    
                    expanded = expander.expand(files, titles, descriptions, 
                            trackTypes).build();
                }
            }
        }
        // Cancellation is checked before the result. Even if expand() returned a playlist, a
        // cancelled expander reports CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            // Notify the audio service about the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            if (expanded != null) {
                Intent intentReportOK = new Intent();
                intentReportOK.setAction(actionPrefix 
                        + "broadcast.PLAYLIST_EXPANDED");
                intentReportOK.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast, so receivers see the expanded
                // version.
                currentPlaylist = expanded;
                intentReportOK.putExtra(extraPrefix + "extra.PLAYLIST_ID", 
                        expanded.id);
                broadcaster.sendBroadcast(intentReportOK);
            }
            if (saveAfterExpanding) {
                // Saving runs on the same worker thread. The status goes from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                savePlaylist(expanded, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }
        
    
    /**
     * Carries out a playlist-save operation, after setting the status to 
     * SAVING. Extracts the filename parameter from the passed-in Intent.
     * 
     * @param intent An Intent set up to specify parameters required to save
     * a playlist to disk.
     */
    private void savePlaylist(Intent intent) {
        // SAVING is set before the filename is read, so isSavingOrExpanding() turns true as early
        // as possible.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(extraPrefix 
                + "extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
    }
}
