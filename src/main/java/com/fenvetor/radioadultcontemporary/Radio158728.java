/*
 * Shows one station's playlist in a list and controls playback through a bound AudioService. It
 * starts the service with action intents and keeps the on-screen controls in step through local
 * broadcasts. The playlist is either built directly from resource arrays or loaded and expanded by
 * a separate playlist manager service, which replies with broadcasts; each playlist that arrives
 * is synced onto the audio service. The service is bound and the three receivers are registered in
 * onStart, then saved, unbound and unregistered in onStop, so broadcasts are handled only while
 * the activity is started. Context-menu actions lead to a track-info dialog, ringtone,
 * notification and alarm assignment behind permission prompts, sharing, and cache downloads. The
 * playlist, the service reference, the pending assignment fields and the info* fields are shared
 * by all of these paths, and the info* fields are carried across recreation in the saved-instance
 * bundle.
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
 * Registers itself as the click listener for the transport buttons and as both the item-click and
 * context-menu listener of the PlaylistAdapter created in updatePlaylistAdapter, so list taps and
 * long-presses all come back into this class.
 */
public class Radio158728 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means no station chosen yet; onCreate replaces it with the default id. It is used only
     * for the fallback share text when no track text can be built.
     */
    int stationId = -1;
    private static boolean sEnabled = true;
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Builds the string "radio_event": "Radio" lower-cased gives "radio", then the suffix is
     * appended.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Together with pendingIndex, this holds a ringtone, notification or alarm assignment while a
     * permission flow is open. -1 in either field means nothing is pending, and each path that
     * finishes or cancels the flow puts both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private int toolbarColor;
    private Toast toast = null;
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * audioBound becomes true only when the connection callback runs. audioBinding is set before
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread's looper; the dialog and toast work in the metadata callbacks is routed
     * through it.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    private AudioCacheSyncTask syncTask;
    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                if (blinkOn)
                    timeCurrent.setVisibility(View.VISIBLE);
                else
                    timeCurrent.setVisibility(View.INVISIBLE);
                // Flips the flag so that the next tick does the opposite. Starting from false, the
                // first tick hides the time, the second shows it, and so on every tick of the
                // timer.
                blinkOn = !blinkOn;
            }
        }
    });
    private LocalBroadcastManager broadcastManager;
    private int lastRotation = -1;
    /**
     * autoPlay asks for track 0 once the service is available; autoPlayTrack (-1 for none) asks
     * for a specific track and wins over autoPlay. Both are used once, in onServiceConnected or
     * updatePlaylistAdapter, and then cleared.
     */
    private boolean autoPlay;
    private int autoPlayTrack = -1;
    private View infoView;
    /**
     * Vertical scroll offset of the track-info dialog, captured on save and re-applied after the
     * description is laid out; reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * The info* strings are the contents of the track-info dialog (id 2). setTrackInfo and the
     * file-tag callback fill them, and they are saved and restored so the dialog can be rebuilt
     * after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The track whose info is being fetched for the progress dialog (id 3). It is non-null only
     * while a fetch is pending, and it is saved in the bundle so that a restored activity knows a
     * fetch was interrupted.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose last metadata fetch returned null; isNewHtml skips a new fetch for that
     * same URL. It is declared volatile so that writes made on one thread are visible on others.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitle;
    private TextView timeCurrent;
    private SeekBar seekBar;
    /**
     * Mirrors the text last put in the track title view, even when the view is missing, so it can
     * be saved and re-applied on recreation.
     */
    private String statusText;
    private CacheLoader cacheLoader;
    private boolean ringtoneAllowed = false;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager
     * (load/expand/save) rather than be built directly from resources.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. refreshItem is that item
     * once the menu exists, and startProgressWhenReady records a spinner request made before the
     * menu was created.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog contents are rebuilt after recreation.
     */
    boolean showingTrackInfo;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart, which always follows onCreate, registers every
        // receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
        setToolbarTitle(R.string.Radio158728_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1); // NO_ID
            // The labelled block lets a successful inflate skip the line below, so the stub is
            // hidden only when inflate returns no view.
            inflated:
            {
                View inflatedView = viewStub.inflate();
                if (inflatedView != null)
                    break inflated;
                viewStub.setVisibility(View.GONE);
            }
        }
        // Set up button listeners
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // The layout is expected to contain this RecyclerView; several later methods call
        // getAdapter on it without a null check.
        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
            stationId = StationNames.getDefaultId(this);
        // Set when the bundle holds an interrupted track-info fetch; it forces a maxAge of zero
        // for the playlist load below.
        boolean hadInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match the keys written in onSaveInstanceState exactly, including
            // this one.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                hadInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved status line through setTrackTitle, which also stores it back
            // into statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // What track, if any, to play
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Was this Activity called from a notification?
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true; a launch from the notification, or
        // any recreation, gives false, so reopening never starts playback by itself.
        autoPlay = (savedInstanceState == null) && !fromNotification;
        // When the manager is idle, the playlist is set up here; when it is already loading or
        // expanding, its finishing broadcast will deliver the playlist instead.
        if (!Radio158728_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if it's possible to load or expand the Playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio158728_track_types,
                    R.array.Radio158728_track_files);
            // The load is asynchronous: the manager replies with PLAYLIST_LOADED, or
            // PLAYLIST_NOT_LOADED, which triggers an expand, and the receiver registered in
            // onStart handles either reply.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = 86400000L; //24 hours
                // A zero maxAge is passed instead of 24 hours when a track-info dialog was showing
                // or pending; what the manager does with that age is up to the manager.
                if (showingTrackInfo || hadInfo)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Use the auto-generated list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio158728/radio_playlist_557379_504518_158728";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio158728_track_files,
                        R.array.Radio158728_track_titles,
                        R.array.Radio158728_track_descriptions,
                        R.array.Radio158728_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The activity's class name is used as the playlist id, and expandPlaylist sets
                // the same id, so both ways of building the playlist give it the same identity.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistAdapter();
            }
        }
        else
        {
            // On recreation, the restored playlistExpandable and needRefreshAction values are
            // kept; they are recomputed only on first creation while the manager is busy.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio158728_track_types,
                            R.array.Radio158728_track_files);
            // At this point the options menu does not exist yet, so startRefreshAnimation only
            // sets startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
            if (Radio158728_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 is the same int as 0xFFFFFFFF, which applyToolbarTheme treats as "use the toolbar
        // theme's colour".
        applyToolbarTheme(-1);
    }
    /**
     * A background of exactly 0xFFFFFFFF is ignored, leaving the controls' background as it was.
     * The text colour is always passed on; if it is 0xFFFFFFFF too, applyToolbarTheme falls back
     * to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != 0xFFFFFFFF)
        {
            toolbarColor = backgroundColor;
            final LinearLayout musicControlsView = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio158728_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }
    /**
     * Request code 50 comes back from the system write-settings screen opened in
     * requestWriteSettings. If writing is now allowed and an assignment is pending, it is resumed
     * through setTrackAs, which may still ask for storage permission; otherwise the pending pair
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50: // write settings
                if (canWriteSettings())
                {
                    if ((pendingType != -1) && (pendingIndex != -1))
                        setTrackAs(pendingType, pendingIndex);
                }
                else
                    pendingType = pendingIndex = -1;
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode,
                resultCode, data);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding only when neither bound nor binding keeps the connection single when onStart
        // repeats before onServiceConnected has fired.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START",
                    null, this, AudioService.class);
            // Player type 3 is the same value this class assigns to audioService.playerType
            // everywhere it hands the service a playlist.
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so there is exactly one registration per start/stop cycle.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
        }
        // Does nothing until the service has connected and is playing this playlist;
        // onServiceConnected calls it again.
        updateControls();
    }
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder only carries a reference to the service, and that reference may yield
            // null, which the checks below allow for.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioBound = true;
            updateControls();
            if (audioService != null)
            {
                // Restores the blinking time display when the service comes back paused on this
                // playlist, because onStop stopped the timer.
                if (isPlayingPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            // Check if the Playlist and the AudioService's Playlist have changed
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist with auto-start off, so connecting alone
                // never starts sound.
                if ((audioPlaylist == null) || audioPlaylist.size() == 0)
                {
                    // Set the service's Playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When both lists hold the same tracks, the service's instance is adopted so
                    // that the current index and state shown in the list are the service's own. A
                    // different playlist in the service is left alone, and isPlayingPlaylist then
                    // stays false.
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        // The track lists haven't changed, so use the service's Playlist
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                boolean audioPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play is allowed only if the service is stopped, or is paused on some other
                // playlist. Example: paused on this same playlist gives false, so reopening the
                // screen does not jump back to a track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !audioPlaylistPlaying);
                // A specific track request wins over the generic autoPlay. Both flags are cleared
                // whether or not playback started, so a later reconnect does not replay.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlay = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the service reference is kept until onDestroy clears
            // it.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158728_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * The first call creates the adapter, with this activity as all three listeners; later calls
     * only swap the playlist into the existing adapter. The list then scrolls to the "listIndex"
     * position saved by savePlaybackState.
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio158728);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // Covers a playlist that arrives after the service has already connected. If the service
        // is not connected yet, the flags are left untouched for onServiceConnected to use.
        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean audioPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !audioPlaylistPlaying))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (autoPlay)
                {
                    boolean audioPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !audioPlaylistPlaying))
                        playTrack(0);
                }
                autoPlay = false;
            }
        }
    }
    @Override
    protected void onDestroy()
    {
        // The track-info task is cancelled so that its callback does not touch this destroyed
        // instance. pendingItem has already been written to the bundle by then if the activity is
        // being recreated.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist file is saved only for manager-backed playlists, and only when the manager
        // is not already saving or expanding.
        if (playlistExpandable)
            if (!Radio158728_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        // Cancelling here makes the sync task's loop stop at its next item check, and makes its
        // onPostExecute skip the list refresh.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding is done while bound or while a bind is still pending. Clearing audioBinding as
        // well lets the next onStart bind again.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (timeCurrent != null)
            timeCurrent.setVisibility(View.VISIBLE);
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these cached views forces a fresh findViewById later. The null trackTitle also
        // makes updateControls reload the now-playing text from the service.
        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The pending item is written only when a fetch is in progress, so restoring reads null
        // otherwise.
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo",
                    pendingItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is written and restore falls back to 0.
        if (showingTrackInfo)
        {
            if (infoView != null)
            {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    infoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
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
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a stop and restart, the manager's status is checked again: an EXPANDED status
        // triggers a fresh expand, and a SAVED status triggers a load with a 24-hour maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio158728_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 shows the track info. As a managed dialog it is built once, and
            // onPrepareDialog refills it each time it is shown. Its OK and cancel handlers clear
            // showingTrackInfo so that a dismissed dialog is not rebuilt after recreation.
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    infoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }})
                            .create();
                }
                break;
            // Dialog 3 is the indeterminate progress dialog shown while metadata is fetched; the
            // fetch itself is started from onPrepareDialog.
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // The user canceled the request for the file info.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                // Clear the pending item and remove the dialog
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each optional field below (artist, album, year, stream status, description)
                // follows the same rule: when the value is null or empty, its heading, divider
                // line and text are all hidden together; otherwise all three are shown.
                if (showingTrackInfo)
                {
                    if (infoView != null)
                    {
                        TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty or null title is replaced by the "no title" string instead
                            // of being hidden, so the title row is always filled.
                            if ((infoTitle != null) && (infoTitle.length() > 0))
                                textView.setText(infoTitle);
                            else
                                textView.setText(getString(R.string.track_has_no_title));
                        }
                        View headingView = infoView.findViewById(R.id.artist_heading);
                        View lineView = infoView.findViewById(R.id.artist_line);
                        textView = (TextView)infoView.findViewById(R.id.artist_text);
                        if ((infoArtist == null) || (infoArtist.length() == 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headingView = infoView.findViewById(R.id.album_heading);
                        lineView = infoView.findViewById(R.id.album_line);
                        textView = (TextView)infoView.findViewById(R.id.album_text);
                        if ((infoAlbum == null) || (infoAlbum.length() == 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headingView = infoView.findViewById(R.id.year_heading);
                        lineView = infoView.findViewById(R.id.year_line);
                        textView = (TextView)infoView.findViewById(R.id.year_text);

                        if ((infoYear == null) || (infoYear.length() == 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (lineView != null)
                                lineView.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);

                            if (textView != null)
                            {
                                textView.setText(infoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        headingView = infoView.findViewById(R.id.shoutcast_heading);
                        lineView = infoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)infoView.findViewById(R.id.shoutcast_text);

                        if ((infoShoutcast == null) || (infoShoutcast.length() == 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (lineView != null)
                                lineView.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);

                            if (textView != null)
                            {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        headingView = infoView.findViewById(R.id.description_heading);
                        lineView = infoView.findViewById(R.id.description_line);
                        textView = (TextView)infoView.findViewById(R.id.description_text);

                        if ((infoDescription == null) || (infoDescription.length() == 0))
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (lineView != null)
                                lineView.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);

                            if (textView != null)
                            {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so that it runs after the description
                                    // has been laid out; scrolling before layout would be limited
                                    // by the old content height. This restore happens only when a
                                    // description is shown.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                {
                    AudioItem item = this.pendingItem;
                    if (item != null)
                    {
                        // A live stream gets server metadata over the network, while a file gets
                        // tags read from the asset or the URL.
                        if (item.type.isLiveStream()) // live stream
                        {
                            // A URL that returned null last time skips the network and shows the
                            // dialog at once with empty metadata.
                            if (isNewHtml(item.uri))
                            {
                                this.pendingItem = item;
                                MetadataFetchTask.ResultListener metadataHandler = new MetadataFetchTask.ResultListener() {
                                    @Override
                                    public void onResult(TrackInfo2 metadata)
                                    {
                                        // A failed fetch records this URL as bad, so the next
                                        // request for the same stream shows immediately; a success
                                        // clears the record.
                                        if (metadata != null)
                                            lastBadHtml = null;
                                        else
                                            lastBadHtml = item.uri;
                                        showTrackInfo(item, metadata);
                                    }};
                                MetadataFetchTask streamTask = new MetadataFetchTask(metadataHandler);
                                trackInfoTask = streamTask;
                                streamTask.execute(new String[]{item.uri});
                            }
                            else
                            {
                                // setTrackInfo compares this object by identity with
                                // TrackInfo2.empty(), so the stream-status section stays blank.
                                TrackInfo2 metadata = TrackInfo2.empty();
                                showTrackInfo(item, metadata);
                            }
                        }
                        else // file
                        {
                            this.pendingItem = item;
                            // setTrackInfo sets the title and description and blanks artist, album
                            // and year. The tag values are therefore assigned after it, becoming
                            // empty strings when no tags were read.
                            TrackInfoCallback metadataHandler = new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo tags)
                                {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    infoArtist = (tags != null) ? tags.artist : "";
                                    infoAlbum = (tags != null) ? tags.album : "";
                                    infoYear = (tags != null) ? tags.year : "";
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }};
                            if (item.isAsset())
                            {
                                AssetInfoTask assetTask = new AssetInfoTask(metadataHandler);
                                trackInfoTask = assetTask;
                                try
                                {
                                    String filename = item.uri;
                                    String folderName = (playlist != null) ? playlist.folder : null;
                                    // Assets inside a playlist folder are opened by relative path:
                                    // folder "music" and uri "a.mp3" open "music/a.mp3". An empty
                                    // or null folder leaves the uri as it is.
                                    if (folderName != null && !"".equals(folderName))
                                    {
                                        filename = folderName + "/" + filename;
                                    }
                                    AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                    assetTask.execute(new AssetFileDescriptor[]{descriptor});
                                }
                                catch (IOException iox)
                                {
                                    iox.printStackTrace();
                                    trackInfoTask = null;
                                    // Clear the pending item and remove the dialog
                                    pendingItem = null;
                                    // When the asset cannot be opened, the pending state is
                                    // cleared and the dialog removal and toast are posted to the
                                    // handler, so they run after this prepare call returns.
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                Toast.makeText(Radio158728.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }});
                                    }
                                    return;
                                }
                            }
                            else
                            {
                                UrlMetadataTask urlTask = new UrlMetadataTask(metadataHandler);
                                trackInfoTask = urlTask;
                                urlTask.execute(new String[]{item.uri});
                            }
                        }
                    }
                    else if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Radio158728.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }});
                    }
                }
                break;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar when sharing is visible, and removed from the
        // menu otherwise.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for manager-backed playlists. Keeping a reference lets
        // startRefreshAnimation swap in the spinner; a spinner requested before the menu existed
        // starts now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;
        switch (id)
        {
            // Share text comes from the service when it has a current track: its now-playing text
            // unless that is the "no track" placeholder, followed by the URI for remote items.
            // Otherwise it is built from this playlist's current item, and an empty result falls
            // back to "listening to" plus the station name.
            case R.id.share:
                {
                    String str = "";
                    if ((audioService != null) && audioService.hasCurrentTrack())
                    {
                        String trackName = audioService.getNowPlayingText();
                        if ((trackName != null) && (trackName.length() > 0) &&
                                !trackName.equals(getString(R.string.no_track)))
                        {
                            str = getString(R.string.listening_to, trackName);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            if (current.isRemote())
                            {
                                if (str.length() > 0)
                                    str += " ";
                                str += current.uri;
                            }
                        }
                    }
                    else if (playlist != null)
                    {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1)
                            str = buildNowPlaying(playlist.getCurrentItem());
                    }
                    String sharing = str;
                    if (sharing.length() == 0)
                        sharing = getString(R.string.listening_to, StationNames.getName(this, stationId));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, sharing);
                    startActivity(intent);
                }
                break;
            case R.id.refresh:
                // The scroll and playback state are saved before the expand replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // handled stays false here, so the base class's handler is also called and its
                // result becomes the return value.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items count as handled only when a playlist exists; otherwise they go to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class, whose result is returned as it is.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        else
            return true;
    }
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        // Play always hands this playlist to the service, replacing whatever it held, and starts
        // it at the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this playlist, previous and next are sent to the
            // service. Otherwise they only move this playlist's current index and redraw the list,
            // without starting playback.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between sequential and shuffle, and the toast states the new mode.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
            // playlist or a null mode is treated as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu items are added with the list position as the item id and the action as the group
        // id, so the id gives the row and the group selects the case below. An id of -1 is not a
        // row and goes to the base class.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 6: // Track Info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Storing the item first matters: onPrepareDialog for dialog 3 reads
                        // pendingItem to start the fetch.
                        showDialog(3);
                    }
                }
                return true;
            case 1: // Ringtone
                // The group numbers 1, 2 and 3 double as setTrackAs types. A disallowed type is
                // swallowed silently. Write-settings access is checked first; setTrackAs then
                // checks storage permission.
                if (!ringtoneAllowed)
                {
                    return true;
                }
                if (canWriteSettings())
                    setTrackAs(1, position);
                else
                    requestWriteSettings(1, position);
                return true;
            case 2: // Notification
                if (!notificationAllowed)
                {
                    return true;
                }
                if (canWriteSettings())
                {
                    setTrackAs(2, position);
                }
                else
                {
                    requestWriteSettings(2,
                            position);
                }
                return true;
            case 3: // Alarm
                if (!alarmAllowed)
                {
                    return true;
                }
                if (canWriteSettings())
                {
                    setTrackAs(3, position);
                }
                else
                {
                    requestWriteSettings(3,
                            position);
                }
                return true;
            case 4: // Share
                {
                    if (!shareAllowed)
                    {
                        return true;
                    }
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            String sharing = buildNowPlaying(item2);
                            if (sharing.length() == 0)
                                sharing = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharing);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            // Download-and-play builds a play PendingIntent for this row that fires when the
            // download completes. It carries the playlist id, the manager's action prefix, the
            // title and a PendingIntent that loads the saved playlist file. Each PendingIntent
            // gets a fresh request code from NotificationIds, since PendingIntents that differ
            // only in extras would otherwise match and reuse old extras.
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio158728_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                        Intent loadIntent = Radio158728_PlaylistManager.createLoadIntent(this,
                                "Radio158728_playlist.json");
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent with the autoplay flag and the play
                            // PendingIntent starts the cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12: // Download without playing
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13: // Cancel Download
                // Cancel needs the bound cache service; without it the request is ignored.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14: // Play
            case 15: // Play Now
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                if (audioService != null)
                {
                    // Pause and stop act only when the service is playing this playlist and this
                    // row is its current track; other rows are ignored, but the menu event is
                    // still consumed.
                    if (playlist != null)
                    {
                        boolean audioPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioPlaylistPlaying && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            case 17: // Stop
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean audioPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioPlaylistPlaying && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            case 18: // Reset download progress
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        // If the row is the service's current track, the playback position is
                        // rewound and the cached progress zeroed. For any other row, only the
                        // cached progress is zeroed, which needs the cache service. The list is
                        // redrawn only when something changed, and nothing happens at all without
                        // the audio service.
                        boolean audioPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean notifyChange = audioPlaylistPlaying && playlist.isCurrentIndex(position);
                        if (notifyChange)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                notifyChange = true;
                            }
                        }
                        if (notifyChange)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // Delete Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The cached file is deleted directly when the cache service is bound;
                        // otherwise a DELETE intent for the same URI is sent to it.
                        if (audioCacheService != null)
                        {
                            String fromUri = audioItem.uri;
                            audioCacheService.deleteCachedFile(fromUri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            // Entries are offered only for valid rows. Their group ids must match the cases in
            // onContextItemSelected, and the ringtone entry also needs a telephony-capable device.
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneAllowed && hasPhone())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    private void applyToolbarTheme(int color)
    {
        // 0xFFFFFFFF, the same as -1, means "no colour given", so the toolbar theme's colour is
        // used. If the theme attribute does not resolve, iconColor keeps its previous value.
        if (color == 0xFFFFFFFF)
        {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                Context style = ThemeUtils.getStyle(this, styleId);
                color = ThemeUtils.getThemeColor(style);
                iconColor = color;
            }
        }
        else
            iconColor = color;
        // accentColor starts as the icon colour and is then adjusted against the toolbar theme
        // when one resolves.
        accentColor = iconColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            Context baseColor = ThemeUtils.getStyle(this, styleId);
            accentColor = ThemeUtils.adjustColor(baseColor, iconColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown only when the service is playing and is playing this playlist;
        // otherwise play is shown. Exactly one of the two is visible.
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    private void playTrack(int position)
    {
        // Update the Playlist
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                (AudioItem)adapter.getItem(position) : null;
        // The item is looked up through the adapter, so nothing is sent when the adapter is
        // missing or has no item at that position.
        if (audioItem != null)
        {
            if (audioService != null)
            {
                // Set the service's Playlist
                audioService.setPlaylist(playlist);
                // Start the service
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updateControls reload the now-playing text.
                // If the service is not bound yet, the same play intent is used to bind it.
                trackTitle = null;
                if (!audioBound)
                {
                    audioBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                    updateControls();
            }
        }
    }
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitle == null)
            trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(title);
    }
    private void setTimeText(String str)
    {
        if (timeCurrent == null)
            timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(str);
    }
    /**
     * Polls the service once a second while it is playing, updating the seek bar when one exists
     * and the time text in any case. A position of -1 is shown as "0:00", and rescheduling stops
     * as soon as the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int value = audioService.getPosition();
                if (value != -1)
                {
                    seekBar.setProgress(value);
                    setTimeText(TimeFormatter.format(value));
                }
                else
                {
                    seekBar.setProgress(value);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                int value = audioService.getPosition();
                if (value != -1)
                    setTimeText(TimeFormatter.format(value));
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrent.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Refreshes the title, time and buttons only when the service is playing this playlist. The
     * title is reloaded only when the cached title view was cleared, and the one-second updater is
     * started while playing.
     */
    private void updateControls()
    {
        if (audioService != null)
        {
            if (isPlayingPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    if (trackTitle == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int value = audioService.getPosition();
                    if (value != -1)
                        setTimeText(TimeFormatter.format(value));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                    {
                        // Update the elapsed time every second
                        if (timeCurrent != null)
                            timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getTypeName(int type)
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
        return getString(resId);
    }
    /**
     * Requires mounted external storage, a valid row, a non-live item and, for ringtones, a
     * telephony-capable device. A failed check ends with a toast and no service call; a successful
     * one hands the item, folder and type to SetRingtoneService.
     */
    private void applyTrackAs(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    // type: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also used as the permission request code)
    private void setTrackAs(final int type, final int index)
    {
        // Recorded first so that the permission result, or the rationale dialog's buttons, can
        // find which assignment was requested.
        pendingType = type;
        pendingIndex = index;

        // Do we have the WRITE_EXTERNAL_STORAGE permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // The request code is the pending type (1, 2 or 3), which
                                    // onRequestPermissionsResult uses to choose the
                                    // RingtoneManager type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio158728.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = pendingIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // The permission has already been granted
            switch (type)
            {
                case 1:
                    applyTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending pair is cleared only after a direct apply; the permission-request paths
            // leave it set for the result callback.
            pendingType = pendingIndex = -1;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case applies the assignment with the index saved in setTrackAs. pendingIndex is an
        // instance field, so after a recreation it reads -1, and applyTrackAs then reports that
        // the item could not be found. Both fields are cleared afterwards in every case.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission granted -- Apply the Ringtone
                    applyTrackAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission granted -- Apply the Notification Sound
                    applyTrackAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission granted -- Apply the Alarm Sound
                    applyTrackAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = pendingIndex = -1;
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this playlist, so
            // another playlist's events do not change these controls.
            if (!isPlayingPlaylist())
                return;
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf is used to turn it back into a state.
                String ordinal = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(ordinal))
                {
                    // Preparing shows the pause button early, stops blinking and resets the
                    // progress to zero while the new track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (timeCurrent != null)
                            {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            if (timeCurrent != null)
                            {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        // When stopped, the title is blanked unless it already shows the "no
                        // track" placeholder.
                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updateControls restarts the one-second updater when playback resumes or
                        // begins.
                        updateControls();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (timeCurrent != null)
                            {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so that the rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int value = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setTimeText(TimeFormatter.format(value));
                }
                else
                {
                    int value = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(value));
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the "no track" placeholder. Example: a non-empty text
                // arriving while the service is stopped, with statusText "Song A", results in an
                // empty title.
                if ((text == null) ||
                        (text != null) && (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    private void expandPlaylist()
    {
        // The manager receives a freshly built playlist, with the current shuffle mode and repeat
        // off, as its starting point. setCurrentPlaylist runs before startService so that the
        // service sees it. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner
        // started here.
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio158728_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158728/radio_playlist_557379_504518_158728";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio158728_PlaylistManager.setCurrentPlaylist(expander.build());
        // Then add the extras and start the service
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.
                Radio158728_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.
                Radio158728_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.
                Radio158728_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.
                Radio158728_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158728_playlist.json");
        // With save-after-expanding set, the manager writes the playlist file itself, so the
        // EXPANDED handler does not save again.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.action.LOAD",
                null, this, Radio158728_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158728_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, in which case the
        // receiver expands instead.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.action.SAVE",
                null, this, Radio158728_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158728_playlist.json");
        // The playlist to save is published to the manager before the SAVE intent is sent.
        Radio158728_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist newPlaylist;
                boolean updateAudioService = false;
                // This is decided before the playlist field is replaced, so it compares the
                // service's playlist with the old one.
                updateAudioService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                // Read before replacement too, so the new playlist keeps the old shuffle mode,
                // while repeat is reset to off.
                Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                // Get the playlist from the PlaylistManager
                newPlaylist = Radio158728_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncPlaylist carries the service's current track over to the new list. The
                    // loaded list is then shown and written back to the file.
                    syncPlaylist(playlist);
                    updatePlaylistAdapter();
                    savePlaylistFile();
                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    // The blinking display is restored if the service is paused on this playlist
                    // after the swap.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is rebuilt through an
                // expand.
                expandPlaylist();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist newPlaylist;
                // Same sequence as the loaded case, except that the file is not saved here,
                // because the expand already asked the manager to save.
                boolean updateAudioService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                // Read the playlist from the PlaylistManager
                newPlaylist = Radio158728_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncPlaylist(playlist);
                    updatePlaylistAdapter();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158728.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must be the exact name of a PlaylistStatus constant; only
                    // an expand error affects the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reconciles the cache service's records for each playlist row with the files on disk and with
     * the service's playback state, and redraws the list if any record changed. activity must be
     * set before execute, because doInBackground reads all its state through it.
     */
    final class AudioCacheSyncTask extends AsyncTask
    {
        Radio158728 activity;
        @Override
        protected void onCancelled()
        {
        }
        @Override
        protected Object doInBackground(Object[] arrayOfVoid)
        {
            boolean hadResult = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // deleteMissing gates the file-existence checks below. When it is false,
                // fileExists stays false, so every cached row loses its flag and every DOWNLOADED
                // row returns to NONE.
                boolean deleteMissing = CacheSettings.isCacheEnabled();
                boolean requeueFailed = CacheSettings.isAutoDownloadEnabled();
                // Playback status
                if (activity.audioService != null)
                {
                    boolean audioPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is matched only when it plays these tracks.
                    // AudioItem.empty() otherwise makes no row count as playing.
                    AudioItem downloadItem = audioPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Cancellation is checked at the start of each row, so cancelling from onStop
                    // ends the loop between rows.
                    for (int i = 0; i < trackCount; i = (i + 1))
                    {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String surl = audioItem.uri;
                        boolean isPlaying = audioItem.isSameAs(downloadItem);
                        if (activity.audioCacheService.isItemStored(surl))
                        {
                            // getItem is used without a null check, relying on isItemStored having
                            // just returned true for the same URL.
                            CacheItem cacheItem = activity.audioCacheService.getItem(surl);
                            if (cacheItem.cached)
                            {
                                boolean fileExists = false;
                                if (deleteMissing)
                                {
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File cachedFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        fileExists = cachedFile.exists();
                                    }
                                }
                                if (!fileExists)
                                {
                                    // Since the cached file is missing, we can remove
                                    // the item from the memory table & database table
                                    activity.audioCacheService.setItemFlag(surl, false);
                                    hadResult = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;
                                if (deleteMissing)
                                {
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            (cacheItem.fileName.length() > 0))
                                    {
                                        File cachedFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        fileExists = cachedFile.exists();
                                    }
                                }
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemFlag(surl, true);
                                }
                                else
                                {
                                    // The cached file is missing, so the item becomes eligible for re-download
                                    activity.audioCacheService.setItemState(surl, CacheItem.CacheState.NONE);
                                }
                                hadResult = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Rows left QUEUED are queued again when auto-download is enabled, as
                            // long as they are downloadable and not live streams.
                            if (requeueFailed && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isDownloadable())
                                {
                                    if (!audioItem.type.isLiveStream())
                                    {
                                        // Queue the download up again
                                        activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                            {
                                // Reset an item that is no longer being played to STOPPED
                                if (!audioPlaylistPlaying || !isPlaying)
                                {
                                    activity.audioCacheService.setItemState(surl, CacheItem.CacheState.STOPPED);
                                    hadResult = true;
                                }
                            }
                        }
                        // The service's current row is given STREAMING, PLAYING or PAUSED to match
                        // the service; a stopped service leaves the row as it was.
                        if (audioPlaylistPlaying && isPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(surl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(surl, CacheItem.CacheState.PLAYING);
                                hadResult = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(surl, CacheItem.CacheState.PAUSED);
                                hadResult = true;
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i = (i + 1))
                    {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String surl = audioItem.uri;
                        if (activity.audioCacheService.isItemStored(surl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(surl);
                            if (cacheItem.cached)
                            {
                                boolean fileExists = false;
                                if (deleteMissing)
                                {
                                    if (activity.audioCacheService != null &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File cachedFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        fileExists = cachedFile.exists();
                                    }
                                }
                                if (!fileExists)
                                {
                                    // Since the cached file is missing, we can remove
                                    // the item from the memory table & database table
                                    activity.audioCacheService.setItemFlag(surl, false);
                                    hadResult = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;
                                if (deleteMissing)
                                {
                                    if (activity.audioCacheService != null &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File cachedFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        fileExists = cachedFile.exists();
                                    }
                                }
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemFlag(surl, true);
                                }
                                else
                                {
                                    // The cached file is missing, so the item becomes eligible for re-download
                                    activity.audioCacheService.setItemState(surl, CacheItem.CacheState.NONE);
                                }
                                hadResult = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {
                }
            }
            return new Boolean(hadResult);
        }
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean hadChanges = (Boolean)result;
            if (isCancelled())
                return;
            // The list is redrawn only when some record changed and the task was not cancelled.
            if (hadChanges && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private SharedPreferences getPrefs()
    {
        // This named preferences file holds the shuffle and repeat modes; the scroll and playback
        // values use the activity's own preferences instead.
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", MODE_PRIVATE);
    }
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            // The mode comes from this playlist first, then from the service, and is SEQUENTIAL
            // when neither exists.
            if ((playlist != null))
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toast)
    {
        // Both this playlist and the service's playlist, which may be a different object, get the
        // mode. It is also saved by name under "PLAYLIST_MODE" with a synchronous commit.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Only the indicator taps pass text; the menu passes null, so no toast appears.
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // The service takes the mode through its setter and this playlist through its field; the
        // name is saved under "REPEAT_MODE".
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }
    // Carries the current track and playback state over to the new playlist and hands it to the AudioService
    private void syncPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist equals the current one, the index is left alone. A
                // different playlist that is not the same set of tracks ends the method without
                // handing anything to the service.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is kept when its item matches the service's current
                    // item. Otherwise the current item is searched for in the new list, first by
                    // item and then by URI. Example: a track at index 4 becomes index 5 after one
                    // track is inserted before it.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied onto the new list before the service
                // receives it, so the list shows the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the button constant
        // passed as which.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void requestWriteSettings(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult handles.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = pendingIndex = -1;
                    }
                });
    }
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Below API 23, settings writing needs no runtime grant, so this is always true there.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // One Toast instance is reused and only its text is updated, so repeated taps update
            // it rather than queue new toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, with 0 when none is fully visible; nothing is
            // saved when the layout manager is missing.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private boolean isPlayingPlaylist()
    {
        // The gate used across this class: the service is connected, this playlist exists, and the
        // service's playlist holds the same tracks.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        boolean hasPhone = (manager == null) ||
                ((manager != null) && (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasPhone;
    }
    private void startRefreshAnimation()
    {
        boolean hasAction = true;
        // With the menu item present, the spinner starts at once; otherwise the request is stored
        // in startProgressWhenReady for onCreateOptionsMenu, and that flag is saved across
        // recreation.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            hasAction = false;
        }
        startProgressWhenReady = hasAction;
    }
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    private boolean isNewHtml(String url)
    {
        // A null URL returns false, so a stream with no URI shows empty metadata without a fetch.
        return (url != null) && !url.equals(lastBadHtml);
    }
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        // The pending state is cleared right away. The dialog swap is posted to the main-thread
        // handler, removing the progress dialog and then showing the info dialog with the scroll
        // reset to the top.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata)
    {
        String shoutcast;
        // Real metadata, meaning non-null and not the TrackInfo2.empty() object, appends the
        // stream's song title after a blank line and builds a multi-line status: online or
        // offline, current and unique listeners, peak, maximum and bitrate.
        if ((metadata != null) && (metadata != TrackInfo2.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            infoTitle = (metadata.getSongTitle().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcast = getString(metadata.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are always blanked here; the file-tag callback fills them
        // afterwards.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }
    private String buildNowPlaying(AudioItem audioItem)
    {
        String str = "";
        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // A title with no other fields gives just "Song", and remote items then get their
                // URI appended after a space.
                if (hasArtist || hasAlbum || hasYear)
                {
                    str = trackTitle + " (";
                    if (hasArtist)
                    {
                        str += artist;
                        if (hasAlbum)
                            str += (", " + album);
                        if (hasYear)
                            str += (", " + year);
                    }
                    else if (hasAlbum)
                    {
                        str += album;
                        if (hasYear)
                            str += (", " + year);
                    }
                    else if (hasYear)
                    {
                        str += year;
                    }
                    str += ")";
                }
                else
                    str = trackTitle;
                if (audioItem.isRemote())
                {
                    if (str.length() > 0)
                        str += " ";
                    str += audioItem.uri;
                }
            }
            else
            {
                // Without a title, the URI alone is used; with neither, the result stays empty and
                // callers substitute the station name.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                    str = audioItem.uri;
            }
        }
        // Non-empty text is wrapped in the "listening to" string; an empty result is returned
        // empty, so callers can detect it.
        if (str.length() > 0)
            str = getString(R.string.listening_to, str);
        return str;
    }
}
