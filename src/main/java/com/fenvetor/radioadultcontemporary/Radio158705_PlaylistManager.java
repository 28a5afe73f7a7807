/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. The action string of each intent picks a branch in onHandleIntent.
 * LOAD reads a file through PlaylistLoader and applies an age check. EXPAND builds a new playlist
 * from four string-array resources with PlaylistExpander, starting from the static loadedPlaylist.
 * SAVE writes loadedPlaylist to a file. Every status change is kept in a volatile field and
 * committed to SharedPreferences, so the static helpers can read it from other components. CANCEL
 * is handled in onStartCommand on the main thread, where it flags the loader and expander; the
 * worker checks those flags once its current call returns.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetor.radioadultcontemporary.Playlist.PlaylistExpander;
import com.fenvetor.radioadultcontemporary.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio158705_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance. It is the input for EXPAND and SAVE, and
     * it is replaced after each successful load or expand.
     */
    private static Playlist loadedPlaylist;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAge is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.action.LOAD", null,
                context, Radio158705_PlaylistManager.class);
        i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    public Radio158705_PlaylistManager() {
        super("Radio158705_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this manager, so only receivers inside the same process get
        // them.
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null) {
            final String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
                // The 86400000 ms default applies only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                long maxAge = intent.getLongExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // An empty or missing filename is rejected before any loader is created, and the
                // error broadcast carries no filename extra when the value is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loadPlaylist returns because CANCEL sets these
                // flags from the main thread mid-load. A cancelled load reports CANCELLED_LOADING
                // even when a playlist came back, and loadedPlaylist is left unchanged.
                if ((cancelled)
                        || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // The intent is used to tell that the local playlist file
                    // was unable to be loaded.
                    Intent i = new Intent();
                    // The status extra holds whatever loadPlaylist set, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    i.setAction("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    // Tell receivers that the playlist was loaded.
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is stored before sending, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist; the intent itself carries only
                        // the id.
                        loadedPlaylist = playlist;
                        i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist currently held in the static field;
                // with none loaded it fails at once, without a playlist id.
                Playlist expandThis = loadedPlaylist;
                if (expandThis == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = expandThis.id;
                // Each resource id defaults to 0 when absent, so callers must supply all four ids
                // for the getStringArray calls below.
                final int filesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename  = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
                // A null filename passes this test because "".equals(null) is false. savePlaylist
                // then rejects the null and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                // This catches a CANCEL that arrived before expansion started.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandThis.id);
                    return;
                }
                else if (expandThis != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so that onStartCommand and onDestroy
                        // can cancel it; the id and name go to its constructor and the other
                        // metadata is copied field by field, with folder becoming path.
                        expander = new PlaylistExpander(
                                expandThis.id, expandThis.name);
                        if (expander != null) {
                            String [] fileArray =
                                    resources.getStringArray(filesResId);
                            String [] titleArray =
                                    resources.getStringArray(titlesResId);
                            String [] descArray =
                                    resources.getStringArray(descriptionsResId);
                            String [] typeArray =
                                    resources.getStringArray(trackTypesResId);
                            expander.description = expandThis.description;
                            expander.author = expandThis.author;
                            expander.category = expandThis.category;
                            expander.image = expandThis.image;
                            expander.path = expandThis.folder;
                            // expand takes the four arrays, and build turns the result into the
                            // new Playlist.
                            playlist = expander.expand(
                                    fileArray, titleArray, descArray, typeArray).build();
                        }
                    }
                }
                // This is checked after expand returns because cancel() may be called from the
                // main thread while expand is running.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives expandThis, the playlist as it was before expansion,
                    // not the newly built one.
                    AudioService.onPlaylistExpanded(expandThis);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later EXPAND or SAVE
                        // works on it.
                        loadedPlaylist = playlist;
                        i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        // Saving reuses the FILENAME extra; savePlaylist sets SAVING again, which
                        // keeps onDestroy from cancelling this write.
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds right now; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename  = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still being worked on. The CANCEL intent is still passed to super, which queues
     * it; it then reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.action.CANCEL".equals(
                    intent.getAction())) {
                // Nothing here resets the flag, so it stays true for the rest of this instance's
                // life.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An active load or save is marked cancelled, unless the status is SAVING; then the loader
        // is left alone so the file write can finish.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && ((loader.isLoading()) || (loader.isSaving()))
                ) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && ((expander.isRunning())
                || (expander.isPending()))
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Every action and broadcast string in this class begins with this prefix; the extras use a
     * different prefix that lacks the Radio158705 part.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load is neither cancelled nor failed and passes the age
     * check; otherwise it returns null with the reason in status. With maxAge 86400000, a
     * timestamp 90000000 ms before now gives age 90000000 > maxAge, so the result is STALE and
     * null. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field so a CANCEL or onDestroy can flag it while load is running.
        loader  = new PlaylistLoader();
        if (loader == null) {
            return(playlist);
        }
        try {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!(loader.isCancelled())
                && !(loader.hasFailed())) {
                long age = now - loader.timestamp;
                if ((maxAge > 0)
                        && ((age < 0)
                        || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return(null);
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh loads, not stale or failed ones.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fileNotFoundEx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(playlist);
    }

    /**
     * A new loader that wraps the playlist replaces the field, so a later cancel targets this save
     * rather than any earlier load.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // The SAVE branch already set this, but the expand-then-save path arrives with status
        // EXPANDED and needs SAVING so that onDestroy does not cancel the write.
        setStatus(PlaylistStatus.SAVING);
        loader  = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(i);
        }
        catch (IOException openEx) {
            openEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can ask
     * without holding a service instance. UNKNOWN is returned if nothing has been written; valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            ret = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(ret);
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        // commit writes synchronously, so the stored value is in place before the broadcast that
        // usually follows the status change.
        SharedPreferences prefs = getSharedPreferences(
                "com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by the status extra; filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * This helper and the two below compare the persisted status only, so they report the state of
     * the most recent setStatus call from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio158705_PlaylistManager.getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return(Radio158705_PlaylistManager.getStatus(context)
                == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio158705_PlaylistManager.getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return(loadedPlaylist);
    }

    /**
     * Replacing the static playlist changes the input for any later EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
