/*
 * Runs as an IntentService that loads a playlist file, expands the current playlist from
 * string-array resources, and saves it, reporting each outcome as a local broadcast.
 * onHandleIntent handles one queued intent at a time on a worker thread and dispatches on the
 * action. A successful LOAD or EXPAND replaces the static currentPlaylist, which later EXPAND and
 * SAVE intents read. Every status change goes both to the volatile status field and, through
 * setStatus, to SharedPreferences, so the static getStatus helpers can read it without a service
 * instance. CANCEL is acted on in onStartCommand, on the calling thread and before it is queued,
 * so it can stop a loader or expander that is already running.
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

public class Radio158706_PlaylistManager extends IntentService {
    // Notice: the following strings define name spaces for intent actions, extras and broadcast messages.
    // The owner of each name space should use the following pattern to define an action:
    //
    // (the value of ACTION_PREFIX) + "whatever describes the action"
    //
    // A value of com.yourcompany.yourapp.[yourservice].action.[your action] ensures uniqueness.

    // Application-specific namespace (to make actions unique);
    private static final String ACTION_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.";

    // Actions and broadcast message ids:
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    // Intent extra-data keys:
    private static final String EXTRA_PREFIX = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Package-visible so code in this package can build LOAD intents and read the filename back
     * from broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent applies its own default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Broadcast-specific namespace (to make actions unique);
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate and used by every broadcast path, so only receivers in this process are
     * notified.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces it on each load or save, while onStartCommand
     * and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only CANCEL sets this and nothing here clears it, so once set it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance and is shared with the callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    // Create a LOAD Intent without a max-age
    // (so a cached playlist is never treated as stale).
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes this service receive the intent whatever other components
        // handle the same action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio158706_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public Radio158706_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Radio158706_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every path through onHandleIntent
        // broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader state is set directly, so a load or save in progress sees the
                    // cancellation on the worker thread.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super.onStartCommand below and is queued, but
                // onHandleIntent does nothing with it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a load or save started while the status is not
        // SAVING is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist playlist;
            // Stored before any work, so isLoadingOrExpanding returns true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default max-age == 1 day:
            final long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename skips loading and is reported as ERROR_LOADING.
            if ((filename != null) && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation is checked after loading and takes precedence over a loaded
                // playlist, so a result is discarded if CANCEL arrived meanwhile.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the current playlist; a failed one
                        // leaves the previous one in place.
                        Radio158706_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist a prior LOAD, EXPAND or setCurrentPlaylist left
            // behind.
            final Playlist sourcePlaylist = Radio158706_PlaylistManager.getCurrentPlaylist();
            String filename = null;
            Playlist playlist = null;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String sourcePlaylistId = sourcePlaylist.id;
                // Each id defaults to 0, so callers must supply all four for getStringArray to
                // find the arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test, and
                // savePlaylist then reports it as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Takes a snapshot of the flag so that the report below matches the branch taken;
                // a CANCEL arriving later is caught through expander.isCancelled.
                final boolean cancelledBeforeExpanding = cancelled;
                if (cancelledBeforeExpanding) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it mid-run; the source's metadata is copied onto it first.
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypeStrings =
                                    res.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;
                            expander.image = sourcePlaylist.image;
                            expander.path = sourcePlaylist.folder;
                            playlist = expander
                                    .expand(files, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }

                if (cancelledBeforeExpanding) {
                    // Already reported as CANCELLED_EXPANDING.
                } else if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and receives the source playlist,
                    // not the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio158706_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs right away on this worker thread, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist currentPlaylist = Radio158706_PlaylistManager.getCurrentPlaylist();
            // Saves whatever playlist is current; savePlaylist rejects a null playlist or filename
            // with ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }


    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns; the preferences name must match getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences p = this.getSharedPreferences(
                "com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager", MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor pe = p.edit();
            if (pe != null) {
                pe.putString("STATUS", newStatus.name());
                pe.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which stage failed; the filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if ((currentPlaylist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again because the EXPAND path arrives here with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // A new loader wraps the playlist to write, replacing any earlier loader in the field.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Any IOException from the write ends as ERROR_SAVING, and no SAVED broadcast
                    // is sent.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled. The reason is left in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the read.
                final long currentTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load that has not failed leaves status at LOADING and returns null;
                // onHandleIntent then reports the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit and the result is STALE; a timestamp in the future, giving
                    // a negative age, is stale too.
                    final long ageMilliSecs = currentTimeMilliSecs - loader.timestamp;
                    if ((maxAgeMilliSecs > 0L) &&
                            ((ageMilliSecs < 0L) || (ageMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component without a running service.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(
                "com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager", MODE_PRIVATE);
        if (p != null) {
            if (p.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant, for example after a constant is renamed.
                status =
                        PlaylistStatus.valueOf(
                                p.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
