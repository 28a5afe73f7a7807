/*
 * An IntentService that runs playlist jobs one at a time on a worker thread. LOAD reads a saved
 * playlist file and checks its age, EXPAND builds a full playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts whose actions start with BROADCAST_PREFIX, carrying the filename, the playlist id or
 * the status name as extras. Each step records a PlaylistStatus both in a field and in shared
 * preferences, which the static getStatus helpers read from other components. The playlist is kept
 * in a static field, so EXPAND and SAVE depend on an earlier successful LOAD or a
 * setCurrentPlaylist call. A CANCEL intent is acted on in onStartCommand on the main thread, while
 * other work waits in the queue.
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

// Handles loading playlists, expanding them, and saving them
public class Radio158725_PlaylistManager extends IntentService {
        /**
         * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile.
         * Nothing shown resets it, so once it is set, every later LOAD or EXPAND in this instance
         * is reported as cancelled.
         */
        private volatile boolean cancelled;
        /**
         * Mirrors the last setStatus value. broadcastError and the NOT_LOADED broadcast send its
         * name, so the status must be set before they are called.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Replaced by each loadPlaylist and savePlaylist call. onStartCommand and onDestroy mark
         * it cancelled by writing its state directly.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Created for each EXPAND and kept afterwards, so the cancellation check after a LOAD also
         * sees the expander from an earlier EXPAND in the same instance.
         */
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Obtained in onCreate, which runs before any intent is handled. Every result is sent
         * through it, so only receivers registered with LocalBroadcastManager in this process see
         * them.
         */
        private android.support.v4.content.LocalBroadcastManager broadcastManager;
        /**
         * Static, so the playlist outlives a service instance. LOAD and EXPAND set it, EXPAND and
         * SAVE read it, and other classes reach it through getCurrentPlaylist and
         * setCurrentPlaylist.
         */
        private static Playlist currentPlaylist;

        // The actions that Intents sent to this service can have (these are passed
        // via the intent's action, as with Intent.setAction())
        private static final String actionPrefix = "com.fenvetor.radioadultcontemporary.Radio158725.PlaylistManager.";
        private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
        private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
        private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
        private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

        // The action prefix for Intents that this service broadcasts (these are also
        // passed via the
        // intent's action, as with Intent.setAction())
        private static final String BROADCAST_PREFIX = actionPrefix + "broadcast.";
        /**
         * Sent after a successful load, with the filename and playlist id extras.
         */
        private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
                        + "PLAYLIST_LOADED";
        /**
         * Sent by savePlaylist with only the filename extra.
         */
        private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
                        + "PLAYLIST_SAVED";
        /**
         * Sent after expansion with the new playlist id; by then currentPlaylist already holds the
         * expanded playlist.
         */
        private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
                        + "PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
                        + "PLAYLIST_NOT_LOADED";
        /**
         * Sent by broadcastError for cancellations and failures. EXTRA_STATUS names the status,
         * and the filename and id extras appear only when they are non-null.
         */
        private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

        // Pieces of data this service may need to know
        private final static String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158725.PlaylistManager";
        /**
         * Key in the PREFS_NAME preferences whose value is a PlaylistStatus name; getStatus parses
         * it back with valueOf.
         */
        private final static String STATUS_PREFS_KEY = "STATUS";
        private static final String EXTRA_PREFIX = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";
        private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
                        + "PLAYLIST_ID";
        private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        /**
         * A long value. A value of zero or less turns off the age check in loadPlaylist, and when
         * the extra is absent MAX_OFFLINE_AGE_MILLISECS applies.
         */
        private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
                        + "MAX_AGE_MILLISECS";
        private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
        private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
                        + "FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
                        + "TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
                        + "DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
                        + "TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
                        + "SAVE_AFTER_EXPANDING";

        /*
         * Default maximum age of a saved playlist when the load intent
         * does not give one
         */
        private static final long MAX_OFFLINE_AGE_MILLISECS = 86400000L; // 24 * 60 * 60 * 1000

        /**
         * The name given to IntentService labels its worker thread.
         */
        public Radio158725_PlaylistManager() {
                super("Radio158725_PlaylistManager");
        }

        @Override
        public void onCreate() {
                super.onCreate();

                // Save the local broadcast manager for later
                broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }

        /**
         * While the status is SAVING the loader is left alone, so a save under way when the
         * service is destroyed is not marked cancelled. The expander is cancelled in either case.
         */
        @Override
        public void onDestroy() {
                // Cancel the loader/expander (if they're running)
                if (status != PlaylistStatus.SAVING && loader != null)
                        if (loader.isLoading() || loader.isSaving() )
                                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                        if (expander.isRunning() || expander.isPending() )
                                expander.cancel();
                super.onDestroy();
        }

        /**
         * Runs on the IntentService worker thread, one intent at a time. Each branch first sets an
         * in-progress status, so the static helpers can see the job before it ends.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_LOAD.equals(action)) {

                                setStatus(PlaylistStatus.LOADING);

                                final String filename = intent
                                                .getStringExtra(EXTRA_FILENAME);
                                // With no extra the 24-hour default applies. createLoadIntent
                                // passes 0, which skips the age check.
                                final long maxAgeMillis = intent.getLongExtra(
                                                EXTRA_MAX_AGE_MILLISECS,
                                                MAX_OFFLINE_AGE_MILLISECS);
                                // A null or empty filename never reaches loadPlaylist and is
                                // reported as ERROR_LOADING through broadcastError.
                                if (filename != null && !"".equals(filename) ) {
                                        Playlist pl =loadPlaylist(filename,maxAgeMillis);
                                        // Checked before the result. If a cancel arrives during
                                        // loading, loadPlaylist returns null without setting a
                                        // status (unless the loader also failed), and this branch
                                        // turns that into CANCELLED_LOADING. Because && binds
                                        // tighter than ||, each null check guards only its own
                                        // isCancelled call.
                                        if (cancelled || (loader != null) && (loader.isCancelled()) || (expander != null) && (expander.isCancelled()) ) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename,null);
                                        }
                                        else if (pl != null) {
                                                if (pl != null) {
                                                        final Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // Stored before broadcasting, so the new playlist is
                                                        // in place by the time receivers call
                                                        // getCurrentPlaylist.
                                                        currentPlaylist = pl;
                                                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                                        broadcastManager.sendBroadcast(broadcastIntent);

                                                }

                                        }
                                        else {
                                                final Intent broadcastIntent = new Intent();
                                                // Covers STALE, NOT_FOUND and ERROR_LOADING from
                                                // loadPlaylist. The status extra lets receivers
                                                // tell them apart.
                                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                                broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                }
                                else {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename,null);
                                }
                        }
                        else if (ACTION_EXPAND.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);

                                // Read once into a local, so the whole expansion works on one
                                // playlist even if setCurrentPlaylist is called meanwhile.
                                final Playlist pl = currentPlaylist;
                                if (pl != null) {
                                        String playlistId = pl.id;
                                        Playlist expandedPlaylist = null;
                                        // Missing resource-id extras default to 0, which
                                        // getStringArray cannot resolve and answers with
                                        // Resources.NotFoundException, so an EXPAND intent needs
                                        // all four ids.
                                        final int filesResId = intent.getIntExtra(
                                                        EXTRA_FILES_RES_ID, 0);
                                        final int titlesResId = intent.getIntExtra(
                                                        EXTRA_TITLES_RES_ID, 0);
                                        final int descriptionsResId = intent.getIntExtra(
                                                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                                        final int trackTypesResId = intent.getIntExtra(
                                                        EXTRA_TRACK_TYPES_RES_ID, 0);
                                        final String filename = intent
                                                        .getStringExtra(EXTRA_FILENAME);
                                        // Only an empty-string filename blocks the save. With no
                                        // filename extra at all, the save is still attempted, and
                                        // savePlaylist then reports ERROR_SAVING.
                                        final boolean saveAfterExpanding = !"".equals(filename)
                                                        && intent.getBooleanExtra(
                                                                        EXTRA_SAVE_AFTER_EXPANDING,
                                                                        false);

                                        Resources resources;
                                        // A cancel that arrived before this point skips expansion
                                        // and reports CANCELLED_EXPANDING with the current
                                        // playlist's id.
                                        if (cancelled) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, pl.id);
                                                return;
                                        }
                                        else if ((pl != null) && ((resources = getResources()) != null) ){
                                                // Stored in the field before expansion starts, so
                                                // onStartCommand and onDestroy can cancel it
                                                // mid-run.
                                                expander = new Playlist.PlaylistExpander(
                                                                pl.id, pl.name);
                                                if (expander != null) {
                                                        // The arrays are handed to expand in the order
                                                        // files, titles, descriptions, track types.
                                                        String[] filenames = resources
                                                                        .getStringArray(filesResId);
                                                        String[] songNames = resources
                                                                        .getStringArray(titlesResId);
                                                        String[] showNotes = resources
                                                                        .getStringArray(descriptionsResId);
                                                        String[] trackTypes = resources
                                                                        .getStringArray(trackTypesResId);
                                                        // Playlist-level metadata is copied from the current
                                                        // playlist, and its folder becomes the expander's
                                                        // path.
                                                        expander.author = pl.author;
                                                        expander.image = pl.image;
                                                        expander.description = pl.description;
                                                        expander.category = pl.category;
                                                        expander.path = pl.folder;
                                                        // If build() yields null, control falls through to
                                                        // ERROR_EXPANDING below.
                                                        expandedPlaylist = expander.expand(filenames,
                                                                        songNames, showNotes,
                                                                        trackTypes).build();
                                                }
                                        }
                                        // Cancellation is checked first, so an expander cancelled
                                        // mid-run reports CANCELLED_EXPANDING with the id read
                                        // before expansion, even if a playlist was built.
                                        if ((expander != null)
                                                        && (expander.isCancelled())) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlistId);
                                        } else if (expandedPlaylist != null) {
                                                setStatus(PlaylistStatus.EXPANDED);
                                                // AudioService receives the playlist as it was
                                                // before expansion; currentPlaylist switches to the
                                                // expanded one just after.
                                                AudioService.onPlaylistExpanded(pl);
                                                if (expandedPlaylist != null) {
                                                        final Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        currentPlaylist = expandedPlaylist;
                                                        broadcastIntent.putExtra(
                                                                        EXTRA_PLAYLIST_ID,
                                                                        expandedPlaylist.id);
                                                        broadcastManager
                                                                        .sendBroadcast(broadcastIntent);
                                                }
                                                // Runs after the EXPANDED broadcast, so receivers
                                                // see EXPANDED first and then SAVED or an error.
                                                if (saveAfterExpanding) {
                                                        savePlaylist(expandedPlaylist, filename);
                                                }
                                        }
                                        else {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, playlistId);
                                        }
                                }
                                else {
                                        // Reached when there is no current playlist, for example
                                        // before any successful LOAD; the error broadcast then
                                        // carries neither a filename nor an id.
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                }
                        }
                        else if (ACTION_SAVE.equals(action)) {
                                // SAVING is set here and again inside savePlaylist. A null current
                                // playlist or a missing filename ends in ERROR_SAVING.
                                setStatus(PlaylistStatus.SAVING);

                                final Playlist pl = currentPlaylist;
                                final String filename = intent
                                                .getStringExtra(EXTRA_FILENAME);
                                savePlaylist(pl, filename);
                        }
                        else if (ACTION_CANCEL.equals(action)) {
                                // Nothing to do here -- this is handled by onStartCommand
                        }
                }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                // Look for commands to cancel the service (can be called while service is busy with
                // another intent).  We'll let onHandleIntent handle other intents when the service
                // is done.
                if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
                        // Runs on the main thread while onHandleIntent may be busy. Setting the
                        // flag, the loader state and the expander lets both the running job and
                        // later checks see the cancel.
                        cancelled = true;
                        if (loader != null)
                                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                        if (expander != null)
                                expander.cancel();
                        // stopSelf asks the system to stop the service, which ends in onDestroy;
                        // the intent is still handed to super afterwards.
                        stopSelf();
                }
                return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Builds an explicit LOAD intent for this service. The max age of 0 turns off the age
         * check, so any saved file that loads is treated as FRESH.
         */
        static Intent createLoadIntent(Context context, String filename) {
                final Intent intent = new Intent(ACTION_LOAD, null, context,
                                Radio158725_PlaylistManager.class);
                intent.putExtra(Radio158725_PlaylistManager.EXTRA_FILENAME,
                                filename);
                intent.putExtra(Radio158725_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
                return intent;
        }

        /**
         * Reads the persisted status from any context and returns UNKNOWN when nothing has been
         * stored yet. The stored string must be a PlaylistStatus name, because valueOf throws
         * IllegalArgumentException otherwise.
         */
        static PlaylistStatus getStatus(ContextWrapper context) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences prefs = context.getSharedPreferences(
                                PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                        if (prefs.contains(STATUS_PREFS_KEY)) {
                                final String s = prefs.getString(STATUS_PREFS_KEY,
                                                PlaylistStatus.UNKNOWN.name());
                                status = PlaylistStatus.valueOf(s);
                        }
                }
                return status;
        }

        /**
         * Writes the field and then the name with commit, which blocks until stored, so the status
         * is in preferences before any broadcast that follows. The stored value remains after the
         * service stops, until the next call.
         */
        private void setStatus(PlaylistStatus status) {
                this.status = status;
                SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                                MODE_PRIVATE);
                if (prefs != null) {
                        SharedPreferences.Editor edit = prefs.edit();
                        if (edit != null) {
                                edit.putString(STATUS_PREFS_KEY, status.name());
                                edit.commit();
                        }
                }
        }

        /**
         * Takes its status from the field, so callers set the status first. A null filename or id
         * is left out rather than sent as null.
         */
        private void broadcastError(String filename, String playlistId) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                if (filename != null)
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                if (playlistId != null)
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
        }

        /**
         * Returns the playlist only when it loads, is not cancelled and passes the age check.
         * Other paths return null with STALE, NOT_FOUND or ERROR_LOADING, or, for a plain cancel,
         * with the caller's LOADING still in place.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
                Playlist pl = null;
                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                        try {
                                // Read the saved file and check that it isn't too old
                                final long timestamp = System.currentTimeMillis();
                                loader.load(this, filename);
                                if (loader.hasFailed())
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                if (loader.isCancelled() || loader.hasFailed() )
                                        return pl;
                                // Example with the default limit of 86,400,000 ms: a file stamped
                                // 25 hours earlier gives 90,000,000 ms, which is over the limit,
                                // so the result is STALE. A stamp in the future gives a negative
                                // age and is also STALE.
                                final long ageMillis =  timestamp - loader.timestamp;
                                if ((maxAgeMillis > 0)
                                                && ((ageMillis < 0) || (ageMillis > maxAgeMillis)) ) {
                                        setStatus(PlaylistStatus.STALE);
                                        pl = null;
                                }
                                else {
                                        pl = loader.getPlaylist(this);
                                        setStatus(PlaylistStatus.FRESH);
                                        // Only a playlist that passes the age check reaches
                                        // AudioService here; the caller stores it as
                                        // currentPlaylist afterwards.
                                        AudioService.onPlaylistLoaded(pl);
                                }
                        } catch (FileNotFoundException e) {
                                // FileNotFoundException is caught first because it is a subclass
                                // of IOException, so a missing file is reported as NOT_FOUND
                                // rather than ERROR_LOADING.
                                setStatus(PlaylistStatus.NOT_FOUND);
                                pl = null;
                        } catch (IOException e) {
                                e.printStackTrace();
                                pl = null;
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                return pl;
        }

        /**
         * Writes pl through a new PlaylistLoader and broadcasts SAVED. A null playlist, a null or
         * empty filename, or an IOException all fall through to ERROR_SAVING and an error
         * broadcast with the filename.
         */
        private void savePlaylist(Playlist pl, String filename) {
                if (pl != null && filename != null && !"".equals(filename)) {
                        setStatus(PlaylistStatus.SAVING);

                        // Stored in the loader field so onStartCommand can mark it cancelled
                        // during the write; onDestroy leaves it alone while the status is SAVING.
                        loader = new Playlist.PlaylistLoader(pl);

                        if (loader == null)
                                return;
                        try {
                                loader.save(this, filename);
                                setStatus(PlaylistStatus.SAVED);

                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                                broadcastIntent
                                                .addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent
                                                .putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                                // Returning here skips the error reporting at the end, which every
                                // failed path reaches.
                                return;
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }

        /**
         * May return null before any load or expansion has succeeded.
         */
        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        public static String getActionPrefix() {
                return actionPrefix;
        }

        /**
         * Lets other classes supply the playlist that EXPAND and SAVE work on.
         */
        static void setCurrentPlaylist(Playlist pl) {
                currentPlaylist = pl;
        }

        /**
         * Reads the persisted status, so it reflects the last setStatus call even after the
         * service has stopped.
         */
        static boolean isExpanding(ContextWrapper context) {
                return getStatus(context) == PlaylistStatus.EXPANDING;
        }

        /**
         * Like isExpanding, but also true while a LOAD is in progress.
         */
        static boolean isLoadingOrExpanding(ContextWrapper context) {
                final PlaylistStatus status = getStatus(context);
                return (status == PlaylistStatus.LOADING)
                                || (status == PlaylistStatus.EXPANDING);
        }

        /**
         * During an EXPAND that saves afterwards, this is true while expanding, false at EXPANDED,
         * and true again once savePlaylist sets SAVING.
         */
        static boolean isSavingOrExpanding(ContextWrapper context) {
                final PlaylistStatus status = getStatus(context);
                return (status == PlaylistStatus.SAVING)
                                || (status == PlaylistStatus.EXPANDING);
        }

}
