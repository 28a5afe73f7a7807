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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every list and button interaction arrives in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected below.
 */
public class Radio158719 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultsEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing the string "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultId; the share handlers pass it
     * to StationNames.getName to build the fallback "listening to" text when no track text is
     * available.
     */
    int appTheme = -1;
    private TextView trackTitleView;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing, so it can
     * be saved in the instance state and restored; the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handling compares it with the no_track string.
     */
    private String statusText;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;

    /**
     * The activity's own playlist. It is replaced by the service's copy when both describe the
     * same playlist, by the manager's copy after a load or expansion, and built from resource
     * arrays when no expansion is needed.
     */
    private Playlist playlist;
    /**
     * Chooses between the manager path (load, expand, save JSON) and the direct resource-array
     * path; it is saved in the instance state so a recreated activity does not recompute it while
     * the manager is busy.
     */
    private boolean playlistExpandable;

    /**
     * Together with pendingTrackIndex, remembers which ringtone kind and which track a permission
     * prompt or the system write-settings screen is for, so the request can be retried when the
     * answer comes back; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private AudioService audioService;
    /**
     * serviceStarting is raised as soon as bindService is called and serviceBound only once the
     * connection arrives. onStart binds only when both are false, which prevents a second bind
     * while one is in flight, and onStop unbinds when either is true so a bind that has not yet
     * connected is still released.
     */
    private boolean serviceBound = false;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceStarting = false;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the same toast instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu reads it and starts the spinner once refreshMenuItem is available. It is
     * also saved across recreation.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists and is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True on a fresh launch that did not come from the notification; it asks for track 0 to start
     * once the playlist and service are both available, and is cleared after the first attempt
     * whether or not playback started.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    private MenuItem refreshMenuItem;

    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh launch so a rotation does not
     * replay it; -1 means none. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private CacheLoader cacheClient;

    /**
     * These switches gate the context-menu entries and their handlers. As initialised here, only
     * the two share switches are on, so the ringtone, notification-sound and alarm entries are not
     * added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;

    /**
     * All three receivers are registered on this local manager in onStart and removed from it in
     * onStop, so they only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheConnection. When it is null, the download and delete menu actions fall back to
     * starting AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private CacheSyncTask cacheTask;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it is tied to
     * the main thread's looper; posts from background track-info tasks therefore run on the UI
     * thread where dialogs may be shown.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Phase of the pause blink; each tick shows the time view when true and hides it when false,
     * then flips the value.
     */
    private boolean blinkVisible = false;

    /**
     * Blinks the elapsed time while playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Skipped until the time view has been found by setTimeText; stopBlink later forces
            // the view back to VISIBLE so a blink cannot leave it hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binding to AudioService is what gives the activity direct access to the player; on connect
     * it reconciles the two playlists and then performs any autoplay requested at launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the binder's serviceRef, and audioService may still end up
            // null, which is why each use below checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it only refreshes controls when the
            // activity's current playlist already matches the service's.
            updatePlaybackUi();

            // If the service was left paused on this playlist, the elapsed time starts blinking
            // straight away instead of waiting for the next Paused broadcast.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist is kept as it is unless it is
                // the same playlist, in which case the activity adopts the service's object so
                // current index and playback state shown in the list match the player.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // The value 3 is written to playerType each time this activity hands the
                        // service its playlist or a command, and the same number is sent as the
                        // PLAYER_TYPE extra in onStart and playTrack's bind path;
                        // setAutoStart(false) accompanies most of these hand-offs.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given the activity's
                    // playlist so the play button and autoplay have something to act on.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over plain autoplay. As in
                // refreshPlaylistList, playback starts only if the service is stopped, or is paused
                // on another playlist. Both flags are cleared so playback starts once per launch.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is stopped,
                // playTrack(2) runs and both flags are cleared; if the service is paused on this
                // same playlist nothing starts, but the flags are still cleared so the paused
                // track is not restarted later.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
        // after a disconnect still sees the last service object.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect this sets the cache service's current file and asks it to load this station's
     * cache file only if it is not already cached; on disconnect both the flag and cacheClient are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158719_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * How frequently the progress updater runs (in milliseconds).
     */
    private static final int PROGRESS_INTERVAL = 1000;

    /**
     * Updates the seek bar and elapsed time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service once per PROGRESS_INTERVAL and re-posts itself only while the service
        // reports playing, so it stops by itself on pause or stop; updatePlaybackUi posts it again
        // when playback resumes.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar still receives -1
                    // while the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
                    }
                    return;
                }
                // Without a seek bar the time text is still updated, and the next run is queued on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, PROGRESS_INTERVAL);
                }
            }
        }
    };


    // -------------------------------------------------------
    // Activity overrides
    // -------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Obtained before anything else because onStart registers all three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158719_activity_title);

        // The control bar is a ViewStub swapped to radio_controls; an inflated id of View.NO_ID
        // keeps the id declared in the layout, which is why later findViewById calls for play,
        // pause, stop and the time view still work. If inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is cached in its field and then given this activity as click listener;
        // updatePlayPauseButtons repeats the same lookup when a field is still null.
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


        // The recycler view is required: setHasFixedSize and the layout manager are applied
        // without a null check, and refreshPlaylistList and playTrack read its adapter later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1) {
            appTheme = StationNames.getDefaultId(this);
        }

        // Two flags are restored here. The field keeps the saved value of whether the info dialog
        // was open, while the local one also turns true when a track-info lookup was in progress
        // (trackInfoItem restored); both feed the playlist age chosen below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(StateKeys.SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString(StateKeys.LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable(StateKeys.GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(StateKeys.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(StateKeys.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(StateKeys.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(StateKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(StateKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(StateKeys.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(StateKeys.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState
                    .getString(StateKeys.STATUS_TEXT);
            // Only a previously saved status text is put back on the title view; with none, the
            // title is left for the service broadcasts to fill.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState
                    .getBoolean(StateKeys.START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState
                    .getBoolean(StateKeys.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(StateKeys.PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is ignored on recreation from saved state, so a rotation does not start
            // the requested track again.
            autoPlayTrack = savedInstanceState == null
                    ? intent.getIntExtra(Extras.AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent
                    .getBooleanExtra(Extras.FROM_NOTIFICATION, false);
        }

        // Autoplay is requested only on a fresh launch that did not come from the notification;
        // reopening from the notification leaves current playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no new request is sent; the flags are
        // computed only on a fresh launch, since on recreation they came from the saved state, and
        // the spinner is shown if an expansion is still running.
        if (!Radio158719_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio158719_track_types,
                    R.array.Radio158719_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load from a resource file and use saved if it's not too old.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo
                        ? android.text.format.DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: build the playlist from the resource arrays.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                // The same path string is set by expandPlaylist, so playlists built here and by
                // the manager carry identical paths.
                playlistExpander.path = "Radio158719/radio_playlist_557379_504518_158719";
                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .fromResources(this,
                                R.array.Radio158719_track_files,
                                R.array.Radio158719_track_titles,
                                R.array.Radio158719_track_descriptions,
                                R.array.Radio158719_track_types);
                // Repeat starts OFF, and the shuffle mode comes from getDefaultShuffleMode; while
                // playlist is still null that is the service's mode or SEQUENTIAL. Using the class
                // name as id lets isSamePlaylist recognise this station's playlist inside the
                // service.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getDefaultShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // At this point audioService is normally still null, so refreshPlaylistList only
                // fills the list and autoplay is left to onServiceConnected.
                refreshPlaylistList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio158719_track_types,
                        R.array.Radio158719_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio158719_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even before
        // playback starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager w = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        final Display display = w.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Use the toolbar theme's foreground color.
        applyToolbarTheme(-1);
    }

    /**
     * Apply the given foreground color to the playback controller.
     *
     * @param foregroundColor Text and icon color, or -1 for the toolbar theme's color.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0) {
                foregroundColor = ThemeUtils.getThemeColor(
                        ThemeUtils.getStyle(this, themeRes));
                this.foregroundColor = foregroundColor;
            }
        } else {
            this.foregroundColor = foregroundColor;
        }
        // tintedColor starts equal to the foreground color and is replaced by
        // ThemeUtils.adjustColor's result when a toolbar theme style exists.
        tintedColor = this.foregroundColor;
        int themeRes = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintedColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, themeRes),
                    this.foregroundColor);
        }

        ImageView btnPlay = (ImageView) findViewById(R.id.play);
        if (btnPlay != null) {
            // SRC_IN keeps each icon's shape but paints it entirely in the foreground color.
            btnPlay.setColorFilter(this.foregroundColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView btnPause = (ImageView) findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setColorFilter(this.foregroundColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.foregroundColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.foregroundColor);
        }

        ImageView btnStop = (ImageView) findViewById(R.id.stop);
        if (btnStop != null) {
            btnStop.setColorFilter(this.foregroundColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * toolbarColor is set by onToolbarSwatchReady and painted behind the music controls.
     * foregroundColor and tintedColor begin at this fixed ARGB value until a theme or swatch color
     * replaces them.
     */
    private int toolbarColor;
    private int foregroundColor = -536870913;
    private int tintedColor = -536870913;


    /**
     * Pause is shown only when the caller reports playing and the service plays this activity's
     * playlist; in every other case play is shown. When both buttons exist exactly one is visible,
     * so a different station playing never shows this screen's pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = (playing && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the action bar when sharing is enabled and removed
        // otherwise.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference is stored so the
        // spinner can be attached, and a spinner requested before the menu existed (startProgress)
        // is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // Shuffle selections leave isHandled false, so after changing the mode the item is still
        // offered to the superclass; repeat selections are marked handled only when a playlist
        // exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleModeAndShowToast(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleModeAndShowToast(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatModeAndShowToast(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatModeAndShowToast(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatModeAndShowToast(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            // The visible list position is saved before the manager is asked to rebuild the
            // playlist from the resource arrays; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.share:
                // Share text is chosen in order: the service's current track text (skipped when it
                // is the no_track placeholder), with a remote stream's uri appended after a space;
                // else the playlist's current item through getNowPlayingText; else "listening to"
                // plus the station name. Example: text "Morning Show" for a remote stream with uri
                // U gives the listening_to string with "Morning Show", then " U".
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(
                                    R.string.listening_to,
                                    title);
                        }
                    }

                    AudioItem stream = audioService.getCurrentItem();
                    if (stream != null) {
                        if (stream.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText =
                                        nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText
                                    + stream.uri;
                        }
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(nowPlaying);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(this, appTheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Playback commands go to the service as started-service intents using the
                    // action strings the service itself supplies, rather than as direct method
                    // calls.
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                isHandled = true;
                break;

        }
        // Handled items return true; unhandled ones return whatever the superclass reports.
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is non-null only while a lookup is pending, so saving it lets the
        // recreated activity know to restart the loading dialog.
        if (trackInfoItem != null) {
            outState.putParcelable(StateKeys.GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(StateKeys.LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(StateKeys.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open, so the reopened
        // dialog can scroll back to it in onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(StateKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(StateKeys.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(StateKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(StateKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(StateKeys.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(StateKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(StateKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(StateKeys.START_PROGRESS_WHEN_ACTION_READY, startProgress);
        outState.putBoolean(StateKeys.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(StateKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(StateKeys.STATUS_TEXT, statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen: if the permission is now granted, the
        // stored ringtone request is retried through the storage-permission check; otherwise the
        // pending request is dropped.
        if (requestCode == PICK_WRITE_SETTINGS_ACTIVITY_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // The ringtone request codes double as the runtime-permission request codes, so each
            // code maps straight back to its ringtone type. An empty result array, which the
            // platform uses when a request is interrupted, counts as denied.
            case PICK_RINGTONE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PICK_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PICK_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, granted or not, so a later unrelated permission answer
        // cannot replay an old ringtone request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the list position and current track in the activity's preferences
        // whenever the screen leaves the foreground.
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start, before the bind below.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
        // PLAYER_TYPE extra travel with the bind intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent(
                    "com.fenvetor.radioadultcontemporary.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so repeated starts never register twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes controls from an already bound service; on the first start audioService is
        // null and the refresh happens in onServiceConnected instead.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its JSON file on every stop, unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Radio158719_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling with interruption lets CacheSyncTask's loop stop at its next isCancelled
        // check, and onPostExecute is then not called.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        stopBlink();

        // Dropping the cached title view makes updatePlaybackUi reload the title from the service
        // on the next start, since it only sets the title while this field is null. The spinner is
        // stopped because the menu item may not survive.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback does not try to show a dialog for a
        // destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist: if the manager last finished an expansion it is
        // repeated, and if it last saved, the saved file is loaded again when not older than a
        // day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio158719_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android M no runtime check exists for writing system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // Devices reporting PHONE_TYPE_NONE cannot ring, so the ringtone option is refused; if no
        // TelephonyManager is returned, the device is treated as having phone service.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background alone, while the text color is passed
        // on, where -1 again falls back to the toolbar theme's color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout; otherwise
     * startProgress is left true so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        }
        this.startProgress = startProgress;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgress = false;
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlink() {
        // Without a known time view the blink keeps running, because stopping needs the view to
        // restore its visibility.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only when the service plays this playlist. The title is set only while trackTitleView
     * is null, which happens after onStop or playTrack cleared it, and the progress poll is
     * scheduled when the service is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(
                        (position != -1)
                                ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater,
                            PROGRESS_INTERVAL);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the station's JSON playlist if it is not older than the given age;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent(
                "com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.action.LOAD",
                null, this, Radio158719_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158719_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSeconds);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.action.SAVE",
                null, this, Radio158719_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158719_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before the save intent
        // is sent.
        Radio158719_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist shell with the same path, source, modes and id used in onCreate, places it
     * in the manager's slot, and passes the four resource array ids. The manager expands it, saves
     * it to the JSON file, and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio158719_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio158719/radio_playlist_557379_504518_158719";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getDefaultShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio158719_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio158719_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio158719_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio158719_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio158719_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158719_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    // Update the UI from the current playlist
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls swap the playlist into the existing adapter so the list keeps
            // its scroll state.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio158719));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the first fully visible row saved by savePlaybackState, or 0 when
            // nothing was saved.
            int index = prefs.getInt(PrefsKeys.LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay needs both playlist and service, and then follows the same rule as
            // onServiceConnected: start only if the service is stopped, or paused on another
            // playlist. When only autoPlayPending is set and false, the method returns without
            // touching the flags.
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistMatches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Modes go into this named preference file, while list position and current track use the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored, with 0 when no row is fully visible, so
        // refreshPlaylistList can scroll back to it.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PrefsKeys.LIST_INDEX, index);
                if (playlist != null) {
                    // Player state and current index are stored only when a playlist exists;
                    // commit writes synchronously.
                    editor.putString(PrefsKeys.PLAYER_STATE,
                            playlist.playbackState.name());
                    editor.putInt(PrefsKeys.CURRENT_TRACK,
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    /**
     * Request permission to update system settings.
     *
     * @param requestCode Request code to retry ringtone setting method.
     * @param trackIndex  Track index within playlist to set ringtone for.
     */
    private void requestWriteSettingsPermission(
            final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showRationaleDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the OK button goes on to the settings screen; cancel, any other
                        // button and dismissal all clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens for this app's own package, and its
                                // result is handled in onActivityResult under the write-settings
                                // request code.
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(intent,
                                        PICK_WRITE_SETTINGS_ACTIVITY_REQUEST_CODE);
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Copying ringtone files needs external-storage write access. When missing, a rationale is
        // shown first if the platform asks for one; the request code is the ringtone kind, so
        // onRequestPermissionsResult can resume with the right type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio158719.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // With storage access already granted the matching ringtone type is set at once, and the
        // pending request is cleared because nothing is left to retry.
        switch (requestCode) {
            case PICK_RINGTONE_PERMISSION_REQUEST_CODE: {
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PICK_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PICK_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid and item found, not
        // a live stream, and phone service for the ringtone type. The first failure shows its own
        // toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The copy itself is done by SetRingtoneService, given the item, the
                    // playlist's folder and the ringtone type; its outcome is broadcast back to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void showRationaleDialog(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument, while the
        // cancel listener covers back-press and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isPlaylistPlaying() {
        // The service's playlist must be the same playlist as this activity's, as judged by
        // isSamePlaylist; most UI updates and broadcast handling depend on this check.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCachedFilePresent(String path) {
        // A cached file counts only if the cache service is bound, the path is non-empty and the
        // resolved file exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's playlist differs from this activity's but is the same
                // playlist as the new one, the new playlist's current index is aligned with the
                // track the service is playing; if it is a different playlist altogether, the
                // service is left untouched.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list points at index 4 and that entry is its current
                    // item, so 4 is kept. If the index is -1 or points elsewhere, the current item
                    // is searched in the new list, first as an item and then by uri; found at 6,
                    // index 6 is used.
                    int startIndex = serviceList.getCurrentIndex();
                    if (startIndex == -1 || !AudioItem.areSame(serviceList.getItem(startIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            startIndex = newPlaylist.indexOf(currentItem);
                            if (startIndex == -1) {
                                startIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(startIndex)) {
                        newPlaylist.setCurrentIndex(startIndex);
                    }
                }
                // The service's playback state is copied into the new playlist so the list shows
                // the right playing or paused marker before the handover.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service had no playlist, the new one is handed over without any index
            // alignment.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode is written to both this activity's playlist and the service's, then stored as
     * PLAYLIST_MODE in the app preference file. The toast appears only for a non-empty message, so
     * the menu path, which passes null, changes the mode silently.
     */
    private void setShuffleModeAndShowToast(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatModeAndShowToast(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter, and the activity's playlist field is
            // set directly; REPEAT_MODE is stored like the shuffle mode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily, so calls made before the control bar is found are
        // harmless no-ops.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup, so the text is kept for the saved state
        // even when no title view exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in the storage and live-stream toasts; any
     * other type throws IllegalArgumentException, and the callers here only pass the three handled
     * types.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Each entry's item id is the track position and its group id the action,
                    // which is how onContextItemSelected recovers both.
                    menu.add(MENU_GROUP_TRACK_INFO,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry is hidden on devices without phone service, matching the
                    // check in setRingtoneForItem.
                    if (hasPhoneService()) {
                        menu.add(MENU_GROUP_SET_RINGTONE,
                                position,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_SET_NOTIFICATION,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_SET_ALARM,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Menu items with id -1 did not come from the track menu and go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;
        int itemGroupId = item.getGroupId();
        switch (itemGroupId) {
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    // Per-track sharing builds the text from the chosen item rather than from what
                    // the service is playing, with the station-name fallback for empty text.
                    if (playlist != null) {
                        AudioItem nowPlaying = playlist.getItem(position);
                        if (nowPlaying != null) {
                            String nowPlayingText =
                                    getNowPlayingText(nowPlaying);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(this, appTheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; the storage permission is checked
                    // afterwards inside setRingtoneWithPermission, so a request can pass through
                    // two prompts.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PICK_RINGTONE_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                PICK_RINGTONE_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PICK_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                PICK_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PICK_ALARM_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                PICK_ALARM_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                break;
            }
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Setting trackInfoItem before showDialog matters: onPrepareDialog for the
                        // loading dialog reads it to decide which lookup to start.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_UNPAUSE: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_DOWNLOAD_START: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null
                            && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Two ids are drawn, one for the play request and one for the
                        // playlist-load request, so the two PendingIntents do not replace each
                        // other.
                        int notificationId = NotificationIds.next();
                        Playlist notificationPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix and title, plus a PendingIntent that reloads the station
                        // playlist from its JSON file; the cache service gets it as the action to
                        // run once the download is ready.
                        Intent notificationIntent = new Intent(
                                "com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                null, this, AudioService.class);
                        notificationIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                                position);
                        notificationIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE",
                                3);
                        if (notificationPlaylist != null) {
                            notificationIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                    notificationPlaylist.id);
                        }
                        notificationIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio158719_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            notificationIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Radio158719_PlaylistManager.createLoadIntent(this,
                                "Radio158719_playlist.json");
                        notificationIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        NotificationIds.next(),
                                        loadIntent, 0));
                        PendingIntent contentIntent =
                                PendingIntent.getService(this, notificationId,
                                        notificationIntent, 0);
                        if (contentIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request is sent as a DOWNLOAD intent with
                                // autoplay on and the play PendingIntent.
                                audioCacheService.downloadFile(selectedItem.uri,
                                        false, true, contentIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                        contentIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_QUEUE: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null
                            && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Queuing downloads only if absent; the unbound fallback sends a DOWNLOAD
                        // intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                    selectedItem.uri);
                            cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_CANCEL: {
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_DELETE: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track the service is on, the player's position is reset as well as
                    // the stored progress; for other tracks only the cache service's stored
                    // progress is set to 0, which needs the cache service. The list is redrawn
                    // only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_PAUSE: {
                // Pause and stop from the menu act only on the row the service is currently
                // playing from this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button always hands the activity's playlist to the service first
                    // and then asks it to play the playlist's current index, or 0 when no playlist
                    // exists.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to it;
                // otherwise only the activity's playlist cursor moves and the list is redrawn, and
                // nothing starts playing.
                boolean playlistPlaying = isPlaylistPlaying();
                if (playlistPlaying) {
                    Intent skipIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean playlistPlaying = isPlaylistPlaying();
                if (playlistPlaying) {
                    Intent skipIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the playlist's mode, or the
                // service's when there is no playlist, and shows the matching toast.
                Playlist.ShuffleMode mode = getDefaultShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleModeAndShowToast(mode,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleModeAndShowToast(mode,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatModeAndShowToast(mode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatModeAndShowToast(mode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatModeAndShowToast(mode,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void playTrack(int index) {

        if (playlist != null) {
            // The index is set on the playlist first, but playback is requested only if the
            // adapter has an item at that index and the service is known.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem startItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (startItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the title view makes updatePlaybackUi reload the title for the new track.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent and the
            // method returns; the UI refresh then happens in onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Values 1 to 3 serve both as ringtone kinds and as runtime-permission request codes; 50
     * identifies the return from the write-settings screen.
     */
    private static final int PICK_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int PICK_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int PICK_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    private static final int PICK_WRITE_SETTINGS_ACTIVITY_REQUEST_CODE = 50;

    /**
     * Context-menu group ids: the group selects the action in onContextItemSelected while the item
     * id carries the track position.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD_START = 11;
    private static final int MENU_GROUP_DOWNLOAD_QUEUE = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_UNPAUSE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DOWNLOAD_DELETE = 19;

    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog builds each dialog and
     * onPrepareDialog fills or drives it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog for the info dialog and read again by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Task retrieving the metadata of the selected track.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * URL whose metadata is not fetched again.
     */
    volatile String lastBadHtml;

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158719_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from the activity_000_classes string
        // array.
        return this.getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * --- Track information related methods ----------------------------------
     */

    private static final String EMPTY_LINE = "";


    /**
     * Scroll offset of the info dialog, saved in the instance state and restored after layout in
     * onPrepareDialog; set back to 0 whenever new info is shown.
     */
    int trackInfoScrollY;


    /**
     * Texts shown by the info dialog; each section is hidden when its text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is open; both of the dialog's close paths set it back to false.
     */
    boolean showingTrackInfo;


    /**
     * Non-null only while a lookup for this item is pending; it is saved in the instance state so
     * the lookup can be restarted after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Builds the share text. For example, title "Song" with featured "A" and conductor "C" gives
     * "Song (A, C)". A shareable uri is appended after a space, and an item without a title falls
     * back to its uri. The result is passed through R.string.listening_to; empty text stays empty,
     * so callers fall back to the station name.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // The bracketed part uses the item's artist, album and year fields in that order,
                // joined by ", " and skipping empty ones.
                String featured = item.artist;
                String composer = item.album;
                String conductor = item.year;
                boolean hasFeatured = false;
                if (featured != null) {
                    if (featured.length() > 0) {
                        hasFeatured = true;
                    }
                }
                boolean hasComposer = false;
                if (composer != null) {
                    if (composer.length() > 0) {
                        hasComposer = true;
                    }
                }
                boolean hasConductor = false;
                if (conductor != null) {
                    if (conductor.length() > 0) {
                        hasConductor = true;
                    }
                }
                if (hasFeatured || hasComposer || hasConductor) {
                    title += " (";
                    if (hasFeatured) {
                        title += featured;
                        if (hasComposer) {
                            title += ", " + composer;
                        }
                        if (hasConductor) {
                            title += ", " + conductor;
                        }
                    } else {
                        if (hasComposer) {
                            title += composer;
                            if (hasConductor) {
                                title += ", " + conductor;
                            }
                        } else {
                            if (hasConductor) {
                                title += conductor;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private boolean isDifferentFromLastHtml(String url) {
        // A null url counts as not different, so the live-stream lookup is skipped and empty info
        // is shown.
        boolean different = false;
        if (url != null) {
            different = !url.equals(lastBadHtml);
        }
        return different;
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String trackInfoShoutcast;
        // The empty marker is compared by identity, so only the exact object from
        // TrackInfo2.empty() takes the short path.
        if (info != null && info != TrackInfo2.empty()) {
            final String lineSeparator =
                    System.getProperty("line.separator");
            // With a song title from the stream, the dialog title becomes the item title, a blank
            // line, then the song title. The status block lists online or offline, current and
            // unique listeners, peak, maximum and bitrate on separate lines.
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + lineSeparator
                    + lineSeparator + info.getSongTitle() : item.title;
            trackInfoShoutcast = getString(
                    info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = EMPTY_LINE;
        }

        this.trackInfoShoutcast = trackInfoShoutcast;
        // Artist, album and year are cleared here; the file lookup callback fills them afterwards
        // from the tags it read.
        trackInfoArtist = EMPTY_LINE;
        trackInfoAlbum = EMPTY_LINE;
        trackInfoYear = EMPTY_LINE;
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Called from background results, so the loader and item are cleared at once and the
        // dialog switch is posted to the main handler.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }

            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog's view is inflated without a parent so it can be handed to the
                // AlertDialog builder.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the loading dialog stops any running lookup and clears the pending
                // item, so onSaveInstanceState does not save it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section below is shown with its heading and separator only when its text is
            // non-empty, and is hidden entirely otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the track_has_no_title string, so the title
                    // line is never blank.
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips nothing that matters, since the description is the
                        // last section.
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
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // The lookup depends on the item. Live streams go to MetadataFetchTask unless their
            // url last produced a bad response; assets are opened from the APK and read by
            // AssetInfoTask; anything else goes to UrlMetadataTask. The result arrives in
            // showTrackInfo or onTrackInfo.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only a bad response (-1) or bad format (-3) is recorded; a
                                // network failure is worth another try.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose url was recorded as bad is shown at once with empty info
                    // instead of being fetched again.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                        setTrackInfo(item, null);
                        trackInfoArtist = (tags != null) ? tags.artist : "";
                        trackInfoAlbum = (tags != null) ? tags.album : "";
                        trackInfoYear = (tags != null) ? tags.year : "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoLoader = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; with a null
                        // or empty folder the uri is used as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        this.trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(fileListener);
                trackInfoLoader = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the loading dialog is just removed on the next main-loop
            // pass.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Bundle keys for onSaveInstanceState and onCreate; both sides use these constants, so a
     * renamed value still matches itself.
     */
    private static interface StateKeys {
        String GETTING_TRACK_INFO = "GettingTrackInfo";

        String TRACK_INFO_TITLE = "TrackInfoTitle";

        String TRACK_INFO_ALBUM = "TrackInfoAlbum";

        String TRACK_INFO_ARTIST = "TrackInfoArtist";

        String TRACK_INFO_YEAR = "TrackInfoYear";

        String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

        String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

        String NEED_REFRESH_ACTION = "NeedRefreshAction";

        String START_PROGRESS_WHEN_ACTION_READY
                = "StartProgressWhenActionReady";

        String STATUS_TEXT = "StatusText";

        String LAST_BAD_7_HTML = "LastBad7Html";

        String SHOWING_TRACK_INFO = "ShowingTrackInfo";

        String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

        String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    }

    /**
     * Intent extras read in onCreate from the launching intent.
     */
    private static interface Extras {
        String AUTO_PLAY_TRACK = "AutoPlayTrack";

        String FROM_NOTIFICATION = "fromNotification";
    }

    /**
     * Keys in the activity's own preference file written by savePlaybackState; LIST_INDEX is read
     * back by refreshPlaylistList.
     */
    private static interface PrefsKeys {
        String LIST_INDEX = "listIndex";

        String CURRENT_TRACK = "currentTrack";

        String PLAYER_STATE = "playerState";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * repeat OFF and the current shuffle mode, sync it to the service and refresh the list; LOADED
     * also saves it and updates the controls, EXPANDED stops the spinner, and NOT_LOADED falls
     * back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether to hand the playlist to the service is decided before playlist is
                // replaced, because the test compares the service's playlist with the old one.
                boolean syncPlaylistToService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncPlaylistToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist managerPlaylist = Radio158719_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    savePlaylistFile();
                    if (syncPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncPlaylistToService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncPlaylistToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist managerPlaylist = Radio158719_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    if (syncPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR broadcast passes this test; PLAYLIST_SAVED leads to no action.
            if (!"com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.fenvetor.radioadultcontemporary.Radio158719.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING does
                    // anything, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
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
     * Service broadcasts are ignored unless the service plays this activity's playlist, so another
     * station's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and zeroes the progress;
                // Stopped resets progress, shows play and blanks the title; Playing refreshes the
                // controls; Paused shows play and starts the blink. After any state the list is
                // redrawn so row markers follow the player.
                switch (AudioService.PlaybackState.valueOf(text)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it holds real track text, so the no_track
                        // placeholder stays visible.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast's position replaces the polled one immediately, so a seek
                    // shows without waiting for the next poll.
                    int seekPosition = intent.getIntExtra(
                            "com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra(
                        "com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playText = intent.getStringExtra(
                        "com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A real text is blanked while
                // the service is stopped and the title holds track text, so a late update does not
                // bring back a stopped track's title.
                if (playText != null && playText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        playText = "";
                    }
                } else {
                    playText = getString(R.string.no_track);
                }
                setTrackTitle(playText);
                return;
            }
            // Only the ERROR broadcast passes; TRACK_CHANGED does nothing, and an error message
            // replaces the title.
            if (!"com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with
     * what the service is playing, returning whether any record changed so onPostExecute can
     * redraw the list. The activity field must be set before execute, since doInBackground reads
     * it directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio158719 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cache enablement and auto-download are read once per run from CacheSettings, and
                // the loop checks isCancelled before each item.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean onWifi = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying means the service holds this playlist; otherwise an empty item is
                    // compared against, so no row counts as the playing one.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isItemPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // An item flagged as cached loses the flag when caching is off
                                    // or its file is gone.
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are downloaded unless they
                                // are live streams or not downloadable.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isItemPlaying)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row being played gets STREAMING, PLAYING or PAUSED from the
                            // service's state; if the service is neither playing nor paused, the
                            // row is left as it is.
                            if (isPlaying && isItemPlaying) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag and file reconciliation runs, and any
                    // stored item that reaches the end of this branch counts as changed.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled, changed something and
            // still has its recycler view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
