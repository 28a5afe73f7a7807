/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and through a PlaylistStatus persisted in private
 * SharedPreferences. Load reads a file through PlaylistLoader and may reject it as stale. Expand
 * builds a new playlist from the current one plus string-array resources named in the intent, and
 * save writes a playlist back through PlaylistLoader. The static currentPlaylist is the shared
 * state: load and expand replace it before their success broadcasts, and expand and save read it.
 * A cancel request is acted on in onStartCommand, so it can reach work already running on the
 * worker thread.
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

public class Radio158697_PlaylistManager
        extends IntentService
{
    /**
     * Prefix shared by the action strings and the broadcast strings; getActionPrefix hands it to
     * other classes.
     */
    private static final String ACTION_PREFIX
            = "com.fenvetor.radioadultcontemporary.Radio158697.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
     * them, and each one has CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys read by onHandleIntent and written into broadcasts; EXTRA_STATUS always carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_PREFIX
            = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";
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
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX
            + "STATUS";

    /**
     * The status is persisted under this file and key, so the static getStatus helpers can read it
     * without a service instance.
     */
    private static final String PREFS_NAME
            = "com.fenvetor.radioadultcontemporary.Radio158697.PlaylistManager";
    private static final String PREFS_KEY_STATUS="STATUS";

    /**
     * Shared by every service instance and by other callers. LOAD and EXPAND replace it before
     * broadcasting, and EXPAND and SAVE read it, so those two depend on an earlier load or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these on the worker thread; status mirrors the persisted value for this instance's
     * broadcasts.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public Radio158697_PlaylistManager()
    {
        super("Radio158697_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Reads the persisted status, not the field, and gives UNKNOWN when none has been stored.
     * setStatus stores the enum name, which valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
            if (prefs.contains(PREFS_KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Each helper does a single getStatus read, so the worker thread can store a new status right
     * after it returns.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; otherwise a running load or save is flagged
        // cancelled. A pending or running expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
                if (playlistLoader.isLoading() || playlistLoader.isSaving())
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Sets the field used by broadcastError and the not-loaded broadcast, then commit writes the
     * name synchronously, so a getStatus call made right after sees it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 turns off the staleness check in
     * loadPlaylist, so the one-day default in onHandleIntent only applies to LOAD intents that
     * lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio158697_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the load finished, was not cancelled and passed the age check.
     * Each null return leaves a status for the caller, except a cancelled load, which keeps
     * LOADING until the caller stores CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist newPlaylist = null;
        // Kept in the field so onStartCommand and onDestroy can flag this loader as cancelled
        // while load runs.
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from the start of the request.
                long loadStartedTimestamp = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A failed load stores ERROR_LOADING. Either way this returns null and the caller
                // then decides between cancelled and not loaded.
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return newPlaylist;

                long lastModified = playlistLoader.timestamp;
                // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before the
                // start, the age is 90000000 and the playlist is STALE. A negative age, meaning a
                // timestamp after the start, is also stale, and a maxAgeMillis of 0 or less skips
                // the check.
                long playlistAge = (loadStartedTimestamp - lastModified);

                if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }

                // AudioService gets the new playlist here, before onHandleIntent makes it current
                // and broadcasts it.
                newPlaylist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
            }
            catch (FileNotFoundException exc)
            {
                // FileNotFoundException is an IOException, so it has to be caught first to get its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Starts from ERROR_SAVING and switches to SAVED only after save returns. An IOException from
     * save therefore falls through to the last block, which stores ERROR_SAVING and sends the
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;

        // A null playlist, which happens when SAVE runs with no current playlist, or a null or
        // empty filename fails at once with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(newStatus);
            broadcastError(filename, null);
            return;
        }

        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field, so a cancel request acts on this saver; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.save(this, filename);
                newStatus = PlaylistStatus.SAVED;
                setStatus(newStatus);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
            }
        }

        if (newStatus == PlaylistStatus.ERROR_SAVING)
        {
            setStatus(newStatus);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // Runs on the main thread as each request arrives, while onHandleIntent handles requests
        // one after another on the worker thread. A cancel therefore takes effect during a running
        // load or expansion instead of waiting its turn, and super still queues the intent for
        // onHandleIntent.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The flag is checked by onHandleIntent after a load and before an expansion;
                // stopSelf then stops the service.
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startID);
    }

    /**
     * Puts the current status field into EXTRA_STATUS, so callers must call setStatus first.
     * Filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its single worker thread, one intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within one instance; other actions do nothing here.
        if (intent != null)
        {
            Playlist loadedPlaylist;
            Playlist expandedPlaylist;
            String loadThisPlaylist;
            String baseClipsPlaylistID;
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                loadThisPlaylist = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename is reported as ERROR_LOADING without trying to load.
                if (loadThisPlaylist == null || "".equals(loadThisPlaylist))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadThisPlaylist, null);
                    return;
                }

                loadedPlaylist = loadPlaylist(loadThisPlaylist, maxAgeMillis);

                // Cancellation wins over the load result, whether it came from the flag, the
                // loader or a leftover expander. A cancelled request always gets an error
                // broadcast with CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadThisPlaylist, null);
                }
                else if (loadedPlaylist == null)
                {
                    // Sent when loadPlaylist returned null without a cancel; EXTRA_STATUS gives
                    // the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, loadThisPlaylist);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is made current before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one.
                    Radio158697_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, loadThisPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                if (ACTION_EXPAND.equals(action))
                {
                    String expandThisPlaylist;

                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion starts from the shared current playlist; without one the request
                    // ends as ERROR_EXPANDING with neither filename nor ID.
                    loadedPlaylist = currentPlaylist;

                    if (loadedPlaylist != null)
                    {
                        baseClipsPlaylistID = loadedPlaylist.id;
                        Resources resources = this.getResources();
                        int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        expandThisPlaylist = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs the flag set and a filename other than the empty string. A
                        // null filename passes this test, and savePlaylist then reports
                        // ERROR_SAVING.
                        boolean saveThePlaylist = (!"".equals(expandThisPlaylist)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, baseClipsPlaylistID);
                            return;
                        }
                        else
                        {
                            if (loadedPlaylist != null && resources != null)
                            {
                                // Kept in the field so a cancel request or onDestroy can stop it
                                // while expand runs.
                                playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                                if (playlistExpander != null)
                                {
                                    String[] filenames = resources.getStringArray(expandedFilesResId);
                                    String[] titles = resources.getStringArray(expandedTitlesResId);
                                    String[] descriptions = resources.getStringArray(expandedDescriptionsResId);
                                    String[] trackTypes = resources.getStringArray(expandedTrackTypesResId);

                                    playlistExpander.description = loadedPlaylist.description;
                                    playlistExpander.author = loadedPlaylist.author;
                                    playlistExpander.category = loadedPlaylist.category;
                                    playlistExpander.image = loadedPlaylist.image;
                                    playlistExpander.path = loadedPlaylist.folder;

                                    expandedPlaylist = playlistExpander.expand(filenames, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }

                        // Checked after expand returns, so a cancel that arrives during expansion
                        // ends as CANCELLED_EXPANDING even if a playlist was built.
                        if (playlistExpander != null && playlistExpander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, baseClipsPlaylistID);
                        }
                        else
                        {
                            if (expandedPlaylist != null)
                            {
                                // The expanded playlist becomes current before the broadcast. The
                                // optional save runs afterwards and replaces EXPANDED with SAVED
                                // or ERROR_SAVING.
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(loadedPlaylist);
                                {
                                    Radio158697_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                    Intent broadcastIntent = new Intent();

                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                            expandedPlaylist.id);

                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }

                                if (saveThePlaylist)
                                    savePlaylist(expandedPlaylist, expandThisPlaylist);
                            }
                            else
                            {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, baseClipsPlaylistID);
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else if (ACTION_SAVE.equals(action))
                {
                    // savePlaylist sets SAVING again and reads the current playlist, which is null
                    // when none has been set, and that gives ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    String saveThisPlaylist = intent.getStringExtra(EXTRA_FILENAME);

                    savePlaylist(Radio158697_PlaylistManager.getCurrentPlaylist(), saveThisPlaylist);
                }
                else if (ACTION_CANCEL.equals(action))
                {
                    // Cancelling is handled in onStartCommand
                }
            }
        }
    }
}
