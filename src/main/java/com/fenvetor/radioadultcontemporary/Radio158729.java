/*
 * Shows a playlist of radio tracks in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending action intents to a bound AudioService. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by Radio158729_PlaylistManager. The
 * manager's results come back as local broadcasts that replace the shared playlist field and
 * reconcile it with the service's copy. onStart binds the service and registers the receivers,
 * onServiceConnected adopts or hands over the playlist and may auto-play, and onStop undoes the
 * binding and registrations. Long-pressing a row opens a context menu whose group id selects the
 * action and whose item id carries the row position, leading to track info dialogs, sharing, cache
 * downloads and a two-step permission flow for setting a track as a phone sound.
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
 * Implements the adapter's click and context-menu listeners, so row taps and long presses from
 * PlaylistAdapter land in onItemClick and onCreateItemContextMenu here, and view clicks on the
 * control buttons land in onClick.
 */
public class Radio158729 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static helper shared by every instance of the activity; here it is consulted only by
     * isParentReachable, with the "material" key.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private View trackInfoView;

    private CacheLoader dataTask;
    private CacheSyncTask syncTask;
    /**
     * Remembers which context-menu group started a permission flow (1 ringtone, 2 notification, 3
     * alarm) so the result callbacks can resume it; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, holds the list position of the row that started the permission flow; -1
     * means nothing is pending, and it is always reset together with pendingRequestCode.
     */
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the refresh action stays in the options menu; it is set only for playlists that
     * must be loaded or expanded through the manager, and it is saved across recreation.
     */
    private boolean needRefresh;
    private Toast toast = null;
    private boolean configChanging;
    private String statusText;
    /**
     * Tint for the player buttons and texts; applyToolbarTheme replaces it with a color from the
     * toolbar theme or from the palette swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    private int themeColor = 0xDFFFFFFF;
    /**
     * These flags decide which entries the row context menu offers and whether a chosen entry is
     * acted on; with the values set here, sharing is the only one of the four that is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareVisible = true;
    private int toolbarColor;
    /**
     * Current phase of the paused-state blink; the blinker flips it on each tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Set when the spinner is requested before the refresh menu item exists, so
     * onCreateOptionsMenu can start it once the item is created; it is also saved across
     * recreation.
     */
    private boolean refreshSpinning;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * Track info dialog state: these fields hold what the dialog shows and are written to the
     * saved state, so after recreation the dialog comes back with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; the progress dialog's onPrepareDialog reads it to
     * start the fetch, and a non-null value restored from the bundle makes onCreate treat the
     * start as a restore of that fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Url of the last live stream whose metadata fetch reported an error; isNewHtml compares
     * against it so the same failing stream is not fetched again, and a finished file tag lookup
     * resets it to an empty string.
     */
    volatile String lastHtml;
    /**
     * Station id used for the fallback share text; -1 until onCreate fills in the default from
     * StationNames.
     */
    int accentId = -1;
    /**
     * True only on a fresh launch that did not come from the playback notification; once the
     * service and the playlist are both known, track 0 is played if the service is idle, and the
     * flag is cleared either way.
     */
    private boolean autoPlayPending;
    /**
     * Explicit track index from the launch intent's AutoPlayTrack extra, or -1; it takes
     * precedence over autoPlayPending and fires at most once.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    /**
     * Bound audio service, or null before the first onServiceConnected and after onDestroy; almost
     * every playback path checks it before building intents from its action getters.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart uses both so it never binds twice, and onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the analytics event prefix by lowercasing "Radio" and appending "_event", giving
     * "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user presses Home, but not when Back or
        // some other application's activity appears.
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158729_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be ready before onStart, which registers the three broadcast receivers on this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158729_activity_title);

        // Inflate audio controls layout.
        // Using a ViewStub is an effective way to inflate a layout once, since it is
        // disabled after being inflated.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; the null check lets the activity
        // still run if the layout has no stub.
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id is declared on the inflated root instead of assigning a new
            // one.
            v.setInflatedId(View.NO_ID);
            View m = v.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (m == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and null-checked because the controls layout may not
        // contain every one of them; updatePlayPauseButtons repeats the same lookup for play and
        // pause.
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

        // Set up the RecycleView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content does not change the RecyclerView's own size, which lets it skip a full
        // relayout of itself when the adapter changes.
        recyclerView.setHasFixedSize(true);

        // Set up the LayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentId is -1 only until this first assignment of the default station id.
        if (accentId == -1) {
            accentId = StationNames.getDefaultId(this);
        }

        // Get the saved state.
        boolean fromBundle = false;
        // Restores dialog and status state written by onSaveInstanceState; the key names here must
        // stay identical to the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was under way, which later makes the
            // playlist load use a max age of 0.
            if (pendingItem != null) {
                fromBundle = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Redisplays the last status line in the controls before the service reconnects and
            // sends fresh text.
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle incoming intent.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The explicit auto-play track is honored only on a fresh start; on recreation it
            // becomes -1 so a rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launcher start gives true; a start from the notification, or any recreation,
        // gives false, so tapping the notification never restarts the list.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // The manager is idle here, so the playlist is either requested from it (expandable
        // playlists) or built right now from resources.
        if (!Radio158729_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158729_track_types, R.array.Radio158729_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age in milliseconds for the saved playlist: one day is 24 * 60 * 60 * 1000 =
                // 86,400,000; 0 is sent while track info is showing or was being fetched. The
                // outcome arrives later as a broadcast to PlaylistManagerReceiver.
                loadPlaylist(showingTrackInfo || fromBundle ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with repeat off, the current shuffle mode and the class name
                // as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158729/radio_playlist_557379_504518_158729";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                        R.array.Radio158729_track_files,
                        R.array.Radio158729_track_titles,
                        R.array.Radio158729_track_descriptions,
                        R.array.Radio158729_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // The manager is still busy and its result broadcast will deliver the playlist; on a
            // fresh start the expandable and refresh flags are derived again, since no saved state
            // holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158729_track_types, R.array.Radio158729_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or queues it until the menu exists.
            if (Radio158729_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get device rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no palette swatch color is known yet, so the tint comes from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog ids: 2 is the track info dialog and 3 the indeterminate progress dialog shown
        // while info is fetched; any other id goes to the superclass.
        switch (id) {
            case 2:
                // The info view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields; it is inflated again whenever the
                // dialog is created anew.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording the dialog as open, so it is not reopened after
                                // recreation.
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
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog abandons a running fetch and clears the pending
                // item; removeDialog drops this instance so the next request builds a fresh one.
                // Without a running task nothing is done.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /*
        onPrepareDialog is called right before a dialog is shown.
        Here we can control what the dialog looks like based on the current state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:   // Track info
                // Each metadata row has a heading, a divider line and a text view; a row is shown
                // only when its value is non-empty, and any view missing from the layout is
                // skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = null;
                    View line = null;
                    textView = null;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = null;
                    line = null;
                    textView = null;
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = null;
                    line = null;
                    textView = null;
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = null;
                    line = null;
                    textView = null;
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = null;
                    line = null;
                    textView = null;
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:   // Getting track info
                // A fetch starts only when an item is pending; otherwise the progress dialog is
                // removed on a later pass of the message loop.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // Live streams are asked for server metadata, while files and assets are read
                    // for their tags.
                    if (item.type.isLiveStream()) {
                        // A stream url equal to the last failed one, or a null url, skips the
                        // fetch and shows the dialog with empty metadata, so the item's title and
                        // description alone fill it.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            // Build a new metadata fetch task.
                            final AudioItem fItem = item;
                            // onResult clears the task and pending item and posts the dialog swap
                            // to the handler; onError records the url so the next request for the
                            // same stream goes straight to empty info.
                            MetadataFetchTask.ResultListener resultListener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(final TrackInfo2 info) {
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showTrackInfo(fItem, info);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(String url, int code) {
                                    lastHtml = url;
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(resultListener);
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // showTrackInfo posts its work, so the progress dialog being prepared
                            // now is removed only after it has been shown.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Build a new metadata retriever task.
                        final AudioItem fItem = item;
                        // Tag results fill artist, album and year, blank the stream status text,
                        // and reset lastHtml so a later stream request is fetched again; null info
                        // yields empty strings for all three.
                        TrackInfoCallback resultListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                lastHtml = "";
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = fItem.title;
                                            trackInfoArtist = (info != null) ? info.artist : "";
                                            trackInfoAlbum = (info != null) ? info.album : "";
                                            trackInfoYear = (info != null) ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = fItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // and uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                        // "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultListener);
                            infoTask = task;
                            try {
                                String path = item.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    final AudioItem failedItem = item;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // Try to show the track info and let it fall back to the description.
                                            showTrackInfo(failedItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-stream item is read from its uri by a background task.
                            UrlMetadataTask task = new UrlMetadataTask(resultListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item is pending, so the progress dialog is simply removed once the
                    // current dialog work finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null url that differs from the last failed one. Example: with lastHtml "s1",
     * "s1" gives false, "s2" gives true and null gives false.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastHtml));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, the share action is pinned to the toolbar with its share icon; otherwise
        // it is removed from the inflated menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; a spinner requested
        // before the menu existed is started now that the item is available.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Attempt to load the ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled and the pending item dropped; audioService is cleared
        // because onStop has already unbound the service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // Share text priority: the service's now-playing text when it is on a track and the
            // text is not the no_track placeholder, plus the uri of a remote item; otherwise the
            // playlist's current item; otherwise the station name. Example: now playing "Hits" on
            // remote uri u gives the listening_to text for "Hits", a space, then u.
            case R.id.share:
                String msg = "";
                // Attempt to find what is playing.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, accentId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            // Always reports that no current track is available.
            case R.id.goto_current_track:
                Toast.makeText(Radio158729.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves list position and playback state before the manager replaces the playlist,
            // then starts expansion, which shows the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices apply only when a playlist exists; the shuffle choices below update
            // whatever playlists exist but are not marked handled, so they also reach the
            // superclass.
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
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes to the service as an intent and counts as handled even when no service is
            // bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);

                }
                handled = true;
                break;
        }

        // Items not handled here fall to the superclass, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist; player type 3 is the value this activity
            // sends in every play request.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    svcIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send action intents to the service; without a bound service the
                // tap does nothing.
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it is playing this playlist;
                // otherwise only the local cursor moves, and the list redraws so the highlighted
                // row follows it.
                if (isPlayingPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio158729.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Update the track list (to update the playing track highlighting).
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio158729.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle between SEQUENTIAL and SHUFFLE and confirms the new state in a
                // toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF, so the first tap then gives ONE_TRACK.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id is the action and its item id the row position, which
        // onContextItemSelected decodes. Track info (group 6) is offered for each non-null item;
        // the phone sound entries depend on their flags, and the ringtone also on having phone
        // service.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the position of the requesting item in the list.
        int adapterPosition = item.getItemId();

        // An item id of -1 carries no row position, so the chosen item is not one of the row
        // entries and goes to the superclass.
        if (adapterPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Sound entries 1 to 3: if system settings can already be written, go straight to the
            // storage permission step; otherwise first send the user to the write-settings screen.
            // Both paths remember the group and position for the result callbacks.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(1, adapterPosition);
                    }
                    return true;
                }
                break;

            case 2: // Notification
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(2, adapterPosition);
                    }
                    return true;
                }
                break;

            case 3: // Alarm
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(3, adapterPosition);
                    }
                    return true;
                }
                break;

            case 4: // Share
                // Row sharing uses buildNowPlayingText for the row's item and falls back to the
                // station name; a missing playlist or item shows a toast and drops to the final
                // return.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(adapterPosition);
                        if (i != null) {
                            String msg = buildNowPlayingText(i);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, accentId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(Radio158729.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio158729.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            case 6: // Track info
                // Marks the row's item as pending and shows the progress dialog, whose
                // onPrepareDialog starts the actual fetch; this entry always reports handled.
                if (playlist != null) {
                    AudioItem i = playlist.getItem(adapterPosition);
                    if (i != null) {
                        i.type.isLiveStream();
                        pendingItem = i;
                        showDialog(3);
                    }
                }
                return true;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem i = playlist.getItem(adapterPosition);
                    // Download then play: a PendingIntent that plays this row in AudioService is
                    // passed to the cache download so playback starts on completion. It carries
                    // the playlist id, the manager prefix, the title when present and a nested
                    // PendingIntent that reloads the saved json playlist. Each PendingIntent gets
                    // its own request code from NotificationIds.next(). Live streams and
                    // non-downloadable items are skipped.
                    if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                        // Build a pending intent to start this track on completion of download.
                        int notificationId = NotificationIds.next();
                        Playlist p = playlist;
                        String title = i.title;
                        Intent intentToSend = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                        intentToSend.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", adapterPosition);
                        intentToSend.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            intentToSend.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", p.id);
                        }
                        intentToSend.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158729_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intentToSend.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                        }
                        Intent load = Radio158729_PlaylistManager.createLoadIntent(this, "Radio158729_playlist.json");
                        intentToSend.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), load, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intentToSend, 0);
                        if (pendingIntent != null) {
                            // Start the download.
                            if (cacheService != null) {
                                cacheService.downloadFile(i.uri, false, true, pendingIntent);
                            } else {
                                Intent svcIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", i.uri);
                                svcIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(svcIntent);
                            }
                        } else {
                            Toast.makeText(Radio158729.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;

            case 12: // Download only
                // Download only, with autoplay off; downloadIfAbsent is used when the cache
                // service is bound.
                if (playlist != null) {
                    AudioItem i = playlist.getItem(adapterPosition);
                    if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                        // Start the download.
                        if (cacheService != null) {
                            cacheService.downloadIfAbsent(i.uri);
                        } else {
                            Intent svcIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", i.uri);
                            svcIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }

                        return true;
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem i = playlist.getItem(adapterPosition);
                    if (i != null) {
                        // Stop the download.
                        cacheService.cancelDownload(i.uri);

                        return true;
                    }
                }
                break;

            case 14: // Play from validation dialog
            case 15: // Append to queue
                // Both entries play the row exactly as a tap on it does.
                playTrack(adapterPosition);

                getEventPrefix();
                getActivityTitleForAnalytics();

                return true;

            case 16: // Pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is using; auto start is turned off before the intent is sent.
                if ((audioService != null) && (playlist != null)) {
                    boolean b = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(adapterPosition);
                    if (b) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(svcIntent);
                        return true;
                    }
                }
                break;

            case 17: // Stop
                if ((audioService != null) && (playlist != null)) {
                    boolean b = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(adapterPosition);
                    if (b) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(svcIntent);
                        return true;
                    }
                }
                break;

            case 18: // Reset
                // Reset rewinds the service when the row is its current track and zeroes the
                // stored progress for the row's uri; the list redraws only if something changed
                // and an adapter exists.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean b = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(adapterPosition);
                    if (b) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(adapterPosition), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(adapterPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // Delete cached track
                // Deletes the row's cached file directly, or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem i = playlist.getItem(adapterPosition);
                    if (i != null) {
                        // Delete the file.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(i.uri);
                        } else {
                            Intent svcIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", i.uri);
                            startService(svcIntent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Entries that break out of the switch without returning still report the item as handled.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays the row through playTrack.
        if (position < 0) {
            return;
        }

        // Start playback/load.
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Load or update playlist.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio158729_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 * 60 * 60 * 1000
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persisting on every pause keeps the list position and current track in preferences for
        // refreshList to restore.
        savePlaybackState();
        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while one exists, so its presence in the bundle signals
        // an interrupted fetch to onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is open; otherwise the last
        // value in the field is neither refreshed nor written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshSpinning is saved so a spinner still waiting for the menu at recreation is
        // started by onCreateOptionsMenu afterwards.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
        // Marks that a configuration change is under way before the activity is recreated.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor) {
        // -1 means the palette had no dark muted color, so the controls keep their current
        // background.
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A lightVibrantColor of -1 makes applyToolbarTheme fall back to the toolbar theme's
        // color.
        applyToolbarTheme(lightVibrantColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read current preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the player UI.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding, so a new save does not overlap one under way.
        if (playlistExpandable && !Radio158729_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled so it stops its loop early and skips its redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // audioService itself is not cleared here; onStart binds again and onServiceConnected
        // replaces the reference.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        stopBlinking();
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached view references.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any request still waiting to show it.
        hideRefreshSpinner();
    }

    private SharedPreferences getPrefs() {
        // Named preferences holding the repeat and shuffle settings; separate from the
        // per-activity getPreferences store that holds list position and playback state.
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, and with a
            // playlist its playback state name and current index; refreshList reads listIndex
            // back. commit writes synchronously.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        // Repeat mode applied to each freshly loaded or expanded playlist, regardless of the saved
        // REPEAT_MODE value.
        return Playlist.RepeatMode.OFF;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Applies the mode to the service and the local playlist, persists its name under
        // REPEAT_MODE, and shows a non-empty message as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The shuffle mode comes from the local playlist first, then from the service, and is
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Sets the mode on both the local playlist and the service's playlist, which can be
        // different objects, then persists it under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setItemAsSound(final int position, final int soundType) {
        // Make sure we have an external directory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Radio158729.this,
                            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio158729.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(Radio158729.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // Only the ringtone requires telephony; notification and alarm sounds proceed without
            // it.
            if (!hasPhoneService() && soundType == 1) {
                Toast.makeText(Radio158729.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // The item, the playlist folder and the sound type go to SetRingtoneService, which
            // does the work and answers with RINGTONE_SET or ERROR broadcasts.
            Intent svcIntent = new Intent(this, SetRingtoneService.class);
            svcIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
            svcIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            svcIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(svcIntent);
        } else {
            Toast.makeText(Radio158729.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The playlist cursor is set first so the service starts on the same index; the item
            // is read from the adapter only to confirm the row exists, and without it or without a
            // service nothing plays.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the track title.
        AudioItem i = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            i = (AudioItem) adapter.getItem(trackIndex);
        }

        // Start the audio service to play the item.
        if (i != null && audioService != null) {
            // Hands over the playlist with player type 3 and auto start off before sending the
            // play intent with the track index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            svcIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackIndex);
            startService(svcIntent);

            // Clear cached views because they may change locations on rotation.
            trackTitleView = null;

            // Bind to the audio service.
            if (!serviceBound) {
                // If the service is not bound, binding with the play intent lets
                // onServiceConnected refresh the UI; otherwise updatePlayerUi runs now and,
                // because trackTitleView was just cleared, looks the title view up again and
                // rewrites the title.
                serviceBinding = true;
                bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void savePlaylist() {
        // Update the persistent playlist.
        Intent saveIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.action.SAVE", null, this, Radio158729_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158729_playlist.json");
        Radio158729_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long startupAge) {
        // Asks the manager to read the saved json playlist; the outcome arrives as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
        Intent loadIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.action.LOAD", null,
                this, Radio158729_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158729_playlist.json");
        loadIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", startupAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158729_PlaylistManager.class);
        // Seeds the manager with a playlist built without the resource arrays and passes the four
        // array ids so the manager fills it; SAVE_AFTER_EXPANDING makes it write the json file
        // afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158729/radio_playlist_557379_504518_158729";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio158729_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158729_track_files);
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158729_track_titles);
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158729_track_descriptions);
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158729_track_types);
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158729_playlist.json");
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the spinner.
        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Installs the adapter on the first call and only swaps its playlist after that, then
        // scrolls to the saved listIndex, 0 when none was saved.
        if (recyclerView.getAdapter() == null) {
            // The PlaylistAdapter is an implementation of RecyclerView.Adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio158729);
            // Set the adapter.
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Set the playlist.
        if (playlist != null && audioService != null) {
            // Load and auto-start the specified track.
            if (autoPlayTrack >= 0) {
                // Auto-play starts only when the service is stopped, or is paused on some other
                // playlist. A service already playing or paused on this list is left alone.
                // autoPlayTrack goes back to -1 so the explicit track fires once.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play needs both the playlist and the service; when the service is not yet
                // bound, onServiceConnected makes the same decision. Example: launched with
                // AutoPlayTrack 3 while the service is stopped plays track 3; while it is paused
                // on this same playlist nothing starts.
                boolean wasLoading = audioService.isStopped();
                boolean wasStopped = audioService.isPaused() && !playingThisPlaylist;
                if (wasLoading || wasStopped) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean wasLoading = audioService.isStopped();
                boolean wasStopped = audioService.isPaused() && !playingThisPlaylist;
                if (wasLoading || wasStopped) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared whenever both exist, even if playback was not started, so
            // a launch auto-plays at most once.
            autoPlayPending = false;
        }
    }

    private void updatePlayerUi() {
        // Refreshes the controls only when the service is playing this playlist. A position of -1
        // shows "0:00", and while playing progressRunnable is scheduled one second later and then
        // keeps rescheduling itself.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        showTrackTitle(audioService.getNowPlayingText());
                    }
                    int p = audioService.getPosition();
                    if (p != -1) {
                        showTimeCurrent(TimeFormatter.format(p));
                    } else {
                        showTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    showTimeCurrent("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this playlist is playing and the play button
        // otherwise, so the two are never visible at the same time.
        boolean visible = isPlaying && isPlayingPlaylist();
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

    private boolean isPlayingPlaylist() {
        // Identity check used throughout to ignore the service while it is busy with another
        // playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void applyToolbarTheme(int lightVibrantColor) {
        // Note: Working with themes here is tricky.
        // setTheme on the activity fails after the layout has been inflated.
        // So we have to manually apply theme attributes.
        if (lightVibrantColor == -1) {
            // Without a swatch color the tint is the toolbar theme's color when the attribute
            // resolves; otherwise the previous tint stays.
            int themeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                Context themeRes = ThemeUtils.getStyle(this, themeAttrId);
                tintColor = ThemeUtils.getThemeColor(themeRes);
            }
        } else {
            tintColor = lightVibrantColor;
        }
        // themeColor starts as the tint and is adjusted by the theme when the attribute resolves;
        // the unadjusted tint colors the buttons and texts below.
        themeColor = tintColor;
        int themeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            Context themeRes = ThemeUtils.getStyle(this, themeAttrId);
            themeColor = ThemeUtils.adjustColor(themeRes, tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = null;
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView= (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = null;
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = null;
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showTrackTitle(String title) {
        // statusText keeps the last shown title so onSaveInstanceState can store it and onCreate
        // can show it again.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is created lazily and reused, its text replaced for each message instead
            // of creating a new one every time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void resetProgress() {
        // Puts the seek bar back to 0 and the elapsed time to "0:00" when playback stops.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showTimeCurrent("0:00");
    }

    private void startBlinking() {
        // Blinking the elapsed time marks the paused state; stopBlinking leaves the time visible,
        // but does nothing while the time view has not been looked up.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isFileCached(String path) {
        // True only with a bound cache service, a non-empty path and an existing file at the path
        // the service maps it to.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track in sync.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service holds a different playlist object: if it is another list by
                // identity the service keeps it and nothing is handed over; if it is the same
                // list, the new copy's cursor is moved onto the service's track.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item matches the
                    // service's current item; otherwise that item is searched for in the new
                    // playlist, first as the same item and then by uri. Example: the service was
                    // at index 4 and that uri is now at 6, so the cursor moves to 6; an item not
                    // found leaves -1 and the cursor unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the new playlist report playing or
                // paused the same way the old one did.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or after the cursor was synced, and the
            // service then uses the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Example: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)". Album
     * only gives "Song (B)", and year only gives "Song (1999)". A stream adds a space and its uri.
     * A missing title falls back to the uri, and a non-empty result is wrapped in the listening_to
     * string; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void showRefreshSpinner() {
        // If the menu is not built yet, the request is remembered in refreshSpinning and replayed
        // by onCreateOptionsMenu; once the spinner is shown the flag is cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }

    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Ticks once a second while the service is playing, updating the seek bar when it has been
     * looked up and the elapsed time; it stops rescheduling as soon as playback stops, and a
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Refresh the progress/elapsed time.
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        showTimeCurrent(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        showTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        showTimeCurrent(TimeFormatter.format(p));
                    } else {
                        showTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, starting with invisible because
     * blinkOn starts false.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; binding then counts as complete.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this playlist starts the blink right away.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service has a non-empty copy of this same playlist, the activity adopts the
            // service's object so both share its cursor and state; if the service has none or an
            // empty one, it receives the activity's playlist instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play is allowed when the service is stopped, or paused on another playlist.
                // The explicit track from the intent wins over autoPlayPending, and both flags are
                // cleared afterwards.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect the cache service is pointed at its data file and loads this activity's cache
        // file when it is not cached yet.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotCached("Radio158729_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops the data loader reference.
            cacheBound = false;
            dataTask = null;
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback, returning whether any record changed so onPostExecute can
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio158729 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean mayCache = CacheSettings.isCacheEnabled();
                boolean mayDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, playingThisList is false, so
                    // records in PLAYING or STREAMING are set to STOPPED and no row is marked as
                    // current.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop also ends as soon as the task is cancelled.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isItemStored(uri)) {
                                CacheItem c = activity.cacheService.getItem(uri);
                                // A record flagged as cached loses the flag when caching is
                                // disabled or its file is gone; a DOWNLOADED record not yet
                                // flagged gains the flag if the file exists, and otherwise falls
                                // back to NONE.
                                if (c.cached) {
                                    if (!(mayCache && activity.isFileCached(c.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (mayCache && activity.isFileCached(c.fileName)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = c.state;
                                // With auto-download enabled, a QUEUED downloadable non-stream
                                // item is fetched; a PLAYING or STREAMING record that is not the
                                // service's current item on this list becomes STOPPED.
                                if (mayDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !isCurrent) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item on this list is marked STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (playingThisList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemStored(uri)) {
                                CacheItem c = activity.cacheService.getItem(uri);
                                if (c.cached) {
                                    if (!(mayCache && activity.isFileCached(c.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (mayCache && activity.isFileCached(c.fileName)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && b.booleanValue()) {
                if (activity.recyclerView != null) {
                    // Tell the adapter to update the items.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    private String getSoundTypeName(int soundType) {
        int resId = -1;
        // Maps sound types 1, 2 and 4 to their names; any other value, including 3, throws.
        // Context menu group 3 (alarm) is translated to type 4 before reaching here.
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M there is no write-settings permission, so the check always passes
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestSoundPermission(final int contextMenuGroup, final int contextMenuPosition) {
        // Records group and position, then makes sure WRITE_EXTERNAL_STORAGE is granted; the
        // permission request code is the menu group, which onRequestPermissionsResult maps to a
        // sound type. If already granted, the sound is set at once, group 3 becoming type 4, and
        // the pending values are cleared.
        pendingRequestCode = contextMenuGroup;
        pendingRequestType = contextMenuPosition;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request an explanation.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons; only the positive one
                                // asks for the permission, and anything else cancels the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio158729.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Cancel.
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });

            } else {
                // No explanation is needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextMenuGroup);
            }
        } else {
            // Permission has already been granted.
            switch(contextMenuGroup) {
                case 1:
                    setItemAsSound(contextMenuPosition, 1);
                    break;
                case 2:
                    setItemAsSound(contextMenuPosition, 2);
                    break;
                case 3:
                    setItemAsSound(contextMenuPosition, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share positiveListener, which tells them apart by its which argument; back
        // or outside taps call cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(Radio158729.this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        // Clears the fetch state at once and posts the dialog swap so it runs after any dialog
        // preparation in progress. Artist, album and year are always cleared, and the item's
        // description is reused.
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            final TrackInfo2 fInfo = info;
            final AudioItem fItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog.
                    removeDialog(3);

                    String desc = "";
                    // The comparison with TrackInfo2.empty() is by reference. Stream metadata
                    // fills trackInfoShoutcast with the online state, listener counts, peak,
                    // maximum and bitrate, one per line, and a non-empty song title is appended to
                    // the item title after a blank line.
                    if (fInfo != null && fInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String description = fInfo.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = fItem.title + lineSep + lineSep + description;
                        } else {
                            trackInfoTitle = fItem.title;
                        }
                        desc = getString((fInfo.online != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners, fInfo.currentListeners, fInfo.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, fInfo.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, fInfo.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, fInfo.bitrate);
                    } else {
                        trackInfoTitle = fItem.title;
                    }
                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear =  "";
                    trackInfoDescription = fItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);  // Show track info
                }
            });
        }
    }

    private void requestWriteSettingsPermission(final int contextMenuGroup, final int contextMenuPosition) {
        // Records group and position, then offers the system write-settings screen for this
        // package under request code 50, which onActivityResult picks up.
        pendingRequestCode = contextMenuGroup;
        pendingRequestType = contextMenuPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Cancel.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel.
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the flow continues to the storage permission only if
        // writing is now allowed and a request is still pending; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestSoundPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups: 1 ringtone, 2 notification sound, 3 alarm, which
        // becomes sound type 4, while pendingRequestType holds the row position. The pending
        // values are cleared afterwards whatever the result.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = false;
            if ("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service should take the new
                // playlist if it holds none or holds the same list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = true;
                }
                // The loaded playlist gets the default repeat mode and the current shuffle mode,
                // is synced with the service, shown, saved back, and handed to the service when
                // serviceUsesPlaylist is set.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio158729_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is built afresh by expansion.
            if ("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, except nothing is saved here because the expand request asked
            // the manager to save; the spinner is hidden even when no playlist came back.
            if ("com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio158729_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            // A SAVED broadcast needs no action here. For ERROR, the status extra names a
            // PlaylistStatus, and only ERROR_EXPANDING changes the UI, by hiding the spinner.
            if (!"com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.radioadultcontemporary.Radio158729.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is busy with another playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            // Each state sets the buttons, seek bar and blink to match, and the list redraws
            // afterwards so row highlighting follows; Preparing already shows the buttons as
            // playing.
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            showTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar when it has been looked up, and always the
            // elapsed time.
            if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showTimeCurrent(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                showTimeCurrent(TimeFormatter.format(position));
                return;
            }
            // Empty text shows the no_track placeholder; non-empty text is replaced with an empty
            // one when the service is stopped and a title other than the placeholder is showing.
            if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                showTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; an ERROR broadcast shows its message in the
            // title line.
            if (!"com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (error != null) {
                    showTrackTitle(error);
                }
            }
        }
    }
}
