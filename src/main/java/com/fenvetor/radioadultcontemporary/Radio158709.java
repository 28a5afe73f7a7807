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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the player buttons and as both row listeners of PlaylistAdapter,
 * so taps, long presses and menu choices all act on the same playlist field and audioService
 * reference held below.
 */
public class Radio158709 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; showing
     * DIALOG_GETTING_TRACK_INFO starts the metadata fetch, and the fetch result then opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Storage-permission request codes that also choose the sound type: 1, 2 and 3 map to
     * RingtoneManager's ringtone, notification and alarm types in both setRingtoneWithPermission
     * and onRequestPermissionsResult. REQUEST_WRITE_SETTINGS is a separate value, so
     * onActivityResult can tell the return from the system write-settings screen apart from other
     * results.
     */
    private static final int REQUEST_RINGTONE_SAVE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; onContextItemSelected dispatches on the group while the item id
     * carries the row position, so every group value must stay distinct. onCreateItemContextMenu
     * adds only the track info, ringtone, notification, alarm and share groups; the other groups
     * are still handled when a menu item carrying them is selected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Asset sub-folder given to the playlist expander as its path, both when onCreate builds from
     * resources and when expandPlaylist asks the manager to expand, so both routes resolve track
     * files against the same folder.
     */
    private static final String PLAYLIST_FOLDER = "Radio158709/radio_playlist_557379_504518_158709";

    /**
     * Extra keys put on intents sent to AudioService and AudioCacheService: the track index, the
     * player type, the title, the source uri and the autoplay flag and PendingIntent.
     */
    private static final String TRACK_INDEX_EXTRA = "com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE";
    private static final String TITLE_EXTRA = "com.fenvetor.radioadultcontemporary.extra.TITLE";
    private static final String FROM_URI_EXTRA = "com.fenvetor.radioadultcontemporary.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA = "com.fenvetor.radioadultcontemporary.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = "com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT";

    /**
     * Actions broadcast through LocalBroadcastManager and received by AudioServiceReceiver after
     * onStart registers it; broadcasts sent while the activity is stopped are not delivered here.
     */
    private static final String PLAYBACK_STATE_CHANGED =
        "com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED =
        "com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED =
        "com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED =
        "com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION =
        "com.fenvetor.radioadultcontemporary.broadcast.ERROR";

    /**
     * Ringtone service results; SetRingtoneReceiver matches both actions but takes no action on
     * either.
     */
    private static final String RINGTONE_SET_ACTION =
        "com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION =
        "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR";

    /**
     * Playlist manager results; PlaylistManagerReceiver reacts to loaded, not loaded, expanded and
     * error, and ignores saved.
     */
    private static final String PLAYLIST_LOADED_ACTION =
        "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
        "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
        "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
        "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION =
        "com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.broadcast.ERROR";

    /**
     * Carries the playlist file name; loadPlaylist, savePlaylist and expandPlaylist all pass
     * "Radio158709_playlist.json" under this key, so the three operations share one file.
     */
    private static final String FILENAME_EXTRA =
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate for the track info
     * dialog, the status text and the refresh and expandable flags; a key changed in one place
     * must change in the other.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_GOOD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Read from the launching intent in onCreate: the row to autoplay, where the default -1 means
     * none, and whether the launch came from a notification, which turns off autoplay of the first
     * track.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * Keys in the activity's own preferences written by savePlaybackState; refreshPlaylistView
     * reads only LIST_INDEX_KEY back, to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys in the named preferences file from getPrefs, where setRepeatMode and setPlaylistMode
     * store enum names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean defaultEnabled = true;

    /**
     * One helper shared by all instances of this activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved under STATUS_TEXT_KEY so a recreated activity
     * shows the same title, and the receivers compare it with the no_track string before blanking
     * it.
     */
    private String statusText;
    /**
     * Assigned when audioConnection connects and set to null in onDestroy; uses of it check for
     * null first, since it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while audioCacheService is null, the cache menu actions fall back to
     * starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache state with the playlist; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, filled by showTrackInfo or by the TrackInfoCallback in
     * onPrepareDialog; a null or empty field hides its heading, divider and text in the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; while it is set, the progress dialog is pending, and
     * onSaveInstanceState stores it as a parcelable so onCreate can tell that a fetch was under
     * way.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task; it is cancelled in onDestroy and when the user cancels the progress
     * dialog, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -3 or -1; hasNewHtml then
     * returns false for it, and the dialog opens with empty info instead of fetching again.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays need expanding through the playlist manager; this gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create that was not launched from a notification, and cleared once an
     * autoplay decision has been made.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it once the menu is built; it is saved across recreation under
     * START_PROGRESS_KEY.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable, so a playlist built
     * only from resources offers no refresh.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * both clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Pending cache work, dropped when the cache service disconnects.
     */
    private CacheLoader pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultId; both share paths pass
     * it to StationNames.getName to build the fallback "listening to" text.
     */
    int accentColor = -1;
    /**
     * Pending sound request, where -1 means none. permissionRingtoneType holds the row position
     * taken from the context menu item id, and it is passed as the position argument of
     * setRingtone once permission arrives.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Initial theme colors, replaced by applyToolbarColor, which onCreate calls with -1.
     */
    private int themeColor = -536870913;
    private int themeTintColor = -536870913;
    /**
     * serviceBinding is set whenever bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind is paired with exactly one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinkTask tick to alternate the time view between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * Row to play once both the playlist and the service are available; -1 means none, and both
     * autoplay paths reset it after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService; each new connection refreshes the controls and decides
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service instance out of the binder's serviceRef; the cast needs the binder
            // to be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now that the service can be queried, the title, time and play or pause buttons are
            // redrawn from its state.
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // onStop stopped the blinking, so a paused track of this playlist restarts it here
            // after every rebind.
            if (audioService != null && isPlayingPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service holds a non-empty playlist that isSamePlaylist as this one, the
            // activity adopts the service's instance so the list shows its current index and
            // state; when the service has no playlist or an empty one, it is given this one. A
            // non-empty service playlist for a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type value is assigned before every handover to the
                        // service in this class.
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit track from the launch intent wins over autoplaying the first track.
                // Both flags are cleared so a later reconnect does not restart playback. As in
                // refreshPlaylistView, a track starts only if the service is stopped, or paused on
                // another playlist.
                boolean canPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag resets here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as audioConnection; the cache file names are set up before
            // anything else uses the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158709_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Pending cache work belongs to the lost connection, so it is dropped with it.
            pendingTask = null;
            isCacheEnabled();
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the view if it was hidden and hides it if shown, so the time
                // flashes at the BlinkTimer's interval; stopBlinking ends on VISIBLE.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Reads the service position and reposts itself one second later only while isPlaying() is
     * true, so the loop ends by itself on pause or stop and needs no removeCallbacks. A position
     * of -1 displays as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Feature switches fixed for this build
    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Repeat mode applied to each playlist the manager loads or expands, replacing whatever repeat
     * mode the playlist carried.
     */
    private static Playlist.RepeatMode getRepeatModeValue() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Produces "radio_event"; call sites pair it with getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cached path for it; a null or empty name counts as not cached.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Does nothing if the time view has not been looked up yet; otherwise it leaves the time
     * VISIBLE so playback never stays on a hidden time.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, puts it at 0 and shows 0:00; used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the service's place in it. A
     * null service playlist means loaded is handed over directly. If the service's playlist
     * isEqualTo the current one, only the playback state is copied. Otherwise, if it is a
     * different list (not isSamePlaylist) the method returns and leaves the service untouched; if
     * it is the same list, its current index is kept while its item still matches the service's
     * current item, else the current item is searched in loaded first by identity and then by uri.
     */
    private void syncPlaylistWithService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist playedPlaylist = audioService.getPlaylist();
            if (playedPlaylist != null) {
                Playlist.prepare();
                if (!playedPlaylist.isEqualTo(playlist)) {
                    if (!playedPlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int playedIndex = playedPlaylist.getCurrentIndex();
                    // Example: the service's index is -1 but its current item has a uri found at
                    // row 2 of loaded; indexOf misses, indexOfUri returns 2, and loaded's current
                    // index becomes 2.
                    if (playedIndex == -1
                        || !AudioItem.areSame(playedPlaylist.getItem(playedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playedIndex = loaded.indexOf(item);
                            if (playedIndex == -1) {
                                playedIndex = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            playedIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves loaded's own current index
                    // unchanged.
                    if (loaded.isValidIndex(playedIndex)) {
                        loaded.setCurrentIndex(playedIndex);
                    }
                }
                // The copy takes the service's playback state so rows draw as playing or paused
                // correctly.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * If the menu is not built yet, only progressRunning is set, and onCreateOptionsMenu calls
     * this again once refreshItem exists; otherwise the refresh item shows the progress layout and
     * the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Restores the plain refresh icon; clearing progressRunning also stops a deferred spinner from
     * starting later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Asks the playlist manager service to load the playlist file, passing maxAge in milliseconds;
     * onCreate and onRestart pass 86400000, one day, and onCreate passes 0 when track info is
     * being restored. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.action.LOAD",
            null, this, Radio158709_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, "Radio158709_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. The title is set only
     * when trackTitleView is null, and playTrack and onStop null that field so the next call
     * fetches the now playing text again. While playing, progressUpdater is scheduled one second
     * ahead to keep the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the service is bound, this activity has a playlist, and the service's
     * playlist isSamePlaylist as it; controls and AudioServiceReceiver use it to ignore playback
     * of other playlists.
     */
    private boolean isPlayingPlaylist() {
        boolean canGoBack = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                canGoBack = true;
            }
        }
        return canGoBack;
    }

    /**
     * The playlist is not put on the intent; it is published as the manager's current playlist
     * first, so it must be set before the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.action.SAVE",
            null, this, Radio158709_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, "Radio158709_playlist.json");
        Radio158709_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 there is no write-settings permission to check, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                hasPermission = false;
            }
        }

        return  hasPermission;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the
     * request; Cancel, the back key or any other choice clear both pending values to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new
            DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                }
            };

        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Reports a phone radio unless telephony says PHONE_TYPE_NONE; when no TelephonyManager is
     * available, the device is treated as having one.
     */
    private boolean hasPhoneHardware() {
        boolean hasRadio = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }

        return  hasRadio;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index is set first so the playlist handed to the service already points at the
     * chosen row. Nothing is sent when the adapter has no item there or the service is not
     * connected. trackTitleView is nulled so updatePlaybackUi reloads the now playing text; if the
     * connection has been lost, the same intent rebinds the service and onServiceConnected updates
     * the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_EXTRA, position);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * An invalid position produces an empty menu. Each entry uses the row position as its item id,
     * which onContextItemSelected reads back; the ringtone entry additionally needs phone
     * hardware, and a null item still gets the other entries under a generic title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneHardware()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 means the item did not come from a row menu and goes
        // to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // A case that breaks still reaches the final return true, so only id -1 and unknown groups
        // are passed to the superclass.
        switch (group) {
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored for onPrepareDialog, which starts the actual fetch
                        // when the progress dialog is shown.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // With write-settings granted, the request goes straight to the storage permission
            // step; without it, the user is asked first, and onActivityResult resumes with the
            // same code and position. The notification and alarm cases below follow the same
            // pattern.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE_SAVE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_SAVE_PERMISSION, position);
                    }
                    return true;
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                    return true;
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
                    }
                    return true;
                }
                break;
            }

            // The share text comes from buildNowPlayingText; when that is empty, the station name
            // fills the "listening to" text. A missing item or playlist only shows a toast.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    StationNames.getName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Play and resume both start the row from the service's play action, so a resume is a
            // fresh play request for that row.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pauses only when the service is playing this playlist and the row is its current
            // index; for any other row nothing is sent.
            case MENU_GROUP_PAUSE: {
                if (audioService != null) {
                    boolean paused = false;
                    if (playlist != null) {
                        Playlist trackPlaylist = playlist;
                        boolean isPlayingPlaylist = false;
                        if (trackPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                            isPlayingPlaylist = true;
                        }
                        if (isPlayingPlaylist) {
                            if (playlist.isCurrentIndex(position)) {
                                paused = true;
                            }
                        }
                    }
                    if (paused) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Same rule as pause: only the current row of the service's own playlist can be
            // stopped from the menu.
            case MENU_GROUP_STOP: {
                if (audioService != null) {
                    boolean stopped = false;
                    if (playlist != null) {
                        Playlist trackPlaylist = playlist;
                        boolean isPlayingPlaylist = false;
                        if (trackPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                            isPlayingPlaylist = true;
                        }
                        if (isPlayingPlaylist) {
                            if (playlist.isCurrentIndex(position)) {
                                stopped = true;
                            }
                        }
                    }
                    if (stopped) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // For the current track, the service position is rewound and any cached progress for
            // the row is zeroed; for another row only the cached progress is zeroed, which needs a
            // bound cache service. The list then redraws to show the reset.
            case MENU_GROUP_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean selectedTrackIsCurrent = false;
                    Playlist trackPlaylist = playlist;
                    boolean isPlayingPlaylist = false;
                    if (trackPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlayingPlaylist = true;
                    }
                    if (isPlayingPlaylist) {
                        if (playlist.isCurrentIndex(position)) {
                            selectedTrackIsCurrent = true;
                        }
                    }
                    boolean updated = false;
                    if (selectedTrackIsCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Only downloadable items that are not live streams qualify. A PendingIntent for
            // AudioService's play action on this row, carrying the playlist id, the manager's
            // action prefix and a PendingIntent for reloading the playlist, is handed to the cache
            // service as the autoplay target, directly when bound or through a DOWNLOAD intent
            // otherwise.
            case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code; with flags 0, an
                                // existing PendingIntent with the same code and an equal intent
                                // would be returned with its old extras.
                                int notificationId = NotificationIds.next();
                                Playlist playlist = this.playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                    null, this, AudioService.class);
                                playIntent.putExtra(TRACK_INDEX_EXTRA, position);
                                playIntent.putExtra(PLAYER_TYPE_EXTRA, 3);

                                if (playlist != null) {
                                    playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                        playlist.id);
                                }
                                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio158709_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra(TITLE_EXTRA, title);
                                }

                                Intent loadIntent =
                                    Radio158709_PlaylistManager.createLoadIntent(this, "Radio158709_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(Radio158709.this,
                                    NotificationIds.next(), loadIntent, 0);
                                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(Radio158709.this,
                                    notificationId, playIntent, 0);
                                // A null PendingIntent ends the action with an error toast, and
                                // the row is not downloaded.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(selectedItem.uri,
                                            false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent =
                                            new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(FROM_URI_EXTRA, selectedItem.uri);
                                        cacheIntent.putExtra(AUTOPLAY_EXTRA, true);
                                        cacheIntent.putExtra(AUTOPLAY_INTENT_EXTRA, pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    int resId = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                }
                break;
            }

            // Same eligibility as download-and-play, but nothing plays afterwards: the bound
            // service downloads only if the file is absent, and the intent path sends autoplay
            // false.
            case MENU_GROUP_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadIfAbsent(selectedItem.uri);
                                } else {
                                    Intent cacheIntent =
                                        new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(FROM_URI_EXTRA, selectedItem.uri);
                                    cacheIntent.putExtra(AUTOPLAY_EXTRA, false);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; without one, the case breaks and nothing is
            // cancelled.
            case MENU_GROUP_CACHE_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Deletes the cached file, directly through the bound service or by a DELETE intent
            // otherwise.
            case MENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent =
                                new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(FROM_URI_EXTRA, selectedItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Clears the task and item first so cancel and save no longer see a pending fetch, then posts
     * to the handler to remove the progress dialog and fill the dialog fields. Non-empty info
     * places the song title under the item title after a blank line and builds a status block of
     * online state, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * set empty so those sections hide.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        String br = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        int stringId = R.string.metadata_status_offline;
                        if (info.online != 0) {
                            stringId = R.string.metadata_status_online;
                        }
                        builder.append(getString(stringId));
                        builder.append(br);
                        builder.append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners));
                        builder.append(br);
                        builder.append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners));
                        builder.append(br);
                        builder.append(getString(R.string.metadata_max_listeners,
                            info.maxListeners));
                        builder.append(br);
                        builder.append(getString(R.string.metadata_bitrate,
                            info.bitrate));
                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * False for null and for the uri stored in lastHtml, which onError records after a -3 or -1
     * failure, so that stream then opens with empty info instead of a new fetch.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158709_activity_title);

        // Fills the stub with the radio controls; an inflated id of -1, View.NO_ID, keeps the
        // inflated root's own id. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up here and re-looked up lazily elsewhere; each one gets this
        // activity as its click listener.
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
        // Row changes do not change the list's size, which lets RecyclerView skip relayout of the
        // list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        // Find out if we need to show tracks on startup
        boolean showingTrackInfoOnStartup = false;

        // Check saved instance state
        if (savedInstanceState != null) {
            // Track info
            showingTrackInfoOnStartup = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingTrackInfoOnStartup;
            lastHtml = savedInstanceState.getString(LAST_GOOD_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A fetch that was still running also counts as showing track info, which makes the
            // playlist load below use a max age of 0.
            if (trackInfoItem != null) {
                showingTrackInfoOnStartup = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Music player controls
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so a spinner that was running before recreation is started again when the
            // menu is built.
            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean notFromNotification = true;
        Intent creationIntent = getIntent();
        if (creationIntent != null) {
            // The launch track is read only on a fresh create, so a recreated activity does not
            // play it again.
            if (savedInstanceState == null) {
                autoPlayTrack = creationIntent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            }
            notFromNotification = !creationIntent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        // Example: a new launch without the notification flag gives autoPlayFirst true; reopening
        // from the notification, or any recreation, gives false, so current playback is not
        // replaced.
        boolean firstCreate = savedInstanceState == null && notFromNotification;
        autoPlayFirst = firstCreate;

        // Check if we're loading the playlist
        if (!Radio158709_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable resources go through the manager; the result arrives as a broadcast once
            // onStart has registered PlaylistManagerReceiver.
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio158709_track_types,
                    R.array.Radio158709_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day; 0 is used while track info is being restored.
                long maxAge = 86400000;
                if (showingTrackInfoOnStartup) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander expanded =
                    expander.fromResources(this, R.array.Radio158709_track_files,
                        R.array.Radio158709_track_titles,
                        R.array.Radio158709_track_descriptions,
                        R.array.Radio158709_track_types);
                // The class name as id ties the playlist to this activity; expandPlaylist builds
                // with the same id, source, modes and path.
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getPlaylistMode();
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.id = getClass().getName();
                playlist = expanded.build();

                // Attaches the adapter; if the service is already connected this may autoplay at
                // once, otherwise onServiceConnected makes the decision.
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is sent; on a fresh create the
            // expandable flag is computed here because no saved value exists, and refreshNeeded
            // follows it.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio158709_track_types,
                        R.array.Radio158709_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only expansion shows the spinner; a plain load in progress does not.
            if (Radio158709_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryIconsColor) {
        // -1 means the swatch gave no primary color; the icon color is still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryIconsColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback cannot open a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Activity whose playlist and services are read; it must be assigned before execute,
         * because doInBackground dereferences it without a check.
         */
        Radio158709 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatedUi = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiRequired = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, items are compared against
                    // AudioItem.empty(), and no row is treated as the active one.
                    AudioItem activeItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int countNow = activity.playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < countNow && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (activity.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(wifiRequired && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updatedUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiRequired && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedUi = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isActivePlaylist || !isActiveItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updatedUi = true;
                                }
                            }

                            // Mark the active item with the current playback state
                            if (isActivePlaylist && isActiveItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A stopped active item keeps its stored state; continue skips
                                    // the update and the redraw flag.
                                    continue;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                updatedUi = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; queued downloads and playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (wifiRequired && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiRequired && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedUi = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updatedUi);
        }

        @Override
        protected final void onPostExecute(Boolean updatedUi) {
            // A cancelled task skips the redraw, so nothing touches the list after onStop.
            if (!isCancelled() && updatedUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A named preferences file, separate from getPreferences where the list position and playback
     * state are kept.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", Context.MODE_PRIVATE);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // actionView is computed against the old playlist before the field is replaced: true
            // when the service has no playlist or already plays this one.
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                boolean actionView = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) {
                        actionView = true;
                    }
                }
                Playlist.RepeatMode repeatModeNow = getRepeatModeValue();
                Playlist.ShuffleMode modeNow = getPlaylistMode();
                Playlist loaded = Radio158709_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatModeNow;
                    playlist.shuffleMode = modeNow;
                    // The loaded list takes the fixed repeat mode and the current shuffle mode,
                    // then is synced with the service, shown, and saved back through the manager.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // The service gets the new instance too, so the rows and the service share one
                    // playlist object.
                    if (actionView) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean actionView = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) {
                        actionView = true;
                    }
                }
                Playlist.RepeatMode repeatModeNow = getRepeatModeValue();
                Playlist.ShuffleMode modeNow = getPlaylistMode();
                Playlist loaded = Radio158709_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatModeNow;
                    playlist.shuffleMode = modeNow;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (actionView) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String statusValue = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra must be a PlaylistStatus name, since valueOf throws for any
                    // other string; only an expansion error needs action, which is stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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

    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start, so a setting changed while the activity was hidden takes effect
        // here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type go on the bind intent; serviceBinding is set first
            // so a second onStart before the connection arrives does not bind twice.
            Intent startIntent =
                new Intent("com.fenvetor.radioadultcontemporary.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra(PLAYER_TYPE_EXTRA, 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcastIntent from AudioService
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(PLAYBACK_STATE_CHANGED);
            intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(POSITION_CHANGED);
            intentFilter.addAction(TRACK_CHANGED);
            intentFilter.addAction(ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered only while its field is null, and onStop unregisters and
            // nulls it, so registrations never stack up.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for broadcastIntent from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(RINGTONE_SET_ACTION);
            intentFilter.addAction(RINGTONE_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver =
                new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for broadcastIntent from playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws from any service already bound; with a new bind pending, onServiceConnected
        // redraws again.
        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless a save is already running. Unbinding happens when the
     * service is bound or a bind is pending.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio158709_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache walk is cancelled so it stops before the activity is hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these forces a fresh lookup and a title refresh on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        stopBlinking();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog's scroll offset is read at save time, since trackInfoScrollY otherwise keeps only
     * the value set when the dialog opened.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        savedInstanceState.putString(LAST_GOOD_HTML_KEY, lastHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                View scrollView = view;
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_KEY, progressRunning);
        savedInstanceState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved here rather than in onStop so the list position is stored even if the process is
        // killed right after pausing.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is forced onto the toolbar with its icon when sharing is enabled; the refresh
     * item is kept only when refreshNeeded, and a spinner requested earlier through
     * progressRunning is started now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem =
                menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is rechecked instead of trusting resultCode; when it is still missing,
        // the pending request is dropped, otherwise it resumes with the stored code and position.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code selects the sound type and permissionRingtoneType supplies the row
     * position. Pending values are cleared afterwards in every case, including denial and unknown
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_SAVE_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then either asks for storage permission, with an explanation
     * dialog first when the system advises one, or, if already granted, sets the sound right away
     * and clears the pending values. The result of a request arrives in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses permissionRequestCode read at click time, which still holds
                                // the code stored above unless something cleared it meanwhile.
                                ActivityCompat.requestPermissions(Radio158709.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                };

                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE_SAVE_PERMISSION: {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ALARM_SOUND_PERMISSION: {
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per dialog id by the managed-dialog machinery; per-show content is filled in
        // onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState both need this
                // view after the dialog is built.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                // Cancelling while a fetch is running stops the task and forgets the item, so no
                // result dialog follows.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gettingTrackInfoDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, every section with an empty
     * or null value hides its heading, divider and text; for the progress dialog this is where the
     * fetch starts, so showing it again starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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


                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Scrolling is posted so it runs after layout; scrolling before the text
                        // is measured would have no effect. Only a dialog with a description
                        // restores its scroll.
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use MetadataFetchTask unless hasNewHtml rejects the uri, in which
                // case the dialog opens with empty info; other items read tags from an asset file
                // descriptor or from the url.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.ResultListener listener =
                            new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    // showTrackInfo posts to the handler, so the dialog work runs
                                    // on the handler's thread whichever thread delivers the
                                    // result.
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 keep the url; a network failure (-2)
                                    // is worth another try.
                                    if (code == -3 || code == -1) {
                                        lastHtml = url;
                                    }
                                }
                            };
                        MetadataFetchTask shoutcastMetadataFetchTask =
                            new MetadataFetchTask(listener);
                        trackInfoTask = shoutcastMetadataFetchTask;
                        shoutcastMetadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Clears the pending state first, then fills the fields; when info
                                // is null, artist, album and year become empty and their sections
                                // hide.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            AssetFileDescriptor fd;
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while
                            // an empty folder leaves "a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                uri = audioFolder + "/" + uri;
                            }
                            fd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Dismiss the progress indicator
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart: a playlist whose expansion finished is
        // expanded again, and a saved one is loaded with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio158709_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Also records the text in statusText, so it survives recreation and the receivers can compare
     * it with the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and starts it at the playlist's current index,
            // or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list redraws, with no playback
                // started.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or repeat mode counts as OFF; each tap moves OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode currentRepeatMode =
                    playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items do not set handled, so after changing the mode they are also offered
        // to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode =
                        Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode =
                        Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode =
                        Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            }

            // While the service has a track, the text is "listening to" with the now playing text,
            // skipped when that equals no_track, then a space and the uri for remote items.
            // Otherwise the playlist's current item goes through buildNowPlayingText, and an empty
            // result falls back to the station name.
            case R.id.share: {
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            // The list position is saved before expanding so refreshPlaylistView can scroll back
            // to it when the expanded playlist arrives.
            case R.id.refresh: {
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the mode to the service and to this playlist, stores its name in getPrefs, and shows
     * the message only when it is non-empty; the menu items pass null and so stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Changes the shuffle mode on both this playlist and the service's own playlist object, since
     * the two may be different instances, then persists it like setRepeatMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist =
            null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode =
            null;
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

    /**
     * Creates the toast once and changes its text afterwards, so rapid changes replace the message
     * on screen.
     */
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

    /**
     * Pause shows only when playOn is true and the service plays this playlist; in every other
     * case play shows, even if another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playOn) {
        boolean isPlayingPlaylist = false;
        if (playOn) {
            if (isPlayingPlaylist()) {
                isPlayingPlaylist = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 takes the color from the toolbar theme when one resolves; otherwise themeColor keeps its
     * previous value. The play, pause and stop icons and the title and time texts are then tinted
     * with themeColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int tbTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                color = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, tbTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        themeTintColor = themeColor;
        int tbTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            themeTintColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, tbTheme), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Details appear in brackets after the title. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)", and a shareable uri is appended after a space. With no title,
     * the uri alone is used. A non-empty result is wrapped in the "listening to" string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // With only some details, the present ones are joined with ", ": for example,
                // title "Song" with album "B" and no artist or year gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    String url = item.uri;
                    title += url;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * stored list index, which is 0 when none was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio158709);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean actionView =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on a different
                // playlist; a paused track of this playlist is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !actionView)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean actionView =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !actionView)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so there is nothing to clear.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Publishes a playlist built with the same path, source, modes and id as onCreate uses as the
     * manager's current playlist, then sends the manager the resource array ids and the file name
     * with SAVE_AFTER_EXPANDING true, and starts the spinner until PlaylistManagerReceiver sees
     * expanded or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158709.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio158709_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio158709_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio158709_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio158709_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio158709_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio158709_track_types);
        intent.putExtra(FILENAME_EXTRA, "Radio158709_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service plays this playlist, so another
            // playlist's playback never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if (PLAYBACK_STATE_CHANGED.equals(action)) {
                String playbackStateValue =
                    intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(playbackStateValue)) {
                    // Preparing shows the new title, the pause button and a zeroed time before any
                    // position is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing redraws through updatePlaybackUi, which also restarts the one-second
                    // progress loop.
                    case Playing: {
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so their playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows 0:00.
                    int pos = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    isTimeDisplayEnabled();
                    int pos = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the service is stopped is
                // blanked unless the title already reads no_track, which keeps a stale title from
                // reappearing after stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    boolean stopped = false;
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            stopped = true;
                        }
                    }
                    if (stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (TRACK_CHANGED.equals(action)) {
            } else if (ERROR_ACTION.equals(action)) {
                // Errors replace the track title; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, position valid, item
     * not a live stream, and phone hardware when the type is a ringtone. Each failure shows a
     * toast naming the problem. Only when all pass is SetRingtoneService started with the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                return;
            }

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, typeName),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                    int resId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                int resId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Receives cache broadcasts but takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }
}
