/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, and reports each outcome through LocalBroadcastManager intents that carry a
 * status name and a filename or playlist id. The static currentPlaylist links the steps: a
 * successful load or expansion replaces it, and expand and save both read it, so a load or
 * setCurrentPlaylist must come before either. Each step records its PlaylistStatus both in a
 * volatile field and in private SharedPreferences, which the static query methods read back from
 * any context. Cancel requests are caught in onStartCommand on the main thread and flag the loader
 * and expander that the worker thread is using.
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

public class Radio158700_PlaylistManager extends IntentService {

    /**
     * Static and unsynchronized, so it is shared by every instance and thread; it stays null until
     * a load or expansion succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Latest status of this instance, read by the broadcasts and by onDestroy; volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String FILENAME_EXTRA = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_ID_EXTRA = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
    private static final String SHARED_PREFERENCES = "com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * The loader and expander of the work in progress, volatile so the main thread's cancel path
     * sees the objects the worker created; each new load or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; once true, every later expand on this instance ends as
     * CANCELLED_EXPANDING and every later load as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;


    public Radio158700_PlaylistManager() {
        super("Radio158700_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting a
     * saved playlist of any age; without this extra the limit would be one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio158700_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
        return result;
    }

    /**
     * Reads the status last committed by setStatus, so callers outside the service can poll
     * progress; returns UNKNOWN when nothing is stored, and a stored value must be a
     * PlaylistStatus constant name or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains(STATUS_KEY))
                result = PlaylistStatus.valueOf(
                        preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * These three helpers each do a fresh preferences read; for example a stored EXPANDING makes
     * all three true, while a stored LOADING makes only this one true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the current job; the cancel intent still goes to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent and the broadcast helpers use it for every result.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING so that a save under way is not cut
        // off; otherwise a loader still loading or saving, and a pending or running expander, is
        // cancelled before the service goes.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles one queued request at a time on the worker thread; LOAD, EXPAND and SAVE each start
     * by storing an in-progress status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // 86400000 ms is one day, the limit used when the intent carries no max-age extra.
                long maxAgeMillisecs = intent.getLongExtra(
                        MAX_AGE_MILLISECS_EXTRA, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !filename.equals("")) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING through the error broadcast even if loadPlaylist
                    // returned a playlist.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(STATUS_EXTRA, status.name());
                        i.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistToExpandId = null;
                Playlist playlist = null;
                // The playlist to expand is whatever currentPlaylist holds at this moment; with
                // none, the request fails as ERROR_EXPANDING with neither filename nor id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null)
                    playlistToExpandId = playlistToExpand.id;
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.
                        getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.
                        getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filenameToSave = intent.getStringExtra(FILENAME_EXTRA);
                // Saving needs a filename that is not empty and the save-after flag. For example a
                // null filename with the flag set gives save true, and savePlaylist then reports
                // ERROR_SAVING, while an empty filename gives false.
                boolean save = !"".equals(filenameToSave);
                boolean saveAfterExpanding = intent.getBooleanExtra(
                        SAVE_AFTER_EXPANDING_EXTRA, false);
                save = save && saveAfterExpanding;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the id and name here and the rest of the metadata
                        // below, with folder becoming path, so the built playlist keeps them.
                        expander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.
                                    getStringArray(filesResId);
                            String[] titles = resources.
                                    getStringArray(titlesResId);
                            String[] descriptions = resources.
                                    getStringArray(descriptionsResId);
                            String[] trackTypes = resources.
                                    getStringArray(trackTypesResId);
                            expander.description = playlistToExpand.description;
                            expander.image = playlistToExpand.image;
                            expander.author = playlistToExpand.author;
                            expander.category = playlistToExpand.category;
                            expander.path = playlistToExpand.folder;
                            playlist = expander.expand(
                                    files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the expander while it ran takes precedence over any
                // playlist it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion, and
                    // currentPlaylist is replaced by the expanded one only after that.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or an error.
                    if (save)
                        savePlaylist(playlist, filenameToSave);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends as ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //no-op
            }
        }
    }

    /**
     * Loads the file through a new PlaylistLoader and returns the playlist only when it is fresh
     * enough; otherwise it returns null and leaves the reason in status: ERROR_LOADING on failure
     * or IOException, NOT_FOUND for a missing file, STALE when too old, and LOADING unchanged when
     * the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long t1 = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Age runs from the loader's timestamp to the time taken before the load
                    // began. Example: a limit of 86400000 and a timestamp 3600000 ms before t1
                    // give age 3600000, accepted as FRESH; a timestamp after t1 gives a negative
                    // age, which is STALE unless the limit is 0 or less.
                    long age = t1 - loader.timestamp;
                    // a maximum age of zero or less accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 ||
                            (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built from it, which replaces the loader field so that
     * a cancel or onDestroy sees the saving loader; success sends SAVED with the filename, and an
     * IOException or a null playlist or filename sends ERROR_SAVING through the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && (!filename.equals(""))) {
            boolean success = true;
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            else {
                try {
                    loader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            if (success) {
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(i);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and commits the name synchronously, so a getStatus call elsewhere sees the
     * new value once this returns; broadcasts read the field afterwards, so setStatus must be
     * called before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name plus whichever of filename and playlist id is not null;
     * receivers tell the kind of failure apart by the status.
     */
    private void broadcastError(String filename, String playlistToExpandId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            i.putExtra(FILENAME_EXTRA, filename);
        if (playlistToExpandId != null)
            i.putExtra(PLAYLIST_ID_EXTRA, playlistToExpandId);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, so a receiver that calls getCurrentPlaylist gets the
            // loaded playlist.
            currentPlaylist = playlist;
            i.putExtra(FILENAME_EXTRA, filename);
            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

}
