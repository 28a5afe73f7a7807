/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the resulting playlist in a static field that any context can read through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in the instance and in private
 * shared preferences, and the static status helpers read only the preferences copy. Outcomes are
 * announced through LocalBroadcastManager, with the filename or playlist id as extras. A CANCEL
 * intent is caught in onStartCommand on the main thread, before it is queued, and flags the
 * running loader or expander so the worker thread can notice it.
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
 * Loads, expands and saves the current playlist on the service's worker thread.
 * Passes "broadcast" intents locally when a status change occurs; any UI (e.g. Activities) that cares
 * about the status of the current playlist should register their own BroadcastReceiver to be notified.
 */
public class Radio158729_PlaylistManager extends IntentService {

    /**
     * Builds the same string as getActionPrefix(), so SAVE and CANCEL share a prefix with LOAD and
     * EXPAND.
     */
    private static final String INTENT_PREFIX = "com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager";

    // Extras use a prefix without the "Radio158729" part
    private static final String EXTRA_PREFIX = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Broadcast actions are sent with CATEGORY_DEFAULT, and receivers read EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID or EXTRA_STATUS depending on which action arrives.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix() {
        return "com.fenvetor.radioadultcontemporary.Radio158729" + ".PlaylistManager.";
    }

    private static final String LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Builds an intent for action LOAD that loads the given playlist file without checking its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Radio158729_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any saved timestamp is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String EXPAND = getActionPrefix() + "action.EXPAND";

    private final static String SAVE = INTENT_PREFIX + "action.SAVE";

    private static final String CANCEL = INTENT_PREFIX + "action.CANCEL";

    /*
     * STATIC STATE INFORMATION
     *
     * This state is static, and may be accessed by any context.
     * It records the status of the currently-loaded play list.
     */

    private static Playlist currentPlaylist;

    public Radio158729_PlaylistManager() {
        super("Radio158729_PlaylistManager");
    }

    /*
     * INSTANCE STATE INFORMATION
     *
     * This is per-instance state.
     */

    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast the worker thread sends needs this manager, and onCreate runs before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // loading or saving is cancelled unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                // Only a loader that is still loading or saving is marked CANCELLED, so a finished
                // or failed one keeps its state.
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Only an expander that is pending or running is told to cancel; one that has already
        // finished is left alone.
        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (Radio158729_PlaylistManager.CANCEL.equals(action)) {
                // Nothing in this instance clears the flag once it is set, so any later LOAD or
                // EXPAND it handles takes the cancelled branch.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super, which queues it, and onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale,
                // but createLoadIntent always passes 0 instead.
                final long max_age_msecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, max_age_msecs);
                    // Any of three cancel signals sends the load down the cancelled branch, even
                    // when a playlist was read. playlistExpander still holds the expander from the
                    // last EXPAND, so one cancelled there also counts.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before sending, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, and it tells receivers why nothing
                            // loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so every later step uses the same playlist even if
                // setCurrentPlaylist replaces it in the meantime.
                Playlist currentPlaylist = Radio158729_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each of the four ids must name a string array resource. A missing extra
                    // reads as 0, which getStringArray rejects with Resources.NotFoundException.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than "". A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel it while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] trackTypes = resources.getStringArray(track_types_res_id);
                                // Copies the header fields of the loaded playlist, so the expanded
                                // one keeps its image, name, description, category and folder.
                                playlistExpander.image = currentPlaylist.image;
                                playlistExpander.name = currentPlaylist.name;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.path = currentPlaylist.folder;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The outcome is chosen in this order: a cancel already reported above, then a
                    // cancel seen by the expander, then success, and otherwise an error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancellation was already reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static field is replaced before the broadcast
                            // so receivers read the expanded playlist.
                            Radio158729_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save_after_expanding) {
                            // Runs on the same worker thread after the EXPANDED broadcast, moving
                            // the status through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio158729_PlaylistManager.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field currently holds; if nothing is loaded,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = Radio158729_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (Radio158729_PlaylistManager.CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled, did not fail and is
     * fresh enough; every other path returns null with the reason in status. A load that was
     * cancelled without failing leaves status at LOADING, and onHandleIntent then replaces it.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist playlist = null;
        // Kept in the field so that a CANCEL or onDestroy can mark it cancelled while load runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so the time spent reading does not add to the age.
                final long time_at_start_of_load = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // cancelled or failed, nothing loaded
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a max age of 86400000 and a timestamp 1000 ms before the
                    // start, age is 1000 and the playlist is fresh. A timestamp after the start
                    // gives a negative age and counts as STALE, as does any age above the max.
                    final long age = (time_at_start_of_load - playlistStore.timestamp);
                    if (max_age_ms > 0L && (age < 0L || age > max_age_ms)) {
                        // too old to return
                        setStatus(PlaylistStatus.STALE);
                    } else { // not too old
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The instance copy is used by onDestroy and by broadcasts, while other contexts see only the
     * preferences copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Persists each status change under the STATUS key using commit, which writes before
     * returning, so getStatus in another context sees the new value afterwards.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces playlistStore. onDestroy skips
            // cancelling it only while status is SAVING, but a CANCEL still marks it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // SAVED and the broadcast follow only if save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else { // if (playlist != null && filename != null && !"".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Calling context will call with filename parameter or playlist_id parameter, depending on what it was trying
     * to load/save/expand.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the instance status, so callers must call setStatus before this for receivers to
        // see the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private LocalBroadcastManager localBroadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the stored name
     * back into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                String statusString = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * These helpers read only the persisted status, so they report the last status written by any
     * service instance, even one that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Preferences key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

}
