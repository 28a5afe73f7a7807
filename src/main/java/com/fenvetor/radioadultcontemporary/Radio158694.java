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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio158694 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Station whose name fills the share text when no track gives any text; -1 means unset, and
     * onCreate replaces it with StationNames.getDefaultId before anything reads it.
     */
    int sourceId = -1;

    /**
     * Null until onServiceConnected runs and set back to null in onDestroy; binding is
     * asynchronous, so each use checks for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives; serviceBinding marks a bindService call
     * still in flight, so onStart and playTrack don't bind a second time. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True on a fresh start that was not opened from a notification; it asks whichever of
     * onServiceConnected or refreshAdapter first sees both the playlist and the service to start
     * track 0, and is then cleared.
     */
    private boolean autoPlayPending;

    /**
     * Cache service reference and its bound flag, set by cacheConnection. audioCacheService may be
     * null, so each cache action either calls it directly or falls back to starting
     * AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingCacheCheck;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference so its result doesn't
     * redraw the list after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track type and file resource arrays describe a playlist the manager must
     * expand; it decides whether onCreate, onRestart and onStop go through the playlist manager,
     * and it is saved in the instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance before being rebuilt, and
     * reset on every pause.
     */
    private boolean resumingFromRetain;

    /**
     * The playlist the list shows; replaced wholesale by manager broadcasts, or by the service's
     * own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed once, by the first of onServiceConnected or refreshAdapter that
     * can play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Created with the activity, so runnables posted from task callbacks change dialogs on the
     * thread that created it.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up lazily by setCurrentTime; progressVisible holds the visibility the blinker applies
     * on its next tick.
     */
    private TextView currentTimeView;
    private boolean progressVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only while refreshNeeded; refreshProgressActive records a
     * spinner requested before this item existed, which onCreateOptionsMenu then starts.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * restored from the bundle after recreation.
     */
    private boolean refreshNeeded;
    private boolean refreshProgressActive;

    /**
     * A sound request waiting on permission: pendingPermissionRequest holds the menu kind (1
     * ringtone, 2 notification, 3 alarm) and pendingPermissionType the track index. Both are -1
     * when nothing waits, and each end of the permission chain resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Color applied to the control icons and texts by applyToolbarTheme; the start value stays
     * until the toolbar theme attribute or a toolbar swatch supplies one.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * Swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Feature switches for the row context menu; onCreateItemContextMenu adds an entry only when
     * its switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;

    /**
     * One toast reused by showToast, so a new mode message replaces the text of the previous one
     * instead of creating another toast.
     */
    private Toast toast = null;

    /**
     * Views found lazily; onStop clears seekBar and trackTitleView so they are looked up again
     * after the next start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text put in the title line; saved in the bundle, and compared with the no_track string
     * to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on each start.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it,
     * onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Local broadcast manager obtained in onCreate; onStart and onStop rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of the track info dialog, inflated when that dialog is created;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should show; cleared by its OK button or by cancelling, and
     * saved so a rebuilt activity knows the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Text and scroll position shown by the track info dialog, kept in fields and in the bundle so
     * onPrepareDialog can refill the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * When true the share action is pinned to the toolbar; otherwise it is removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Item whose info is being fetched; when it is non-null across recreation a fetch was under
     * way, and onCreate then passes a maximum age of 0 instead of one day when loading the
     * playlist.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Stream URL whose metadata fetch last came back with a bad response or format; a later info
     * request for the same URL skips the fetch and shows empty stream info. Declared volatile so
     * writes are visible across threads, and saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Receives the bound AudioService and brings it in line with this screen's playlist.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // The service comes out of the binder's serviceRef; later steps check it for
                    // null before use.
                    audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                    serviceBound = true;

                    // Now that the service is known, the title, time and button state are
                    // refreshed from it.
                    syncPlaybackUi();

                    // A pause that began before binding sends no new broadcast, so the blinking
                    // that the Paused case starts is started here too.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                    // Reconciles playlists: a service with no tracks takes this screen's playlist;
                    // a service holding the same playlist keeps its instance, which this screen
                    // and the adapter adopt so the current index and states stay shared; a service
                    // playing some other playlist is left alone.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                        } else if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // A requested track plays only when the service is stopped, or paused on
                        // another playlist; since && binds tighter than ||, a service already
                        // playing, or paused on this same playlist, is not interrupted. Both
                        // autoplay flags are cleared either way so the request runs once.
                        if (autoPlayTrack >= 0) {
                            if (audioService.isStopped() ||
                                    audioService.isPaused() &&
                                            !playlist.isSamePlaylist(audioService.getPlaylist())) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                            return;
                        } else if (autoPlayPending) {
                            if (audioService.isStopped() ||
                                    audioService.isPaused() &&
                                            !playlist.isSamePlaylist(audioService.getPlaylist())) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                            return;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Only the bound flag is cleared; audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder binder) {
                    // Points the cache service at its working file and asks it to load this
                    // station's cache data file unless that is already loaded.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadIfNotCached("Radio158694_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    cacheBound = false;
                    pendingCacheCheck = null;
                }
            };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer progressBlinker =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Each tick shows or hides the time and flips progressVisible.
                            // Starting from false, ticks go hidden, shown, hidden, so the time
                            // blinks; callers set it visible again when they stop the blinker.
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                                progressVisible = !progressVisible;
                            }
                        }
                    });

    /**
     * Polls the service position once a second. A position of -1 means none is known and shows
     * 0:00. The runnable reposts itself only while the service reports playing, so it stops by
     * itself on pause or stop and syncPlaybackUi starts it again.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        // With a seek bar both the bar and the time are updated and the next tick
                        // is posted on the bar; without one only the time text is updated and the
                        // tick is posted on it.
                        if (seekBar != null) {
                            int progress = audioService.getPosition();
                            if (progress != -1) {
                                seekBar.setProgress(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            } else {
                                seekBar.setProgress(progress);
                                setCurrentTime("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressRunnable, 1000L);
                                return;
                            }
                            return;
                        }
                        int progress2 = audioService.getPosition();
                        if (progress2 != -1) {
                            setCurrentTime(TimeFormatter.format(progress2));
                        } else {
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback broadcasts from AudioService into updates of the title, time, seek bar and
     * buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so playback started elsewhere doesn't
            // change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                // The state string must be a PlaybackState constant name, since valueOf throws on
                // null or an unknown name; the player type extra is read but its value is not
                // used.
                String stateStr = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra(
                        "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {

                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress to 0:00 before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // syncPlaybackUi also posts progressRunnable, which restarts the once-a-second
                    // time updates.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // onStop nulls seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title, unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows show per-track state, so each state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {

                // The position comes from the extra, defaulting to 0; it moves the bar when one
                // exists and is always written to the time text.
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra(
                            "com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent
                        .getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped any
                // other text is blanked, unless the title already reads no_track, so a stopped
                // player doesn't show a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.

            } else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {

                // An error message takes over the title line; a broadcast without one changes
                // nothing.
                String errorMessage = intent
                        .getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Radio158694_PlaylistManager, which loads, expands and saves this
     * station's playlist away from the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service is on this playlist must be worked out before playlist is
                // replaced, because the comparison uses the old instance; shuffle is read through
                // getPlaylistMode before the swap for the same reason, while repeat is reset to
                // OFF.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio158694_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist with its current track kept, the list
                    // shows it, and savePlaylist writes it back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // As in onServiceConnected, a service already paused on this playlist starts
                    // the blinking, since no state broadcast follows.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
                return;

            } else if ("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again by expanding the resource arrays;
                // the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;

            } else if ("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, except nothing is saved here, because expandPlaylist asks
                // the manager to save after expanding; the refresh spinner is hidden whether or
                // not a playlist came back.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio158694_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;

            } else if ("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.

            } else if ("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only a failed expansion
                // needs the spinner hidden; load and save errors leave the screen as it is.
                String statusStr =
                        intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;

                        default:
                            return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Background check that brings the cache service's record for each playlist item in line with
     * the files on disk and with what the service is playing, returning whether anything changed
     * so the rows are redrawn. The radio field must be set before execute, since doInBackground
     * reads the activity through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio158694 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            // Needs both a playlist and a cache service; without either nothing is checked and
            // false is returned.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // When another playlist plays, playingPlaylist is false and currentItem comes
                    // from AudioItem.empty(), so the current-track step below is skipped for every
                    // row.
                    boolean playingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A record marked cached loses the mark when caching is off or its
                                // file is gone.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && radio.isCachedFilePresent(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items are fetched, except live
                                // streams and items that can't be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !isCurrent)) {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // record as it is through continue.
                            if (playingPlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheService = radio.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = radio.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = radio.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached mark and the file on disk are
                    // reconciled; records that already agree are skipped without counting a
                    // change.
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The list is redrawn only when the task finished uncancelled and reported a change.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist either
     * straight from resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before onStart, which registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158694_activity_title);

        // Inflates the radio control layout into the stub; an inflated id of -1 leaves the
        // inflated view with the id from its own layout. If inflation returns nothing the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is optional; a missing one gets no listener. onClick tells the buttons apart
        // by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, as it is used without a null check here and
        // in playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = StationNames.getDefaultId(this);
        }

        boolean playingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a non-null pending item means an info fetch was
        // running when the activity went away.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                playingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay extra counts only on a fresh start, so a rotation doesn't replay it; a
            // launch from the notification gets no default autoplay.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (bundle == null && !fromNotification);

        final long maxAgeMillis = 86400000; // Maximum age for cached playlist file: 1 day

        // While the manager is idle this screen decides how the playlist is made; while it is busy
        // the result will arrive later by broadcast.
        if (!Radio158694_PlaylistManager.isLoadingOrExpanding(this)) {
            // Show the refresh action if the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio158694_track_types,
                    R.array.Radio158694_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Accept a saved playlist up to one day old unless track info is being shown.
                boolean useCache = false;
                // With the info dialog open or an info fetch pending, 0 is passed as the maximum
                // age instead of one day; the manager's LOADED or NOT_LOADED broadcast carries the
                // result either way.
                if (!showingTrackInfo && !playingTrackInfo)
                    useCache = true;
                loadPlaylist(useCache ? maxAgeMillis : 0);

            } else {
                // Build the playlist directly from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id is this class's name, the same id expandPlaylist gives its playlist.
                expander.path = "Radio158694/radio_playlist_557379_504518_158694";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio158694_track_files,
                        R.array.Radio158694_track_titles,
                        R.array.Radio158694_track_descriptions,
                        R.array.Radio158694_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                // refreshAdapter installs the list and may start autoplay if the service is
                // already bound.
                refreshAdapter();
            }
        } else {
            // The playlist manager is busy: restore the refresh flags on a fresh start.
            if (bundle == null) {
                // On a fresh start the flags come from the resource arrays; after recreation they
                // were already restored from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio158694_track_types,
                        R.array.Radio158694_track_files);
            }

            // Show refresh progress while the playlist is being expanded.
            if (Radio158694_PlaylistManager.isExpanding(this)) {
                setRefreshProgressActive();
            }
        }

        // Set up the hardware volume control keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads in the content ad layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar theme colors to the controls
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched;
        // onPrepareDialog fills 2 and starts the fetch for 3.
        switch (i) {

            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing either way clears the flag, so a rebuilt
                                        // activity doesn't show the dialog again.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch, forgets the item and removes the
                        // managed dialog so the next showDialog(3) builds a fresh one.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingAudioItem = null;
                            Radio158694.this.removeDialog(3);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Refills the info dialog each time it is shown. Each section's heading, divider and text
        // are shown together when the value is non-empty and hidden together otherwise; an empty
        // title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out with
                        // the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL that last failed with a bad response or format is not fetched again;
                    // empty stream info is shown straight away instead.
                    if (isNotLastBadUrl(item.uri)) {
                        pendingAudioItem = item;
                        MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showStreamTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A bad response (-1) or bad format (-3) is not asked again; a
                                // network failure (-2) is.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // Kept so cancelling the progress dialog or destroying the activity can
                        // cancel it.
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        pendingTrackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingAudioItem = item;
                // Shared result handler for the asset and URL reads.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        // Pending state is cleared at once; the dialog changes are posted to the
                        // handler.
                        pendingTrackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio158694.this.removeDialog(3);
                                    // A missing or empty tag title falls back to the item's title;
                                    // missing tags leave album, artist and year blank, the stream
                                    // statistics stay blank, and the description comes from the
                                    // playlist item.
                                    trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                                    trackInfoAlbum = tags != null ? tags.album : "";
                                    trackInfoArtist = tags != null ? tags.artist : "";
                                    trackInfoYear = tags != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Radio158694.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths get the playlist folder in front when it is non-empty: folder music
                // and uri a.mp3 open music/a.mp3, while an empty or null folder opens a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTrackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio158694.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask remoteTask = new UrlMetadataTask(listener);
                pendingTrackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio158694.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from radio_list_options_menu, keeping share and refresh only when
        // enabled.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem m = menu.findItem(R.id.share);
            if (m != null) {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (m != null) {
                    m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    m.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts now that the refresh item does.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive)
                setRefreshProgressActive();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items that don't set handled also reach the base class.
        int menuItemId = menuItem.getItemId();
        boolean handled = false;
        switch (menuItemId) {

            case R.id.goto_current_track:
                // The 1 is Toast.LENGTH_LONG.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // Share text comes from the service's current track first: listening_to with its
                // now-playing text unless that is empty or no_track, then a space and the URI for
                // a remote item. Without a service track it comes from the playlist's current
                // item, and with nothing at all it names the station.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText =
                                getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                } else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                    StationNames.getName(this, sourceId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position and playback state before rebuilding the playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false for the shuffle items, so the base class also receives them
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop is sent to the service as an intent carrying its stop action.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, Radio158694.this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    @Override
    protected void onStart() {
        // Binds the audio service and registers the three receivers; onStop undoes each step, so
        // each start begins unbound and unregistered.
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second start from binding again while a bind is in flight. The
        // START intent carries player type 3, the same value set on the service elsewhere in this
        // activity.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent =
                    new Intent(
                            "com.fenvetor.radioadultcontemporary.audio.action.START", null,
                            this,
                            AudioService.class);
            playerIntent.putExtra(
                    "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE",
                    3);
            bindService(playerIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receiver for playback broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // The null check, together with onStop setting the field back to null, registers this
            // receiver once per start.
            IntentFilter filter =
                    new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls in case the service is already bound.
        syncPlaybackUi();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state on every pause.
        savePlaybackState();
        resumingFromRetain = false;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // When coming back to an expandable playlist the ad is refreshed and the playlist fetched
        // again according to the manager's last status: EXPANDED redoes the expansion, SAVED loads
        // the file if under a day old, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio158694_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 86400000; // Max age for cached playlist: 1 day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change.
        resumingFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the keys onCreate reads back. The dialog's scroll position is read only while the
        // info dialog shows; otherwise the key is absent and onCreate falls back to 0.
        super.onSaveInstanceState(bundle);
        AudioItem audioItem = pendingAudioItem;
        if (audioItem != null) {
            bundle.putParcelable("GettingTrackInfo", audioItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }


    @Override
    protected void onStop() {
        // Saves the playlist, cancels background work, unbinds and unregisters, leaving the time
        // visible and the cached views to be looked up again.
        super.onStop();

        // Skipped for a fixed playlist and while the manager is itself saving or expanding.
        if (playlistExpandable && !Radio158694_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        // The time is left visible so a stopped blinker doesn't leave it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference before the activity goes.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // The request code is the menu kind from requestRingtonePermission. A grant (result 0)
        // sets the sound for the stored track, mapping kind 3 (alarm) to type 4 as
        // getRingtoneTypeName expects; any result clears the pending request.
        switch (i) {

            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtone(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtone(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtone(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158694_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 means none, and the controls keep their background; the title text color
        // is then applied to the controls.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Color the music controls with the toolbar swatch
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load also refills the content ad layout.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        // Row menu for track i: the group id names the action and the item id is the track index,
        // which onContextItemSelected reads back. Long-pressing row 5 and choosing share gives
        // group 4, item 5. Invalid indexes get no entries.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs its switch and a phone; hasPhoneService treats a missing telephony
            // service as present.
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, i, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, i, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, i, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, i, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions are ignored; any other row plays that track.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatches the control buttons by view id.
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts its current index, or 0 without
                // a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null, Radio158694.this, audioService.getClass());
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE",
                            3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null, Radio158694.this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, Radio158694.this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move this playlist's index and redraw the rows, or toast when there is no
                // playlist.
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null, Radio158694.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null, Radio158694.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        return;

                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId;
        // The item id is the track index and the group id the action.
        int trackId = menuItem.getItemId();
        // -1 carries no track index, so the base class handles it.
        if (trackId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        groupId = menuItem.getGroupId();
        switch (groupId) {

            // Setting a sound needs write-settings access first and storage permission second;
            // each kind checks its switch, then enters the chain at the step still missing.
            case 1:
                if (!ringtoneAllowed)
                    return true;
                if (canWriteSettings()) {
                    requestRingtonePermission(1, trackId);
                    return true;
                }
                requestWriteSettingsPermission(1, trackId);
                return true;

            case 2:
                if (!notificationAllowed)
                    return true;
                if (canWriteSettings()) {
                    requestRingtonePermission(2, trackId);
                    return true;
                }
                requestWriteSettingsPermission(2, trackId);
                return true;

            case 3:
                if (!alarmAllowed)
                    return true;
                if (canWriteSettings()) {
                    requestRingtonePermission(3, trackId);
                    return true;
                }
                requestWriteSettingsPermission(3, trackId);
                return true;

            // Shares the chosen row's text, falling back to the station name when the item gives
            // none.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to,
                                                StationNames.getName(this, sourceId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, 1)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;

            // The item is parked in pendingAudioItem and the progress dialog's prepare step starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download then play: a PLAY intent for this track, carrying the playlist id, the
            // manager prefix, the title and a PendingIntent that reloads the saved playlist, is
            // wrapped in a PendingIntent and handed to the download so playback can follow once
            // the file is cached.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int requestCode = NotificationIds.next();
                        Playlist pl = playlist;
                        String trackTitle = downloadItem.title;
                        Intent playIntent =
                                new Intent(
                                        "com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra(
                                "com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackId);
                        playIntent.putExtra(
                                "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE",
                                3);
                        if (pl != null) {
                            playIntent.putExtra(
                                    "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        playIntent.putExtra(
                                "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio158694_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.fenvetor.radioadultcontemporary.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent =
                                Radio158694_PlaylistManager.createLoadIntent(this, "Radio158694_playlist.json");
                        playIntent.putExtra(
                                "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(
                                        downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                // Without a bound cache service the download is requested by
                                // starting AudioCacheService with the URI and autoplay extras.
                                Intent intent =
                                        new Intent(
                                                "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, 1)
                                .show();
                        return true;
                    }
                }
                return true;

            // Download only, with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(downloadItem.uri);
                            return true;
                        }
                        Intent intent =
                                new Intent(
                                        "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                downloadItem.uri);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist == null || audioCacheService == null) {
                    return true;
                }
                AudioItem cancelItem = playlist.getItem(trackId);
                if (cancelItem != null) {
                    audioCacheService.cancelDownload(cancelItem.uri);
                    return true;
                }
                return true;

            case 14:
            case 15:
                playTrack(trackId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when this row is the service's current track on this
                // playlist.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null, Radio158694.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null, Radio158694.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 18:
                // Reset position: for the current track the service position is reset too; for
                // other rows only the cached progress goes to 0. Rows are redrawn when anything
                // changed.
                if (audioService != null && playlist != null) {
                    boolean didSomething = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackId), 0);
                        }
                        didSomething = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackId), 0);
                        didSomething = true;
                    }
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                return true;

            case 19:
                // Deletes the cached copy, through the bound service or by starting it with a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackId);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                            return true;
                        }
                        Intent intent =
                                new Intent(
                                        "com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                deleteItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "Album", year "1999" gives
     * "Song (Album, 1999)"; a web link also gets a space and its URI. With no title the URI alone
     * is used, and the result goes through listening_to, or is empty with no title and no URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist alone gives Song (Artist); artist and year give Song (Artist, 1999); all
                // three give Song (Album, Artist, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items append their URI after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemText = title;
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    private void requestRingtonePermission(int type, int trackId) {
        // Second step of the sound chain: storage permission. The pending fields are set first
        // because the system request and the rationale dialog finish later, in
        // onRequestPermissionsResult or a button handler.
        pendingPermissionRequest = type;
        pendingPermissionType = trackId;
        // 0 is PackageManager.PERMISSION_GRANTED; any other value means the permission is missing.
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int n) {
                                switch (n) {

                                    // -1 is the positive button: request the permission with the
                                    // kind as request code. -2, the negative button, and any other
                                    // value clear the pending request.
                                    case -1:
                                        android.support.v4.app.ActivityCompat.requestPermissions(
                                                Radio158694.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        return;

                                    case -2:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        return;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so the permission is requested directly with the kind as
            // request code.
            android.support.v4.app.ActivityCompat.requestPermissions(
                    this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Already granted: the sound is set now, alarm kind 3 mapping to type 4.
        switch (type) {

            case 1:
                setRingtone(trackId, 1);
                break;

            case 2:
                setRingtone(trackId, 2);
                break;

            case 3:
                setRingtone(trackId, 4);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private void requestWriteSettingsPermission(int type, int trackId) {
        // First step of the chain: after confirmation, opens the system screen that grants this
        // package write-settings access; onActivityResult with code 50 continues.
        pendingPermissionRequest = type;
        pendingPermissionType = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int n) {
                        switch (n) {
                            case -1:
                                Intent writeSettingsIntent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse(
                                        "package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(writeSettingsIntent, 50);
                                return;

                            case -2:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }


    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Back from the write-settings screen: if access is now granted and a request is still
        // pending, the chain moves to the storage step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant from API 23; earlier versions report it as
        // available.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService("phone");
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a null telephony manager counts as
        // having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load this station's saved playlist file if it is no older than
        // maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent i2 = new Intent(
                "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.action.LOAD",
                null, this, Radio158694_PlaylistManager.class);
        i2.putExtra(
                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158694_playlist.json");
        i2.putExtra(
                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(i2);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.action.SAVE",
                null, this, Radio158694_PlaylistManager.class);
        saveIntent.putExtra(
                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158694_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent,
        // the intent itself carrying only the file name.
        Radio158694_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        Intent i2 = new Intent(
                "com.fenvetor.radioadultcontemporary.Radio158694.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio158694_PlaylistManager.class);

        // Seeds the manager with a playlist built from only this screen's path, id and modes, then
        // passes the resource array ids so the manager expands the tracks and saves the result;
        // the refresh spinner shows until PLAYLIST_EXPANDED or an expansion error.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio158694/radio_playlist_557379_504518_158694";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio158694_PlaylistManager.setCurrentPlaylist(expander.build());

        i2.putExtra(
                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio158694_track_files);
        i2.putExtra(
                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio158694_track_titles);
        i2.putExtra(
                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio158694_track_descriptions);
        i2.putExtra(
                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio158694_track_types);
        i2.putExtra(
                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158694_playlist.json");
        i2.putExtra(
                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i2);

        setRefreshProgressActive();
    }

    // Hands the new playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from playlist it is replaced only if it is
                // the same playlist. The current index is kept from the service if it still points
                // at the service's current item, or else found in the new playlist by item and
                // then by URI; a service at index -1 playing URI U, with U third in the new
                // playlist, sets index 2.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(playIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = newPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The new playlist takes over the service's playback state before being handed
                // over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showStreamTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Called with the stream fetch result; clears the pending fetch and posts the switch from
        // the progress dialog to the info dialog.
        pendingTrackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio158694.this.removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio158694.this.showDialog(2);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // TrackInfo2.empty() is matched by reference and gives the bare item title with no
        // statistics. Otherwise a song title goes under the station title after a blank line, and
        // the statistics list online state, current and unique listeners, peak, maximum and
        // bitrate on separate lines.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only with a cache service, a non-empty name and an existing file at the cache
        // service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private boolean isNotLastBadUrl(String url) {
        // A null URL counts as bad, so it is not fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    private void refreshAdapter() {
        // Installs the adapter the first time, with this activity as click and context-menu
        // listener, and later just swaps in the playlist; the list then scrolls to the row
        // savePlaybackState stored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio158694));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs here as in onServiceConnected, under the same stopped-or-paused-elsewhere
        // rule. A requested track clears both flags, the default start clears autoPlayPending, and
        // with neither the method returns.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int trackIndex) {
        // Makes trackIndex current, hands the playlist to the service and sends PLAY with that
        // index. The item comes from the adapter, so nothing plays before refreshAdapter installs
        // it or when the index has no item.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra(
                    "com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Clearing the title view makes syncPlaybackUi write the new title, since it sets the
            // title only when no view is cached.
            trackTitleView = null;
            // If not yet bound, bind with the play intent; the connection callback then syncs the
            // controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, the playback state name and the current track in
        // this activity's preferences; with no fully visible row, 0 is stored. commit writes
        // synchronously.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // False while unbound or without a playlist.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Shuffle mode comes from the playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPlayerPreferences() {
        // Preferences file holding the stored shuffle and repeat modes.
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Applies the mode to this playlist and the service's, stores its name under
        // PLAYLIST_MODE, and toasts when a message is given; menu items pass null and stay silent.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Repeat counterpart, stored under REPEAT_MODE; the service is told through setRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRingtone(int position, int type) {
        // Starts SetRingtoneService for the track at position with sound type 1, 2 or 4. It needs
        // mounted external storage, a playlist, a valid index, a non-live item and, for type 1, a
        // phone; each unmet need ends in a long toast naming it.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                Playlist playlist = this.playlist;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        // Only 1, 2 and 4 are valid; any other type throws.
        switch (type) {

            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void syncPlaybackUi() {

        // Runs only when the service plays this playlist. The title is written only when no title
        // view is cached, and the once-a-second progress updates start again while playing.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTime(String time) {
        // Looks the time view up once and keeps it; without the view the call changes nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist and play shows otherwise, so the two
        // buttons trade places.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRefreshProgressActive() {
        // With the refresh item present its action view becomes a spinner and the flag is cleared;
        // without it the flag is set, and onCreateOptionsMenu starts the spinner once the item
        // exists.
        boolean doit = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            // Start the progress once the menu item exists
            doit = true;
        }
        refreshProgressActive = doit;
    }

    private void hideRefreshProgress() {
        // Restores the refresh icon and drops any deferred spinner request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressActive = false;
    }

    private void applyToolbarTheme(int color) {
        // color -1 reads the toolbar theme's color; any other value is used as given. The result
        // tints the play, pause and stop icons and colors the title and time text.
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int themeColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, toolbarThemeResId));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = color;
        }
        toolbarTint = toolbarThemeColor;
        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            toolbarTint = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, toolbarThemeAttr), toolbarThemeColor);
        }

        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(toolbarThemeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarThemeColor);
        }

        ImageView stopButtonIcon = (ImageView) findViewById(R.id.stop);
        if (stopButtonIcon != null) {
            stopButtonIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
