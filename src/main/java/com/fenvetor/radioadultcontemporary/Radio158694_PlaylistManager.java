/*
 * Runs as a background service that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist to a file, handling one request intent at a time on
 * a worker thread. onHandleIntent picks the branch from the intent action, and each branch reports
 * its outcome through local broadcasts. Every step also records a status through setStatus, which
 * stores it in SharedPreferences, so the static helpers can answer from any component. The loaded
 * or expanded playlist is kept in a static field that outlives the service instance. A cancel
 * intent is caught in onStartCommand, which can flag the loader and expander while onHandleIntent
 * is busy; onDestroy does the same unless a save is under way.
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

public class Radio158694_PlaylistManager extends IntentService {

    /**
     * setStatus writes the status name under KEY_STATUS in this preferences file, and getStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager";
    /**
     * Returned by getActionPrefix; every action and broadcast name below begins with this text.
     */
    private static final String KEY_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app get them; NOT_LOADED and
     * ERROR also carry EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.ERROR";


    private static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
    /**
     * When this extra is absent, loads use ONE_DAY_MILLISECS; a value of zero or less turns the
     * age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static, so the playlist stays available through getCurrentPlaylist after the service stops
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel the one currently at work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio158694_PlaylistManager() {
        // The name given to IntentService becomes the name of its worker thread.
        super("Radio158694_PlaylistManager");
    }


    /**
     * Builds an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(final Context act, final String filename) {
        final Intent bkIntent = new Intent(ACTION_LOAD, null, act, Radio158694_PlaylistManager.class);
        bkIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero fails the maxAgeMillisecs > 0 test in loadPlaylist, so a playlist of any age is
        // accepted.
        bkIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return bkIntent;
    }



    /**
     * Loads the playlist from the given file. Returns null if it cannot be loaded,
     * or if maxAgeMillisecs is positive and the saved playlist is older than that.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Storing the loader in the field first lets a cancel arriving during load reach it.
        loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader pl = loader;
        Playlist pllst = null;
        if (pl != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                pl.load(this, filename);
                // Returns null (ERROR_LOADING if the loader failed); onHandleIntent then reports
                // cancellation or NOT_LOADED.
                if (pl.isCancelled() || pl.hasFailed()) {
                    if (pl.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return pllst;
                }
                // Age is the time now minus the saved timestamp. For example, with the one-day
                // default and a timestamp 90,000,000 ms old, the age exceeds 86,400,000 and the
                // result is STALE; a timestamp in the future gives a negative age, which is also
                // STALE.
                final long loadMillisecs = now - pl.timestamp;
                if (maxAgeMillisecs > 0 && (loadMillisecs < 0 || loadMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The caller, not this method, stores the result in currentPlaylist and broadcasts
                // it.
                pllst = pl.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pllst);
            }
            catch (final FileNotFoundException fnf) {
                // A missing file leaves pllst null, so onHandleIntent sends NOT_LOADED with status
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pllst;
    }

    public static String getActionPrefix() {
        return KEY_PREFIX;
    }


    /**
     * Gets the last saved status of the playlist manager, or Status.UNKNOWN if
     * none has been saved.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

     /**
     * Saves the given playlist to a file.
     * @param playlist the playlist
     * @param filename the output file; null or an empty string reports an error
      */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, so a save in
            // progress is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            final Playlist.PlaylistLoader pl = loader;
            if (pl == null) {
                return;
            }
            try {
                pl.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the shared error report below for invalid input and
                // IOException only.
                return;
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes out as the reason, so callers must set the failure status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctxt) {
        final PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper ctxt) {
        final PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxt) {
        final PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is under way; a pending or running
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time, in the order the intents were queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work starts, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load; a failed or stale
                            // load keeps the previous one.
                            currentPlaylist = playlist;
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                    }
                    else {
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
                else {
                    // A null or empty filename is reported as an error without attempting a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist, so the expansion below works on a
                // single playlist.
                final Playlist currentPlaylist = Radio158694_PlaylistManager.this.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each resource ID defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The test only rules out an empty string. A null filename with the save flag
                    // set still gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before the arrays are read, so a
                            // cancel during expand can reach it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);
                                // The playlist's metadata is copied across, so the expanded
                                // playlist keeps it alongside the new tracks.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.image = currentPlaylist.image;
                                expander.path = currentPlaylist.folder;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion is never reported as
                    // EXPANDED even if it built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the snapshot taken before expansion, because the
                        // static field is only replaced below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio158694_PlaylistManager.this.currentPlaylist = expandedPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                        // The save happens after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or the error.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before super queues the intent, so a cancel takes effect
        // while onHandleIntent is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still handed to super below and queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
