/*
 * Runs playlist work on an IntentService worker thread: load requests read a playlist file, expand
 * requests rebuild the current playlist from string-array resources, and save requests write it to
 * a file. Each step records a PlaylistStatus in the volatile field and in a private
 * SharedPreferences file, so other components can poll it through the static getStatus helpers
 * without binding to the service. Results go out as local broadcasts carrying the file name,
 * playlist id or status. The loaded playlist is kept in a static field that expand and save read
 * and that load and expand replace. Cancellation arrives through onStartCommand, which flags the
 * active loader or expander while onHandleIntent may still be busy.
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

public class Radio158701_PlaylistManager extends IntentService {
    /**
     * The string supplied to the super constructor is used to give a name to the
     * IntentService's worker thread.
     */
    public Radio158701_PlaylistManager() {
        super("Radio158701_PlaylistManager");
    }


    /**
     * Namespace for the action strings and outgoing broadcast actions; EXTRA_PREFIX lacks the
     * Radio158701 segment, so extras use a different namespace than actions, and PREF_FILE_NAME is
     * derived from this value.
     */
    private static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.";
    private static final String EXTRA_PREFIX  = "com.fenvetor.radioadultcontemporary.PlaylistManager.";


    /**
     * Creates an intent that makes this service load the playlist stored in the given file,
     * without any limit on the age of that file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String listPath) {
        // Passing 0 as the max age disables the staleness check in loadPlaylist, which runs only
        // for positive values; without this extra, onHandleIntent would default to one day.
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Radio158701_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, listPath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are handled in onHandleIntent, while
     * ACTION_CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the four string arrays used by expand; onHandleIntent reads each one with a
     * default of 0.
     */
    private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Key under which setStatus stores the status enum's name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";


    /**
     * Volatile because onStartCommand and onDestroy read and change these helpers while the worker
     * thread replaces them.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * broadcastError and the not-loaded broadcast read this field, so each path sets the failure
     * status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set only by onStartCommand on a cancel intent; nothing in this class clears it, so it stays
     * set for the rest of this service instance's life.
     */
    private volatile boolean cancelled;


    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Drops the trailing dot of ACTION_PREFIX, giving
     * "com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager".
     */
    private static final String PREF_FILE_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.lastIndexOf("."));


    /**
     * Returns null when the file is stale, missing or unreadable, each with its own status. If the
     * loader is cancelled after open, it also returns null but leaves the caller's LOADING status
     * in place; if it fails, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String listPath, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // request started, not when reading finished.
                final long n = System.currentTimeMillis();

                // A missing file throws FileNotFoundException and ends as NOT_FOUND; any other
                // IOException ends as ERROR_LOADING.
                playlistLoader.load(this, listPath);

                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns without changing the status, leaving it to
                // onHandleIntent's cancellation check to store CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return result;

                // Example: a file stamped three hours before the request has an age of 10,800,000
                // ms, below the one-day default of 86,400,000 ms, so it is used; a timestamp after
                // the request gives a negative age and counts as stale.
                final long age = n - playlistLoader.timestamp;

                // With a positive max age, a file that is too old (or dated in the future) is not used
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ios) {
                ios.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Replaces the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio158701_PlaylistManager.loadedPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast
     * and nothing written; otherwise the playlist is wrapped in a new loader kept in
     * playlistLoader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING also covers the save-after-expand path, and while it is stored onDestroy does
            // not mark the loader cancelled.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent playlistSaved = new Intent();
                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSaved);
            } catch (IOException ios) {
                ios.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * commit() writes synchronously, so the stored status is on disk before any broadcast that
     * follows; each status change is a disk write on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
     * name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Reads the persisted status, so it reflects the last value written by any instance of this
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Reports the current status field, so callers set the failure status first; filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorBroadcast);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A load in progress is cancelled by forcing the loader's state, but a loader is not
        // marked cancelled while the stored status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // An expander that is running or waiting to start is cancelled as the service goes away.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent This argument is used to find playlist specs:
     *               playlist file name and the array resource IDs in the app resources.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String listPath        = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 3600 * 1000 is one day, 86,400,000 ms; createLoadIntent
                // always sends 0 instead.
                final long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                Playlist result = null;

                // A null or empty path ends as ERROR_LOADING with an error broadcast, before any
                // loader is created.
                if (listPath == null || "".equals(listPath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(listPath, null);
                    return;
                }

                result = loadPlaylist(listPath, maxAgeMillisecs);

                // Cancellation is detected through the flag or either helper; playlistExpander may
                // still hold the expander of an earlier expand request in this instance.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(listPath, null);
                    return;
                }

                if (result != null) {
                    if (result != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published to the static field before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        loadedPlaylist = result;

                        playlistLoaded.putExtra(EXTRA_FILENAME, listPath);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    // Reached for stale, missing or unreadable files, with the reason carried in
                    // the status extra.
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, listPath);

                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first so isExpanding and the combined checks report true for
                // the whole request.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the currently loaded playlist; with none, it ends as
                // ERROR_EXPANDING with an error broadcast carrying no file or id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    Playlist result = null;

                    final String    playlistId    = playlist.id;
                    // Each resource ID defaults to 0, which is not a valid resource, so
                    // getStringArray would throw Resources.NotFoundException if an extra is
                    // missing.
                    final int       filesResId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int       titlesResId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int       descrResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int       typesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String    filename      = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when saving was requested and filename is not empty; a null
                    // filename still passes this test and is then rejected by savePlaylist as
                    // ERROR_SAVING.
                    final boolean   expanded      = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

                    // A cancel that arrived before this point skips expansion and reports
                    // CANCELLED_EXPANDING with the playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist  == null) {
                        result = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            result = null;
                        } else {
                            // The expander starts with the loaded playlist's id and name, and the
                            // remaining metadata is copied below so the expanded result keeps it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander == null) {
                                result = null;
                            } else {
                                String[] files            = res.getStringArray(filesResId);
                                String[] titles            = res.getStringArray(titlesResId);
                                String[] descriptions      = res.getStringArray(descrResId);
                                String[] trackTypes        = res.getStringArray(typesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.source      = playlist.source;
                                playlistExpander.category    = playlist.category;
                                playlistExpander.image = playlist.image;
                                playlistExpander.path = playlist.folder;

                                // Expands the four parallel string arrays into tracks and builds a
                                // new Playlist from the expander.
                                result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result, so no EXPANDED broadcast is
                    // sent.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist that was expanded from, not the newly
                        // built result.
                        AudioService.onPlaylistExpanded(playlist);

                        if (result != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded result replaces the loaded playlist before the
                            // broadcast, so receivers see it through getCurrentPlaylist.
                            loadedPlaylist = result;

                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(playlistLoaded);
                        }

                        // Saving runs after the broadcast, moving the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (expanded)
                            savePlaylist(result, filename);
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds; with no loaded playlist this ends as
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called as each intent arrives, before IntentService queues it for the worker, so a
        // cancel takes effect while an earlier request is still being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // stopSelf asks the system to stop the service; onDestroy then cancels any helper
            // still running.
            stopSelf();
        }

        // The cancel intent is still passed on, and onHandleIntent does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
