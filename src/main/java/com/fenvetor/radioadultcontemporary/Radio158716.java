/*
 * Runs a radio station screen: it shows a playlist of tracks in a RecyclerView, sends play, pause,
 * stop and skip requests to a bound AudioService through start intents, and mirrors the service's
 * state back into the controls from local broadcasts. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved in the background by
 * Radio158716_PlaylistManager, whose broadcasts replace the activity's playlist and re-sync it
 * with the service. onStart binds the service and registers three local receivers, and onStop
 * undoes both, so UI updates arrive only between those two calls. Long-press menus open track
 * details fetched by background tasks, share text, set ringtones after settings and storage
 * permission checks, and drive cache downloads. Shuffle and repeat choices and the list scroll
 * position go to SharedPreferences, while dialog and refresh state survive recreation through the
 * saved-instance Bundle.
 */
package com.fenvetor.radioadultcontemporary;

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
 * Acts as the click listener for its own control buttons and as both the item-click and
 * context-menu listener of PlaylistAdapter, which is why refreshPlaylistAdapter passes this
 * activity to the adapter three times.
 */
public class Radio158716 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*
     * Constants.
     */

    int themeId = -1;

    /**
     * File the playlist manager loads from and saves to; the load, expand and save requests send
     * this constant, while the play-and-cache menu passes the same name as a literal, so both must
     * change together.
     */
    private final static String PLAYLIST_FILENAME = "Radio158716_playlist.json";

    /*
     * Dialogs.
     */

    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Dialog ids for showDialog: showing the fetching dialog (3) starts the lookup in
     * onPrepareDialog, and the lookup's result removes it and opens the track-info dialog (2),
     * which is filled from the trackInfo fields.
     */
    private static final int DIALOG_FETCHING_TRACK_INFO_ID = 3;

    /*
     * Fields.
     */

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Pending ringtone request carried across the write-settings screen and the permission prompt:
     * permissionRequestCode holds the kind (1 ringtone, 2 notification, 3 alarm) and
     * permissionRequestType holds the playlist index of the chosen item. Both are -1 when nothing
     * is pending, and every finishing path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Set in onCreate and then read without null checks by onClick, playTrack,
     * onContextItemSelected and AudioServiceReceiver, so those paths assume onCreate has already
     * run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to record the first fully visible row in savePlaybackState and to scroll back to it in
     * refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. Broadcasts from the playlist manager replace it, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist,
     * after which the activity and service share one object.
     */
    private Playlist playlist;
    private CacheLoader serviceHandle;

    // Playback controls

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Indicators

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it back to null, which also
     * makes the next updateNowPlayingUi call rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Last toolbar swatch colour, applied as the background of the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    // Colors

    private int colorOverride = NO_COLOR_OVERRIDE;
    /**
     * Both colours start as NO_COLOR_OVERRIDE and are recomputed together in applyToolbarTheme.
     */
    private int themeColor = NO_COLOR_OVERRIDE;

    // Services

    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. It stops onStart from binding a second time before the
     * first bind connects, and lets onStop unbind even when onServiceConnected never ran.
     */
    private boolean serviceBinding = false;

    /**
     * Obtained in onServiceConnected and cleared in onDestroy; while it is null the play, pause
     * and stop paths do nothing and skip buttons only move the local cursor.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * These three flags gate both which context menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * shareAllowed gates the share entry in the row context menu, while shareVisible decides
     * whether the toolbar share item is kept in onCreateOptionsMenu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * The cache service reached through cacheConnection; CacheSyncTask and the download menu
     * entries read it, and fall back to start intents when it is null.
     */
    private AudioCacheService audioCacheService;

    // Timers

    private boolean blinkState = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity; track-info
     * results and dialog removals go through it.
     */
    private final Handler handler = new Handler();

    // Track info

    private View trackInfoView;
    /**
     * Contents of the track-info dialog. showTrackInfo or the TrackInfoCallback fill them before
     * showDialog, onPrepareDialog copies them into the view, and onSaveInstanceState stores them
     * so a recreated dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is set before the fetching dialog is shown, cleared
     * when a result or a cancel arrives, and saved as a Parcelable so a recreated activity starts
     * the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The running detail lookup; onDestroy and the fetching dialog's cancel listener cancel it and
     * drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata lookup failed with a bad response or bad format.
     * isNewTrack returns false for it, so that stream then opens an empty info dialog without
     * another fetch until some other URL fails.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be shown; OK and cancel reset it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource arrays describe a playlist that must be expanded in the background.
     * It decides whether onStop saves the list, whether onRestart reloads it, and, through
     * needRefresh, whether a refresh item is offered.
     */
    private boolean playlistExpandable;
    /**
     * Playback asked for by the launching intent: autoPlayTrack is an index from the AutoPlayTrack
     * extra (-1 when absent) and autoPlayPending asks for track 0. Whichever of onServiceConnected
     * or refreshPlaylistAdapter first runs with both a playlist and a service consumes them once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    // Retained state
    private boolean retainingConfig;
    /**
     * Last text written by setTrackTitle. It is saved across recreation, and the stop handling
     * compares it with the no_track string so that message is kept while any other title is
     * cleared.
     */
    private String statusText;
    /**
     * The toolbar refresh item, or null when the menu has not been built or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Set by startRefreshAnimation when the refresh item does not exist yet, so
     * onCreateOptionsMenu starts the animation once the item appears; it is also saved across
     * recreation.
     */
    private boolean refreshInProgress;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefresh;

    // State restore

    private CacheSyncTask cacheTask;

    /*
     * Classes.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies the playlist manager's broadcasts: a loaded or expanded list replaces the shown
         * one and is handed to the service, a missing saved list triggers an expansion, and an
         * expansion error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service should adopt the new list when
                // it holds no playlist at all or holds the one being replaced.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat mode is forced to OFF, while shuffle comes from getPlaylistMode, which
                // still reads the old list at this point, so the user's shuffle choice carries
                // over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null result leaves the current list, adapter and service untouched.
                Playlist loadedPlaylist = Radio158716_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs before the adapter redraw so the current track index
                    // found in the service is already set when rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is written back; the expanded branch below skips this
                    // because the expand request already asked the manager to save.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the same value this activity sends in every PLAYER_TYPE
                        // extra.
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null) {
                        // A paused service on this playlist resumes the blinking time display, as
                        // onServiceConnected does.
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio158716_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded list came back.
                stopRefreshAnimation();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Enum valueOf throws IllegalArgumentException when the extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        // Load and save errors are ignored here; only an expansion error ends the
                        // refresh animation.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * file on disk and with the audio service's playback state, returning Boolean.TRUE when any
     * record changed so onPostExecute redraws the list. The activity field must be set before
     * execute, since doInBackground reads everything through it, and cancelling stops the loops
     * between items.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio158716 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            String itemUrl;

            Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.audioCacheService != null) {
                // With the cache disabled, isCachedFileAvailable is never consulted and every
                // stored file counts as missing.
                boolean externalOk = CacheSettings.isCacheEnabled();
                boolean queueOk = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // playing is true only when the service holds this playlist; otherwise the
                    // comparison item is AudioItem.empty().
                    boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    // A cancel ends the loop between items; the changes made so far stay in the
                    // cache service.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            itemUrl = playlistItem.uri;
                            boolean isPlayingItem = playlistItem.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isItemStored(itemUrl)) {
                                CacheItem cachedItem = this.activity.audioCacheService.getItem(itemUrl);
                                // Example: a record flagged as cached whose file was deleted gets
                                // its flag cleared and counts as a change; a record whose file is
                                // still present is left alone.
                                if (cachedItem.cached) {
                                    boolean available = externalOk && this.activity.isCachedFileAvailable(cachedItem.fileName);
                                    if (!available) {
                                        this.activity.audioCacheService.setItemFlag(itemUrl, false);
                                        itemChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = externalOk && this.activity.isCachedFileAvailable(cachedItem.fileName);
                                    if (available) {
                                        this.activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                // itemState comes from the record read at the top of this item.
                                CacheItem.CacheState itemState = cachedItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // only when they are downloadable and not live streams.
                                if (queueOk && itemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadIfAbsent(playlistItem.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !isPlayingItem) {
                                        this.activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The service's current item gets a fresh state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change while stopped.
                            if (playing && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            itemUrl = playlistItem.uri;
                            if (this.activity.audioCacheService.isItemStored(itemUrl)) {
                                CacheItem cachedItem = this.activity.audioCacheService.getItem(itemUrl);
                                if (cachedItem.cached) {
                                    boolean available = externalOk && this.activity.isCachedFileAvailable(cachedItem.fileName);
                                    if (!available) {
                                        this.activity.audioCacheService.setItemFlag(itemUrl, false);
                                        itemChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = externalOk && this.activity.isCachedFileAvailable(cachedItem.fileName);
                                    if (available) {
                                        this.activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(itemChanged);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // onPostExecute runs on the main thread, where adapter notifications belong; a
            // cancelled task leaves the list as drawn.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls: playback state changes, position
     * ticks, now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds some other playlist, so this
            // screen never shows another list's progress.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; Enum valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track message is kept after a stop; any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused keeps the position shown and starts blinking it; Stopped,
                        // Preparing and Playing stop the blinker and force the time visible so it
                        // is never left hidden.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While preparing, the title already shows the service's now-playing text and
                    // the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Rows are redrawn after every state change so each one shows the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time text take the same position value; without a seek
                    // bar only the text changes.
                    int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. Non-empty text arriving while the
                // service is stopped is blanked unless the current title is the no_track message,
                // so a stopped player does not show a stale title.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * This is the handler for the media service connection.
     */

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service from the binder, redraws the now-playing area, then settles which
        // playlist object the activity and service share before any automatic playback starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is expected to be a ServiceBinder; any other binder type makes this cast
            // throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused service on this playlist restarts the blinking time display that onStop
            // turned off.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist mediaPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives the activity's list with
                // auto-start off, so binding alone never starts playback.
                if (mediaPlaylist == null || mediaPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(mediaPlaylist)) {
                    playlist = mediaPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(mediaPlaylist);
                    }
                }
                // An explicit AutoPlayTrack index wins over the plain start at track 0. As in
                // refreshPlaylistAdapter, playback starts only when the service is stopped, or is
                // paused on a different playlist. Both flags are cleared after one use, so a later
                // reconnect does not start playback again.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is told its current file and asked to load the screen's cache file
            // if it has not been loaded yet.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158716_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /*
     * Timers.
     */

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time's visibility. blinkState starts false, so the first tick
            // hides the text and the second shows it again.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reads the service position once a second and shows it on the seek bar and time text;
            // a position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service plays, so the loop ends
                    // on pause or stop and updateNowPlayingUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Overrides.
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158716_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup and dropping the pending item keeps a late result from showing a
        // dialog on this destroyed instance.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        // Clearing the reference keeps late callbacks from sending requests to the service through
        // this instance.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the permission is now granted the saved
        // ringtone request continues with the storage permission check; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Implemented interfaces.
     */

    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the view id chooses the action.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // The activity's list is handed to the service before the play intent, which names
                // the list's current index, or 0 without a list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Analytics.

                String event = getEventName();
                String section = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this playlist it moves tracks itself; otherwise only the
            // local cursor moves and rows are redrawn, and nothing starts playing.
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
            // getPlaylistMode.
            if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menuView, int itemIndex) {
        // Invalid indexes get no menu at all.
        if (this.playlist == null || !this.playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem playlistItem = this.playlist.getItem(itemIndex);
        if (playlistItem != null) {
            menuView.setHeaderTitle(playlistItem.title);
            // Each entry's item id is the row index, which onContextItemSelected reads back to
            // find the track; the track-info entry appears only for rows with an item.
            menuView.add(MENUGROUP_ID_SHOW_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menuView.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, since ringtones are refused without it in
        // setRingtone.
        if (this.ringtoneAllowed && this.hasPhone()) {
            menuView.add(MENUGROUP_ID_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menuView.add(MENUGROUP_ID_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menuView.add(MENUGROUP_ID_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menuView.add(MENUGROUP_ID_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem playlistItem;
        int id = item.getItemId();
        // Items without an id go straight to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case MENUGROUP_ID_SHOW_TRACK_INFO: {
                if (this.playlist == null) {
                    break;
                }
                playlistItem = this.playlist.getItem(id);
                if (playlistItem == null) {
                    break;
                }
                playlistItem.type.isLiveStream();
                // The item is remembered before the dialog opens, because onPrepareDialog starts
                // the lookup from pendingTrack.
                this.pendingTrack = playlistItem;
                showDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                break;
            }
            case MENUGROUP_ID_RINGTONE: {
                if (!this.ringtoneAllowed) {
                    break;
                }
                // Ringtone changes need write-settings access first; without it the settings
                // screen is requested and onActivityResult continues with the storage check. The
                // literal 1 (2 and 3 below) is the request kind that onRequestPermissionsResult
                // maps to a ringtone type.
                if (canWriteSettings()) {
                    ensureStoragePermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
                break;
            }
            case MENUGROUP_ID_NOTIFICATION: {
                if (!this.notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
                break;
            }
            case MENUGROUP_ID_ALARM: {
                if (!this.alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
                break;
            }
            case MENUGROUP_ID_SHARE: {
                if (!this.shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                String message = null;
                if (this.playlist != null) {
                    playlistItem = this.playlist.getItem(id);
                    if (playlistItem != null) {
                        // An empty track text is replaced by the listening_to message with the
                        // station name.
                        message = this.formatTrackText(playlistItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, StationNames.getName(this, this.themeId));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Play-and-cache downloads the track and hands the cache service a PendingIntent that
            // plays it afterwards; live streams and non-downloadable items are skipped.
            case MENUGROUP_ID_PLAY_AND_CACHE: {
                if (this.playlist == null) {
                    break;
                }
                playlistItem = this.playlist.getItem(id);
                if (playlistItem == null || !playlistItem.isDownloadable() || playlistItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets its own request code from NotificationIds.next, since
                // PendingIntent matching ignores extras and two intents for the same service would
                // otherwise collide.
                int requestCode = NotificationIds.next();
                Playlist playlist = this.playlist;
                String title = playlistItem.title;
                Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158716_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                }
                // The playlist load request is passed along as a further PendingIntent inside the
                // play intent.
                Intent loadIntent = Radio158716_PlaylistManager.createLoadIntent(this, "Radio158716_playlist.json");
                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Without a play PendingIntent nothing is downloaded and the user sees an error.
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD start intent with the autoplay extras.
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(playlistItem.uri, false, true, playPendingIntent);
                } else {
                    Intent cacheIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", playlistItem.uri);
                    cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", playPendingIntent);
                    this.startService(cacheIntent);
                }
                String event = getEventName();
                String section = getActivityTitleForAnalytics();
                break;
            }
            case MENUGROUP_ID_DOWNLOAD: {
                if (this.playlist != null) {
                    playlistItem = this.playlist.getItem(id);
                    if (playlistItem == null || !playlistItem.isDownloadable() || playlistItem.type.isLiveStream()) {
                        break;
                    }
                    // Plain download: downloadIfAbsent on a bound service, or a DOWNLOAD intent
                    // with autoplay off.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadIfAbsent(playlistItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", playlistItem.uri);
                        cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
                break;
            }
            case MENUGROUP_ID_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    playlistItem = this.playlist.getItem(id);
                    if (playlistItem != null) {
                        this.audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            }
            // Group 14 is handled the same way as MENUGROUP_ID_PLAY.
            case 14:
            case MENUGROUP_ID_PLAY: {
                playTrack(id);
                String event = getEventName();
                String section = getActivityTitleForAnalytics();
                break;
            }
            case MENUGROUP_ID_PAUSE: {
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current track; any other row does nothing.
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(id))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case MENUGROUP_ID_STOP: {
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(id))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case MENUGROUP_ID_RESET_DOWNLOAD: {
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    // For the current track the service position is reset too; for any other row
                    // only the cached progress goes back to 0. The list is redrawn only when
                    // something was reset.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENUGROUP_ID_REMOVE_FROM_CACHE: {
                if (this.playlist != null) {
                    playlistItem = this.playlist.getItem(id);
                    if (playlistItem != null) {
                        // Removal uses the bound cache service or, when none is bound, a DELETE
                        // start intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(playlistItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", playlistItem.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158716_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout has the stub it is replaced by the radio controls, and it is hidden if
        // inflation returns nothing.
        if (viewStub != null) {
            // Replace the stub with a concrete layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; later code uses it without null checks.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // themeId is -1 until this first pick of the default station id, which the share texts use
        // for the station name.
        if (this.themeId == -1) {
            this.themeId = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;

        // Restoring track-info and refresh state; the keys must match the ones written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                // A fetch that was running before recreation is marked so the playlist load below
                // uses a max age of zero.
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The last title is shown again at once, before the service reconnects.
                setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;

        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the
            // track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from a notification plays track 0 once the list and
        // service are ready, unless AutoPlayTrack names another index.
        this.autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // If the playlist service is loading or expanding the playlist we will update it momentarily.

        boolean loading = Radio158716_PlaylistManager.isLoadingOrExpanding(this);

        // When the playlist manager is already loading or expanding, no new request is sent and
        // its broadcast will deliver the list.
        if (!loading) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio158716_track_types, R.array.Radio158716_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;

                // 86,400,000 ms is one day; the max age drops to zero while a track-info dialog is
                // open or pending.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built at once from the resource arrays and
                // shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Keep this path equal to the one set in expandPlaylist.
                expander.path = "Radio158716/radio_playlist_557379_504518_158716";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio158716_track_files, R.array.Radio158716_track_titles, R.array.Radio158716_track_descriptions, R.array.Radio158716_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = this.getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();
                this.playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation playlistExpandable and needRefresh were already restored, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio158716_track_types, R.array.Radio158716_track_files);
            }
            // An expansion already in progress shows the refresh spinner, or defers it until the
            // menu item exists.
            if (Radio158716_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colour from the theme's toolbar_theme attribute.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_FETCHING_TRACK_INFO_ID:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the lookup and removes the dialog, so the next showDialog
                        // builds a new one and onPrepareDialog starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When the share item is kept it always shows as a toolbar action with the share icon.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a refresh that started before the
        // menu was built now gets its spinner.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A delayed ad load fills the same content ad layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Going to the current track only shows a message here.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Example: with now-playing text "Song" on a remote item the share text is the
                // listening_to message for "Song", a space and the item URI. Without a current
                // service track the local current item is formatted instead, and an empty result
                // falls back to the station name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, this.themeId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.refresh: {
                // Scroll position and playback state are saved before the list is rebuilt, so
                // refreshPlaylistAdapter can scroll back to the same row.
                this.savePlaybackState();
                this.expandPlaylist();
                String event = getEventName();
                String section = this.getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                // Stop counts as handled even without a service.
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
        }

        // Items not handled here go to the base class, and the method returns false only when that
        // also declines.
        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position and playback state each time the screen leaves the foreground.
        this.savePlaybackState();

        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Nothing is filled while the dialog is not meant to show or its view was never
                // inflated.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text.
                    text.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when non-empty, and
                // hides all three otherwise; the same pattern repeats for album, year, stream
                // details and description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied in a posted runnable so it runs
                        // after the dialog has laid out its text.
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_FETCHING_TRACK_INFO_ID:
                // Live streams fetch metadata, unless the URL equals lastBadHtml, in which case
                // the dialog opens with TrackInfo2.empty(). Local items are read as assets from the
                // playlist folder. Anything else is read from its URL by UrlMetadataTask.
                if (this.pendingTrack != null) {
                    // The item is captured as final so the callbacks below keep it after
                    // pendingTrack is cleared.
                    final AudioItem item = this.pendingTrack;
                    if (item.type.isLiveStream()) {
                        if (this.isNewTrack(item.uri)) {
                            this.pendingTrack = item;
                            MetadataFetchTask.ResultListener callback1 = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 data) {
                                    showTrackInfo(item, data);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only a bad response (-1) or bad format (-3) marks the page
                                    // as bad; a network failure is worth another try.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback1);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrack = item;
                        // For local and URL items the callback clears the lookup state, removes
                        // the fetching dialog and fills the info fields, using empty artist, album
                        // and year when no data came back.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo data) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                                trackInfoTitle = item.title;
                                trackInfoArtist = (data != null) ? data.artist : "";
                                trackInfoAlbum = (data != null) ? data.album : "";
                                trackInfoYear = (data != null) ? data.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO_ID);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                // Example: with playlist folder "f" and item uri "a.mp3" the asset
                                // opened is "f/a.mp3"; a null or empty folder leaves the uri
                                // unchanged.
                                String assetFolder = this.playlist != null ? this.playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }
                                // openFd throws when the asset is missing or cannot be opened as a
                                // file descriptor, which leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                            } catch (IOException cause) {
                                cause.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrack = null;
                                // Removing the dialog is posted rather than done here, since this
                                // runs while the dialog is still being prepared.
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                            this.trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                        break;
                    }
                } else {
                    // With no pending item the fetching dialog has nothing to do and is removed on
                    // the next loop pass.
                    if (this.handler == null) {
                        return;
                    }
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the kinds set in ensureStoragePermission; permissionRequestType
        // holds the saved item index, which setRingtone uses once permission is granted.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is always cleared, whether permission was granted or not.
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload after a restart: an expanded list is expanded again and
        // a saved one is loaded if no older than one day.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio158716_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running fetch is saved so onCreate restores it and starts the lookup again.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll position is captured only while the dialog shows; otherwise no value is
        // written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread from preferences each time the screen starts.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound) {
            // The service is started and bound with auto-create; serviceBinding keeps a second
            // onStart from binding again before the connection arrives.
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when not already held; onStop unregisters and clears
        // them, so each start registers them anew.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls from any service that was already connected.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio158716_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Turn off the cache sync.

        if (cacheTask != null) {
            // A running cache sync is cancelled so it does not touch the list after the screen
            // stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding covers a bind still in progress as well as a finished one.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            // Without registered receivers no service or playlist broadcast reaches this screen
            // until the next onStart.
            this.broadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cached views are cleared so they are looked up again, and the next updateNowPlayingUi
        // rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;

        // The spinner and its deferred flag are both cleared; saved state already holds the flag
        // if it was needed.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int extraColor) {
        // A swatch of -1 leaves the controls' background as it was; the extra colour still goes to
        // applyToolbarTheme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(extraColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /*
     * Callbacks.
     */

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that row.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        String event = getEventName();
        String section = getActivityTitleForAnalytics();
    }

    /*
     * Private methods.
     */

    private String formatTrackText(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts, then appends the URL for
        // items that show links. Without a title, the URL alone is used. Example: title "T", album
        // "A", no artist and year "Y" give "T (A, Y)". The result is wrapped in the listening_to
        // string; empty text stays empty, so callers fall back to the station name.
        String trackText = "";
        if (item != null) {
            String name = item.title;
            if (name == null || name.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            } else {
                String albumName = item.album;
                String artistName = item.artist;
                String yearNumber = item.year;
                boolean hasAlbum = !(albumName == null || albumName.length() <= 0);
                boolean hasArtist = !(artistName == null || artistName.length() <= 0);
                boolean hasYear = !(yearNumber == null || yearNumber.length() <= 0);
                if (hasAlbum || hasArtist || hasYear) {
                    name = name + " (";
                    if (hasAlbum) {
                        name = name + albumName;
                        if (hasArtist) {
                            name = name + ", " + artistName;
                        }
                        if (hasYear) {
                            name = name + ", " + yearNumber;
                        }
                    } else {
                        if (hasArtist) {
                            name = name + artistName;
                            if (hasYear) {
                                name = name + ", " + yearNumber;
                            }
                        } else if (hasYear) {
                            name = name + yearNumber;
                        }
                    }
                    name = name + ")";
                }
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
                trackText = name;
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Picks the control colour: -1 takes it from the theme's toolbar_theme style, and any other
     * value is used as given. If -1 is passed and the attribute resolves to 0, colorOverride keeps
     * its previous value.
     */
    private void applyToolbarTheme(int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themePrimaryColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, themeRes));
                colorOverride = themePrimaryColor;
            }
        } else {
            colorOverride = themePrimaryColor;
        }
        // themeColor starts from the override and is then adjusted against the toolbar style when
        // one exists.
        themeColor = colorOverride;

        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, themeRes), colorOverride);
        }

        // Play, pause and stop icons plus the title and time text all take the override colour.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(colorOverride);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(colorOverride);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the pending request, then either asks for write-storage permission or, when it is
     * already granted, sets the sound right away for type 1, 2 or 3 and clears the request.
     */
    private void ensureStoragePermission(int type, int item) {
        this.permissionRequestCode = type;
        this.permissionRequestType = item;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, a confirm dialog comes first; only OK sends the
            // permission request, while Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msgText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio158716.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                };
                showConfirmDialog(msgText, listener, cancelListener);
            } else {
                // The request code is the kind itself, so onRequestPermissionsResult knows which
                // ringtone type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays; the result comes
     * back as PLAYLIST_EXPANDED or an ERROR broadcast, which ends the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158716_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158716/radio_playlist_557379_504518_158716";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The manager is handed a playlist carrying the path, modes and id before the service
        // starts, so it has the settings to expand into.
        Radio158716_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158716_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158716_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158716_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158716_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not save again.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Below API 23 there is no write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a saved list older than
     * maxAgeMillisecs is meant to be refused by that age limit.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Load the playlist in the background.

        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.action.LOAD", null, this, Radio158716_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Order of preference: the activity playlist's mode, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private static String getEventName() {
        String activityTitle = "Radio";
        // Always returns "radio_event".
        return activityTitle.toLowerCase() + "_event";
    }

    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or when the phone type is not PHONE_TYPE_NONE
        // (0).
        return (telephony == null || telephony.getPhoneType() != 0);
    }

    private boolean isNewTrack(String trackUrl) {
        // False for a null URL and for the URL recorded in lastBadHtml.
        return (trackUrl != null && (!trackUrl.equals(this.lastBadHtml)));
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds the playlist this screen shows; most UI updates are
        // gated on it.
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private boolean isCachedFileAvailable(String filePath) {
        // Needs a bound cache service and a non-empty name, and checks the resolved cache path on
        // disk.
        return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getCachedPath(filePath)).exists();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and player state
     * from the playlist the service already holds.
     */

    private void syncServicePlaylist(Playlist mergedPlaylist) {
        if (this.audioService != null && mergedPlaylist != null) {
            Playlist lastPlaylist = this.audioService.getPlaylist();
            if (lastPlaylist != null) {
                Playlist.prepare();
                // When the service list equals the activity list the current index is left as is;
                // otherwise the service's current item is found in the new list. Example: the
                // service is on track X at index 2, and in the merged list X is at index 4, so the
                // merged list's current index becomes 4.
                if (!lastPlaylist.isEqualTo(this.playlist)) {
                    if (!lastPlaylist.isSamePlaylist(mergedPlaylist)) {
                        // A service list for a different playlist keeps its own list; the new one
                        // is not handed over.
                        return;
                    }
                    int currentIndex = lastPlaylist.getCurrentIndex();
                    // The stored index is used only when it still points at the service's current
                    // item; otherwise the item is looked up by identity, then by URI, and -1 when
                    // nothing matches.
                    if (currentIndex == -1 || !AudioItem.areSame(lastPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = mergedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = mergedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (mergedPlaylist.isValidIndex(currentIndex)) {
                        mergedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied over so the new list reports the same state as the
                // service.
                mergedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(mergedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Shows a confirm dialog; OK opens the system write-settings screen for this package, whose
     * result comes back to onActivityResult, and any other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int item) {
        this.permissionRequestCode = type;
        this.permissionRequestType = item;

        String msgText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        };
        showConfirmDialog(msgText, listener, cancelListener);
    }

    /**
     * Saves the first fully visible row (0 when none), and when a playlist exists its playback
     * state and current index, in this activity's private preferences. Example: rows 0 to 2 partly
     * hidden and row 3 fully shown store listIndex 3.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // playbackState must be non-null here, since its name is stored.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Renders the list of tracks available to play. Used when a list exists and it needs to be redrawn or loaded for the first time.
     */

    private void refreshPlaylistAdapter() {
        // Without a recycler view nothing is drawn and pending auto-play stays pending.
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, keeping the adapter's
        // listeners.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio158716);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll to the top item we saved.

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // The list scrolls back to the row saved by savePlaybackState, or to the top when none was
        // saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // If there are pending requests, attend to them here.

        if (this.playlist != null && this.audioService != null) {
            // The request is carried out only when the service is stopped, or is paused on a
            // different playlist. Both flags are cleared either way, so an unmet request is
            // dropped rather than retried.
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameProducts = this.playlist.isSamePlaylist(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameProducts)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameProducts = this.playlist.isSamePlaylist(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameProducts)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Sends the list to the manager for saving; the manager reads it from its static current
     * playlist, so setCurrentPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158716.PlaylistManager.action.SAVE", null, this, Radio158716_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio158716_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    /**
     * Sets shuffle on the activity list and on the service's list object directly, then stores the
     * mode name under PLAYLIST_MODE; a null or empty message shows no toast, which the menu paths
     * rely on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * A shared preference file, separate from the activity-private file used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the local list, then is stored under
     * REPEAT_MODE; the toast follows the same rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Checks in order: external storage must be mounted, the index must give an item, live streams
     * are refused, and a ringtone also needs telephony. Only then does SetRingtoneService get the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(Radio158716.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Radio158716.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are allowed without telephony; only the ringtone
                // type needs a phone.
                if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(Radio158716.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Radio158716.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Radio158716.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // The time view is looked up on first use and cached.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so saved state and the stop
        // checks still see the latest text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * One listener serves both buttons; its which argument tells OK from Cancel, and dismissal
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String msgText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msgText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String msgText) {
        // Empty or null text shows nothing.
        if (msgText != null && msgText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msgText);
                this.toast.show();
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the handler removes the fetching dialog, fills the
     * info fields and opens the track-info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 data) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO_ID);
                    // Null data or the object returned by TrackInfo2.empty(), compared by
                    // reference, shows only the item title and no stream details.
                    if (data == null || data == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Station" with song title "Song" gives "Station",
                        // two line separators, then "Song".
                        trackInfoTitle = (data.getSongTitle().length() > 0) ? item.title + nl + nl + data.getSongTitle() : item.title;

                        // Stream details list online status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = getString((data.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                             getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners)) + nl +
                                             getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners)) + nl +
                                             getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners)) + nl +
                                             getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate));
                    }
                    // Stream metadata carries no artist, album or year, so those fields are
                    // emptied and stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    /**
     * With a menu item the spinner view is attached now and the flag is cleared; without one the
     * flag is set so onCreateOptionsMenu attaches it later.
     */
    private void startRefreshAnimation() {
        boolean doRefresh = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            doRefresh = false;
        }
        this.refreshInProgress = doRefresh;
    }

    /**
     * Detaches the spinner if the item exists and always clears the deferred flag.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Loads the passed index track to the audio service and starts playback.
     *
     * @param trackIndex the index of the track to play.
     */

    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The current index moves even when nothing can play, so the list still marks the
            // chosen row.
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem playignItem = null;
        if (adapter != null) {
            playignItem = (AudioItem) adapter.getItem(trackIndex);
        }
        // Playback needs both an adapter item at that index and a service; otherwise only the
        // index changes.
        if (playignItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi write the new now-playing
            // text.
            this.trackTitleView = null;

            // If the service is not bound, we will bind as well.
            // Once onServiceConnected is fired, we'll take care of the rest.

            if (!serviceBound) {
                // The play intent is reused as the bind intent; onServiceConnected then brings the
                // screen up to date.
                serviceBinding = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int titleId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(titleId);
    }

    private void updateNowPlayingUi() {
        // Does nothing without a service or when the service is on another playlist.
        if (audioService == null) {
            return;
        }
        if (!this.isPlayingThisPlaylist()) {
            return;
        }

        if (this.audioService.hasCurrentTrack()) {
            // The title is taken from the service only when no title view is cached, which onStop
            // and playTrack arrange by clearing it.
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                this.setTimeText(TimeFormatter.format(seekPosition));
            } else {
                this.setTimeText("0:00");
            }

            if (this.audioService.isPlaying()) {
                if (this.timeCurrentView != null) {
                    // Starts the once-a-second progress loop while playing.
                    this.timeCurrentView.postDelayed(progressUpdater, 1000L); // update progress every 1 seconds
                }
            }
        } else {
            // Show the clock even when no track pending.

            this.setTimeText("0:00");
        }

        // The buttons are updated whether or not a track is current.
        this.updatePlayButtons(this.audioService.isPlaying());
    }

    private void updatePlayButtons(boolean playing) {
        // A playing service counts only when it is on this playlist, so another list's playback
        // shows the play button here.
        playing = (playing) && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * Constants.
     */

    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Starting value of colorOverride and themeColor until applyToolbarTheme replaces them.
     */
    private static final int NO_COLOR_OVERRIDE = -536870913;

    /**
     * Keys for the shuffle and repeat modes in SHARED_PREFERENCE_NAME; the stored values are enum
     * constant names.
     */
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    /**
     * Name of the preference file that getPrefs opens for the two mode keys.
     */
    private static final String SHARED_PREFERENCE_NAME = "com.fenvetor.radioadultcontemporary.AudioActivity";

    /**
     * Context menu group ids read in onContextItemSelected; each row entry's item id is the row
     * index.
     */
    private static final int MENUGROUP_ID_SHARE = 4;

    private static final int MENUGROUP_ID_SHOW_TRACK_INFO = 6;

    /**
     * Ringtone, notification and alarm groups 1 to 3 match the request kinds 1 to 3 passed to
     * ensureStoragePermission and onRequestPermissionsResult.
     */
    private static final int MENUGROUP_ID_RINGTONE = 1;
    private static final int MENUGROUP_ID_NOTIFICATION = 2;
    private static final int MENUGROUP_ID_ALARM = 3;

    /**
     * Cache and playback groups 11 to 19; group 14 shares the play branch with group 15.
     */
    private static final int MENUGROUP_ID_PLAY_AND_CACHE = 11;
    private static final int MENUGROUP_ID_DOWNLOAD = 12;
    private static final int MENUGROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENUGROUP_ID_PLAY = 15;
    private static final int MENUGROUP_ID_PAUSE = 16;
    private static final int MENUGROUP_ID_STOP = 17;
    private static final int MENUGROUP_ID_RESET_DOWNLOAD = 18;
    private static final int MENUGROUP_ID_REMOVE_FROM_CACHE = 19;

}
