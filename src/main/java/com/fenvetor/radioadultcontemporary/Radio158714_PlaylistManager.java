/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads the named file through
 * Playlist.PlaylistLoader, checks the file's age and keeps the result in the static
 * loadedPlaylist. An expand builds a new playlist on top of loadedPlaylist from four string-array
 * resources, and a save writes loadedPlaylist, or a freshly expanded playlist, back to a file, so
 * both depend on an earlier successful load. Each step records a PlaylistStatus in the volatile
 * field and in shared preferences, so other components can poll it through the static helpers
 * while broadcasts carry the same status name. A cancel request is acted on in onStartCommand,
 * before it is queued, by flagging the service and cancelling the current loader and expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio158714_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is instead intercepted in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.action.CANCEL";

    /**
     * The common leading part of the four action strings above, returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.";
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Shared-preferences file and key under which setStatus persists the status name and getStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Request extras; EXTRA_FILENAME is also reused in outgoing broadcasts to name the file
     * concerned.
     */
    private static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the status name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS ="com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";

    /**
     * Carries Playlist.id in LOADED, EXPANDED and ERROR broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions announcing each outcome; all are sent with CATEGORY_DEFAULT through the
     * LocalBroadcastManager obtained in onCreate, so only receivers in this app's process get
     * them.
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";


    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes it on the worker thread; other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance: it is set by a successful load or
     * expand and read by expand and save requests and by getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }
    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an Intent configured with the specified params and suitable for starting
     * this service with <code>startService(intent)</code>.
     *
     * @param context The context to use when creating the Intent.
     * @param filename String containing the name of the file to load.
     * @return A configured Intent object.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0 turns off the age check in loadPlaylist, so a load started through this
        // helper accepts a file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio158714_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context even
     * when the service is not running; it returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, 0/*MODE_PRIVATE*/);
        if (settings != null && settings.contains(PREFS_STATUS_KEY))
        {

            // The stored string must be a PlaylistStatus constant name, or valueOf throws
            // IllegalArgumentException; the default argument is not reached because contains() was
            // checked first.
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public Radio158714_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio158714_PlaylistManager");
    }

    /**
     * Held in fields so that onStartCommand and onDestroy can cancel whichever loader or expander
     * the worker is using; each load and each save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared in this instance; it is checked after a load
     * and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader failed or was
     * cancelled. A failed loader sets ERROR_LOADING; when cancelled, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // The new loader replaces the field at once, which makes it the target of any cancel that
        // arrives during load().
        loader =  new Playlist.PlaylistLoader();
        if (loader != null)
        {


            try {
                // Captured before load(), so the age is measured from when the request started,
                // not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                    {
                        // Example: with maxAgeMillis 86,400,000 (24 h) and a file timestamp one
                        // hour before now, the age is 3,600,000 and the playlist is FRESH; a
                        // timestamp later than now gives a negative age and the result is STALE.
                        long playlistAge = now - loader.timestamp;

                        // Ignore the age value if maxAgeMillis is 0.

                        if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
                        {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told before onHandleIntent sends the LOADED
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                else if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }



            } catch (FileNotFoundException e) {
                // A missing file yields NOT_FOUND, which the NOT_LOADED broadcast then carries in
                // EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }


        return playlist;
    }



    /**
     * These checks read the persisted status, and nothing resets it when the service stops, so a
     * LOADING or EXPANDING written by a destroyed instance is still reported.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; otherwise a loader that is loading or saving is
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whenever it has not finished, whatever the status is.
        if (expander != null && (expander.isPending()|| expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so pollers see the request
                // even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);


                // A null or empty name fails without creating a loader; for a null name the ERROR
                // broadcast has no filename extra, because broadcastError leaves nulls out.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation from any of three sources (the service flag, the loader or the
                // expander) overrides the status loadPlaylist set, so the result is reported as
                // CANCELLED_LOADING even if loadPlaylist already recorded FRESH.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null)
                {

                    // status still holds whatever loadPlaylist left, for example STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);

                }
                else
                {
                    if (playlist != null)
                    {
                        // If we got a new playlist, use it.

                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a stale or failed
                        // load keeps the previous playlist for expand and save.
                        loadedPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }

                }

            }

            else
                if (ACTION_EXPAND.equals(action)) {

                    setStatus(PlaylistStatus.EXPANDING);

                    // Expansion works on the playlist from an earlier load or expand; without one
                    // it fails at once with ERROR_EXPANDING.
                    Playlist playlistToExpand = loadedPlaylist;
                    if (playlistToExpand == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }

                    // Each id names a string-array resource; a missing extra leaves 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not empty; a null name passes this
                    // test and is then rejected in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filenameToSaveAs)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;



                    // Because the flag is never cleared, a cancel received earlier in this
                    // instance stops the request before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source playlist's id, name and metadata, and
                            // its path comes from the playlist's folder.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] filesStrs = resources.getStringArray(filesResId);
                                String[] titlesStrs = resources.getStringArray(titlesResId);
                                String[] descriptionsStrs = resources.getStringArray(descriptionsResId);
                                String[] trackTypesStrs = resources.getStringArray(trackTypesResId);
                                expander.image = playlistToExpand.image;
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.path = playlistToExpand.folder;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, and build() produces the new playlist.
                                expandedPlaylist = expander.expand(filesStrs, titlesStrs, descriptionsStrs, trackTypesStrs).build();
                            }
                        }
                    }


                    // A cancel during expand() is checked before the result is used, so the
                    // playlist built on that path is not published.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, while loadedPlaylist and the
                        // broadcast use the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (expandedPlaylist != null)
                        {
                            // If we got a new playlist, use it.

                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // The save runs in the same worker pass, so SAVING and then SAVED or
                            // ERROR_SAVING follow EXPANDED in the stored status.
                            savePlaylist(expandedPlaylist, filenameToSaveAs);
                        }

                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }

            }

            else
                if (ACTION_SAVE.equals(action)) {

                    // Saves whatever loadedPlaylist holds; with no playlist loaded or no filename
                    // the result is ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);

                    final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);

                    savePlaylist(loadedPlaylist, filenameToSaveAs);

                }
                // ACTION_CANCEL is handled in onStartCommand().
        }
    }
    /**
     * A null playlist or a null or empty name fails without any I/O. Otherwise the loader built
     * here holds the playlist and writes it, and the status moves from SAVING to SAVED or
     * ERROR_SAVING, each with its own broadcast.
     */
    private void savePlaylist(Playlist playlist, String filenameToSaveAs)
    {
        if (playlist != null && (filenameToSaveAs != null && !"".equals(filenameToSaveAs))) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field means that a cancel during the save targets this loader,
            // although onDestroy spares it while the status is SAVING.
            loader =  new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {

                    loader.save(this, filenameToSaveAs);

                    setStatus(PlaylistStatus.SAVED);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_FILENAME, filenameToSaveAs);
                    broadcastManager.sendBroadcast(bcastIntent);

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameToSaveAs, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSaveAs, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // Save the status to a shared pref.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0/*MODE_PRIVATE*/);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {

                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                // commit() writes synchronously, so getStatus callers see the new status before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, which tells receivers which step
     * failed or was cancelled; the filename and the playlist id are added only when not null.
     */
    private void broadcastError(String filenameToSaveAs, String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filenameToSaveAs != null)
        {
            bcastIntent.putExtra(EXTRA_FILENAME, filenameToSaveAs);
        }
        if (playlistId != null)
        {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here, before queueing, because the worker thread may still be busy with the
            // very load or expand being cancelled.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading or expanding.

                // Set the 'cancelled' flag for the service.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The service is asked to stop; onDestroy then repeats the cancellation, except
                // for a save in progress.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
