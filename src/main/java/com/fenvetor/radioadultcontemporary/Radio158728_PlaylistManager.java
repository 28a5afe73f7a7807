/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept both in a field and in a private SharedPreferences file, and
 * outcomes go out through LocalBroadcastManager. onStartCommand sees each intent first on the main
 * thread, so a CANCEL request can flag the loader and expander in use while earlier work is still
 * running. onHandleIntent dispatches by action to loadPlaylist or the expand path, and the expand
 * path may chain into savePlaylist. The static currentPlaylist holds the last loaded or expanded
 * playlist, which save requests and getCurrentPlaylist read.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/************************************************************************************************
 * PlaylistManager
 * 
 * Loads, expands and saves playlists on a worker thread and broadcasts the results.
 ************************************************************************************************/
public class Radio158728_PlaylistManager extends IntentService {
    // -------------------------------------------------------------------- Data Members
    // Name of the SharedPreferences file and prefix of the actions
    private static final String PREFS_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager";
    
    // Intent actions
    public static final String ACTION_LOAD = PREFS_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = PREFS_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = PREFS_PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL = PREFS_PREFIX + ".action.CANCEL";
    
    // Intent "extras"
    public static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Max age in milliseconds for a load. A value of 0 or less loads the file whatever its age,
     * and when the extra is absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
    /**
     * The four *_RES_ID extras name string-array resources that the expander reads together; each
     * defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the expand branch of
     * onHandleIntent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS with the status set just before sending, plus EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID when they are known.
     */
    public static final String BROADCAST_ERROR = PREFS_PREFIX + ".broadcast.ERROR";
    
    // Keys for data stored in SharedPreferences
    public static final String PREF_KEY_STATUS = "STATUS";
    
    // "Status" flag
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist = null;
    
    // For loading Playlist objects
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    
    // For expanding Playlist objects
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    
    // "Cancelled" flag
    private volatile boolean cancelled = false;
    
    // For broadcasting intents
    private LocalBroadcastManager broadcastManager;
    
    // ------------------------------------------------------------------ Constructor
    public Radio158728_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Radio158728_PlaylistManager");
    }
    
    // ------------------------------------------------------------------ Statics
    static Intent createLoadIntent(Context context, String filename) {
    	// Builds an explicit LOAD intent for this service; passing it to startService queues it
    	// for the worker thread.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio158728_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the
    	// one-day default used when this extra is missing.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns the loaded playlist, or null. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. It
     * leaves the status unchanged when the loader is cancelled. The caller does the
     * broadcasting.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus newStatus;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so age counts from when the request started.
                // For example, with maxAge one day (86,400,000 ms) and a file timestamp 3,600,000
                // ms earlier, age is 3,600,000 and the file passes as FRESH.
                long currentTime = System.currentTimeMillis();
                // A FileNotFoundException from here maps to NOT_FOUND below, and any other
                // IOException maps to ERROR_LOADING.
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                	// Loading was cancelled or failed; only a failure changes the status
                	if (playlistLoader.hasFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	// A cancelled load returns null without touching the status, leaving
                	// onHandleIntent's cancel check to set CANCELLED_LOADING.
                	return playlist;
                } else {
                	// Loading completed successfully
                    long age = currentTime - playlistLoader.timestamp;
                    // A maxAge of 0 or less skips the age test. A negative age, from a timestamp
                    // later than currentTime, fails it, as does any age above maxAge, e.g.
                    // 90,000,000 ms against a one-day limit; both give STALE.
                    if ((maxAge <= 0L) || ((age >= 0) && (age <= maxAge))) {
                        // The file's age is within the max age, or loading was unconditional
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        // The file's age is older than the max age.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException one, because FileNotFoundException
                // is a subclass and Java rejects the reverse order.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e1) {
                e1.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the exception paths reach here; every successful, stale or cancelled path
            // returns inside the try.
            setStatus(newStatus);
        }
        
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, so code outside the service sees the last recorded
     * step even with no running instance. It returns UNKNOWN when nothing was stored, and valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        
        if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
        	playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return playlistStatus;
    }
    
    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ name, with the trailing dot
     * included.
     */
    public static String getActionPrefix() {
        return PREFS_PREFIX + ".";
    }

    /**
     * Replaces the playlist used by ACTION_SAVE and returned by getCurrentPlaylist; being static,
     * it outlives any single service instance.
     */
    static void setCurrentPlaylist(Playlist lPlaylist) {
    	currentPlaylist = lPlaylist;
    }
    
    /**
     * On success, writes the playlist to filename, sets SAVED and broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty filename, or an IOException leaves error true, so the status
     * ends as ERROR_SAVING and an error broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        
        if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
            // Save playlist file
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) 
                {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is set before the broadcast so that a receiver calling getStatus sees
                    // the finished state.
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                    
                    // Broadcast intent
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    // ------------------------------------------------------------------ Internal stuff
    private void setStatus(PlaylistStatus lStatus) {
        // Updates the field read by broadcastError and onDestroy, then persists the name so the
        // static getters can read it.
        status = lStatus;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(PREF_KEY_STATUS, lStatus.name());
                // commit() writes synchronously, so the status is stored before this thread goes
                // on to send any broadcast.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends BROADCAST_ERROR tagged with the current status field, so every caller sets the status
     * first. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    // -------------------------------------------------------------------- Getters/setters
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /*
     * Manager lifecycle events
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created once the service has a Context; every broadcast this class sends goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only when the status is not SAVING, while a pending or
        // running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loader
            if ((playlistLoader != null) && ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {
                // Setting the state to CANCELLED is the same signal that onStartCommand sends.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    /*
     * Worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so load,
        // expand and save requests never overlap within this service.
        if (intent != null) {
        	String action = intent.getAction();
        	
        	// Load
        	if (ACTION_LOAD.equals(action)) {
                // Get data from the "extras"
        	    setStatus(PlaylistStatus.LOADING);
        	    String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day (DateUtils.DAY_IN_MILLIS);
                // createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
               
                // Load
                if ((filename != null) && ("".equals(filename) == false)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    // A null or empty filename fails at once: the status moves from LOADING to
                    // ERROR_LOADING and no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Notify listeners of load status
                if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled()
                		|| (playlistExpander != null) && playlistExpander.isCancelled()) {
                    // Loading cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Cancellation wins over a result, so a playlist loaded before CANCEL arrived
                    // is discarded and only the error is broadcast.
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast intent with results
                    if (playlist != null) {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so that a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    // Playlist wasn't loaded for some reason
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // This can be STALE, NOT_FOUND or ERROR_LOADING.
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }        	    
        	}
        	
        	// Expand
        	else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded first, so isExpanding and isSavingOrExpanding report it
                // while resources are read and expanded.
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works from currentPlaylist, so a LOAD or expand must have finished
                // earlier in this process. With none, the request ends as ERROR_EXPANDING with no
                // ids in the broadcast.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                
                if (oldPlaylist != null) {
                    // Get the playlist id
                    playlistId = oldPlaylist.id;
                    
                    // Get data from the "extras"
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // resource, so callers must supply all four array ids.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and ends in ERROR_SAVING. An empty filename turns
                    // saving off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Expand
                    if (cancelled) {
                        // A cancel that arrived before this point stops the expand before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                        	// The expander is held in the volatile field so onStartCommand and
                        	// onDestroy can cancel it while expand() runs.
                        	playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                               
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Carry the playlist's defaults over to the expander
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = oldPlaylist.description;
                                expander.image = oldPlaylist.image;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                expander.path = oldPlaylist.folder;
                                newPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel is checked before the result, so a finished playlist is dropped
                    // when the expander reports cancelled.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded, before
                        // currentPlaylist is switched to the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        
                        if (newPlaylist != null) {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Swapped in before broadcasting so that receivers and the optional
                            // save below see the expanded playlist.
                            currentPlaylist = newPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        
                        if (saveAfterExpanding) {
                            // Saving runs on this same worker thread, so its SAVING, SAVED or
                            // ERROR_SAVING status follows EXPANDED.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }        	    
        	}
        	
        	// Save
        	else if (ACTION_SAVE.equals(action)) {
        	    // SAVE writes whatever currentPlaylist holds; when that is null, savePlaylist
        	    // reports ERROR_SAVING.
        	    setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));          	    
        	}
        	
        	// Cancel
        	else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
        	}
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach work already in
     * progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Signal that processing should terminate.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Nothing shown resets this flag, and onHandleIntent checks it on both the load and
            // the expand paths.
            cancelled = true;
            
            if (playlistLoader != null) {
                // Cancel loader
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (playlistExpander != null) {
                // Cancel expander
                playlistExpander.cancel();
            }
            
            // stopSelf leads to onDestroy, which also cancels any loader or expander still active.
            stopSelf();
        }
        
        // super still queues the CANCEL intent, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
} // end class Radio158728_PlaylistManager
