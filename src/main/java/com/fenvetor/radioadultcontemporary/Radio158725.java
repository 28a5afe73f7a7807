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

public class Radio158725 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Serves as the analytics activity type and, lowercased, as the base of the event name built
     * in getEventName.
     */
    private static final String EVENT_TAG = "Radio";
    /**
     * Both cache names are handed to the cache service when cacheConnection connects: this one
     * through setCurrentFile, the next one through loadIfNotCached.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String LOCAL_CACHE_FILE_NAME = "Radio158725_cache.dat";
    /**
     * File the playlist manager is told to load, save and expand into; it is also used to build
     * the nested load intent in the download-and-play menu action.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio158725_playlist.json";
    /**
     * Preference keys written by savePosition into this activity's private preferences;
     * updateAdapter reads LIST_INDEX_KEY back to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Every action, extra, broadcast and preference name below is built on this prefix, so the
     * services and receivers that exchange these intents must use the same strings for them to
     * match.
     */
    private static final String PACKAGE_NAME_BASE = "com.fenvetor.radioadultcontemporary";
    /**
     * PACKAGE_NAME is used only to build the "package:" URI that opens this app's write-settings
     * screen.
     */
    private static final String PACKAGE_NAME = PACKAGE_NAME_BASE;
    private static final String PREFS_NAME = PACKAGE_NAME_BASE + ".AudioActivity";
    private static final String INTENT_EXTRA_BASE = PACKAGE_NAME_BASE;

    /**
     * Used as the expander path both when building the playlist directly in onCreate and when
     * seeding an expansion in refreshPlaylist.
     */
    private static final String PLAYLIST_SOURCE_ID = "Radio158725/radio_playlist_557379_504518_158725";

    /**
     * The three actions sent to Radio158725_PlaylistManager: EXPAND comes from refreshPlaylist,
     * LOAD from loadPlaylist and SAVE from savePlaylist.
     */
    private static final String ACTION_EXPAND = INTENT_EXTRA_BASE + ".Radio158725.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = INTENT_EXTRA_BASE + ".Radio158725.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = INTENT_EXTRA_BASE + ".Radio158725.PlaylistManager.action.SAVE";

    /**
     * Prefixes for extras sent to the playlist manager, for broadcasts from the audio service, for
     * broadcasts from the playlist manager, and for ringtone service extras and broadcasts; the
     * receivers registered in onStart build their filters from these.
     */
    private static final String PLAYLIST_EXTRA_BASE = INTENT_EXTRA_BASE + ".PlaylistManager.extra.";
    private static final String AUDIO_BROADCAST_BASE = INTENT_EXTRA_BASE + ".broadcast.";
    private static final String PLAYLIST_BROADCAST_BASE = INTENT_EXTRA_BASE + ".Radio158725.PlaylistManager.broadcast.";
    private static final String RINGTONE_SERVICE_BASE = INTENT_EXTRA_BASE + ".SetRingtoneService.";

    private static boolean loggingEnabled = true;
    /**
     * One static helper shared by all instances; isParentReachable asks it whether the parent
     * screen is reachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Ids for the managed showDialog API: the progress dialog stays up while track info is fetched
     * and is then replaced by the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * These three codes serve both as runtime-permission request codes and as the sound-type
     * selector stored in pendingPermissionType, so setAsSound and onRequestPermissionsResult map
     * them back to RingtoneManager types.
     */
    private static final int REQUEST_EXTERNAL_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; its result arrives in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Which sound type and playlist position are waiting on a permission; -1 means nothing is
     * pending, and every grant, denial, cancel and completion path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Reloaded from PodcastPreferences in onStart; the intents sent to the service pass player
     * type 3 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * ARGB colors with alpha 0xdf; textColor tints the play, pause and stop icons and the title
     * and time texts, and both are recomputed by applyThemeColors.
     */
    private int textColor = 0xdfffffff;
    private int themeColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected and serviceBinding from bindService onward;
     * onStart binds only when both are false and onStop clears both after unbinding, so the
     * activity never holds two bindings.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context-menu entries and their handlers; as set here, ringtone,
     * notification and alarm entries are never added, while share is.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Stays -1 until onCreate fills it with the default station id; the station name then becomes
     * the fallback share text.
     */
    int stationId = -1;

    /**
     * Track info dialog state; these fields are written in onSaveInstanceState and read back in
     * onCreate so an open dialog and its scroll offset survive recreation.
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
     * Item whose info is being fetched; non-null from the menu tap until a result, error path or
     * cancel clears it, and a restored non-null value forces a fresh playlist load.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose metadata fetch failed with code -1 or -3; isNewHtml compares against
     * it so that URL is not fetched again. It is volatile because the fetch callbacks may write it
     * from another thread.
     */
    volatile String lastFetchedHtml;

    /**
     * playlistExpandable says the playlist comes through the playlist manager; needRefreshAction
     * keeps the refresh menu item; startProgressWhenReady records a refresh animation requested
     * before that menu item existed.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayOnStart plays the first track at most once, on a fresh launch that did not come from
     * a notification; retainingInstance is set during configuration retention and cleared in
     * onPause.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Created in onCreate; many handlers call recyclerView.getAdapter() and rely on it being
     * non-null from then on.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is non-null exactly while it is registered, from onStart to onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * trackInfoView holds the inflated info dialog layout so onPrepareDialog and
     * onSaveInstanceState can reach its children; the control views are looked up lazily, and
     * trackTitleView and seekBar are nulled in onStop.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * May be replaced by the playlist manager's result or by the service's own Playlist object
     * when both describe the same playlist.
     */
    private Playlist playlist;
    private MenuItem refreshItem;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh create, or -1 for
     * none; it is cleared once a service connection or an adapter update has handled it.
     */
    private int autoPlayIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio158725_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = EVENT_TAG;
        return activityType;
    }

    /**
     * Example: EVENT_TAG "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getEventName() {
        String eventName = EVENT_TAG.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The base activity leaves window color alone for this screen and shows a toolbar.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color, so toolbarColor and the controls' background keep
     * their previous values; the text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bg_color, int text_color) {
        if (bg_color != -1) {
            toolbarColor = bg_color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(text_color);
    }

    /**
     * Resolves textColor, then themeColor from it, and tints each of the five control views that
     * exists in the layout; onCreate calls it with -1 and the toolbar swatch callback may call it
     * again with a real color.
     */
    private void applyThemeColors(int text_color) {
        // -1 means no toolbar text color is available; fall back to the toolbar theme if one is declared.
        if (text_color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, themeId));
            }
        } else {
            textColor = text_color;
        }
        // themeColor starts equal to textColor and is then adjusted against the toolbar theme,
        // when one is declared.
        themeColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarTextColor = ThemeUtils.getStyle(this, themeId);
            themeColor = ThemeUtils.adjustColor(toolbarTextColor, textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with textColor.
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate also fills.
        LinearLayout contentAdsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdsLayout);
    }

    /**
     * toolbarColor holds the last swatch background that was not -1; rotation is the display
     * rotation captured in onCreate, or -1 if no display was returned.
     */
    private int toolbarColor;
    private int rotation = -1;

    // Playlist support
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), has no row to play.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the playlist position,
     * which onContextItemSelected reads back; nothing is added for an invalid position, and the
     * info entry needs a real item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Set-as options. These show only the configured options.
            if (allowRingtone && hasTelephony()) {
                // A ringtone entry also requires telephony; see hasTelephony for how a missing
                // TelephonyManager is treated.
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Share option.
            if (allowShare) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158725_activity_title);

        // The controls stub is inflated with radio_controls; setInflatedId(-1) (View.NO_ID) leaves
        // the inflated root with the id from its own layout, which onToolbarSwatchReady later
        // looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons exist only after the stub is inflated; each one routes its clicks to
        // onClick.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip a full layout pass.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Set when a track info fetch was in progress at save time; it forces the playlist load
        // below to use a max age of 0.
        boolean refreshPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read from the same "LastBad7Html" key that onSaveInstanceState writes.
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                refreshPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // update status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh-animation and expandability flags are restored only on recreation; the
            // manager-busy branch below recomputes them on a fresh create.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startPlayer = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra counts only on a fresh create, so a rotation does not start the
            // track again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startPlayer = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true, a notification start (fromNotification true) gives
        // false, and any recreation gives false.
        autoPlayOnStart = savedInstanceState == null && !startPlayer;
        // If the manager is already loading or expanding, no second request is sent; the broadcast
        // it will send still reaches the receiver registered in onStart.
        if (!Radio158725_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and files arrays decide whether the playlist must go through the
            // manager or can be built directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158725_track_types,
                    R.array.Radio158725_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passed as MAX_AGE_MILLISECS; 86400000 ms is 24 × 3600 × 1000, one day. It
                // becomes 0 when the info dialog was showing or a fetch was pending at save time.
                long staleTime = !showingTrackInfo && !refreshPlaylist ? 86400000L : 0L;
                loadPlaylist(staleTime);
            } else {
                // Direct build from the four resource arrays; playlist and audioService are both
                // still null here, so getShuffleMode yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_SOURCE_ID;
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio158725_track_files,
                        R.array.Radio158725_track_titles, R.array.Radio158725_track_descriptions,
                        R.array.Radio158725_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // audioService is still null during onCreate, so updateAdapter's autoplay step
                // does nothing and autoplay waits for onServiceConnected.
                updateAdapter();
            }
        } else {
            // On recreation the flags came from the bundle, so they are recomputed only on a fresh
            // create.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158725_track_types,
                        R.array.Radio158725_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio158725_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the refresh animation; a plain load does not.
                startRefreshAnimation();
            }
        }
        // Volume should control the music stream, whether we're playing or not.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is captured once per creation.
        WindowManager win = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = win.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // The first tint comes from the toolbar theme; a later swatch callback may override it.
        applyThemeColors(-1);
    }

    /**
     * The share item is forced onto the toolbar with its icon or removed; refresh is kept only
     * when needRefreshAction is set, and its MenuItem is cached so animations started earlier can
     * now be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareIt = menu.findItem(R.id.share);
            if (shareIt != null) {
                shareIt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareIt != null) {
                    shareIt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareIt.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater and menu are handed to the base activity with false for its own menu
        // handling.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; any other item is passed to the base activity, and false is
     * returned only when that also declines it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffle = null;
        Playlist.RepeatMode repeat = null;
        String repeatMessage = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // There is no jump to a current track here; the item only shows the
                // no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.share:
                // Share text comes first from the service's now-playing text, with a remote URI
                // appended after a space; then from the local playlist's current item; and finally
                // falls back to the station name.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        // Example: now playing "Song" on a remote item with URI U gives the
                        // listening_to text for "Song", then a space and U; a no_track text is
                        // skipped, so only U remains.
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // service is not running
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildListeningText(item1);
                }
                String message = text.length() == 0 ?
                        getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; repeatMessage is null here, so no toast is
                // shown.
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, repeatMessage);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, repeatMessage);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, repeatMessage);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent targets whatever class the bound service instance is, with
                    // the action string the service supplies.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can restore it when the
                // expanded playlist arrives.
                savePosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (!superHandled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the request code back to a RingtoneManager type and resumes at the saved position; a
     * denial does nothing. The pending pair is cleared afterwards in every case, including codes
     * passed to the base activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_EXTERNAL_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPosition(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_EXTERNAL_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPosition(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_EXTERNAL_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPosition(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * When the user returns from the write-settings screen with permission granted, setAsSound
     * continues with the storage-permission step; without it the pending request is dropped. The
     * base activity always sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    setAsSound(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The scroll position and the current track and state are written each time the activity
        // leaves the foreground.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt a running fetch, and clearing gettingTrackInfo keeps a later
        // save from storing a stale pending fetch.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play, pause and stop do nothing until the service is bound; prev and next fall back to
     * moving the local cursor when the service is not on this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist before the play intent, so TRACK_INDEX
                    // refers to it; example: current index 4 sends TRACK_INDEX 4, and a missing
                    // playlist sends 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(INTENT_EXTRA_BASE + ".extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(INTENT_EXTRA_BASE + ".extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or null
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, so -1 marks an item
     * this activity did not create; group ids not listed fall to the base activity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Recording the item and showing the progress dialog is enough, because
                        // onPrepareDialog starts the actual fetch.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case MENU_RINGTONE:
                if (allowRingtone) {
                    // When system settings can be written, the flow goes straight to the
                    // storage-permission step; otherwise the write-settings screen is requested
                    // first and onActivityResult resumes.
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_EXTERNAL_WRITE_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_EXTERNAL_WRITE_STORAGE_RINGTONE, index);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_EXTERNAL_WRITE_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_EXTERNAL_WRITE_STORAGE_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_EXTERNAL_WRITE_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_EXTERNAL_WRITE_STORAGE_ALARM, index);
                    }
                }
                break;
            case MENU_SHARE:
                if (allowShare) {
                    Intent share = null;
                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An item whose text comes out empty falls back to the station name; a
                            // missing item or playlist shows a toast and shares nothing.
                            text = buildListeningText(audioItem);
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams qualify; streams cannot be
                    // saved as files.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int autoplayId = NotificationIds.next();
                        Playlist thisList = playlist;
                        String trackTitle = audioItem.title;
                        // A play intent for AudioService is built with the position, the player
                        // type, the playlist id, the manager's action prefix and the title. It is
                        // wrapped in a PendingIntent so the download can start playback when it
                        // finishes.
                        Intent thisIntent = new Intent(INTENT_EXTRA_BASE + ".audio.action.PLAY", null, this,
                                AudioService.class);
                        thisIntent.putExtra(INTENT_EXTRA_BASE + ".extra.TRACK_INDEX", index);
                        thisIntent.putExtra(INTENT_EXTRA_BASE + ".extra.PLAYER_TYPE", 3);
                        if (thisList != null) {
                            // tell the service which playlist to load
                            thisIntent.putExtra(INTENT_EXTRA_BASE + ".extra.PLAYLIST_ID", thisList.id);
                        }
                        thisIntent.putExtra(INTENT_EXTRA_BASE + ".extra.PLAYLIST_MANAGER_PREFIX",
                                Radio158725_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            thisIntent.putExtra(INTENT_EXTRA_BASE + ".extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent carries a manager load of the saved playlist file
                        // inside the play intent; each PendingIntent takes its own request code
                        // from NotificationIds.next().
                        Intent loadIntent = Radio158725_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        thisIntent.putExtra(INTENT_EXTRA_BASE + ".extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent notificationLoadIntent = PendingIntent.getService(this, autoplayId, thisIntent, 0);
                        if (notificationLoadIntent != null) {
                            // With the cache service bound, it is called directly; otherwise it is
                            // started with a DOWNLOAD intent carrying the same URI, autoplay flag
                            // and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, notificationLoadIntent);
                            } else {
                                Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(INTENT_EXTRA_BASE + ".extra.FROM_URI", audioItem.uri);
                                intent.putExtra(INTENT_EXTRA_BASE + ".extra.AUTOPLAY", true);
                                intent.putExtra(INTENT_EXTRA_BASE + ".extra.AUTOPLAY_INTENT", notificationLoadIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download with no autoplay, through the bound service when
                            // present or a started DOWNLOAD intent otherwise.
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(INTENT_EXTRA_BASE + ".extra.FROM_URI", audioItem.uri);
                            intent.putExtra(INTENT_EXTRA_BASE + ".extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_RESUME:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the tapped
                    // row is its current track; other rows are ignored.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_RESTART:
                // For the current track, the service position is reset and the stored progress set
                // to 0. For any other row, only the stored progress is zeroed, which needs the
                // cache service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean invalidate = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        invalidate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            invalidate = true;
                        }
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(INTENT_EXTRA_BASE + ".extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs on every return to the foreground and undoes what onStop did: it binds the service with
     * player type 3, creating the service if needed, and registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(INTENT_EXTRA_BASE + ".audio.action.START", null, this, AudioService.class);
            intent.putExtra(INTENT_EXTRA_BASE + ".extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Audio broadcasts for state, now-playing text, position, track change and error go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_BASE + "STATE_CHANGED");
            filter.addAction(AUDIO_BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AUDIO_BROADCAST_BASE + "POSITION_CHANGED");
            filter.addAction(AUDIO_BROADCAST_BASE + "TRACK_CHANGED");
            filter.addAction(AUDIO_BROADCAST_BASE + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SERVICE_BASE + "RINGTONE_SET");
            filter.addAction(RINGTONE_SERVICE_BASE + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results for loaded, not loaded, saved, expanded and error go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_BASE + "PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_BROADCAST_BASE + "PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_BROADCAST_BASE + "PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_BROADCAST_BASE + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // let's update the display FIRST then the onServiceConnected will refresh both when they're ready
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds and unregisters everything onStart set up. Cached title and seek
     * views are dropped, so the next start looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Playlist Manager
        if (playlistExpandable && !Radio158725_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // If we started a cache sync, cancel it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // OK we're done with the audio service. Unbind and unregister.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state, returning whether any record changed. The radio field
     * must be set before execute; onPostExecute redraws the rows only for an uncancelled run with
     * changes.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio158725 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean currentTrackPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When this playlist is not the service's, the empty item is compared instead,
                    // and the state updates below also require currentTrackPlaying.
                    AudioItem currentTrack =
                            currentTrackPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int pcount = radio.playlist.size();
                    for (int pa = 0; pa < pcount; ++pa) {
                        // Checked per item so a cancel from onStop ends the pass early; records
                        // already changed stay changed.
                        if (isCancelled()) break;
                        AudioItem m2item = radio.playlist.getItem(pa);
                        if (m2item != null) {
                            String url = m2item.uri;
                            boolean isCurrentTrack = m2item.isSameAs(currentTrack);
                            if (radio.audioCacheService.isItemStored(url)) {
                                CacheItem item = radio.audioCacheService.getItem(url);
                                if (item.cached) {
                                    // Example: caching enabled and fileName "a.dat" but no such
                                    // file at the cached path gives cacheValid false, so the
                                    // cached flag is cleared.
                                    boolean cacheValid = cacheEnabled && radio.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0;
                                    if (cacheValid) {
                                        File file = new File(radio.audioCacheService.getCachedPath(item.fileName));
                                        cacheValid = file.exists();
                                    }
                                    if (!cacheValid) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // set the flag if there is a download and caching is enabled
                                    boolean cacheValid = cacheEnabled && radio.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0;
                                    if (cacheValid) {
                                        File file = new File(radio.audioCacheService.getCachedPath(item.fileName));
                                        cacheValid = file.exists();
                                    }
                                    // A finished download becomes cached when its file is present
                                    // and caching is on; otherwise its state returns to NONE.
                                    // Either way the row changed.
                                    if (cacheValid) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState curState = item.state;
                                // Queued items are downloaded when auto-download is on; PLAYING or
                                // STREAMING records left on any track other than the service's
                                // current one are set to STOPPED.
                                if (downloadEnabled && curState == CacheItem.CacheState.QUEUED) {
                                    if (m2item.isDownloadable() && !m2item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadIfAbsent(m2item.uri);
                                    }
                                } else if ((curState == CacheItem.CacheState.PLAYING ||
                                        curState == CacheItem.CacheState.STREAMING) &&
                                        (!currentTrackPlaying || !isCurrentTrack)) {
                                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // check for current playing track
                            if (currentTrackPlaying && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // this code will only run if the service is not bound.
                    int pcount = radio.playlist.size();
                    for (int pa = 0; pa < pcount; ++pa) {
                        if (isCancelled()) break;
                        AudioItem m2item = radio.playlist.getItem(pa);
                        if (m2item != null) {
                            String url = m2item.uri;
                            if (radio.audioCacheService.isItemStored(url)) {
                                CacheItem item = radio.audioCacheService.getItem(url);
                                if (item.cached) {
                                    boolean cacheValid = cacheEnabled && radio.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0;
                                    if (cacheValid) {
                                        File file = new File(radio.audioCacheService.getCachedPath(item.fileName));
                                        cacheValid = file.exists();
                                    }
                                    if (!cacheValid) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // set the flag if there is a download and caching is enabled
                                    boolean cacheValid = cacheEnabled && radio.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0;
                                    if (cacheValid) {
                                        File file = new File(radio.audioCacheService.getCachedPath(item.fileName));
                                        cacheValid = file.exists();
                                    }
                                    if (cacheValid) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds a managed dialog once per id; removeDialog discards it, so the next showDialog for
     * that id runs this method again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog1, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog1) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog prodialog = new ProgressDialog(this);
                prodialog.setMessage(getString(R.string.getting_track_info));
                prodialog.setIndeterminate(true);
                prodialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the fetch and clears its state; the dialog is
                        // removed only when a task was running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = prodialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: for the progress dialog it starts the right fetch
     * for gettingTrackInfo, and for the info dialog it copies the saved fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS:
                // Check if there's anything to do
                final AudioItem thisObject = gettingTrackInfo;
                if (thisObject != null) {
                    // Live streams fetch server metadata unless the URL is the last one that
                    // failed; in that case the info is shown at once from the item alone.
                    if (thisObject.type.isLiveStream()) {
                        if (isNewHtml(thisObject.uri)) {
                            gettingTrackInfo = thisObject;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                                @Override
                                public final void onResult(TrackInfo2 result) {
                                    // The result may arrive on a worker thread; showTrackInfo
                                    // posts the dialog swap to the main-thread handler.
                                    showTrackInfo(thisObject, result);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // A bad response (-1) or bad format (-3) is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastFetchedHtml = url;
                                    }
                                }
                            });
                            trackInfoTask = task;
                            task.execute(thisObject.uri);
                        } else {
                            showTrackInfo(thisObject, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = thisObject;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo result) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_PROGRESS);
                                fillTrackInfo(thisObject, null);
                                trackInfoArtist = (result != null) ? result.artist : "";
                                trackInfoAlbum = (result != null) ? result.album : "";
                                trackInfoYear = (result != null) ? result.year : "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened by file descriptor; example: playlist folder "music"
                        // and uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
                        // "a.mp3" as is.
                        if (thisObject.isAsset()) {
                            AssetInfoTask asset_task = new AssetInfoTask(callback);
                            trackInfoTask = asset_task;
                            try {
                                String filename = thisObject.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    filename = prefix + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                asset_task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(thisObject, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets are read from their URI by
                            // UrlMetadataTask.
                            UrlMetadataTask task = new UrlMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(thisObject.uri);
                        }
                    }
                } else {
                    // nothing to fetch - just dismiss the progress dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each of the five sections, artist, album, year, listener statistics and
                // description, shows its heading, separator and text only when its field is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title_text != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        title_text.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View sep = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after this prepare pass;
                            // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys here mirror the ones read in onCreate; the scroll offset is taken from the live view
     * only while the info dialog is showing, otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (gettingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        state.putString("LastBad7Html", lastFetchedHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // Used for restoring the Playlist Manager refresh animation
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // update status text
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are checked on return: if the manager last finished an expansion,
     * it is expanded again; if it last saved, the file is loaded with a one-day max age; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio158725_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long staleTime = 86400000L;
                loadPlaylist(staleTime);
            }
        }
    }

    /**
     * On connection, both sides are brought onto one Playlist: an empty service takes this one,
     * and a service on the same playlist lends its own object to the list so both share one cursor
     * and playback state. Then any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // A paused service on this playlist is shown by blinking the elapsed time.
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist - use the one we have
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit AutoPlayTrack index from the launching intent takes priority over
                // the first-launch autoplay. Both flags are cleared so later rebinds or recreation
                // never replay. As in updateAdapter, a track plays only when the service is
                // stopped, or paused on a different playlist.
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() ||
                        audioService.isPaused() && !servicePlaylistMatches;
                if (autoPlayIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);  // only automatically play once
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is told its current file and asked to load the local cache
     * file if it has not been cached.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILE_NAME);
            audioCacheService.loadIfNotCached(LOCAL_CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private CacheLoader cacheLoader;

    private AudioService audioService;
    private boolean cacheBound;
    /**
     * While this is null, download and delete actions fall back to starting AudioCacheService with
     * an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each tick flips the elapsed-time view between visible and invisible; blinkVisible holds the
     * state the next tick applies.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted from worker callbacks
     * run there.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service position on the seek bar, if any, and in the time text, then reschedules
     * itself after 1000 ms only while the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {  // Has seek bar
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // setTimeText has just looked up timeCurrentView, so the next update is
                        // posted on that view.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping also leaves the time text visible, whatever blink state it was in; with no time
        // view the timer is left alone.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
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

    private void savePosition() {
        if (layoutManager != null) {
            // Example: if no row is fully visible (for instance an empty list), the first-visible
            // value is -1 and 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog at scroll 0; a null or empty result shows only the item's title and description.
     */
    private void showTrackInfo(final AudioItem thisObject, final TrackInfo2 result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(thisObject, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // A null URL is never new, and a URL that already failed once is skipped.
        return html != null && !html.equals(lastFetchedHtml);
    }

    private boolean isPlayingPlaylist() {
        // This is the guard used before acting on service state: the service is bound and plays a
        // playlist the same as this one.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // TrackInfo2.empty() is compared by reference, so only that object counts as empty here.
        if (info != null && info != TrackInfo2.empty()) {
            String lineseparator = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += lineseparator +
                        lineseparator +
                        info.getSongTitle();
            }

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            // Builds five lines: online or offline status, current and unique listeners, peak, max
            // and bitrate.
            trackInfoShoutcast =
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineseparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineseparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineseparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineseparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
        }
        // The description always comes from the item, whatever the metadata returned.
        trackInfoDescription = item.description;
    }

    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Moves the service onto a newly loaded Playlist object while keeping its current track. A
     * service playlist that is not the same playlist is left alone, and a service with no playlist
     * simply receives the new one.
     */
    private void applyPlaylist(Playlist applyPlaylist) {
        if (audioService != null && applyPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(applyPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched for in the new list, first by item and
                    // then by URI. Example: current item at index 3 in the old list but 5 in the
                    // new one gives 5.
                    int currentPosition = servicePlaylist.getCurrentIndex();
                    if (currentPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPosition = applyPlaylist.indexOf(currentItem);
                            if (currentPosition == -1) {
                                // couldn't find by item, try by url
                                currentPosition = applyPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    if (applyPlaylist.isValidIndex(currentPosition)) {
                        applyPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // The new list takes the service's playback state so rows draw the right play or
                // pause marker.
                applyPlaylist.playbackState = audioService.getPlaybackState();
            }
            // transfer the service to the new playlist
            audioService.setPlaylist(applyPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and an item that is not a live
     * stream, and a ringtone also needs telephony. The item, folder and type go to
     * SetRingtoneService; every failed check shows a toast instead.
     */
    private void setRingtoneFromPosition(int position, int ringtoneType) {
        // Make sure the external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Check that we have a playlist
            if (playlist != null) {
                // Attempt to get info for the item.
                AudioItem item =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Disallow setting the sound from an internet stream.
                    if (!item.type.isLiveStream()) {
                        // A device without telephony cannot take a ringtone
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio158725.this, SetRingtoneService.class);
                            intent.putExtra(RINGTONE_SERVICE_BASE + "AUDIO_ITEM", item);
                            intent.putExtra(RINGTONE_SERVICE_BASE + "AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(RINGTONE_SERVICE_BASE + "RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(Radio158725.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio158725.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio158725.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio158725.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio158725.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        int messageId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    private void setTimeText(String elapsed) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsed);
        }
    }

    /**
     * The local cursor moves even without a bound service, but the play intent is sent only when
     * the adapter has a row at the index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio158725.this, audioService.getClass());
                intent.putExtra(INTENT_EXTRA_BASE + ".extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the title view makes updateControls fetch the now-playing text again; if
                // the binding was lost, the play intent doubles as the bind intent.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is what onSaveInstanceState stores, so the title survives recreation even
        // while the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String statusText;

    /**
     * Every broadcast is ignored unless the service is playing this playlist. After a
     * STATE_CHANGED, all rows are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ((AUDIO_BROADCAST_BASE + "STATE_CHANGED").equals(action)) {
                String stateString = intent.getStringExtra(INTENT_EXTRA_BASE + ".extra.STATE");
                intent.getIntExtra(INTENT_EXTRA_BASE + ".extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When stopped, the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new now-playing text, switches to the pause button
                        // and zeroes the progress before playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Update the playlist if it is displayed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((AUDIO_BROADCAST_BASE + "POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra(INTENT_EXTRA_BASE + ".extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra(INTENT_EXTRA_BASE + ".extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ((AUDIO_BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(INTENT_EXTRA_BASE + ".extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track; non-empty text while the service is stopped
                // and the title is not no_track becomes "", so a stopped player shows a blank
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ((AUDIO_BROADCAST_BASE + "TRACK_CHANGED").equals(action)) {
                // nothing to do
            } else if ((AUDIO_BROADCAST_BASE + "ERROR").equals(action)) {
                String error = intent.getStringExtra(INTENT_EXTRA_BASE + ".extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for RINGTONE_SET and ERROR; both are accepted without changing the
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((RINGTONE_SERVICE_BASE + "RINGTONE_SET").equals(action)) {
                // nothing to do
            } else if ((RINGTONE_SERVICE_BASE + "ERROR").equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Reacts to playlist manager results: a load or expansion installs the manager's playlist, a
     * failed load triggers an expansion, and errors stop the refresh animation only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_BROADCAST_BASE + "PLAYLIST_LOADED").equals(action)) {
                // Checked before the playlist field is replaced, so it tells whether the service
                // held no playlist or the old one; only then is the service moved onto the new
                // list.
                boolean playlistApplied = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistApplied = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read from the old playlist before the swap, so the user's shuffle mode carries
                // over while repeat resets to OFF.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist readPlaylist = Radio158725_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    updateAdapter();
                    // A loaded playlist is saved again through the manager; the expanded branch
                    // skips this because its request already asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();  // new or newly loaded
                    if (playlistApplied) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ((PLAYLIST_BROADCAST_BASE + "PLAYLIST_NOT_LOADED").equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                refreshPlaylist();
            } else if ((PLAYLIST_BROADCAST_BASE + "PLAYLIST_EXPANDED").equals(action)) {
                boolean playlistApplied = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistApplied = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist readPlaylist = Radio158725_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    updateAdapter();
                    if (playlistApplied) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!(PLAYLIST_BROADCAST_BASE + "PLAYLIST_SAVED").equals(action)) {
                if ((PLAYLIST_BROADCAST_BASE + "ERROR").equals(action)) {
                    String statusString = intent.getStringExtra(PLAYLIST_EXTRA_BASE + "STATUS");
                    if (statusString != null) {
                        // Enum.valueOf throws on an unknown status string.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            case ERROR_SAVING:
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    // Context menu group ids
    private static final int MENU_RINGTONE = 1;
    /**
     * The group id alone selects the case in onContextItemSelected, so these values must stay
     * distinct from each other.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Builds the "listening to" text. Example: title "Song", album "A", year "1999" gives "Song
     * (A, 1999)". A web link also adds a space and the URI. With no title the URI is used, and
     * with neither the text is empty; only non-empty text is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        // Order is album, artist, year; example: title "Song", album "A", artist
                        // "B", no year gives "Song (A, B)".
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    text = title + item.uri;
                } else {
                    text = title;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The pending pair is stored first so the permission callbacks know which sound and row to
     * apply. With storage permission already granted, the sound is set at once and the pair
     * cleared; otherwise permission is requested, behind a confirm dialog when a rationale is due.
     */
    private void setAsSound(int requestCode, final int position) {
        pendingPermissionType = requestCode;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The file save permission is not granted, so request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is reused as the request code, so
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio158725.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // permission granted
            switch (requestCode) {
                case REQUEST_EXTERNAL_WRITE_STORAGE_RINGTONE:
                    setRingtoneFromPosition(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_WRITE_STORAGE_NOTIFICATION:
                    setRingtoneFromPosition(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_EXTERNAL_WRITE_STORAGE_ALARM:
                    setRingtoneFromPosition(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private boolean canWriteSettings() {
        boolean can_write = true;
        // Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        }
        return can_write;
    }

    /**
     * Stores the pending pair and asks for confirmation; OK opens the system write-settings screen
     * for this package, whose result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingPermissionType = requestCode;
        pendingPermissionPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                }
        );
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age decides how old
     * a saved file may be.
     */
    private void loadPlaylist(long staleTime) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, this, Radio158725_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "MAX_AGE_MILLISECS", staleTime);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent;
        intent = new Intent(ACTION_SAVE, null, this, Radio158725_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "FILENAME", PLAYLIST_FILE_NAME);
        // The playlist travels through the manager's static current-playlist slot, since the
        // intent carries only the file name, so it must be set before the service starts.
        Radio158725_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an expander-built playlist carrying this id, path and modes, then
     * passes the four resource array ids to expand from; the result arrives as PLAYLIST_EXPANDED.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio158725_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_SOURCE_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio158725_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(PLAYLIST_EXTRA_BASE + "FILES_RES_ID", R.array.Radio158725_track_files);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "TITLES_RES_ID", R.array.Radio158725_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "DESCRIPTIONS_RES_ID", R.array.Radio158725_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "TRACK_TYPES_RES_ID", R.array.Radio158725_track_types);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updateAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once and later only given the new playlist, so the existing
        // RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158725));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePosition, or row 0 when none was saved.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same autoplay rule as onServiceConnected; it runs only once the service is bound, and
        // each flag is cleared after its first chance.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !servicePlaylistMatches) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !servicePlaylistMatches) {
                    playTrack(0);  // only automatically play once
                }
                autoPlayOnStart = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Priority is this playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // Named, app-wide preferences, unlike the activity-private preferences savePosition uses.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist object, then stores it
     * under "PLAYLIST_MODE"; shuffle must be non-null because name() is called on it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode rather than a field write; the mode is stored
     * under "REPEAT_MODE" and the toast appears only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress view on the refresh item if the menu exists; otherwise it records the
     * request so onCreateOptionsMenu starts the animation when the item appears.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // No longer waiting to show the progress
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is playing this playlist: it sets the title only if no title view
     * is cached, shows the position or "0:00", starts the one-second progress updater while
     * playing, and matches the buttons to the playing state.
     */
    private void updateControls() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when asked for and the service holds this playlist; play and pause
        // are always shown one at a time.
        boolean showingPause = showPause && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
