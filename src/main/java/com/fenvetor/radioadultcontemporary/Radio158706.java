/*
 * Activity screen for one radio playlist. It shows the tracks in a RecyclerView, binds to
 * AudioService for playback, and keeps the play, pause and stop buttons, the title text and the
 * time display in step with the service through local broadcasts. The playlist is built straight
 * from resource arrays, or, when Playlist.isExpandable says so, comes from
 * Radio158706_PlaylistManager, which loads a saved JSON file or expands the arrays and answers
 * with broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * three receivers, onStop undoes both and saves an expandable playlist, and onServiceConnected
 * reconciles the activity's playlist with the service's and may auto-play a track. Long-press
 * entries drive track info dialogs, sharing, cache operations and ringtone setting, the last
 * passing through write-settings and storage permission steps.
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

public class Radio158706 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These three codes do two jobs: they are passed to requestPermissions as the request code,
     * and they are stored in pendingRingtoneType, so onRequestPermissionsResult can switch on the
     * code alone to pick the matching RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Identifies the startActivityForResult call that opens the system write-settings screen;
     * onActivityResult checks only this code before continuing a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch, and
     * DIALOG_TRACK_INFO shows the fetched fields once a callback has filled the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the
     * playlist position from the item id, so every entry must be added with its row position as
     * the item id, as onCreateItemContextMenu does.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_MAKE_AVAILABLE_OFFLINE = 11;
    private static final int MENU_GROUP_PRELOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_AND_PLAY = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * 24 h * 60 min * 60 s * 1000 ms = 86,400,000; passed as the maximum age to loadPlaylist from
     * onCreate and onRestart.
     */
    private static final long MS_PER_DAY = 86400000L;
    /**
     * Relative path handed to every PlaylistExpander this class builds, both for the static
     * playlist in onCreate and for the shell playlist in expandPlaylist.
     */
    private static final String PATH_TO_FILES = "Radio158706/radio_playlist_557379_504518_158706";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; they let the track
     * info dialog, its pending fetch, the status text and the refresh-progress flags survive
     * recreation such as a rotation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_REFRESH_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Launch-intent extra holding a track index to play once the service and playlist are both
     * ready; read only when there is no saved state.
     */
    private static final String KEY_AUTO_PLAY = "AutoPlayTrack";
    /**
     * Key in the activity's own preferences for the first fully visible row; savePlaylistState
     * writes it and refreshPlaylistView scrolls back to it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Both modes are stored as enum names in the player preferences file returned by
     * getPlayerPreferences.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Extra keys shared with AudioService: the command intents built here carry TRACK_INDEX and
     * PLAYER_TYPE, and AudioServiceReceiver reads STATE, SEEK_POSITION, NOW_PLAYING_TEXT and
     * ERROR_MESSAGE from the service's broadcasts.
     */
    private static final String KEY_TRACK_INDEX = "com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX";
    private static final String KEY_PLAYER_TYPE = "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE";
    private static final String KEY_TITLE = "com.fenvetor.radioadultcontemporary.extra.TITLE";
    private static final String KEY_STATE = "com.fenvetor.radioadultcontemporary.extra.STATE";
    private static final String KEY_SEEK_POSITION = "com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION";
    private static final String KEY_NOW_PLAYING_TEXT = "com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT";
    private static final String KEY_ERROR_MESSAGE = "com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE";

    private static boolean firstRun = true;
    /**
     * Static helper shared by every instance; isParentReachable delegates to it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice, and onStop nulls them after unregistering.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Its adapter is a PlaylistAdapter created lazily by refreshPlaylistView, so code that reads
     * getAdapter must handle null until a playlist has been shown.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views here are looked up lazily with findViewById. onStop and playTrackAt reset
     * trackTitleView to null, and seekBar is assigned only when a Stopped broadcast arrives.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means no station chosen; onCreate replaces it with StationNames.getDefaultId, and the
     * share actions use it for the fallback text when no track can be described.
     */
    int stationId = -1;

    /**
     * May be swapped for the service's own Playlist instance in onServiceConnected, after which
     * shuffle, repeat and index changes made here affect the service's playlist directly.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBindRequested is set as soon
     * as bindService is called. Checking both in onStart prevents a second bind while the first
     * connection is pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private int toolbarColor;
    /**
     * ARGB default used until applyToolbarColors resolves a theme color or onToolbarSwatchReady
     * supplies one.
     */
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * Set by cacheServiceConnection. Most cache actions call it directly when it is present and
     * otherwise start AudioCacheService with an action intent instead; cancelling a download has
     * no such fallback.
     */
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader pendingBinding;
    private boolean cacheServiceBound;

    /**
     * Visibility to apply on the next blink tick; toggled by progressBlinker's runnable.
     */
    private boolean blinkVisible = false;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Hold a ringtone request across the explanation dialog, the runtime permission prompt and the
     * write-settings screen. -1 means no request; every exit path, whether granted, denied,
     * cancelled or completed, sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Options menu item whose action view is swapped for a progress layout while the playlist
     * expands; null before onCreateOptionsMenu and when the menu has no refresh action.
     */
    private MenuItem refreshItem;

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its child views and onSaveInstanceState
     * reads the scroll view's offset from it.
     */
    private View infoDialogView;
    /**
     * Vertical scroll offset of the track info dialog, saved while the dialog is up and reapplied
     * after layout in onPrepareDialog; reset to 0 each time new info is shown.
     */
    int infoScrollY;
    /**
     * True while DIALOG_TRACK_INFO is meant to be visible; set when info arrives and cleared by
     * the dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
     * a fetch was under way, which also makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingInfoTrack;
    /**
     * The running fetch task; it is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last uri whose live-stream fetch reported code -3 or -1. isNewFailedHtml compares against it
     * so that uri is not fetched again; it is also kept in the saved state. volatile makes a write
     * from one thread visible to reads on another.
     */
    volatile String lastFailedHtml;

    /**
     * Set when an expansion starts before the options menu exists; onCreateOptionsMenu then
     * applies the progress view.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh entry; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for the resource arrays; decides between the PlaylistManager
     * route and the static playlist, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; cleared after the first
     * auto-play decision so it fires at most once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private String statusText;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Switches for the long-press menu entries; onCreateItemContextMenu adds an entry only when
     * its switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, -1 for none; it takes priority over autoPlayOnStart and
     * is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the fetch callbacks rely on this to touch dialogs.
     */
    private final Handler mainHandler = new Handler();

    // UI updates while playing
    private final BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible, so two ticks make one
        // blink. The blinker is started in the Paused state and stopped in the other states;
        // callers set the view VISIBLE after stopping because it may stop mid-blink while hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once, updates the seek bar and time text, and reposts itself after 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop.
     * refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting on the seek bar ties the callback to that view's handler; the
                    // second branch below posts on currentTimeView instead, because seekBar stays
                    // null until a Stopped broadcast looks it up.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * one by isSamePlaylist. Broadcast handling, button state and prev/next routing all hinge on
     * this.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE returns false,
     * which blocks setting a ringtone but not notification or alarm sounds.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Result sink for the live-stream fetch and for an asset that could not be opened. It clears
     * the task and pending item at once, then builds the dialog contents on the main thread,
     * removing the progress dialog first.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingInfoTrack = null;

        // Posting also moves the work off the fetch callback's thread, so the dialog calls below
        // run where the UI requires.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String trackInfoText;
                    // A null result or the value returned by TrackInfo2.empty() gives a dialog
                    // with only the item's title and description.
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    } else {
                        // A song title is appended after a blank line: title "Station", song
                        // "Song" gives "Station", an empty line, then "Song".
                        final String LINE_SEPARATOR = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate; online == 0 selects the
                        // offline text.
                        sb.append(Radio158706.this.getString((trackInfo.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        sb.append(LINE_SEPARATOR);
                        sb.append(Radio158706.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        sb.append(LINE_SEPARATOR);
                        sb.append(Radio158706.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sb.append(LINE_SEPARATOR);
                        sb.append(Radio158706.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sb.append(LINE_SEPARATOR);
                        sb.append(Radio158706.this.getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoText = sb.toString();
                    }

                    // The stream statistics go in the trackInfoShoutcast section; artist, album
                    // and year are blanked so onPrepareDialog hides their sections, and the scroll
                    // offset restarts at the top.
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Returns false for null, so a live item with no uri gets empty info without a fetch. Example:
     * with lastFailedHtml "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewFailedHtml(String html) {
        if ((html != null) && (!html.equals(lastFailedHtml))) {
            return true;
        }
        return false;
    }

    /**
     * All three guards must pass before the file system is touched: a bound cache service, and a
     * non-null, non-empty file name; the path comes from the cache service.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Builds the share text for one item. Title "A", album "B" and year "1999" give "A (B, 1999)",
     * followed by a space and the uri when it is shareable. Without a title, the uri alone is
     * used. With neither, an empty string is returned.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket lists the parts present in the order album, artist, year,
                // comma-separated: title "A" with artist "C" and year "1999" gives "A (C, 1999)";
                // with only album "B" it gives "A (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The uri is added only for remote items, so a bundled track's path never appears
                // in shared text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackDescription = title;
            } else {
                // Without a title the uri is used whether or not the item is remote; an empty uri
                // leaves the text empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; an empty result stays empty so
        // callers can fall back to the station name.
        return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
    }

    //region Permission handling
    /**
     * Starts a request to write to external storage, if the user already denied it
     * a dialog will be displayed stating that the permission is needed
     * for saving files
     *
     * @param requestCode the integer ID of the request
     * @param itemIndex the integer index of the item to set as a ringtone
     */
    private void startRingtoneRequest(final int requestCode, int itemIndex) {
        // Stored before anything else because both the dialog's OK handler and
        // onRequestPermissionsResult read the request back from these fields rather than from the
        // arguments.
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        // Only WRITE_EXTERNAL_STORAGE is checked here; callers check the write-settings permission
        // first and come back here through onActivityResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No external storage permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User has denied permission to use external storage previously
                // Show the dialog with more information and ask again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code passed is the stored pendingRingtoneType,
                                    // which equals requestCode set above, so the result arrives at
                                    // the matching case in onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK to request
                                        ActivityCompat.requestPermissions(Radio158706.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // The negative button falls through to default, so both it and
                                    // any other button clear the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel the dialog and the request
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Has permission
            switch (requestCode) {
                // Maps the request code to a RingtoneManager type; an unknown code does nothing
                // but still clears the pending request below.
                case RINGTONE_REQUEST_CODE:
                    // Ringtone request
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    // Notification sound request
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_CODE:
                    // Alarm sound request
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the service has been started so a later permission result cannot
            // repeat this request.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts a request to write system settings,
     * showing a dialog stating that the permission is needed
     * for changing the ringtone
     *
     * @param requestCode the integer ID of the request
     * @param itemIndex the integer index of the item to set as a ringtone
     */
    private void startWriteSettingsRequest(final int requestCode, int itemIndex) {
        // Keep the current request
        pendingRingtoneType = requestCode;
        // The pending values are kept while the system settings screen is open; onActivityResult
        // reads them back when the user returns.
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission for system settings writing
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app
                                // rather than the global list; the result comes back to
                                // onActivityResult with REQUEST_WRITE_SETTINGS_CODE.
                                i.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(i, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel the dialog and the request
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Shows a dialog explaining why this permission must be granted
     *
     * @param text text of the message explaining why the permission must be granted
     * @param pListener the DialogInterface.OnClickListener
     * @param cListener the DialogInterface.OnCancelListener
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener pListener, DialogInterface.OnCancelListener cListener) {
        // One click listener serves both buttons and tells them apart by the which argument;
        // dismissing with back or outside touch reaches the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder ab =
                new android.support.v7.app.AlertDialog.Builder(this);
        ab
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, pListener).setNegativeButton(android.R.string.cancel, pListener)
                .setOnCancelListener(cListener)
                .create().show();
    }
    //endregion

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so no runtime
        // check is made.
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow and later need the explicit write settings permission
            result = Settings.System.canWrite(this);
        } else {
            // Always return true before MM
            result = true;
        }
        return result;
    }

    /**
     * Sets the specified item in the playlist to be used
     * as the device's ringtone
     *
     * @param itemIndex the 0-based index of the item in the playlist
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE,
     *                     RingtoneManager.TYPE_NOTIFICATION, or
     *                     RingtoneManager.TYPE_ALARM
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Use the service's functions to set the ringtone
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Each failed check shows a long toast and stops: no mounted external storage, no
            // playlist, an invalid index or missing item, a live stream, or a plain ringtone on a
            // device without telephony. Otherwise SetRingtoneService does the work and reports
            // back by broadcast to SetRingtoneReceiver.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams have no fixed file to use as a sound, so they are rejected with
                    // a message naming the requested type.
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE needs telephony support.
                        if ((isPhoneCapable())
                                || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // The item travels as a Parcelable extra together with the playlist's
                            // asset folder, so the service can locate bundled files.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name of a ringtone type
     *
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE,
     *                     RingtoneManager.TYPE_NOTIFICATION, or
     *                     RingtoneManager.TYPE_ALARM
     * @return the localized name of the type
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Accepts only the three RingtoneManager types; any other value throws, so callers must
        // pass one of them.
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Hands the given playlist to the audio service, keeping the
     * current track and playback state of the service's playlist
     *
     * @param newPlaylist the playlist to hand to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a playlist equal to the current one by isEqualTo,
                // no index mapping is done and only the playback state is copied. A playlist that
                // is not the same by isSamePlaylist makes the method return without touching the
                // service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefers the service playlist's own current index, but only if the item there
                    // is the one the service is actually on. Otherwise the service's current item
                    // is searched in the new list, first as an item and then by uri; example:
                    // service on index 3, the item now at 5 after reordering, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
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
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist yet; the new list is then installed
            // without any index or state copying.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //region Player UI updates
    /**
     * Updates the Play/Pause buttons according to the playlist
     * and the player's state
     *
     * @param isPlaying true if the player is playing, otherwise false
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service plays this playlist; exactly one of play and pause
        // is visible at a time, with the other set GONE.
        boolean isPlayingResolved = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingResolved) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingResolved) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle mode (If shuffle is on or off)
     *
     * @param shuffleMode the desired shuffle mode
     * @param toastText the text to display in the toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The mode is written to both the activity's playlist and the service's playlist, which
        // may be the same object after onServiceConnected adopted it.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum name, so renaming a ShuffleMode constant changes the stored
                // value.
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously on the calling thread, here the UI thread.
                prefsEditor.commit();
            }
        }

        // Menu selections pass null and show nothing; the shuffle indicator passes a message.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode (If repeat is on or off)
     *
     * @param repeatMode the desired repeat mode
     * @param toastText the text to display in the toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service applies repeat mode through its own setter rather than by assigning its
        // playlist's field as shuffle mode does.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Null or empty text is ignored; the shared toast is created on first use with an empty
     * message and then only has its text replaced.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Sets the text in the player's status field.
     *
     * @param title the text to put in the status field
     */
    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, because onSaveInstanceState
        // stores it and the Stopped and now-playing handlers compare against it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the text in the player's current time field.
     *
     * @param time the text to put in the time field
     */
    private void setCurrentTimeText(String time) {
        // Lazily finds the time view; progressUpdater and the broadcast handlers all write through
        // this method.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Refreshes the player's UI
     */
    private void refreshPlayerUi() {
        // Does nothing unless the service is playing this playlist, so another playlist's state
        // never shows in these controls.
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only while trackTitleView is null, that is, on the first
                // call after onCreate, onStop or playTrackAt; setTrackTitle then caches the view,
                // so later calls leave the title to the now-playing broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Starts the once-a-second progressUpdater loop, which stops reposting itself when
                // playback stops.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Runs whether or not the service has a current track, so the buttons always match the
            // service state here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    //endregion

    private static String getEventName() {
        // Builds the string "radio_event" on each call.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file shared under one name, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the playlist's mode first, then the service's, and SEQUENTIAL only when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Asks Radio158706_PlaylistManager to read the JSON file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.action.LOAD", null, this, Radio158706_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158706_playlist.json");
        // onCreate passes 0 when a track info dialog or fetch was active and MS_PER_DAY otherwise;
        // onRestart passes MS_PER_DAY.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.action.SAVE", null, this, Radio158706_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158706_playlist.json");
        Radio158706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Writes the first completely visible row to the activity's own preferences, plus the playback
     * state name and current index; nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0 so the
            // later scrollToPosition gets a valid position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Swaps the refresh entry for the refresh_progress layout; without a menu yet, the flag makes
     * onCreateOptionsMenu apply it later.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // The menu isn't ready yet, show the progress once it is
            pending = true;
        }
        refreshProgressPending = pending;
    }

    /**
     * Clears the progress view and the pending flag together so a later onCreateOptionsMenu does
     * not show the progress again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /**
     * Builds an empty shell playlist with the path, automatic source, current shuffle mode, repeat
     * OFF and the class name as id, and parks it in the manager's static slot. The manager expands
     * it from the four resource arrays, saves it because of SAVE_AFTER_EXPANDING, and broadcasts
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158706_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PATH_TO_FILES;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id here and in onCreate, so lists built either way
        // carry the same id.
        expander.id = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio158706_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        // The manager receives resource ids, not the array contents, and reads the files, titles,
        // descriptions and track types itself.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158706_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158706_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158706_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158706_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158706_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress view stays up until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, onStop or
        // a refresh hides it.
        updateRefreshItem();
    }

    //region Activity lifecycle events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is expected to set the content view through the setContentView override,
        // since the views are looked up right after.
        super.onCreate(savedInstanceState);

        // All receivers in this class are registered with this local manager, so they only see
        // broadcasts sent inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158706_activity_title);

        // The stub becomes the radio_controls layout; NO_ID leaves the inflated root with the id
        // given in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the stub id is not copied onto the inflated view.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The recycler is assumed present in audio_main; fixed size lets RecyclerView skip
        // relayout when only item contents change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only the default station is chosen here; the field is never restored from saved state.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean showingInfo = false;
        // Restores the track info fields so onPrepareDialog can rebuild the dialog after
        // recreation, along with the refresh flags and status text.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastFailedHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A non-null pending track means a fetch was running when the old instance stopped; it
            // forces a fresh playlist load below.
            pendingInfoTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoTrack != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Re-applied through setTrackTitle so the title view shows the old text before the
            // service reports anything.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags replace what was computed at first launch, so the refresh entry and
            // progress survive a rotation even while the manager is busy.
            refreshProgressPending = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS_PENDING, false);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION, false);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE, false);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play extras are honoured only on a fresh creation, so recreating the activity
            // after a rotation never restarts playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(KEY_AUTO_PLAY, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification returns to whatever is already playing instead of starting
        // the first track.
        autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

        // When the manager is idle, an expandable playlist is loaded through it and a static one
        // is built here at once. When it is already loading or expanding, its result reaches
        // PlaylistManagerReceiver once onStart registers it.
        if (!Radio158706_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158706_track_types, R.array.Radio158706_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load or expand the playlist
                long maxAge;
                // A maximum age of 0 is requested when track info was showing or being fetched;
                // otherwise one day.
                if ((showingTrackInfo) || (showingInfo)) {
                    maxAge = 0;
                } else {
                    maxAge = MS_PER_DAY;
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable, use static playlist created at compile-time
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Static route: the same resource arrays the manager would use are read
                // synchronously, and the list is shown at once without a file.
                expander.path = PATH_TO_FILES;
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio158706_track_files, R.array.Radio158706_track_titles, R.array.Radio158706_track_descriptions, R.array.Radio158706_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch the flags are computed here; after recreation they were restored
            // from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158706_track_types, R.array.Radio158706_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the progress view again when the manager is still expanding from an earlier
            // instance.
            if (Radio158706_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad lands in contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once per creation.
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to resolve the icon color from the toolbar theme attribute.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Repeats the content ad load when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its callback does not post dialogs to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoTrack = null;

        // Only the reference is dropped; the binding itself is released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saving on every pause keeps the list position even if the process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Track info, refresh flags and the status text are saved here and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is under way, so its absence in onCreate means no fetch was
        // pending.
        if (pendingInfoTrack != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoTrack);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastFailedHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog is up and its scroll view exists;
        // otherwise the key is missing and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                final View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
                }
            }
        }
        // Written unconditionally, so a null field simply restores as null.
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_REFRESH_PROGRESS_PENDING, refreshProgressPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each start re-reads the player type, binds to AudioService at most once and registers the
     * three broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // PodcastPreferences supplies the player type, which can change while the activity is
        // stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
            intent.putExtra(KEY_PLAYER_TYPE, 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Acts only if a service reference is already held; otherwise onServiceConnected performs
        // the same refresh.
        refreshPlayerUi();
    }

    /**
     * Releases everything onStart acquired, in reverse: saves an expandable playlist, cancels
     * cache sync, unbinds and unregisters, then resets views and the blinker.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, since an expansion saves its
        // own result.
        if ((playlistExpandable)
                && (!Radio158706_PlaylistManager.isSavingOrExpanding(this))) {
            // Only need to save the playlist
            // if it is expandable and not expanding/saving
            savePlaylistToFile();
        }
        // Cancelling lets the sync loop stop at its next isCancelled check and stops onPostExecute
        // from refreshing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected, so no connection is
        // left behind.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Nulling the cached views makes refreshPlayerUi fetch the title again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        // Hiding the progress view also clears refreshProgressPending; onRestart starts a new
        // expansion when the manager reports EXPANDED.
        hideRefreshItem();
        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called by the base class to supply the shared audio_main layout that onCreate then fills.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158706_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is reachable when the static helper finds it for the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //endregion

    //region ServiceConnection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService connects; it takes the service reference,
        // refreshes controls, restarts the blinker if paused, reconciles playlists and makes the
        // auto-play decision.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef, and get may return null, hence the
            // null checks that follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Called before the playlist reconciliation, so the controls reflect the service's
            // existing playlist.
            refreshPlayerUi();

            if (audioService != null) {
                // A paused service playing this list shows the blinking time display straight
                // away.
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }

                // Three cases: an empty service gets this playlist; a service on the same playlist
                // has its instance adopted here and passed to the adapter, so both sides share one
                // object; a service on another playlist is left untouched.
                if (playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist == null)
                            || (audioServicePlaylist.size() == 0)) {
                        // Set the AudioService to this playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // After this assignment the activity and service hold the same Playlist,
                        // so later edits here change the service's list too.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    // An explicit track from the launch intent wins over the plain start-of-list
                    // auto-play. Both flags are cleared so that each fires at most once per
                    // launch. refreshPlaylistView clears the same flags if the playlist arrives
                    // after the service. As there, a track starts only when the service is
                    // stopped, or paused on another playlist.
                    boolean canPlay = (audioService.isStopped())
                            || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())));
                    if (autoPlayTrack >= 0) {
                        if (canPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canPlay) {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and immediately points it at audio_cache.dat, then has it load
     * Radio158706_cache.dat if that is not already cached.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The current file is set before the load call.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158706_cache.dat");
        }

        // Clears the bound flag and drops the pending CacheLoader.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingBinding = null;
        }
    };
    //endregion

    @Override
    protected void onRestart() {
        // A return from the stopped state refreshes ads and re-syncs an expandable playlist with
        // the manager.
        super.onRestart();
        // Static playlists need no reload; they were built from resources in onCreate.
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED starts a new expansion, SAVED reloads the file with a one-day maximum age,
            // and any other status does nothing.
            PlaylistStatus status = Radio158706_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MS_PER_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles only the three ringtone codes; other codes go to the base class, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // An empty grantResults array, which occurs when the request is interrupted,
                // counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after the switch so a denial, a grant or a foreign code all end the pending
        // request.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only REQUEST_WRITE_SETTINGS_CODE is handled here; every result is then passed to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is read from canWriteSettings rather than resultCode.
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            // With the permission now granted, the stored request continues into
            // startRingtoneRequest, which may ask for storage permission next; both pending values
            // must be set.
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    // Continue the change ringtone request
                    startRingtoneRequest(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the options menu, shows share as an action icon when shareInMenu is set, and keeps
     * the refresh entry only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareInMenu is false the share entry is removed rather than hidden.
        if (shareInMenu) {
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

        // refreshItem is kept only here; a progress requested before the menu existed is applied
        // now through updateRefreshItem.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                updateRefreshItem();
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

    /**
     * Items handled here return true at once; the shuffle items and a repeat item with no playlist
     * leave handled false, so they are also offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The current scroll position is saved before the list is rebuilt, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Stopping is sent as a service command intent rather than a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // handled stays false, so after the mode change the base class also sees the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Without a playlist the repeat items are not handled here and fall through to the
            // base class.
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
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service's now-playing text when it has a track, otherwise
            // from describeTrack on the current playlist item, and finally from the station name.
            case R.id.share:
                String trackText = "";
                // Now-playing text equal to no_track is ignored; for a remote current item the uri
                // is appended after a space, or used alone when there is no title text.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Reached only when no service track exists and the playlist has a current
                    // index other than -1.
                    trackText = describeTrack(playlist.getCurrentItem());
                }
                // Example: no service track and no current index leaves the text empty, so
                // listening_to is filled with the station name from stationId.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                // ACTION_SEND with text/plain lets any app that accepts plain text take the
                // message.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        // Returns true when handled here or by the base class, false otherwise.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service as command intents, prev
     * and next go to the service or just move the local cursor, and the two indicators cycle the
     * shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play first hands this playlist to the service, so pressing play always switches the
        // service to this list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Sends the playlist's current index, which can be -1 when none is set, or 0 when
                // there is no playlist.
                playIntent.putExtra(KEY_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(KEY_PLAYER_TYPE, 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop need a bound service; without one the click does nothing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, prev and next only move this playlist's cursor
            // and redraw the rows; nothing starts playing.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // The cursor moves without starting playback; notifyDataSetChanged redraws every
                // row to show the new current item.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, showing a toast that names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or null mode counts as OFF; the cycle runs OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * A row tap plays that row through playTrackAt.
     */
    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, -1, for a row being removed, are
        // ignored.
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added with the row position as the item id, which onContextItemSelected reads
     * back with getItemId; nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if ((playlist != null) && (playlist.isValidIndex(pos))) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                // The info entry needs an actual item; a null item only changes the header to the
                // generic title.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs telephony, matching the check setAsRingtone
            // makes.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Makes index current, then plays the matching adapter item through the service; nothing is
     * played when the adapter or service is missing.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The cursor moves even when playback cannot start below.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so nothing plays before refreshPlaylistView has created
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The service gets this playlist with auto-start off, then a play command carrying the
        // index.
        if (item != null) {
            if (audioService != null) {
                // Set the AudioService to this playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // The service is started with the play action, so playback continues even after
                // the activity unbinds in onStop.
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra(KEY_TRACK_INDEX, index);
                startService(audioIntent);
                // Nulling the title view lets refreshPlayerUi fetch the new now-playing text.
                trackTitleView = null;
                // Without a live connection, the same play intent is used to bind, and
                // onServiceConnected refreshes the UI; otherwise the refresh happens here.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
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
     * Carries out long-press actions; the item id is the playlist position and the group id
     * selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means the item was not added with a position, so it goes to the base class.
        final int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only the progress dialog is shown here; its onPrepareDialog starts the fetch for
            // pendingInfoTrack.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem item0 = playlist.getItem(pos);
                    if (item0 != null) {
                        item0.type.isLiveStream();
                        pendingInfoTrack = item0;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // The three sound actions share one flow: without the write-settings permission the
            // user is sent to settings first, and onActivityResult resumes the request; with it
            // the storage permission step starts.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(RINGTONE_REQUEST_CODE, pos);
                    } else {
                        startWriteSettingsRequest(RINGTONE_REQUEST_CODE, pos);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(NOTIFICATION_SOUND_REQUEST_CODE, pos);
                    } else {
                        startWriteSettingsRequest(NOTIFICATION_SOUND_REQUEST_CODE, pos);
                    }
                }
                return true;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(ALARM_SOUND_REQUEST_CODE, pos);
                    } else {
                        startWriteSettingsRequest(ALARM_SOUND_REQUEST_CODE, pos);
                    }
                }
                return true;
            // Shares describeTrack's text for the long-pressed item, or the station name when that
            // is empty; a missing playlist or item shows an error toast and no share starts.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item0 = playlist.getItem(pos);
                        if (item0 != null) {
                            String trackText = describeTrack(item0);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Play and resume both start the item from playTrackAt.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Starts a download of the item and arranges for it to play when done. Only
            // downloadable, non-live items qualify, and the play intent tells AudioService the
            // position, player type, playlist id, manager prefix, title and how to reload the
            // playlist file.
            case MENU_GROUP_MAKE_AVAILABLE_OFFLINE: {
                if (playlist != null) {
                    AudioItem item0 = playlist.getItem(pos);
                    if ((item0 != null)
                            && (item0.isDownloadable())
                            && (!item0.type.isLiveStream())) {
                        // A fresh request code keeps each download's PendingIntent distinct;
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same one and reuse the first extras.
                        final int requestCode = NotificationIds.next();
                        final Playlist notificationPlaylist = playlist;
                        final String trackTitle = item0.title;
                        final Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(KEY_TRACK_INDEX, pos);
                        playIntent.putExtra(KEY_PLAYER_TYPE, 3);
                        if (notificationPlaylist != null) {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", notificationPlaylist.id);
                        }
                        // The manager prefix and load intent let the service reload this playlist
                        // when the download finishes with the activity gone.
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158706_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra(KEY_TITLE, trackTitle);
                        }
                        // The load intent targets the same JSON file the activity saves, wrapped
                        // in its own PendingIntent with another fresh request code.
                        final Intent loadIntent = Radio158706_PlaylistManager.createLoadIntent(this, "Radio158706_playlist.json");
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        // Flags 0 create the PendingIntent or return the existing matching one.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent is sent to the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item0.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item0.uri);
                                serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Downloads without auto-play, under the same downloadable and non-live checks.
            case MENU_GROUP_PRELOAD: {
                if (playlist != null) {
                    AudioItem item0 = playlist.getItem(pos);
                    if ((item0 != null)
                            && (item0.isDownloadable())
                            && (!item0.type.isLiveStream())) {
                        // downloadIfAbsent is used when the service is bound; the intent fallback
                        // sends AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(item0.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item0.uri);
                            downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item0 = playlist.getItem(pos);
                    if (item0 != null) {
                        audioCacheService.cancelDownload(item0.uri);
                    }
                }
                return true;
            // Pause and stop act only on the current item of the playlist the service is playing;
            // other rows are ignored.
            case MENU_GROUP_PAUSE:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(pos))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(pos))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Resets saved progress for the item: for the current item of the playing list the
            // service position is reset as well, and for any other item only the cache service's
            // stored progress is zeroed.
            case MENU_GROUP_RESET_AND_PLAY: {
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    // The cache progress is zeroed only when a cache service is bound.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(pos))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                        reset = true;
                    }
                    // Rows are redrawn only if something was reset, so their progress display
                    // clears.
                    if (reset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound service or, without one, through a DELETE
            // intent.
            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem item0 = playlist.getItem(pos);
                    if (item0 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item0.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item0.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the managed dialogs; their contents are filled per show in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views later.
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so after rotation the dialog is not
                        // treated as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // An indeterminate progress dialog shown while info is fetched.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and drops the dialog; removeDialog discards the
                // cached instance so the next show builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no running task the dialog simply closes and the task fields are
                        // left as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog call, not just the first, so the track info dialog is refilled and
     * the fetch is started here each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section, artist, album, year, trackInfoShoutcast and description, is shown
        // with its heading and divider when its text is non-empty and set GONE otherwise.
        if (id == DIALOG_TRACK_INFO) {
            // Fields are only filled while showingTrackInfo is true and the dialog view exists.
            if (showingTrackInfo && (infoDialogView != null)) {
                TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title text.
                if (titleView != null) {
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll restore is only attempted when the description section is
                        // visible.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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
            // Three fetch routes: live streams use MetadataFetchTask unless the uri failed before,
            // bundled assets use AssetInfoTask on an opened file descriptor, and anything else
            // uses UrlMetadataTask.
            final AudioItem item = pendingInfoTrack;
            if (item != null) {
                // Live streams use a TrackInfo2 result routed through showTrackInfo; files use a
                // TrackInfo result handled by the listener below.
                if (item.type.isLiveStream()) {
                    // A uri already recorded as failed is not fetched again; the dialog then shows
                    // only the title and description.
                    if (isNewFailedHtml(item.uri)) {
                        pendingInfoTrack = item;
                        // Results go to showTrackInfo, which itself posts to the main thread.
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            // Codes -3 and -1 mark the uri as failed so isNewFailedHtml rejects it
                            // next time; other codes leave it open for another try.
                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the url; a network failure (-2) is
                                // worth another try.
                                if ((code == -3) || (code == -1)) {
                                    lastFailedHtml = url;
                                }
                            }
                        });
                        // The task is kept so onDestroy and the progress dialog's cancel can stop
                        // it.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Example: uri equal to lastFailedHtml returns false above and ends here, with
                    // no network call.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Remains pending until the callback clears it; onSaveInstanceState stores it
                // meanwhile.
                pendingInfoTrack = item;
                // Clears the fetch state, removes the progress dialog and fills the dialog fields
                // from the tags, with the item's own title and description as fallback.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        trackInfoTask = null;
                        pendingInfoTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // A missing or empty tag title falls back to the item's title.
                        trackInfoTitle = ((tags != null) && (tags.title != null) && (tags.title.length() > 0)) ? tags.title : item.title;
                        // A null tags object gives empty album, artist and year; a null field
                        // inside tags stays null, which onPrepareDialog treats as empty.
                        trackInfoAlbum = (tags != null) ? tags.album : "";
                        trackInfoArtist = (tags != null) ? tags.artist : "";
                        trackInfoYear = (tags != null) ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are opened from the app package, so their tags can be read without the
                // network.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or
                        // null folder leaves the uri as the path.
                        String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or compressed, which
                        // leads to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the fetch state is cleared and the dialog is shown with just
                        // the title and description, via a null TrackInfo2.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoTrack = null;
                        // Posted so the dialog work happens after this prepare call has returned.
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by uri through UrlMetadataTask.
                UrlMetadataTask task = new UrlMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed on the next main-loop pass,
            // after the current show has finished.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Applies a toolbar color from the base class; -1 for the background keeps the controls'
     * current color.
     */
    @Override
    protected void onToolbarSwatchReady(int newColor, int newTextColor) {
        // The controls bar, looked up by the music_controls id, gets the same background as the
        // toolbar.
        if (newColor != -1) {
            toolbarColor = newColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A text color of -1 makes applyToolbarColors fall back to the theme.
        applyToolbarColors(newTextColor);
    }

    /**
     * Resolves the icon color, derives accentColor from it, then tints the play, pause and stop
     * buttons and colors the title and time text.
     */
    private void applyToolbarColors(int newIconColor) {
        // -1 asks for the toolbar theme's color; when the attribute resolves to 0 the previous
        // toolbarIconColor stays.
        if (newIconColor == -1) {
            final int attr = R.attr.toolbar_theme;
            int theme = ThemeUtils.resolveAttr(this, attr);
            if (theme != 0) {
                Context textColor = ThemeUtils.getStyle(this, theme);
                newIconColor = ThemeUtils.getThemeColor(textColor);
                toolbarIconColor = newIconColor;
            }
        } else {
            toolbarIconColor = newIconColor;
        }

        // accentColor defaults to the icon color and is replaced by the theme-adjusted value when
        // the theme resolves.
        accentColor = toolbarIconColor;

        final int attr = R.attr.toolbar_theme;
        int theme = ThemeUtils.resolveAttr(this, attr);
        if (theme != 0) {
            Context textColor = ThemeUtils.getStyle(this, theme);
            accentColor = ThemeUtils.adjustColor(textColor, toolbarIconColor);
        }

        // Only views that exist are colored; each lookup is null-checked.
        ImageView playImageView00 = (ImageView) findViewById(R.id.play);
        if (playImageView00 != null) {
            playImageView00.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView00 = (ImageView) findViewById(R.id.pause);
        if (pauseImageView00 != null) {
            pauseImageView00.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView00 = (TextView) findViewById(R.id.track_title);
        if (trackTitleView00 != null) {
            trackTitleView00.setTextColor(toolbarIconColor);
        }

        TextView currentTimeView00 = (TextView) findViewById(R.id.time_current);
        if (currentTimeView00 != null) {
            currentTimeView00.setTextColor(toolbarIconColor);
        }

        ImageView stopImageView00 = (ImageView) findViewById(R.id.stop);
        if (stopImageView00 != null) {
            stopImageView00.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the current playlist, restores the saved scroll position and, once both playlist and
     * service exist, makes the one-time auto-play decision.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click, item-click and
        // context-menu listener; later calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158706));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by savePlaylistState, or row 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The auto-play decision is made here only when the service is already connected;
        // otherwise onServiceConnected makes it.
        if ((playlist != null) && (audioService != null)) {
            // An explicit launch track beats autoPlayOnStart, and both flags end cleared whether
            // or not anything played.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!playingPlaylist))) {
                    // Player is stopped, or paused on another playlist
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!playingPlaylist))) {
                    // Player is stopped, or paused on another playlist
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    //region BroadcastReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the audio service's broadcasts; nothing is done unless the
         * service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored so they cannot overwrite this screen's
            // controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(KEY_STATE);
                intent.getIntExtra(KEY_PLAYER_TYPE, 0);
                // The STATE extra must hold a PlaybackState constant name, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the now-playing title, switches to the pause button, stops
                    // blinking and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped is the only place seekBar is looked up; it resets progress and time,
                    // restores the play button and stops blinking.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A real title is blanked on stop, while the no_track text is left in
                        // place.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress loop through refreshPlayerUi and stops any
                    // blinking.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the list reflects the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; the time text is updated with or
                // without a seek bar.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(KEY_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(KEY_SEEK_POSITION, 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track; otherwise the new text is used, with one
                // exception below.
                final String nowPlayingText = intent.getStringExtra(KEY_NOW_PLAYING_TEXT);
                String newTitle = "";
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    newTitle = nowPlayingText;
                    if (audioService != null) {
                        // While stopped, a title that is not no_track is replaced by an empty
                        // title. Example: status "Song A" and new text "Song B" give ""; status
                        // no_track and new text "Song B" give "Song B".
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                newTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title field only when a message is present.
                String errorMessage = intent.getStringExtra(KEY_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the audio service is playing, returning whether any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio158706 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields from the background thread; the playlist is re-read
            // through activity.playlist within the loop.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null)
                    && (activity.audioCacheService != null)) {
                // Both settings are read once per pass.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Whether the service is on this list decides if PLAYING, STREAMING and PAUSED
                    // states may be set for an item.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isCurrentPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is playing another playlist, every item is compared
                        // against AudioItem.empty(). So on this path sameAsPlaying is a comparison
                        // with AudioItem.empty() rather than with a track from this list.
                        playingItem = AudioItem.empty();
                    }
                    int num = activity.playlist.size();
                    // isCancelled is checked on each item so onStop's cancel ends the pass early.
                    for (int i = 0; (i < num) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        // Compared once per item and reused for both state rules below.
                        boolean sameAsPlaying = item.isSameAs(playingItem);
                        // Only items with a cache record are reconciled; others may still be
                        // marked as playing below.
                        if (activity.audioCacheService.isItemStored(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A cached flag survives only when caching is enabled and the file
                            // exists; otherwise it is cleared.
                            if (cacheItem.cached) {
                                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // DOWNLOADED without the flag: a present file sets the flag, a
                                // missing one resets the state to NONE; both count as a change.
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state read earlier is used, so changes made just above do not
                            // affect these rules.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED downloadable non-live item is
                            // fetched if absent; this does not count as a change.
                            if ((autoDownload)
                                    && (state == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable())
                                        && (!item.type.isLiveStream())) {
                                    activity.audioCacheService.downloadIfAbsent(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    && ((!isCurrentPlaylist)
                                        || (!sameAsPlaying))) {
                                // A record left as PLAYING or STREAMING for an item that is not
                                // the one playing in this list is set to STOPPED.
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The item the service is on gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; other service states leave its record alone.
                        if (isCurrentPlaylist && sameAsPlaying) {
                            // isStreaming separates streamed playback from playback of a local
                            // file.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                // PAUSED is written even when the item had no cache record before.
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file-presence checks run; no playback states are
                    // written.
                    int num = activity.playlist.size();
                    for (int i = 0; (i < num) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isItemStored(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only when the pass finished uncancelled, changed something and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // The Boolean result from doInBackground is unboxed for the change check.
            if ((!isCancelled())
                    && (changed)
                    && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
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
     * Applies the manager's results: LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion, and ERROR may hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Handles a loaded playlist: installs it, syncs the service, shows it, saves it back
            // to file, and refreshes the controls.
            if ("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one; true when the service has no playlist or is on this list.
                final boolean updateService = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the old list's shuffle mode carries
                // over, while repeat always restarts at OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio158706_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // A null playlist from the manager leaves everything unchanged.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track and state when it is
                    // playing this list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving right after a load stores the list with the modes just applied.
                    savePlaylistToFile();
                    // When true, the service is set to the new list even if syncServicePlaylist
                    // returned early.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // The blinker restarts if the service is paused on the newly loaded list.
                    if ((audioService != null)
                            && (isPlayingPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist saved
                // Expand it now
                expandPlaylist();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED, computed against the list before replacement.
                final boolean updateService = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Expansion keeps the previous shuffle mode and resets repeat to OFF, as a load
                // does, but does not save here because the manager saves after expanding.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio158706_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress view is hidden even when no playlist came back.
                hideRefreshItem();
            } else if (!"com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.radioadultcontemporary.Radio158706.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; a PLAYLIST_SAVED broadcast matches no branch and changes
                // nothing.
                String statusResult = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusResult != null) {
                    // The STATUS extra must hold a PlaylistStatus name or valueOf throws; only
                    // ERROR_EXPANDING hides the progress view.
                    switch (PlaylistStatus.valueOf(statusResult)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //endregion

}
