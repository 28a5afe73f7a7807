/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts whose action names share
 * ACTION_PREFIX. onHandleIntent dispatches on the intent action. A load reads a file into a
 * Playlist. An expand builds a new playlist from four string-array resources plus the current
 * playlist's metadata, and can save it afterwards. A save writes the current playlist to a file.
 * The playlist produced by a load or expand lives in a static field, so it outlives the service
 * instance and is read back through getCurrentPlaylist; an expand or save therefore needs a prior
 * load or setCurrentPlaylist. Progress is kept both in a volatile field and in private
 * SharedPreferences, so other components can poll it with getStatus and the is* helpers without
 * binding. Cancellation arrives through onStartCommand on the main thread and flags the loader and
 * expander while the worker is still running them.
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
 * An {@link IntentService} subclass for handling asynchronous playlist
 * loading, expansion and saving.
 */
public class Radio158727_PlaylistManager extends IntentService {
    /**
     * Receivers can build their IntentFilter actions from this prefix, exposed through
     * getActionPrefix, followed by the broadcast.* suffixes below.
     */
    private static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";
    /**
     * These broadcast actions are sent through LocalBroadcastManager, so only receivers registered
     * in this app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";
    /**
     * Package-visible so other classes can read the file name out of incoming intents and
     * broadcasts.
     */
    static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Status is stored under a single key in this private preference file, as the enum constant's
     * name.
     */
    private static final String STATUS_PREF_NAME = "com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by an ACTION_CANCEL. Nothing here clears it, so it stays set for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it survives the service being stopped between requests; it is shared by every
     * instance and by callers of getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. setStatus always writes an enum name, so
     * valueOf finds a match; a string matching no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREF_KEY)) {
                playlistStatus = PlaylistStatus.valueOf(preferences.getString(
                        STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the in-memory copy first, then persists it with commit(). commit() writes
     * synchronously, so a getStatus call on another thread made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences(
                STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Creates an intent that starts this service to load the given playlist
     * file, whatever the age of its data.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 turns off the age check in loadPlaylist, whereas a load intent without
        // this extra gets the one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio158727_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every path except a successful load of fresh enough data, and the caller
     * tells the reasons apart by the status left behind.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxDataAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the data age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                // A cancelled load returns null without changing status, so the caller's LOADING
                // stays in place. A failed load returns null with ERROR_LOADING.
                if (playlistLoader.isCancelled() == false && playlistLoader.hasFailed() == false) {
                    if (maxDataAgeMilliSecs > 0) {
                        // Example: with the one-day limit of 86400000 ms, a timestamp 90000000 ms
                        // before now gives an age above the limit, so the result is STALE and
                        // null. A timestamp later than now gives a negative age and is treated as
                        // stale too.
                        long loadDataAgeMillis = now
                                - playlistLoader.timestamp;
                        if (loadDataAgeMillis < 0
                                || loadDataAgeMillis > maxDataAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent broadcasts it or
                    // makes it the current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Radio158727_PlaylistManager() {
        super("Radio158727_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is flagged cancelled unless the status says a save is
        // under way. An expander that is pending or running is cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if(playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Each request first sets its working status (LOADING, EXPANDING or SAVING), which the
            // branch then overwrites with its outcome.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxDataAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty file name skips loading and reports ERROR_LOADING through the
                // generic error broadcast rather than PLAYLIST_NOT_LOADED.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName,
                            maxDataAgeMilliSecs);
                    // Cancellation takes priority over the result, so even a playlist that
                    // finished loading is dropped and reported as CANCELLED_LOADING. The
                    // playlistExpander check reads whatever expander an earlier expand request
                    // left behind.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null){
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist while handling it sees this playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    playlistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist here leaves status as STALE, NOT_FOUND or ERROR_LOADING,
                        // and receivers tell these apart through EXTRA_STATUS.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(
                                errorIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getCurrentPlaylist();
                // Expansion works on whatever playlist a previous load, expand or
                // setCurrentPlaylist left. With none, the request ends at once with
                // ERROR_EXPANDING and an error broadcast carrying neither file name nor id.
                if (loadedPlaylist != null) {
                    String loadedPlaylistId = loadedPlaylist.id;
                    // The four resource ids default to 0 when missing. 0 is not a valid resource
                    // id, so getStringArray would throw Resources.NotFoundException, and callers
                    // must pass all four.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test. With the flag set, the save
                    // still runs and ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(playlistFileName)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Checks for a cancel that arrived before expansion began; this path reports
                    // the loaded playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources
                                        .getStringArray(fileResId);
                                String[] titles = resources
                                        .getStringArray(titleResId);
                                String[] descriptions = resources
                                        .getStringArray(descrResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypeResId);
                                // The expander is seeded with the loaded playlist's id, name and
                                // metadata before the resource arrays are expanded and built.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = loadedPlaylist.description;
                                expander.category = loadedPlaylist.category;
                                expander.author = loadedPlaylist.author;
                                expander.image = loadedPlaylist.image;
                                expander.path = loadedPlaylist.folder;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions,
                                                trackTypes).build();

                            }
                        }
                    }
                    // A cancel during expansion wins over any built result, which is then
                    // discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, while the
                        // expanded one becomes current just below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, moving status on to SAVING and
                        // then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
               }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist re-checks its arguments, so with no current playlist or no file
                // name this ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Sends the status current at call time, so callers set the error status first. A null file
     * name or id simply leaves that extra out.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces playlistLoader with one wrapping the playlist to save, so onStartCommand and
     * onDestroy act on the saver from here on. A null playlist or a null or empty file name ends
     * with ERROR_SAVING before anything is written.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null
                || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }
}
