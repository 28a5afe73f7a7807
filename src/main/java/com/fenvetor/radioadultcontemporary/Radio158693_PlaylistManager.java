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
 * A service that loads, expands and saves playlists in a background thread.
 */
public class Radio158693_PlaylistManager extends IntentService {
  /**
   * Static so the playlist outlives a single service instance; getCurrentPlaylist returns it to
   * other components. It is replaced after a successful load or expansion.
   */
  private static Playlist currentPlaylist;

  // Constants for LOCAL Intent extras
  private static final String EXTRA_PREFIX = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";
 
	// Constants for LOCAL Intent actions
  private static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.";

  // Name of the SharedPreferences file holding the playlist status
  private static final String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager";
 
	// Volatile field that can be set to true to signal the loading or expanding thread that it has
  // been cancelled.
	private volatile boolean cancelled;
	
	// Broadcast manager for forwarding information about the result of loading and expanding
	private LocalBroadcastManager broadcastManager;
  
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
   * Creates an Intent to load the specified playlist.
   * @param context The source context
   * @param playlistFile Name of the playlist file
   * @return The new Intent
   */
  static Intent createLoadIntent(Context context, String playlistFile) {
    // A max age of 0 disables the staleness check and overrides the one-day default in
    // onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio158693_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFile);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

	/**
	 * Loads a playlist from the name of the XML file defining the playlist.
	 * @param filename Filename to load
	 * @param aMaxAgeMillis Maximum age of playlist file; older files are treated as stale (0 for no limit)
	 */
	private Playlist loadPlaylist(String filename, long aMaxAgeMillis) {
	  Playlist p = null;

	  loader = new Playlist.PlaylistLoader();
	  if (loader != null) {
  	  try {
  	    // Time is taken before loading, so how long the load takes does not count toward the
  	    // file's age.
  	    long now = System.currentTimeMillis();
  	    loader.load(this, filename);
  	    if (loader.isCancelled() || loader.hasFailed()) {
  	      // Loading was stopped
  	      if (loader.hasFailed())
  	        setStatus(PlaylistStatus.ERROR_LOADING);
  	      return null;
  	    }
  	    long age = now - loader.timestamp;
			  // A negative age means the file's timestamp is in the future, which also counts as
			  // stale. Example: with a limit of 86,400,000 ms, a file saved 90,000,000 ms ago is
			  // STALE.
			  if (aMaxAgeMillis > 0 && (age < 0 || age > aMaxAgeMillis)) {
			    setStatus(PlaylistStatus.STALE);
	        return null;
			  }
  			// Status becomes FRESH only after the playlist is built, so an exception from the
  			// loader leaves NOT_FOUND or ERROR_LOADING instead.
  			p = loader.getPlaylist(this);
  			setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(p);
  		} catch (FileNotFoundException e) {
  			setStatus(PlaylistStatus.NOT_FOUND);
  		} catch (IOException e) {
  	    e.printStackTrace();
  			setStatus(PlaylistStatus.ERROR_LOADING);
  		}
	  }

		return p;
	}
	
	/**
	 * Returns the status of the playlist as written in {@link SharedPreferences}.  If not found,
	 * returns PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	  if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
	  {
  	  // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
  	  // constant name.
  	  status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
  	}
    return status;
	}

  /** Returns the common prefix of this service's Intent actions. */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
	static void setCurrentPlaylist(Playlist p) {
	  currentPlaylist = p;
	}
	
  /** Saves a playlist to the specified filename. */
  private void savePlaylist(Playlist p, String filename) {
    Intent outIntent = null;
		if (p == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
		} else {
  		setStatus(PlaylistStatus.SAVING);
  	  // The saver is stored in the loader field, so onDestroy's SAVING check can leave it running.
  	  loader = new Playlist.PlaylistLoader(p);
  	  if (loader != null) {
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    	    outIntent = new Intent();
    	    outIntent.setAction(ACTION_PLAYLIST_SAVED);
    	    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    outIntent.putExtra(EXTRA_FILENAME, filename);
    	    broadcastManager.sendBroadcast(outIntent);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
  	  }
		}
	}

	/** Saves the status of the playlist in {@link SharedPreferences}. */
	private void setStatus(PlaylistStatus s) {
	  // The field is set before the preference write because broadcastError and the NOT_LOADED
	  // broadcast read the field, not the preferences. commit writes synchronously, so readStatus
	  // sees the new value once this returns.
	  status = s;
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, s.name());
        editor.commit();
      }
    }
	}

  /**
   * Sends an Intent to any potential receivers that an error occurred while loading or expanding
   * the playlist.  The error status will be included in the Intent extras.
   * @param playlistId ID of the playlist for which the load or expansion was attempted
   */
  private void broadcastError(String filename, String playlistId) {
    Intent outIntent = new Intent();
    outIntent.setAction(ACTION_ERROR);
    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      outIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(outIntent);
  }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
  /**
   * These read the preferences rather than the field, so callers without a service instance see
   * the last written status.
   */
  static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

	@Override
	public void onCreate() {
	  super.onCreate();
	  
	  broadcastManager = LocalBroadcastManager.getInstance(this);
	}

  @Override
  public void onDestroy() {
    // If we have a thread loading or expanding a playlist, cancel it so we can leave gracefully.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  // Implementation of Service interface
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
      	setStatus(PlaylistStatus.LOADING);
      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	// Without the extra, files older than one day are treated as stale (1000*60*60*24 =
      	// 86,400,000 ms).
      	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
  			if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
  			} else {
  			  Playlist p = loadPlaylist(filename, maxAgeMillis);
  	      // Cancellation is checked before the result, so a cancelled load reports
  	      // CANCELLED_LOADING even if a playlist was built.
  	      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
  	        setStatus(PlaylistStatus.CANCELLED_LOADING);
  	        broadcastError(filename, null);
  	      } else if (p != null) {
  			  	if (p != null) {
    		      Intent outIntent = new Intent();
    		      outIntent.setAction(ACTION_PLAYLIST_LOADED);
    		      outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		      // currentPlaylist is set before the broadcast, so receivers calling
    		      // getCurrentPlaylist get the new playlist.
    		      currentPlaylist = p;
      		    outIntent.putExtra(EXTRA_FILENAME, filename);
      		    outIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
      		    broadcastManager.sendBroadcast(outIntent);
    		  	}
      	  } else {
      	    Intent outIntent = new Intent();
      	    outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      	    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
      	    // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
      	    outIntent.putExtra(EXTRA_STATUS, status.name());
      	    outIntent.putExtra(EXTRA_FILENAME, filename);
      	    broadcastManager.sendBroadcast(outIntent);
      	  }
      	}
      } else if (ACTION_EXPAND.equals(action)) {
      	setStatus(PlaylistStatus.EXPANDING);
      	// A snapshot is used so that a later change to currentPlaylist does not affect this
      	// expansion.
      	Playlist basePlaylist = currentPlaylist;
      	if (basePlaylist != null) {
      	String playlistId = basePlaylist.id;
      	Playlist playlist = null;
      	// All four resource ids come from extras and default to 0 when absent.
      	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	// Only an empty filename turns saving off here. A null filename reaches savePlaylist,
      	// which reports ERROR_SAVING.
      	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      	if (cancelled) {
      	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
      	} else if (basePlaylist != null) {
      	  Resources res = getResources();
      	  if (res != null) {
              expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
        	    if (expander != null) {
        	      final String[] fileNames = res.getStringArray(filesResId);
        	      final String[] titles = res.getStringArray(titlesResId);
        	      final String[] descriptions = res.getStringArray(descriptionsResId);
        	      final String[] trackTypes = res.getStringArray(trackTypesResId);
        	      expander.source = basePlaylist.source;
        	      expander.image = basePlaylist.image;
        	      expander.description = basePlaylist.description;
        	      expander.author = basePlaylist.author;
        	      expander.path = basePlaylist.folder;
          			playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
        	    }
      	  }
      	}
    		if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
			  } else if (playlist != null) { 
        	setStatus(PlaylistStatus.EXPANDED);
        	AudioService.onPlaylistExpanded(basePlaylist);
    		  if (playlist != null) {
    		    Intent outIntent = new Intent();
    		    outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
    		    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
  		      // The expanded playlist replaces the base one before the broadcast, so receivers see
  		      // it through getCurrentPlaylist.
  		      currentPlaylist = playlist;
    		    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		    broadcastManager.sendBroadcast(outIntent);
    		  }
    		  if (saveAfterExpanding)
    		  	savePlaylist(playlist, filename);
  			} else {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
    		}
      	} else {
      	  setStatus(PlaylistStatus.ERROR_EXPANDING);
      	  broadcastError(null, null);
      	}
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist currentPlaylist = getCurrentPlaylist();
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread. onHandleIntent runs intents one at a
			// time, so a queued cancel would only be seen after the running load or expansion
			// ends.
			if (ACTION_CANCEL.equals(action)) {
			  cancelled = true;
			  if (this.loader != null) {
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

	// Intent actions handled by this service
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Constants for LOCAL Intent broadcasts
  static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// ACTION_PLAYLIST_LOADED sent when a new playlist has been loaded
  static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  // ACTION_PLAYLIST_NOT_LOADED sent when a new playlist has NOT been loaded, e.g. not found,
  // file error, or stale data in the file
  static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  // ACTION_PLAYLIST_EXPANDED sent when a new playlist has been expanded
  static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  // ACTION_PLAYLIST_SAVED sent when a new playlist has been saved
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  // Constants for storing data in SharedPreferences
  private static final String PREF_STATUS = "STATUS";

  /** Status of the playlist. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  // Constructor required by the Service framework
  public Radio158693_PlaylistManager() {
    // Name of the worker thread that runs onHandleIntent.
    super("Radio158693_PlaylistManager");
  }

}
