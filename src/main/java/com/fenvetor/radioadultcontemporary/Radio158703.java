/*
 * Shows a track list in a RecyclerView and drives playback through a bound AudioService, while
 * AudioCacheService and the playlist manager service handle caching and playlist loading. onCreate
 * builds the playlist from resource arrays or asks the manager for it; onStart binds the audio
 * service and registers local broadcast receivers, and onStop undoes both. Manager broadcasts
 * replace the playlist field and push it to the service, while audio service broadcasts update
 * buttons, title, time and blinking. Sound-setting actions pass through a write-settings step,
 * then a storage-permission step, with pendingPermissionCode and pendingPermissionIndex carrying
 * the request between callbacks.
 */
package com.fenvetor.radioadultcontemporary;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's row-click and
 * context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio158703 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Instance fields
    private Playlist playlist;

    /**
     * -1 means not yet set; onCreate replaces it with StationNames.getDefaultId only while it is
     * still -1, and the value is later passed to StationNames.getName to build the fallback share
     * text.
     */
    int accentColor = -1;

    /**
     * Created in onCreate and attached to recyclerView; savePlaybackState reads the first fully
     * visible row from it and refreshPlaylistAdapter scrolls it back to the stored row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Named preference file holding the PLAYLIST_MODE and REPEAT_MODE strings written by
     * setPlaylistMode and setRepeatMode. It differs from getPreferences(MODE_PRIVATE), the
     * activity's own file, which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Records the list scroll row and the playlist's playback state and current index in the
     * activity's own preferences. Nothing is written while layoutManager is still null; onPause
     * and the refresh menu action call it so the list reopens at the same row.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list;
            // storing 0 makes refreshPlaylistAdapter scroll to the top instead of to -1.
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
            {
                firstVisibleIndex = 0;
            }

            // Save playback state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save current scroll position
                    editor.putInt("listIndex", firstVisibleIndex);

                    // Save playlist state
                    if (playlist != null)
                    {
                        // The state is stored by its enum name, so the stored string changes if
                        // the constant is renamed.
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());

                        // The playlist's selected track, which can differ from the row stored
                        // under listIndex: one is the selection, the other the scroll position.
                        int playlistIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playlistIndex);
                    }

                    // commit writes synchronously and returns once the values are stored, so the
                    // state is saved before onPause finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode with a fixed precedence: the displayed playlist's mode, then the
     * bound service's mode, then SEQUENTIAL when neither exists. The playlist manager receiver
     * calls it before replacing the playlist field, so the old playlist's mode carries over to the
     * new one.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Return the current shuffle mode
        Playlist.ShuffleMode result = null;
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves scroll and playback position on every pause, then clears retainingInstance, which
     * onRetainCustomNonConfigurationInstance sets to true.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save our state
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Looked up in onCreate; playTrack, the receivers and the context-menu handlers call
     * getAdapter on it without a null check, so they depend on onCreate having found the view.
     */
    protected RecyclerView recyclerView;

    /**
     * Track index taken from the start intent on a fresh launch; -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
     * consumes it and sets it back to -1, so the request plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and restored in onCreate,
     * and the Stopped and now-playing handlers compare it with the no_track string before blanking
     * the title.
     */
    private String statusText;

    /**
     * True when the track list comes from the playlist manager (load, expand, save) rather than
     * being built straight from the resource arrays; it decides whether onStop saves and onRestart
     * reloads, and it survives recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; when set and no specific
     * track was requested, track 0 starts once the service and playlist both exist, provided the
     * service is stopped or paused on another playlist, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set when the refresh progress view was asked for before the options menu existed;
     * onCreateOptionsMenu sees it and installs the progress view on the new refresh item.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true when the playlist is expandable. Saved
     * in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The six trackInfo strings hold what the track info dialog shows. fillTrackInfo and the tag
     * callback set them, onPrepareDialog reads them, and onSaveInstanceState stores them so an
     * open dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose metadata fetch ended with code -1 or -3;
     * differsFromLastHtml uses it to skip fetching that URI again. volatile makes each write
     * visible to other threads that read the field.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track info dialog, inflated anew each time onCreateDialog builds that
     * dialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved while the info dialog is open and reapplied
     * by onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Fetch task currently collecting track info; cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared once a result is shown.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info was requested from the context menu; it is set before the progress dialog is
     * shown, because onPrepareDialog starts the fetch for this item, and cleared when a result
     * arrives or the request is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the info dialog is meant to be open; the dialog's OK and cancel handlers clear
     * it, and onCreate uses the restored value to skip the cached playlist.
     */
    boolean showingTrackInfo;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Registered in onStart for the two ringtone service actions and tells them apart only by
     * action string.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();

            boolean isOk = "com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(act);
            boolean isError = "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(act);
        }

    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding from the resource arrays, and an expansion
     * error removes the refresh progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See if we are currently playing the current playlist
                boolean isPlayingCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat and shuffle modes are carried over instead of taken from the loaded
                // playlist: repeat always comes out OFF from getRepeatMode, and shuffle comes from
                // the old playlist or the service, since the field has not been replaced yet.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the playlist over through a static getter, not through the
                // intent; null means nothing was loaded and the broadcast changes nothing.
                Playlist loadedPlaylist = Radio158703_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the new playlist's current index to the service's current track and
                    // hands the playlist to the service, so the highlighted row matches what is
                    // playing.
                    syncPlaylistWithService(playlist);

                    // Update our display
                    refreshPlaylistAdapter();

                    // Saving straight after a load writes the playlist back through the manager,
                    // which also makes it the manager's current playlist again.
                    savePlaylist();

                    // See if we need to update the audio service playlist
                    if (isPlayingCurrentPlaylist)
                    {
                        // Installs the new instance on the service again and marks the audio
                        // player type, only when the service was on the old playlist or had none.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_MODE;
                    }

                    refreshPlaybackUi();
                    // A paused service on this playlist blinks the time display, as the Paused
                    // broadcast would.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Ask the playlist manager to expand the playlist
                expandPlaylist();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See if we are currently playing the current playlist
                boolean isPlayingCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio158703_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Unlike the loaded case, the expanded playlist is not saved here;
                    // expandPlaylist already asked the manager to save after expanding.
                    refreshPlaylistAdapter();

                    // See if we need to update the audio service playlist
                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_MODE;
                    }
                }

                // Removes the progress view from the refresh item, ending the spinner
                // expandPlaylist installed; it runs even when no expanded playlist was returned.
                startRefreshAnimation();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing much to do here
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name PlaylistStatus does not define.
                String statusStr = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        // Only a failed expansion needs UI work: the progress view put up by
                        // expandPlaylist must be removed, or it would stay until onStop.
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            // Nothing to do
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is playing, off the UI thread. It reads everything through its activity field, which
     * must be set before execute, and returns a Boolean telling onPostExecute whether the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio158703 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true when any row's cache state changed and the list must be redrawn.
            boolean result = false;
            Playlist currentPlaylist = activity.playlist;
            // Both the playlist and a bound cache service are needed; without them the task
            // returns false and nothing is redrawn.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Settings are read once per run, so a change during the run applies only from the
                // next run.
                boolean allowPlayingCachedItems = CacheSettings.isCacheEnabled();

                boolean allowNewDownloads = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service the loop also syncs the playing item's state; without
                // one, only the cached flags and DOWNLOADED states are reconciled.
                if (activity.audioService != null)
                {
                    // See if we are currently playing the current playlist
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get currently playing track, if any
                    AudioItem currentAudioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
                    {
                        // Checked before every item, so the cancel(true) from onStop ends the loop
                        // at the next item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);

                            // Items without a cache record are skipped; the task only fixes
                            // records that already exist.
                            if (activity.audioCacheService.isItemStored(uri))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                boolean needsUpdate = false;

                                // Make sure cache flag matches actual cached file state
                                if (ci.cached)
                                {
                                    // Flag is set.  See if file is actually in cache
                                    if (!(allowPlayingCachedItems && activity.isCachedFile(ci.fileName)))
                                    {
                                        // Clear cached state
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else
                                {
                                    // An unflagged DOWNLOADED item either gets its flag back, when
                                    // its file is present and caching is on, or drops to NONE;
                                    // both change the row, so needsUpdate is set.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Flag not set.  See if file is now in cache
                                        if (allowPlayingCachedItems && activity.isCachedFile(ci.fileName))
                                        {
                                            // Set cached flag
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            // Clear item state
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }

                                // Get current item state
                                CacheItem.CacheState currentCacheItemState = ci.state;

                                // QUEUED items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream; downloadIfAbsent
                                // is given the item's URI.
                                if (allowNewDownloads && currentCacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if (currentCacheItemState == CacheItem.CacheState.PLAYING ||
                                        currentCacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left in PLAYING or STREAMING for an item the
                                    // service is not playing is reset to STOPPED so its row stops
                                    // showing playback.
                                    if (!isPlayingCurrentPlaylist || !isCurrentAudioItem)
                                    {
                                        // Item is not playing.  Resync.
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }

                                if (needsUpdate)
                                {
                                    // Item needs UI updated
                                    result = true;
                                }
                            }

                            // Make sure current item's state in cache is in sync
                            if (isPlayingCurrentPlaylist && isCurrentAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // Item is currently paused
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Just update all items.  We don't know what is playing.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isItemStored(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getItem(uri);

                            // Make sure cache flag matches actual cached file state
                            if (ci.cached)
                            {
                                // Flag is set.  See if file is actually in cache
                                if (!(allowPlayingCachedItems && activity.isCachedFile(ci.fileName)))
                                {
                                    // Clear cached state
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                            else
                            {
                                if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Flag not set.  See if file is now in cache
                                    if (allowPlayingCachedItems && activity.isCachedFile(ci.fileName))
                                    {
                                        // Set cached flag
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Clear item state
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                // There is no cache service
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The boxed Boolean is what onPostExecute casts back.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refresh = (Boolean)result;
            // Unboxing refresh gives the change flag; a cancelled run or an unchanged cache leaves
            // the list alone, and a missing recyclerView or adapter also skips the redraw.
            if (!isCancelled() && refresh && activity.recyclerView != null)
            {
                // Refresh the display
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for it; a null or empty name gives false without asking the
     * service.
     */
    private boolean isCachedFile(String file)
    {
        boolean result = false;
        if (audioCacheService != null)
        {
            if (file != null && file.length() > 0)
            {
                File f = new File(audioCacheService.getCachedPath(file));
                result = f.exists();
            }
        }
        return result;
    }

    /**
     * True when the URI is non-null and differs from the last one whose metadata fetch failed.
     * Example: after a fetch for one URI fails with -3, the same URI returns false and the dialog
     * shows local info only, while any other URI returns true.
     */
    private boolean differsFromLastHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; most callers check it for null, because
     * it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true after the connection arrives; serviceBinding is true from bindService
     * until onStop. onStart checks both before binding, and playTrack checks serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bind to the service
            ServiceBinder sb = (ServiceBinder) service;
            // The service is taken from the binder's serviceRef; the null checks that follow cover
            // a null result.
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // Updating the controls first makes the buttons, title and time match the service
            // state before any auto-play starts.
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // Playlist handover on connect: a service with no playlist or an empty one gets ours,
            // without auto-start; a service already on the same playlist keeps its own instance,
            // which the activity and adapter then share; a service on another playlist is left
            // untouched.
            if (playlist != null && audioService != null)
            {
                // Get currently loaded playlist (if any)
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // There's no loaded playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_MODE;

                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Match!  Update service
                    playlist = servicePlaylist;
                    audioService.playerType = AUDIO_MODE;
                    audioService.setAutoStart(false);

                    // Update our display
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play is handled once the service connects, and plays only when
                // the service is stopped or paused on another playlist. A track requested in the
                // start intent takes precedence over playing track 0.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both auto-play requests are cleared whether or not playback started. Example:
                // autoPlayTrack 3 while the service is paused on this same playlist gives
                // canAutoPlay false, so nothing plays, and the request is dropped.
                if (autoPlayTrack >= 0)
                {
                    // Auto-play requested
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Set when the cache service connection arrives; CacheSyncTask, isCachedFile and the cache
     * context-menu actions use it, and several actions fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;

    private CacheLoader cacheLoader;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bind to the service
            ServiceBinder sb = (ServiceBinder) service;
            // serviceRef supplies the service instance, which is used right away to set the cache
            // file and load it.
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.loadIfNotCached(CACHE_URI);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Feature switches for the context menu: onCreateItemContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true the item is forced to show
     * in the action bar.
     */
    private boolean shareMenuShown = true;

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having telephony. A device reporting PHONE_TYPE_NONE gets no
     * ringtone entry and setRingtone refuses TYPE_RINGTONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The view is looked up once and cached; when the layout has no time view the call does
     * nothing.
     */
    private void setCurrentTime(String elapsedTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(elapsedTime);
        }
    }

    /**
     * Puts the seek bar back to 0 and the time to 0:00, looking up the seek bar first if onStop
     * dropped it.
     */
    private void resetProgressDisplay()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Cached control views; onStop sets trackTitleView and seekBar back to null so they are looked
     * up again, and playTrack clears trackTitleView to force a title refresh.
     */
    private TextView trackTitleView;

    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * playlist by isSamePlaylist; the receivers use it to ignore broadcasts about other playlists.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            result = true;
        }

        return result;
    }

    /**
     * Syncs the controls with the service, but only while the service plays this playlist;
     * otherwise the controls keep their current state.
     */
    private void refreshPlaybackUi()
    {
        // Set play/pause/stop state to match playback
        if (audioService != null && isPlayingPlaylist())
        {
            // Set current track title
            if (audioService.hasCurrentTrack())
            {
                // The title is pulled from the service only while trackTitleView is still null,
                // that is on the first refresh after creation, onStop or playTrack; setTrackTitle
                // then caches the view, and later titles arrive through broadcasts.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTrackPosition = audioService.getPosition();
                // -1 means the service has no position, shown as 0:00.
                String timeString = currentTrackPosition != -1 ?
                        TimeFormatter.format(currentTrackPosition) : "0:00";
                setCurrentTime(timeString);

                // Start progress runner to update current position
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Starts the one-second updater, which keeps reposting itself while playback
                    // lasts.
                    currentTimeView.postDelayed(progressUpdater, ONE_SECOND);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the pause button only when playback is on and the service is on this playlist, and the
     * play button otherwise. Example: with the service playing another playlist, isPlaying true
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean audioPlaybackRequested = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (audioPlaybackRequested)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (audioPlaybackRequested)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text survives recreation and is
     * restored in onCreate.
     */
    private void setTrackTitle(String title)
    {
        // Save instance state
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private static boolean firstRun = true;
    /**
     * The same listener handles both buttons and tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Updates the seek bar and current time while audio is playing
    private Runnable progressUpdater = new Runnable()
    {
        // With a seek bar it updates both bar and time and returns; without one it updates only
        // the time. Either way it reposts itself one second later while the service is playing.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Update seek bar and time
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // No repost once playback stops, so the loop ends by itself;
                        // refreshPlaybackUi starts it again.
                        seekBar.postDelayed(progressUpdater, ONE_SECOND);
                    }
                    return;
                }

                // Update time
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, ONE_SECOND);
                }
            }
        }
    };

    // Player type
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Colors the play, pause and stop icons and the title and time text. -1 asks the theme's
     * toolbar_theme attribute for the text color; any other value is used as is. Icon color starts
     * equal to the text color and is adjusted when the attribute resolves.
     */
    private void applyToolbarTheme(int toolbarHiliteColor)
    {
        // Set text color
        if (toolbarHiliteColor == -1)
        {
            // Ask the theme which color is appropriate
            int savedTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // 0 means the attribute did not resolve, so textColor keeps its previous value.
            if (savedTheme != 0)
            {
                Context toolbarColor = ThemeUtils.getStyle(this, savedTheme);
                textColor = ThemeUtils.getThemeColor(toolbarColor);
            }
        }
        else
        {
            // An explicit hilite color was passed in.
            textColor = toolbarHiliteColor;
        }

        // By default, make toolbar icons be the same color as the text
        toolbarIconColor = textColor;

        // Get toolbar color, if any
        int savedTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (savedTheme != 0)
        {
            Context toolbarColor = ThemeUtils.getStyle(this, savedTheme);
            toolbarIconColor = ThemeUtils.adjustColor(toolbarColor, textColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        v = (ImageView)findViewById(R.id.stop);
        if (v != null)
        {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Settings.System.canWrite exists from Android M on; below that the method returns true
     * without asking.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the request first so the rationale dialog and onRequestPermissionsResult know which
     * row and sound type to set. With storage permission already granted it sets the sound at once
     * and clears the record. The permission code doubles as the request code.
     */
    private void ensureStoragePermission(final int permission, final int index)
    {
        // Need to request permission to write to external storage
        pendingPermissionCode = permission;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK asks again with pendingPermissionCode as request code; the
            // negative button or a cancel forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to write to external storage, then we'll try again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        // Listen for action
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Radio158703.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Forget pending permission request
                                        pendingPermissionCode = PERMISSION_NONE;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        // Listen for cancel
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = PERMISSION_NONE;
                                pendingPermissionIndex = -1;
                            }
                        });
            }
            else
            {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
        }
        else
        {
            // Have permission; go ahead and proceed with pending task
            switch (permission)
            {
                // The three permission codes map to RingtoneManager types; an unknown code sets
                // nothing but still clears the pending record below.
                case PERMISSION_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Unknown permission code
                    break;
            }
            pendingPermissionCode = PERMISSION_NONE;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Maps the request code back to a sound type and uses the stored row. An empty grantResults
     * array, as when the request is interrupted, or a denial sets nothing. The pending record is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = PERMISSION_NONE;
        pendingPermissionIndex = -1;
    }

    /**
     * Request carried across dialogs and system callbacks: PERMISSION_NONE and -1 mean none; every
     * path that sets or clears one sets or clears the other.
     */
    private int pendingPermissionCode = PERMISSION_NONE;
    private int pendingPermissionIndex = -1;

    /**
     * First step of the sound-setting flow when write-settings is not granted: explains why, then
     * opens the system write-settings page for this package; onActivityResult continues.
     */
    private void requestWriteSettings(final int permission, final int index)
    {
        pendingPermissionCode = permission;
        pendingPermissionIndex = index;

        // Ask user why we need this privilege, then open system settings if approved
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Allow write settings permission for this app
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                // The return from the settings page arrives in onActivityResult
                                // under REQ_WRITE_SETTINGS.
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget pending permission request
                                pendingPermissionCode = PERMISSION_NONE;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                // Listen for cancel
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = PERMISSION_NONE;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * The grant is read from canWriteSettings, not from resultCode. Example: ringtone chosen on
     * row 4 gives requestWriteSettings(1, 4); after the grant, ensureStoragePermission(1, 4) runs
     * and ends in setRingtone(4, TYPE_RINGTONE).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQ_WRITE_SETTINGS:
                // Return from settings panel
                if (canWriteSettings())
                {
                    // Continues only when a request is still pending, so returning from settings
                    // without one does nothing.
                    if (pendingPermissionCode != PERMISSION_NONE && pendingPermissionIndex != -1)
                    {
                        // We were waiting for settings permission in context menu. Restart the process
                        // of asking for permission to write to external storage.
                        ensureStoragePermission(pendingPermissionCode, pendingPermissionIndex);
                    }
                }
                else
                {
                    // User did not authorize access
                    pendingPermissionCode = PERMISSION_NONE;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                // Unknown request code
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared helper used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Puts the progress layout on the refresh item as its action view; when the menu has not been
     * created yet, progressWhenReady defers it to onCreateOptionsMenu. expandPlaylist and onCreate
     * call it when an expansion starts.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the action view so the refresh item shows normally, and clears the deferred flag so
     * a later menu creation does not put the progress view back.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Set in onCreateOptionsMenu while needRefreshAction is true, else null.
     */
    private MenuItem refreshMenuItem;

    private boolean blinkVisible = false;

    /**
     * Created with the looper of the thread that builds the activity, so runnables posted to it
     * from fetch callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick applies the current value and then flips it, so the time view alternates
        // between visible and invisible.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking only when the time view is known, and leaves it visible after stopping.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always OFF: playlists loaded or expanded by the manager start with repeat off, whatever
     * REPEAT_MODE was last stored.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Writes the mode to the displayed playlist and the service's playlist, which can be the same
     * instance, stores it under PLAYLIST_MODE, and toasts the prompt; a null or empty prompt, as
     * from the options menu, shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String prompt)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the current mode in the activity's preference store
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)
        {
            showToast(prompt);
        }
    }

    /**
     * Unlike setPlaylistMode, the service gets the mode through setRepeatMode rather than by
     * writing its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
    {
        // Update service
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Update playlist
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save the current mode in the activity's preference store
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)
        {
            showToast(prompt);
        }
    }

    /**
     * Reuses one Toast so quick repeated toggles replace the text rather than queue several
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Radio158703.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Negative positions, such as NO_POSITION from the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        // Select the item
        playTrack(position);

        // Record event
        String eventName = getAnalyticsEventName();
        String activityType = getActivityTitleForAnalytics();
    }

    /**
     * Only valid rows get entries. Every entry's item id is the row position and its group id the
     * action, which onContextItemSelected decodes. The track info entry needs a non-null item; the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
            {
                if (hasTelephony())
                {
                    menu.add(RINGTONE_CONTEXT, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed)
            {
                menu.add(NOTIFICATION_SOUND_CONTEXT, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(ALARM_SOUND_CONTEXT, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(SHARE_CONTEXT, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Selects the row in the playlist, then, when the adapter holds an item there and a service is
     * bound, hands the playlist to the service and starts it with the play action and TRACK_INDEX.
     * startService keeps the service running apart from the binding.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must exist here; the item comes from the adapter rather than the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_MODE;
                audioService.setAutoStart(false);

                // The intent names the bound service's own play action and class, so startService
                // delivers it to that service.
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                service.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
                ComponentName result = startService(service);

                // Clearing the cached title view makes the next refreshPlaybackUi fetch the title
                // from the service.
                trackTitleView = null;

                // Set up service connection
                if (!serviceBound)
                {
                    // When not bound, the connection callback refreshes the controls; when bound,
                    // they refresh now.
                    serviceBinding = true;
                    bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Item ids carry the row position and group ids the action. Known groups end by returning true
     * even when their checks do nothing; unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case TRACK_INFO_CONTEXT:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            // showDialog leads to onPrepareDialog, which starts the fetch for
                            // pendingTrackItem, so the item must be set before this call.
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case SHARE_CONTEXT:
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String msg = buildNowPlayingText(audioItem);

                                // An empty result, for example an item with neither title nor URI,
                                // falls back to the station name text.
                                if (msg.length() == 0)
                                {
                                    // Last-ditch effort for now playing message
                                    msg = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // No playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case RINGTONE_CONTEXT:
                    // Two steps: write-settings permission first, through the system page, then
                    // storage permission, then setRingtone. The notification and alarm entries
                    // follow the same pattern.
                    if (ringtoneAllowed)
                    {
                        // Make sure we have permission to change settings
                        if (!canWriteSettings())
                        {
                            requestWriteSettings(PERMISSION_RINGTONE, itemId);
                        }
                        else
                        {
                            // See if we have permission to write to external storage
                            ensureStoragePermission(PERMISSION_RINGTONE, itemId);
                        }
                        return true;
                    }
                    break;
                case NOTIFICATION_SOUND_CONTEXT:
                    if (notificationAllowed)
                    {
                        // Make sure we have permission to change settings
                        if (!canWriteSettings())
                        {
                            requestWriteSettings(PERMISSION_NOTIFICATION_SOUND, itemId);
                        }
                        else
                        {
                            // See if we have permission to write to external storage
                            ensureStoragePermission(PERMISSION_NOTIFICATION_SOUND, itemId);
                        }
                        return true;
                    }
                    break;
                case ALARM_SOUND_CONTEXT:
                    if (alarmAllowed)
                    {
                        // Make sure we have permission to change settings
                        if (!canWriteSettings())
                        {
                            requestWriteSettings(PERMISSION_ALARM_SOUND, itemId);
                        }
                        else
                        {
                            // See if we have permission to write to external storage
                            ensureStoragePermission(PERMISSION_ALARM_SOUND, itemId);
                        }
                        return true;
                    }
                    break;
                case START_TRACK_CONTEXT:
                case PLAY_TRACK_AT_CONTEXT:
                    // Both play entries start the chosen row through playTrack.
                    playTrack(itemId);

                    // Record event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the chosen row is the service's current track of
                // this playlist; otherwise they fall through to the final return true.
                case PAUSE_TRACK_CONTEXT:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            // User is trying to pause the current track
                            audioService.playerType = AUDIO_MODE;
                            audioService.setAutoStart(false);

                            Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(service);
                            return true;
                        }
                    }
                    break;
                case STOP_TRACK_CONTEXT:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            // User is trying to stop the current track
                            audioService.playerType = AUDIO_MODE;
                            audioService.setAutoStart(false);

                            Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(service);
                            return true;
                        }
                    }
                    break;
                // Downloads a track and plays it when done: a play PendingIntent for the audio
                // service, carrying track index, player type, playlist id, title and a second
                // PendingIntent that loads the playlist first, is handed to the cache service as
                // the autoplay action.
                case PLAY_DOWNLOADED_TRACK_CONTEXT:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Set request code to ensure that the intent
                            // is unique
                            int serviceRequestCode = NotificationIds.next();

                            Playlist currentPlaylist = playlist;
                            String playlistTitle = audioItem.title;

                            // The action is written out here rather than taken from audioService,
                            // so this path works without a bound audio service.
                            Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", AUDIO_MODE);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158703_PlaylistManager.getActionPrefix());

                            if (playlistTitle != null && !playlistTitle.isEmpty())
                            {
                                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", playlistTitle);
                            }

                            // Create pending intent to load playlist before playing current track
                            Intent loadPlaylist = Radio158703_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The load intent gets its own request code for the same reason.
                            PendingIntent pendingLoadPlaylist = PendingIntent.getService(this, NotificationIds.next(), loadPlaylist, 0);

                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);

                            // Build pending intent
                            PendingIntent pendingIntent = PendingIntent.getService(this, serviceRequestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // download with autoplay is sent as a DOWNLOAD intent, which
                                // starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent download = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                    download.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", pendingIntent);
                                    ComponentName name = startService(download);
                                }

                                // Record event
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Needs a bound audio service. Resets the item's stored progress to 0; for the
                // service's current track of this playlist the service position is reset too.
                // Without a bound cache service only the current track is handled, and the list
                // redraws after either case.
                case REMOVE_FROM_CACHE_CONTEXT:
                    if (audioService != null && playlist != null)
                    {
                        boolean removed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            // Stop the current track before removing it
                            audioService.playerType = AUDIO_MODE;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            removed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            removed = true;
                        }

                        if (removed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Queues a download only for downloadable items that are not live streams,
                // directly or through a DOWNLOAD intent with autoplay off.
                case CACHE_ITEM_CONTEXT:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadIfAbsent(audioItem.uri);
                                    return true;
                                }
                                else
                                {
                                    Intent download = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                                    ComponentName name = startService(download);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case PAUSE_DOWNLOADING_TRACK_CONTEXT:
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case UNCACHE_ITEM_CONTEXT:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            else
                            {
                                Intent delete = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                                ComponentName name = startService(delete);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service is on
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Make sure we are currently playing this playlist
            if (!isPlayingPlaylist())
            {
                // We are playing another playlist.  Ignore the broadcast.
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                int mode = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name and is turned back into PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button and resets progress before audio starts, so
                    // the controls react at once.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Stopped resets the controls and blanks the title, unless the title already
                    // shows the no_track text.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Remove track title unless it already shows the 'no track' text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Paused blinks the time, which stopBlink ends on the next Preparing, Playing
                    // or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        // Unknown state
                        break;
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update seek bar position
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    // Update time
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title is not no_track. Example: a title arriving after stop leaves the
                // title empty rather than showing it.
                String nowPlayingText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // Clear the text if the service is stopped
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }

    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reads the player type, binds the audio service with a START intent once, registers three
     * receivers with the local broadcast manager, then syncs the controls. onStop undoes the
     * binding and registrations.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Make sure audio service is running and bind a connection to it
        if (!serviceBound && !serviceBinding)
        {
            // Marked before bindService so a later onStart does not bind again while connecting.
            serviceBinding = true;

            Intent play = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
            play.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", AUDIO_MODE);
            // BIND_AUTO_CREATE creates the service when it is not running.
            bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Set up playback UI
        refreshPlaybackUi();
    }

    /**
     * Obtained in onCreate; onStart and onStop rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds the
     * service, unregisters receivers, stops blinking, drops cached views and removes the refresh
     * progress view.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Skips saving while a save or expand is running, so two manager jobs do not overlap.
            if (!Radio158703_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release audio service, also a bind that is still connecting
        if (serviceBound || serviceBinding)
        {
            // Both flags are reset so the next onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Release any service broadcast listener
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropped so the views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        startRefreshAnimation();
    }

    /**
     * Only for manager-backed playlists: refreshes ads, then re-expands when the manager reports
     * EXPANDED or reloads with a one-day limit when it reports SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio158703_PlaylistManager.getStatus(Radio158703.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    /**
     * Lets the service follow a replaced playlist. When the service's playlist differs in content
     * but is the same playlist, the service's current track is found in the new one and made
     * current, and the playback state is copied; the new playlist is then given to the service. A
     * service on a different playlist is left untouched.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // If service playlist is handling this playlist, we need to update it as well
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers assign the playlist field before calling, so this compares the service's
                // playlist with the new one.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // User has selected a new playlist for playback.  Bail.
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the new playlist is searched by item, then by URI. Example:
                    // index 5 in the old order and the track now at 2, so index 2 becomes current.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem maybeCurrentItem = audioService.getCurrentItem();
                        if (maybeCurrentItem != null)
                        {
                            serviceTrackIndex = newPlaylist.indexOf(maybeCurrentItem);
                            if (serviceTrackIndex == -1)
                            {
                                serviceTrackIndex = newPlaylist.indexOfUri(maybeCurrentItem.uri);
                            }
                        }
                        else
                        {
                            serviceTrackIndex = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new playlist's current index alone.
                    if (newPlaylist.isValidIndex(serviceTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // Copied whenever the service has a playlist, even when the two were equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_MODE;
        }
    }

    /**
     * Puts a playlist built from path, source, modes and id, without resource arrays, into the
     * manager as its current one, then asks the manager to expand from the four resource arrays
     * and save to PLAYLIST_FILENAME. The refresh progress view shows until EXPANDED, an expansion
     * error or onStop.
     */
    private void expandPlaylist()
    {
        // Call service
        Intent expand = new Intent("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158703_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158703/radio_playlist_557379_504518_158703";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity class name, matching the playlist onCreate builds from resources.
        expander.id = getClass().getName();
        Playlist fromArrays = expander.build();
        Radio158703_PlaylistManager.setCurrentPlaylist(fromArrays);

        expand.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158703_track_files);
        expand.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158703_track_titles);
        expand.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158703_track_descriptions);
        expand.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158703_track_types);
        expand.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded playlist itself, so the receiver's EXPANDED branch does
        // not save again.
        expand.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        ComponentName name = startService(expand);

        stopRefreshAnimation();
    }

    /**
     * The playlist is placed in the manager's static slot before startService, because the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.action.SAVE", null, this, Radio158703_PlaylistManager.class);
        save.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio158703_PlaylistManager.setCurrentPlaylist(playlist);
        ComponentName name = startService(save);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for TYPE_RINGTONE. Each failure shows a toast; otherwise SetRingtoneService
     * gets the item, folder and type, and its result arrives as a broadcast.
     */
    private void setRingtone(int index, int type)
    {
        // See if we have external storage
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExternalStorage)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Can't use live streams as ringtones
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Don't allow setting ringtone on WiFi Only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtone = new Intent(this, SetRingtoneService.class);

                        ringtone.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtone.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtone.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                        ComponentName name = startService(ringtone);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = ringtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException. Callers in the activity pass only these three.
     */
    private String ringtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeName = getString(resId);
        return typeName;
    }

    /**
     * The manager loads PLAYLIST_FILENAME subject to maxAgeMillis; onCreate passes 0 while track
     * info is shown and ONE_DAY otherwise, and onRestart passes ONE_DAY.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Call service
        Intent load = new Intent("com.fenvetor.radioadultcontemporary.Radio158703.PlaylistManager.action.LOAD", null, this, Radio158703_PlaylistManager.class);
        load.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        ComponentName name = startService(load);
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
     * the stored row, and then starts any pending auto-play once both playlist and service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as context, row-click listener and context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158703));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Set top of list based on saved preference
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // No stored row gives 0, the top.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // If we received a request to start a specific track, do so now.
        if (playlist == null || audioService == null)
        {
            // Nothing to do.
            return;
        }

        if (autoPlayTrack >= 0)
        {
            boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Same rule as the connection callback: auto-play only over a stopped service or one
            // paused on another playlist.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingCurrentPlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else
        {
            if (!autoPlayPending)
            {
                // Nothing more to do.
                return;
            }

            boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
            {
                playTrack(0);
            }
        }
        // Cleared after either branch, so a request for a specific track also cancels the pending
        // track-0 play.
        autoPlayPending = false;
    }

    /**
     * Stores the track info request and dialog text, the scroll offset while the info dialog is
     * open, the refresh menu flags, expandability and the title text; onCreate reads the same keys
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            // Stored only while a request is running; onCreate treats its presence as a request
            // still in progress.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null)
                {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * -1 means no explicit color, leaving the controls' background as is; the theme value is
     * passed to applyToolbarTheme either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTheme)
    {
        // See if we got an explicit non-transparent color.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTheme);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio158703_activity_title);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up views, restores state, decides auto-play and gets the playlist: built from resources
     * at once when not expandable, or requested from the manager, whose result arrives through the
     * receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158703_activity_title);

        // Inflate our radio controls over template
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);

            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null)
            {
                // Hidden when inflation returns nothing.
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Allows for performance optimizations

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean showTrackInfo = false;
        // Restores the dialog, title and menu state saved by onSaveInstanceState; a restored
        // pendingTrackItem marks an unfinished info request.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore any current track info request
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                // Forces the playlist load below to skip the cached copy, as an open info dialog
                // does.
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null)
        {
            // Get auto-play track, if any, on a fresh launch only
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Figure out whether we should auto-play the playlist
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from it and any other is built here; when it is busy, its broadcast delivers
        // the playlist.
        if (!Radio158703_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158703_track_types, R.array.Radio158703_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Don't use a cached playlist while track info is displayed
                long maxAge = showingTrackInfo || showTrackInfo ? 0l : ONE_DAY;
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158703/radio_playlist_557379_504518_158703";
                // fromResources returns the expander to use, which is assigned back before the
                // remaining settings are applied.
                expander = expander.fromResources(this, R.array.Radio158703_track_files, R.array.Radio158703_track_titles, R.array.Radio158703_track_descriptions, R.array.Radio158703_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // This is first launch of the activity
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158703_track_types, R.array.Radio158703_track_files);

                // Refresh action is needed
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the progress view again.
            if (Radio158703_PlaylistManager.isExpanding(this))
            {
                stopRefreshAnimation();
            }

        }

        // Volume keys act on the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout podcastListAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, podcastListAdLayout);

        // Get the display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Use the R.attr.toolbar_theme setting for the control colors
        applyToolbarTheme(-1);
    }

    /**
     * Routes the transport controls. Play hands the playlist to the service and starts its current
     * index, or 0 with no playlist; pause and stop need a bound service. Previous and next go
     * through the service when it is on this playlist, else move only the local selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play current track
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_MODE;

                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    service.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", AUDIO_MODE);
                    ComponentName result = startService(service);

                    // Record event
                    String eventName = getAnalyticsEventName();
                    String activityType = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null)
                {
                    // Just navigate the displayed list
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio158703.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null)
                {
                    // Just navigate the displayed list
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio158703.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Save this mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Taken from the displayed playlist, not the service; with no playlist it counts
                // as OFF, and setRepeatMode still updates the service and the stored preference.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // The repeat button cycles ONE_TRACK to ALL_TRACKS to OFF and back to ONE_TRACK,
                // based on the current playlist's repeat mode.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        // Move on to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Move on to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        // Move on to repeat single
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar when shareMenuShown is true and removed otherwise; the
     * refresh item is kept only when needRefreshAction is true, and a progress view deferred by
     * progressWhenReady is installed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                stopRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            // Without a refresh action the field is null, so the refresh helpers only toggle
            // progressWhenReady.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle items set the mode and still go to the base class; repeat items need a playlist;
     * refresh saves position and expands; share builds a text; other ids go to the base class,
     * whose answer is returned when true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle item selection
        boolean handled = true;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled false passes the item on to the base class as well.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Save current list position before reloading the playlist
                savePlaybackState();
                expandPlaylist();

                // Record event
                String eventName = getAnalyticsEventName();
                String activityType = getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String desc = "";
                // Share text priority: the service's now-playing text, unless it is no_track, with
                // a remote item's URI appended; else the displayed playlist's current item; else
                // the station name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            String url = audioItem.uri;
                            if (desc.length() > 0)
                            {
                                desc += " ";
                            }
                            desc += url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Get current track title
                    AudioItem item = playlist.getCurrentItem();
                    desc = buildNowPlayingText(item);
                }
                // Empty text, from a service track with no usable text or a null current item,
                // falls back to the station name.
                if (desc.length() == 0)
                {
                    // Last-ditch effort for now playing message
                    desc = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(menuItem))
            {
                return true;
            }
        }

        return handled;
    }

    /**
     * Formats the title with artist, album and year in parentheses and, for remote items, the URI,
     * then wraps it with listening_to. Example: title Song, artist A, no album, year 1999 gives
     * "Song (A, 1999)". An item without title gives only its URI; a null item gives "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            boolean hasTitle = item.title != null && item.title.length() > 0;
            if (hasTitle)
            {
                nowPlayingText = item.title;

                String genre = item.artist;
                String albumName = item.album;
                String albumYear = item.year;

                boolean hasAlbumInfo = (genre != null && genre.length() > 0) ||
                        (albumName != null && albumName.length() > 0) ||
                        (albumYear != null && albumYear.length() > 0);
                if (hasAlbumInfo)
                {
                    nowPlayingText += " (";
                    // With an artist, album and year follow after commas; without one, the album
                    // leads and the year follows, or the year stands alone.
                    if (genre != null && genre.length() > 0)
                    {
                        nowPlayingText += genre;

                        if (albumName != null && albumName.length() > 0)
                        {
                            nowPlayingText += ", " + albumName;
                        }

                        if (albumYear != null && albumYear.length() > 0)
                        {
                            nowPlayingText += ", " + albumYear;
                        }
                    }
                    else
                    {
                        if (albumName != null && albumName.length() > 0)
                        {
                            nowPlayingText += albumName;

                            if (albumYear != null && albumYear.length() > 0)
                            {
                                nowPlayingText += ", " + albumYear;
                            }
                        }
                        else
                        {
                            if (albumYear != null && albumYear.length() > 0)
                            {
                                nowPlayingText += albumYear;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }

                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    String url = item.uri;
                    nowPlayingText += url;
                }
            }
            else
            {
                // No track title.  Do we at least have a file name or url?
                if (item.uri != null && item.uri.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Empty text, as for a null item, is returned unwrapped so callers can fall back.
        if (nowPlayingText.length() > 0)
        {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }

        return nowPlayingText;
    }

    /**
     * Clears the task and request at once, then on the UI thread swaps the progress dialog for the
     * info dialog with fresh text and the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        currentTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    // Copies the track and server details into the fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcastText;
        // info is compared by reference with TrackInfo2.empty(); null or that value gives the item
        // title only and an empty server section.
        if (info != null && info != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Station and song title Song give Station, two line breaks, Song;
            // an empty song title gives Station alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // online of 0 selects the offline text; the other lines format listener counts and
            // bitrate.
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Cleared here; for file tracks the tag callback fills them afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Managed dialogs: the progress dialog cancels a running fetch when cancelled; the info dialog
     * inflates a new trackInfoView each time it is created and clears showingTrackInfo when
     * dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancel acts only while a task runs; after completion the dialog
                                // has already been removed.
                                if (currentTask != null)
                                {
                                    // Cancel current task, if any
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingTrackItem = null;

                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                return progress;
            case DLG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                               @Override
                               public void onClick(DialogInterface dialog, int which)
                               {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    // Code to prepare a dialog before it is shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For the info dialog each section (artist, album, year, server,
        // description) shows heading, divider and text only when its text is non-empty; for the
        // progress dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DLG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null)
                    {
                        // A missing title shows track_has_no_title.
                        v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (v != null)
                        {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (v != null)
                        {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (v != null)
                        {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (v != null)
                        {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (v != null)
                        {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);

                            ScrollView svv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (svv != null)
                            {
                                final ScrollView sv = svv;
                                // Posted so the scroll applies after the view is laid out; only
                                // the description section restores the scroll.
                                sv.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                sv.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_GETTING_TRACK_INFO:
            {
                // Three paths: live streams use MetadataFetchTask unless the URI last failed;
                // assets use AssetInfoTask on the asset's file descriptor; others use
                // UrlMetadataTask. A null item means no request is pending, and the dialog is
                // removed.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Example: an earlier fetch of this URI failed with -1, so lastBadHtml
                        // equals it and the dialog shows local info without fetching.
                        if (differsFromLastHtml(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;

                            // Get track info for the live stream
                            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                            {
                                public void onResult(TrackInfo2 info)
                                {
                                    // Shows the fetched server details; showTrackInfo posts the
                                    // dialog change to the UI thread.
                                    showTrackInfo(audioItem, info);
                                }

                                public void onError(String url, int code)
                                {
                                    // Only a bad response (-1) or bad format (-3) is not fetched
                                    // again; a network failure (-2) is worth another try.
                                    if (code == -1 || code == -3)
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            // Show the locally known information
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;

                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            // Fills the dialog from local item data plus the file's tags; null
                            // tags leave artist, album and year empty.
                            public void onTrackInfo(TrackInfo tags)
                            {
                                currentTask = null;
                                pendingTrackItem = null;
                                removeDialog(DLG_GETTING_TRACK_INFO);
                                fillTrackInfo(audioItem, TrackInfo2.empty());
                                trackInfoArtist = (tags != null) ? tags.artist : "";
                                trackInfoAlbum = (tags != null) ? tags.album : "";
                                trackInfoYear = (tags != null) ? tags.year : "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DLG_SHOW_TRACK_INFO);
                            }

                            public void trackInfoGetCanceled()
                            {
                            }
                        };

                        if (audioItem.isAsset())
                        {
                            // Read track info from the file in the app's assets
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try
                            {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder music and file a.mp3 give music/a.mp3; a null or
                                // empty folder gives the file name alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch then shows local info only.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    // Posted so the dialog swap runs after this onPrepareDialog
                                    // call returns.
                                    uiHandler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else
                        {
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            currentTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // The operation was canceled
                    if (uiHandler != null)
                    {
                        // Posted for the same reason; the progress dialog is removed after
                        // preparation finishes.
                        uiHandler.post(() -> removeDialog(DLG_GETTING_TRACK_INFO));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Flags a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info task and drops the request and the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called by the base class to supply the layout.
     */
    @Override
    protected void setContentView()
    {
        // Set the main content view
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code for the write-settings page, matched in onActivityResult.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * File the playlist manager loads, expands into and saves.
     */
    private static final String PLAYLIST_FILENAME = "Radio158703_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_URI = "Radio158703_cache.dat";

    /**
     * Player type passed to the audio service with each request.
     */
    private static final int AUDIO_MODE = 3;

    /**
     * Start intent extras read in onCreate.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Delay in milliseconds for the progress updater.
     */
    private static final int ONE_SECOND = 1000;
    /**
     * Context menu group ids; each must be distinct because onContextItemSelected switches on
     * them.
     */
    private static final int TRACK_INFO_CONTEXT = 6;

    private static final int RINGTONE_CONTEXT = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT = 2;
    private static final int ALARM_SOUND_CONTEXT = 3;
    private static final int SHARE_CONTEXT = 4;

    private static final int PLAY_DOWNLOADED_TRACK_CONTEXT = 11;
    private static final int CACHE_ITEM_CONTEXT = 12;
    private static final int PAUSE_DOWNLOADING_TRACK_CONTEXT = 13;
    private static final int START_TRACK_CONTEXT = 14;
    private static final int PLAY_TRACK_AT_CONTEXT = 15;
    private static final int PAUSE_TRACK_CONTEXT = 16;
    private static final int STOP_TRACK_CONTEXT = 17;
    private static final int REMOVE_FROM_CACHE_CONTEXT = 18;
    private static final int UNCACHE_ITEM_CONTEXT = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DLG_SHOW_TRACK_INFO = 2;

    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the age limit for cached playlist loads.
     */
    private static final long ONE_DAY = 86400000;

    /**
     * Text and icon colors, replaced by applyToolbarTheme; toolbarColor is set by
     * onToolbarSwatchReady.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor;
    private int toolbarIconColor = 0xdfffffff;

    /**
     * Permission request codes, also passed to requestPermissions; PERMISSION_NONE marks no
     * pending request.
     */
    private static final int PERMISSION_NONE = -1;
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
}
