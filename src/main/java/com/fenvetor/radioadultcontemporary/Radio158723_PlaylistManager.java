/*
 * Runs playlist work on the IntentService worker thread: ACTION_LOAD reads a playlist file through
 * Playlist.PlaylistLoader, ACTION_EXPAND builds a fuller playlist from the shared currentPlaylist
 * plus four string-array resources, and ACTION_SAVE writes currentPlaylist to a file. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences through
 * setStatus, so the static getStatus helpers can read it from any ContextWrapper. Results go out
 * as local broadcasts, and errors go through broadcastError with the current status attached.
 * Expand and save work on currentPlaylist, so they need an earlier successful load or a
 * setCurrentPlaylist call. ACTION_CANCEL is acted on in onStartCommand, which sets flags that the
 * running load or expansion checks.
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

public class Radio158723_PlaylistManager extends IntentService {
    /**
     * Actions of incoming intents; the ACTION_PLAYLIST_* and ACTION_ERROR values below are actions
     * of the outgoing local broadcasts.
     */
    static final String ACTION_LOAD = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys; the four *_RES_ID extras hold string-array resource ids that only ACTION_EXPAND
     * reads.
     */
    static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * SharedPreferences file and key where setStatus persists the status name and getStatus reads
     * it back.
     */
    static final String PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager";
    static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these fields on a different thread from
     * onHandleIntent.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once ACTION_CANCEL sets this, it stays true for the life of this service instance, and both
     * load and expand check it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader and expander, so that a cancel arriving in onStartCommand can
     * reach them while onHandleIntent is busy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
	 * setCurrentPlaylist; a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;

    public Radio158723_PlaylistManager() {
        super("Radio158723_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read only the persisted status, so they reflect the last setStatus even after
     * the service instance that wrote it has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent falls back to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio158723_PlaylistManager.ACTION_LOAD, null, context, Radio158723_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Matches the start of every ACTION_* constant above, but not the EXTRA_* keys.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered with the same LocalBroadcastManager in
        // this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load or save CANCELLED unless the status is SAVING, which lets a save
        // finish; a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns null on cancel, failure, stale data or an I/O error. Cancel returns without
     * setting a status, which stays LOADING; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxManifestAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startedLoading = System.currentTimeMillis();
                loader.load(this, filename);
                // Checked before hasFailed, so a cancel leaves the status at LOADING and
                // onHandleIntent turns it into CANCELLED_LOADING.
                if (loader.isCancelled()) return result;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // Measures the file data's age against the load start. With a timestamp 1,000 ms
                // before startedLoading and a maximum of 500, the elapsed 1000 exceeds it and the
                // result is STALE. A timestamp later than the start gives a negative value, which
                // is also STALE. A maximum of 0 or less skips the check.
                long elapsedMillis = startedLoading - loader.timestamp;
                if (maxManifestAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxManifestAgeMillis)) {
                    PlaylistStatus newStatus = PlaylistStatus.STALE;
                    setStatus(newStatus);
                    return result;
                }
                result = loader.getPlaylist(this);
                PlaylistStatus newStatus = PlaylistStatus.FRESH;
                setStatus(newStatus);
                // AudioService hears of the new playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                PlaylistStatus newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread; a null intent or an unknown
        // action does nothing.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            PlaylistStatus status = PlaylistStatus.LOADING;
            setStatus(status);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 86400000 ms default applies only when the extra is absent; createLoadIntent
            // always passes 0.
            long maxManifestAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist loaded = loadPlaylist(filename, maxManifestAgeMillis);
                // Cancellation from any source outranks a loaded result, so a playlist read just
                // before a cancel is dropped.
                boolean isCancelled = loader != null && loader.isCancelled() || expander != null && expander.isCancelled() || cancelled;
                if (isCancelled) {
                    PlaylistStatus newStatus = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(ACTION_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = loaded;
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    outIntent.putExtra(EXTRA_STATUS, this.status.name());
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outIntent);
                }
            } else {
                // A null or empty filename means no load is attempted.
                PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            PlaylistStatus status = PlaylistStatus.EXPANDING;
            setStatus(status);
            // Works on whatever the last load or setCurrentPlaylist left; with nothing there, it
            // fails at once with ERROR_EXPANDING and a broadcast that carries no ids.
            Playlist toExpand = currentPlaylist;
			if (toExpand != null) {
                String currentPlaylistJson = toExpand.id;
                // Resource ids default to 0 when absent; getStringArray then throws
                // Resources.NotFoundException, which nothing here catches.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename that is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
				
				// A cancel received before this request stops it before any resources are read.
				if (cancelled) {
					expanded = null;
                    PlaylistStatus newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, toExpand.id);
                    return;
                } else if (toExpand != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander gets the id and name in its constructor; folder,
                        // description, image and author are copied over before expand builds the
                        // new playlist from the four arrays.
                        expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.path = toExpand.folder;
                            expander.description = toExpand.description;
                            expander.image = toExpand.image;
                            expander.author = toExpand.author;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result, so a cancel during expand wins even if a playlist was
                // built.
                if ((expander != null && expander.isCancelled())) {
                    PlaylistStatus newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, currentPlaylistJson);
                } else if (expanded != null) {
                    PlaylistStatus newStatus = PlaylistStatus.EXPANDED;
                    setStatus(newStatus);
                    AudioService.onPlaylistExpanded(toExpand);
                    if (expanded != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist, so a later ACTION_SAVE
						// writes the expanded form.
						currentPlaylist = expanded;
						outIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(outIntent);
					}
					// Runs after the EXPANDED broadcast and moves the status on to SAVING, then to
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expanded, filename);
				} else {
                    PlaylistStatus newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, currentPlaylistJson);
                }
            } else {
                PlaylistStatus newStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(newStatus);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or filename ends in
            // ERROR_SAVING.
            PlaylistStatus status = PlaylistStatus.SAVING;
            setStatus(status);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist. On success it broadcasts
     * ACTION_PLAYLIST_SAVED and returns; invalid input or an IOException falls through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            PlaylistStatus newStatus = PlaylistStatus.SAVING;
            setStatus(newStatus);
            // Stored in the loader field so that a cancel can reach it; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    newStatus = PlaylistStatus.SAVED;
                    setStatus(newStatus);
                    Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_PLAYLIST_SAVED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(newStatus);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before the intent is queued, so a cancel
        // takes effect while onHandleIntent is busy with earlier work; the cancel intent itself is
        // still queued and does nothing there.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which also cancels a running expansion and marks a
            // running loader cancelled unless a save is in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * getStatus sees the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so receivers tell cancel, load, expand
     * and save failures apart by EXTRA_STATUS; filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction(ACTION_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) outIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(outIntent);
    }
}
