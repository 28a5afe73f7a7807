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
 * A service that loads, expands or saves a playlist asynchronously.
 */
public class Radio158717_PlaylistManager extends IntentService {

  /** Common prefix of the Intent actions and broadcasts. */
  static final String ACTION_PREFIX_VALUE         = "com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.";

  /** Common prefix of the Intent extras. */
  static final String EXTRA_PREFIX_VALUE          = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";

  static final String ACTION_LOAD                 = ACTION_PREFIX_VALUE + "action.LOAD";

  static final String ACTION_SAVE                 = ACTION_PREFIX_VALUE + "action.SAVE";

  /**
   * Handled at once in onStartCommand; onHandleIntent has no branch for it.
   */
  static final String ACTION_CANCEL               = ACTION_PREFIX_VALUE + "action.CANCEL";

  static final String BCAST_PLAYLIST_LOADED       = ACTION_PREFIX_VALUE + "broadcast.PLAYLIST_LOADED";

  static final String BCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX_VALUE + "broadcast.PLAYLIST_NOT_LOADED";

  static final String BCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX_VALUE + "broadcast.PLAYLIST_EXPANDED";

  static final String BCAST_PLAYLIST_SAVED        = ACTION_PREFIX_VALUE + "broadcast.PLAYLIST_SAVED";

  static final String BCAST_ERROR                 = ACTION_PREFIX_VALUE + "broadcast.ERROR";

  static final String EXTRA_FILENAME              = EXTRA_PREFIX_VALUE + "FILENAME";

  /**
   * A value of 0 or less means no age limit. If the extra is absent, one day is used.
   */
  static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX_VALUE + "MAX_AGE_MILLISECS";

  static final String EXTRA_STATUS                = EXTRA_PREFIX_VALUE + "STATUS";

  static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX_VALUE + "PLAYLIST_ID";

  static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX_VALUE + "SAVE_AFTER_EXPANDING";

  private static final String PLAYLIST_PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager";

  private static final String PLAYLIST_STATUS_KEY = "STATUS";

  /**
   * One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the max age used when a LOAD intent
   * carries no EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long ONE_DAY_IN_MILLISECS  = 86400000L;

  /**
   * Static, so the playlist outlives this service instance and is shared with anyone calling
   * getLoadedPlaylist in the process.
   */
  private static Playlist loadedPlaylist     = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
   * worker thread. Once set, it stays set for the rest of this instance.
   */
  private volatile boolean              cancelled;
  private volatile Playlist.PlaylistLoader    loader;
  private volatile Playlist.PlaylistExpander  expander;
  /**
   * This in-memory copy of the last written status is what broadcastError and the NOT_LOADED
   * broadcast report.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Creates an IntentService.  Invoked by the Service Manager through reflection.
   */
  public Radio158717_PlaylistManager() {
    super("Radio158717_PlaylistManager");
  }

  /**
   * Create an Intent to load a new playlist. 
   * 
   * @param context
   *     The current Context requesting the load operation.
   * @param filename
   *     The filename of the playlist.
   * @return
   *     The Intent
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Radio158717_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // Explicit 0 disables the age check. Without it, the one-day default applies.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Load the playlist from a file.
   * 
   * @param filename
   *     The filename of the playlist.
   * @param maxAgeMillis
   *     The maximum age of the file in milliseconds. 0 = no limit.
   * @return 
   *     The populated {@link Playlist} or null if it was not loaded.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      PlaylistStatus errorStatus = null;
      try {
        // Taken before the load, so the time spent reading the file does not count toward the
        // file's age.
        final long loadTimeMs = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long fileAgeMs = loadTimeMs - loader.timestamp;
          // A negative age means the file's timestamp is in the future, which is also treated as
          // stale. Example: maxAge 86,400,000 and age 90,000,000 gives STALE and null.
          if (maxAgeMillis > 0L && (fileAgeMs < 0L || fileAgeMs > maxAgeMillis)) {
            writeStatus(PlaylistStatus.STALE);
            return result;
          }
          result = loader.getPlaylist(this);
          writeStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(result);	
          return result;
        }
        // A failed load writes ERROR_LOADING; a cancelled load is reported by the caller.
        if (loader.hasFailed()) {
          writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
      } catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      writeStatus(errorStatus);
    }
    return result;
  }

  /** 
   * Get the loaded {@link Playlist}.
   * @return The playlist, or null if none is loaded.
   */
  static Playlist getCurrentPlaylist() { return loadedPlaylist; }

  /**
   * Set the loaded {@link Playlist}.
   * @param playlist
   *     The playlist
   */
  static void setCurrentPlaylist(final Playlist playlist) { loadedPlaylist = playlist; }

  /**
   * Get the most recently known state of playlist loading/expanding.
   * 
   * @param ctx
   *     The context that will be used to obtain the shared preferences.
   * @return
   *     The PlaylistStatus.
   */
  static PlaylistStatus getStatus(final ContextWrapper ctx) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = ctx.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE); 
    if (pref != null && pref.contains(PLAYLIST_STATUS_KEY)) {
      // The stored string must be the name of a PlaylistStatus constant; valueOf throws
      // IllegalArgumentException otherwise.
      result = PlaylistStatus.valueOf(pref.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));	
    }
    return result;
  }

  /** 
   * Gets the Intent action common prefix.
   * @return
   *     The String
   */
  public static String getActionPrefix() { return ACTION_PREFIX_VALUE; }

  /**
   * Gets whether the current status is PlaylistStatus.EXPANDING.
   * 
   * @param ctx
   *     The context that will be used to obtain the shared preferences.
   * @return
   *     True if expanding is currently happening
   */
  static boolean isExpanding(final ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  /**
   * Gets whether the current status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING.
   * 
   * @param ctx
   *     The context that will be used to obtain the shared preferences.
   * @return
   *     True if loading or expanding is currently happening
   */
  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Gets whether the current status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING.
   * 
   * @param ctx
   *     The context that will be used to obtain the shared preferences.
   * @return
   *     True if saving or expanding is currently happening
   */
  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Save the Playlist.
   * 
   * @param playlist
   *     The {@link Playlist} to save 
   * @param filename
   *     The destination filename
   */
  private void savePlaylist(final Playlist playlist, final String filename) {	
    // Stays false for a null playlist, a null or empty filename, or an IOException. All of these
    // end in ERROR_SAVING plus an error broadcast.
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      writeStatus(PlaylistStatus.SAVING);
      // Reassigned so that a cancel or onDestroy acts on the save loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          writeStatus(PlaylistStatus.SAVED);
          saved = true;
          final Intent bcast = new Intent();
          bcast.setAction(BCAST_PLAYLIST_SAVED);
          bcast.addCategory(Intent.CATEGORY_DEFAULT);
          bcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(bcast);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } 
    if (!saved) {
      writeStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Write the PlaylistStatus in shared preferences.
   * @param status
   *     The PlaylistStatus
   */
  private void writeStatus(final PlaylistStatus status) {
    this.status = status;
    SharedPreferences pref = getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString(PLAYLIST_STATUS_KEY, status.name());
        // commit() writes synchronously, so the status is stored before any broadcast sent
        // afterwards. Receivers calling readStatus see it.
        edit.commit();
      }
    }
  }

  /**
   * Broadcast an ERROR occurred.
   * 
   * @param filename
   *     The filename or null (not included)
   * @param playlistId
   *     The Playlist Id or null (not included)
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent bcast = new Intent();
    bcast.setAction(BCAST_ERROR);
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status last written, so callers must call writeStatus before this.
    bcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(bcast);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is never cancelled on destroy; only loading is.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
   * Intent to expand the playlist.
   */
  static final String ACTION_EXPAND               = ACTION_PREFIX_VALUE + "action.EXPAND";

  /** The items to add were specified with a list of array resource ids */
  static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX_VALUE + "FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX_VALUE + "TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX_VALUE + "DESCRIPTIONS_RES_ID";

  /** The TrackType's were specified with a list of array resource ids */
  static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX_VALUE + "TRACK_TYPES_RES_ID";

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      // IntentService hands intents to this method one at a time on a single worker thread.
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        writeStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
        if (filename == null || "".equals(filename)) {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The loader and expander fields persist between intents. The expander checked here may
          // therefore be one left from an earlier EXPAND in this instance.
          if (cancelled 
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                final Intent bcast = new Intent();
                bcast.setAction(BCAST_PLAYLIST_LOADED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers can read it through getLoadedPlaylist.
                loadedPlaylist = playlist;
                bcast.putExtra(EXTRA_FILENAME, filename);
                bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(bcast);
              }
            } else {
              final Intent bcast = new Intent();
              bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
              bcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              bcast.putExtra(EXTRA_STATUS, status.name());
              bcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(bcast);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        writeStatus(PlaylistStatus.EXPANDING);
        // expand the currently loaded Playlist with the specified resources
        Playlist expanded = null;	// The expanded Playlist	
        // Taken once, so the whole expansion works on one playlist, even if the static field
        // changes meanwhile.
        Playlist thisPlaylist = loadedPlaylist;
        String thisPlaylistId = null;
        boolean alsoSave = false;
        // All four ids must name existing string-array resources. getStringArray throws
        // Resources.NotFoundException for an unknown id, including the default 0.
        int filesRes = 0, titlesRes = 0, descRes = 0, tracksRes = 0;
        String saveFileName = "";
        if (thisPlaylist != null) {
          thisPlaylistId = thisPlaylist.id;
          // Get the parcelled arguments
          filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          tracksRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          saveFileName = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename gives null, and !"".equals(null) is true. In that case the save
          // runs and reports ERROR_SAVING.
          alsoSave = !"".equals(saveFileName)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, thisPlaylist.id);
            return;
          } else {
            if (thisPlaylist != null) {
              final Resources resources = getResources();
              if (resources != null) {
                expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name);
                if (expander != null) {
                  final String[] files = resources.getStringArray(filesRes),
                      titles = resources.getStringArray(titlesRes);
                  final String[] descriptions = resources.getStringArray(descRes),
                      trackTypes = resources.getStringArray(tracksRes);
                  // Copies the playlist metadata so the expanded playlist keeps it.
                  expander.description = thisPlaylist.description;
                  expander.author = thisPlaylist.author;
                  expander.category = thisPlaylist.category;
                  expander.image = thisPlaylist.image;
                  expander.path = thisPlaylist.folder;
                  expanded = 
                      expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          } 
          // Checked before the result, so a cancelled expansion is reported as cancelled even if
          // it produced a playlist.
          if (expander != null && expander.isCancelled()) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, thisPlaylistId);
          } else if (expanded != null) {
            writeStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(thisPlaylist);
            if (expanded != null) {
              final Intent bcast = new Intent();
              bcast.setAction(BCAST_PLAYLIST_EXPANDED);
              bcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast so receivers see the expanded playlist.
              loadedPlaylist = expanded;
              bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(bcast);
            }
            if (alsoSave) {
              // The save writes its own status, which replaces EXPANDED with SAVED or
              // ERROR_SAVING.
              savePlaylist(expanded, saveFileName);
            }
          } else {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, thisPlaylistId);
          }
        } else {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        writeStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  /**
   * Called by the system for every startService() request;
   * a cancel request is handled here at once.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread as soon as the request arrives, so a cancel takes effect without
    // waiting behind the intent being handled. The intent still reaches super and is queued.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        // Setting the state directly is what the loader's isCancelled checks see.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
