/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Each step records a PlaylistStatus in the status field and in shared preferences under "STATUS",
 * so the static getStatus helpers can read it from any ContextWrapper. Each step reports its
 * outcome as a local broadcast that carries the status name. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which later SAVE and EXPAND intents read, so EXPAND needs an
 * earlier LOAD or setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, where it sets the cancelled flag and cancels whichever loader or expander the fields
 * hold.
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
 * IntentService that loads, expands and saves playlists, and keeps the current playlist.
 *
 * Results are sent as local broadcasts. The current status is also stored in shared preferences,
 * so that it can be read by other components.
 *
 * A cancel request sets a flag and cancels the running loader and expander, if any.
 */
public class Radio158724_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * always matches the value setStatus last wrote to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand changes these objects from the main thread while the worker
     * thread is using them; loader is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and cleared nowhere in this class, so it holds for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a service instance; set by the loaded and expanded broadcasts and by
     * setCurrentPlaylist, and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * Ends in '.', so PREFIX.substring(0, PREFIX.lastIndexOf('.')) drops that dot to give the
     * preferences file name used by getStatus and setStatus.
     */
    private static final String PREFIX = "com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // Broadcasts:
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio158724_PlaylistManager() {
        super("Radio158724_PlaylistManager");
    }

    // A max age of 0 accepts the saved playlist however old it is.
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio158724_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is checked here, before super queues the intent, because the worker thread is
        // busy with the running request and would only reach a queued cancel after that request
        // finished.
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (null != loader) {
                    // The load branch reads this back through loader.isCancelled() once load
                    // returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // The cancel intent still goes to super below and is queued, but onHandleIntent
                // does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel a save that is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored string must be a
     * PlaylistStatus constant name, or Enum.valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus statusNow = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFIX.substring(0, PREFIX.lastIndexOf('.')), MODE_PRIVATE);

        if (null != prefs && prefs.contains("STATUS")) {
            statusNow = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return statusNow;
    }

    /**
     * Receivers can append names such as "broadcast.PLAYLIST_LOADED" to this to match the actions
     * this service sends.
     */
    static public String getActionPrefix() {
        return PREFIX;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus statusNow = getStatus(contextWrapper);

        return (statusNow == PlaylistStatus.LOADING || statusNow == PlaylistStatus.EXPANDING) ?
                true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus statusNow = getStatus(contextWrapper);

        return (statusNow == PlaylistStatus.SAVING || statusNow == PlaylistStatus.EXPANDING) ?
                true : false;
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order they arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Set before the filename is checked, so a bad filename moves the status from LOADING
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one day;
            // createLoadIntent always passes 0, which turns the age check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loadPlaylist returns, so a cancel that arrives after the file was read
            // still discards the playlist and replaces its status with CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // When the playlist is null, loadPlaylist has already set NOT_FOUND, STALE or
            // ERROR_LOADING, and the NOT_LOADED broadcast passes that status on in EXTRA_STATUS.
            if (null != playlist) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {

            // Saves currentPlaylist; if there is none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            final Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist;
            // Reading the static once keeps one playlist for the whole step, even if
            // currentPlaylist is replaced while expanding.
            final Playlist unexpandedPlaylist = currentPlaylist;

            if (null == unexpandedPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A missing extra gives id 0, and getStringArray(0) throws
            // Resources.NotFoundException, so callers must supply all four array ids.
            final int arrayFilesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int arrayTitlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int arrayDescriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int arrayTrackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // If set, saving will occur after the playlist is expanded.
            final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because "".equals(null) is false, and savePlaylist
            // then reports ERROR_SAVING.
            final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false) &&  !"".equals(saveToFilename);

            // A cancel that arrived before expansion starts skips the resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                playlist = null;
                return;
            } else {
                Resources resources = getResources();
                if (null != resources) {
                    // Kept in a field so that a cancel request can reach it.
                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                            unexpandedPlaylist.name);
                    if (null != expander) {
                        String[] files = resources.getStringArray(arrayFilesResId);
                        String[] titles = resources.getStringArray(arrayTitlesResId);
                        String[] descriptions = resources.getStringArray(arrayDescriptionsResId);
                        String[] trackTypes = resources.getStringArray(arrayTrackTypesResId);
                        // Metadata is copied onto the expander before expand, so the built
                        // playlist carries it.
                        expander.description = unexpandedPlaylist.description;
                        expander.path = unexpandedPlaylist.folder;
                        expander.image = unexpandedPlaylist.image;
                        expander.author = unexpandedPlaylist.author;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // A cancel takes precedence even when expand produced a playlist.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
            } else if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the unexpanded playlist; the broadcast then makes the
                // expanded one current.
                AudioService.onPlaylistExpanded(unexpandedPlaylist);
                broadcastPlaylistExpanded(playlist);
                // The save runs after the broadcast on the same thread, so the status moves from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveToFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // This is handled in onStartCommand
        }
    }

    /**
     * Returns null unless a fresh playlist is read. A missing file, a stale copy and an IO error
     * each set their own status; a loader that fails sets ERROR_LOADING, and one that ends
     * cancelled leaves the status as it was.
     */
    private Playlist loadPlaylist(String localFilename, long maxAgeMillisecs) {

        Playlist localPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before load, so the age is measured from when loading began.
                final long loadingStartedAt = System.currentTimeMillis();
                loader.load(this, localFilename);
                // A cancelled loader returns null with the status still LOADING; the caller then
                // turns that into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return localPlaylist;
                }
                // Example: started at 100,000,000 with timestamp 10,000,000 gives an age of
                // 90,000,000, which is over 86,400,000, so the playlist is STALE; a timestamp
                // after the start gives a negative age, which is also stale.
                final long ageMillisecs = loadingStartedAt - loader.timestamp;

                // A limit of 0 or less skips the age check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 ||
                        ageMillisecs > maxAgeMillisecs)) {
                    // Too old: report it as stale and return no playlist.
                    setStatus(PlaylistStatus.STALE);
                    return localPlaylist;
                }

                localPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Called only for a fresh read, before the caller's cancel check.
                AudioService.onPlaylistLoaded(localPlaylist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localPlaylist;
    }

    // Stores the status in shared preferences so that other components can read it.
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so broadcastError and the NOT_LOADED broadcast read the new
        // status.
        status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(
                PREFIX.substring(0, PREFIX.lastIndexOf('.')), MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when they are non-null; receivers learn the cause
     * from EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String loadedFromFilename) {

        if (null == playlist) {
            return;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sending this broadcast is also what makes a loaded playlist current.
        currentPlaylist = playlist;

        broadcastIntent.putExtra(EXTRA_FILENAME, loadedFromFilename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (null == playlist) {
            return;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Replaces the unexpanded playlist, so a later SAVE writes the expanded one.
        currentPlaylist = playlist;

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String localFilename) {

        if (null == playlist || null == localFilename || "".equals(localFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(localFilename, null);
            return;
        }

        // Repeated here because a save that follows an expand enters with the status EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // Held in the loader field so that a cancel from onStartCommand can set its state during
        // the save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null != loader) {
            try {
                loader.save(this, localFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio158724_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, localFilename);
                // SAVED is broadcast only after save returns without an IOException.
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(localFilename, null);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
