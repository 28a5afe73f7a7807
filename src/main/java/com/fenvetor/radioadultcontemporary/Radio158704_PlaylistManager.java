/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a status that is also
 * persisted. Load reads a playlist file, rejects it when it is older than a maximum age, and
 * stores the result in the static current playlist. Expand builds a larger playlist from four
 * string-array resources plus that current playlist's metadata, and can chain straight into save;
 * save writes the current playlist to a file. A cancel request is handled in onStartCommand on the
 * main thread, which flags the loader and expander that the worker thread checks. Other components
 * read progress through the static status helpers, which read the same SharedPreferences entry
 * that setStatus writes.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvetor.radioadultcontemporary.Playlist.PlaylistExpander;
import com.fenvetor.radioadultcontemporary.Playlist.PlaylistLoader;
import com.fenvetor.radioadultcontemporary.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio158704_PlaylistManager extends IntentService {
    /**
     * Both the request actions and the broadcast actions are built from this prefix, and
     * getActionPrefix exposes it to other classes.
     */
    private static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158704.PlaylistManager.";
    private static final String SHARED_PREFERENCES = "com.fenvetor.radioadultcontemporary.Radio158704.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Parameters
    private static final String EXTRA_PREFIX = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // Broadcasts
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean mCancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled; broadcasts sent through it
     * stay inside this process.
     */
    private android.support.v4.content.LocalBroadcastManager mBroadcastManager = null;
    /**
     * Replaced on every load and every save, so cancellation and onDestroy only ever reach the
     * most recent loader.
     */
    private volatile PlaylistLoader mPlaylistLoader = null;
    private volatile PlaylistExpander mPlaylistExpander = null;
    /**
     * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist callers. Load and expand replace it, and save reads it.
     */
    private static Playlist mCurrentPlaylist = null;
    /**
     * In-memory copy of the last status, read when building broadcasts; the static helpers read
     * the persisted copy instead.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;


    public Radio158704_PlaylistManager() {
        super("Radio158704_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it answers even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return Radio158704_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
     * any age; an intent without the extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Radio158704_PlaylistManager.ACTION_LOAD, null, context, Radio158704_PlaylistManager.class);
        loadIntent.putExtra(Radio158704_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Radio158704_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING, so a write in progress is allowed to finish; otherwise a busy
        // loader is cancelled directly through its state field.
        if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null && (mPlaylistLoader.isLoading() || mPlaylistLoader.isSaving())) {
            mPlaylistLoader.state = LoaderState.CANCELLED;
        }
        if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before super queues the intent, so a cancel reaches a loader or
     * expander the worker is busy with. Left to onHandleIntent, it would only arrive after the
     * current request finished. The cancel intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
     public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Radio158704_PlaylistManager.ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then repeats the cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status is set first in each branch, so the static helpers report the work while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (Radio158704_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio158704_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(Radio158704_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of these leads to CANCELLED_LOADING, even if a playlist was read: a
                    // cancel from onStartCommand, a loader cancelled during load, or an expander
                    // left cancelled.
                    if (!mCancelled && (mPlaylistLoader == null || !mPlaylistLoader.isCancelled()) && (mPlaylistExpander == null || !mPlaylistExpander.isCancelled())) {
                        // A null playlist carries the status loadPlaylist left, such as NOT_FOUND,
                        // STALE or ERROR_LOADING, in the not-loaded broadcast.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // loadPlaylist has already set FRESH; the playlist becomes current so
                            // later expand and save requests can use it.
                            mCurrentPlaylist = playlist;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio158704_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already made current by a load or by
                // setCurrentPlaylist; without one it fails before reading any extra.
                Playlist playlist = mCurrentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String expandedPlaylistId = playlist.id;
                // The ids default to 0. The caller must pass the ids of four string arrays,
                // because each is read with getStringArray.
                int filesResId = intent.getIntExtra(Radio158704_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Radio158704_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Radio158704_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Radio158704_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Radio158704_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename blocks the save. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio158704_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander gets its id and name from the current playlist. The
                        // remaining metadata is copied onto it before expand, so the expanded
                        // playlist keeps it.
                        mPlaylistExpander = new PlaylistExpander(playlist.id, playlist.name);
                        if (mPlaylistExpander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            PlaylistExpander expander = mPlaylistExpander;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.image = playlist.image;
                            expander.path = playlist.folder;
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand takes precedence over the result, whether or not a
                // playlist was built.
                if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the playlist as it was before expansion, and
                    // only then does mCurrentPlaylist become the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    mCurrentPlaylist = expandedPlaylist;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    mBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Every failure branch above returns, so this save only follows a successful
                // expansion; the status goes from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (Radio158704_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null current playlist or a missing filename ends in
                // ERROR_SAVING.
                Playlist playlist = mCurrentPlaylist;
                String filename = intent.getStringExtra(Radio158704_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Radio158704_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Updates both the field and the persisted copy. commit writes synchronously, so the static
     * helpers see the new value as soon as this returns. Callers set the status before
     * broadcastError because that broadcast reads mStatus.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null on cancel, load failure, staleness, a missing file or an IOException, and only
     * a cancel leaves the status at LOADING. Example: with a max age of 86400000 and a timestamp
     * 90000000 ms before now, the age exceeds the maximum and the result is STALE. A timestamp
     * later than now gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        mPlaylistLoader = new PlaylistLoader();

        if (mPlaylistLoader == null) {
            return playlist;
        }
        try {
            // The time is taken before load, so time spent reading the file does not count toward
            // the age.
            long now = System.currentTimeMillis();
            mPlaylistLoader.load(this, filename);

            if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed()) {
                // A cancelled loader keeps LOADING here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (mPlaylistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            final long ageMilliSecs = now - mPlaylistLoader.timestamp;

            if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = mPlaylistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about playlists that passed the age check.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ioe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * io_error starts true, so a null playlist, a null or empty filename, or an IOException from
     * save all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean io_error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the new loader exists, so onDestroy will not cancel this save.
            setStatus(PlaylistStatus.SAVING);

            // Replacing mPlaylistLoader means a cancel request from now on targets this save
            // loader.
            mPlaylistLoader = new PlaylistLoader(playlist);

            if (mPlaylistLoader == null) return;

            try {
                mPlaylistLoader.save(this, filename);
                // If we get this far the playlist has been saved
                io_error = false;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                mBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (io_error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The filename and playlist id extras are only added when non-null; the status extra is always
     * present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio158704_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio158704_PlaylistManager.EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio158704_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio158704_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
