/*
 * Runs a radio screen: a RecyclerView of playlist tracks plus play, pause and stop controls that
 * drive a bound AudioService. onStart binds the service and registers three local broadcast
 * receivers, and onStop releases them, so service broadcasts update the screen only while it is
 * started. Commands reach the service as startService intents whose actions the service itself
 * supplies, and isPlaybackActive, which checks that the service holds the activity's own playlist,
 * gates broadcast handling and button states. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by Radio158696_PlaylistManager, which hands results back
 * through its static current playlist plus a broadcast. Per-track context items show track info in
 * a dialog or set a ringtone after a write-settings and storage permission chain, and shuffle and
 * repeat modes persist in shared preferences.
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

public class Radio158696 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics activity type, and lowercased by getEventName into "radio_event".
     */
    private static final String EVENT_TYPE = "Radio";

    // Shared Preferences Keys

    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * The shuffle and repeat keys live in the named file from getPrefs, while the list index below
     * goes to the activity's own getPreferences store, so the two groups are read from different
     * files.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Holds the first fully visible row; savePreferences writes it and updateAdapter scrolls back
     * to it after a playlist is attached.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    // Activity Requests

    private static final int ACTIVITY_SETTINGS = 50;

    // Dialog ID's

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts a metadata fetch, because onPrepareDialog reads
     * pendingItem and launches the task; the result then replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context Menu Groups

    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context item carries one of these groups and uses the track position as its item id,
     * and onContextItemSelected dispatches on the group. onCreateItemContextMenu adds only the
     * track info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_FILE = 11;
    private static final int MENU_GROUP_CACHE_FILE = 12;
    private static final int MENU_GROUP_DISMISS_CACHE_FILE = 13;
    private static final int MENU_GROUP_PLAYLIST = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_DISMISS = 18;
    private static final int MENU_GROUP_DELETE_CACHE_FILE = 19;

    // Player type used by this activity.
    private static final int PLAYER_TYPE_RADIO = 3;

    // Intent Actions and Extras

    private static final String ACTION_AUDIO_PLAY = "com.fenvetor.radioadultcontemporary.audio.action.PLAY";
    /**
     * START is only used for the bind intent in onStart; PLAY is used for the deferred intent that
     * plays a track once the cache finishes downloading it.
     */
    private static final String ACTION_AUDIO_START = "com.fenvetor.radioadultcontemporary.audio.action.START";
    /**
     * These cache actions are sent as service intents only when no bound AudioCacheService
     * reference is held; otherwise its methods are called directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE";

    /**
     * Carries a playlist position; the play paths build it from the playlist's current index, a
     * clicked row or a context item id.
     */
    private static final String EXTRA_TRACK_INDEX = "com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.fenvetor.radioadultcontemporary.extra.TITLE";
    /**
     * Holds a PendingIntent wrapping a load intent for PLAYLIST_FILENAME, so whoever fires the
     * deferred play can reload the same playlist first.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.fenvetor.radioadultcontemporary.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.fenvetor.radioadultcontemporary.extra.AUTOPLAY";
    /**
     * The PendingIntent here is the deferred play request that the cache service gets together
     * with EXTRA_AUTOPLAY set to true.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.fenvetor.radioadultcontemporary.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE";

    /**
     * Registered on the LocalBroadcastManager in onStart, so these arrive only from inside the
     * app's own process and only between onStart and onStop.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.fenvetor.radioadultcontemporary.broadcast.ERROR";

    /**
     * Filtered by SetRingtoneReceiver; the three extras are what setRingtoneFromItem puts on the
     * SetRingtoneService intent.
     */
    private static final String RINGTONE_BROADCAST_SET = "com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_BROADCAST_ERROR = "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions handled by Radio158696_PlaylistManager; each one answers with one of the
     * PLAYLIST_BROADCAST_* actions below.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.action.SAVE";

    private static final String PLAYLIST_EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
    /**
     * A duration in milliseconds; onCreate passes 0 while track info is shown or restored, and
     * otherwise 24 * 60 * 60 * 1000 = 86,400,000, the same value onRestart uses.
     */
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * expandPlaylist always sets this to true, so an expansion is written to PLAYLIST_FILENAME
     * without a separate save request.
     */
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";

    /**
     * LOADED and EXPANDED make the receiver adopt the manager's current playlist, NOT_LOADED
     * triggers an expansion, and ERROR carries a PlaylistStatus name in PLAYLIST_EXTRA_STATUS.
     */
    private static final String PLAYLIST_BROADCAST_LOADED = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_SAVED = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_EXPANDED = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR = "com.fenvetor.radioadultcontemporary.Radio158696.PlaylistManager.broadcast.ERROR";

    /**
     * One file name serves load, save, expand and the pending load intent, so all of them read and
     * write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio158696_playlist.json";
    /**
     * Set as the path of every PlaylistExpander built here, both the synchronous one in onCreate
     * and the one in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Radio158696/" + "radio_playlist" + "_557379_504518_158696";

    // Shared Fields
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    private static boolean defaultFlag = true;
    /**
     * Assigned in onCreate; several later paths call getAdapter on it without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1 and onCreate replaces that once with StationNames.getDefaultId; both share
     * paths pass it to StationNames.getName to build the fallback text.
     */
    int accentColor = -1;
    /**
     * True while the track info dialog should be shown; its OK button and cancel clear it, and it
     * survives recreation through the saved state.
     */
    boolean showingTrackInfo;

    /**
     * Stores the swatch from onToolbarSwatchReady, but only when that value is not -1.
     */
    private int swatchColor;

    // Track Info

    String trackInfoTitle;
    /**
     * The trackInfo* strings are the dialog content: they are filled just before DIALOG_TRACK_INFO
     * is shown, read by onPrepareDialog, and saved and restored so a recreated dialog shows the
     * same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the URL of the last live stream whose fetch failed with code -1 or -3; hasNewTrackHtml
     * then returns false for that URL, so the dialog shows without a new fetch.
     */
    volatile String lastHtml;
    /**
     * The item whose info is being fetched; non-null means a fetch is wanted or running, and it is
     * saved as a Parcelable so a restored activity refetches it.
     */
    AudioItem pendingItem;
    /**
     * Whichever metadata task is running; onDestroy and the progress dialog's cancel cancel it
     * with interruption and drop the reference.
     */
    TrackInfoTask metadataTask;
    /**
     * Vertical scroll of the description; onSaveInstanceState captures it from the live view and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * May be swapped for the service's own instance in onServiceConnected or for the manager's
     * result in PlaylistManagerReceiver, after which the activity and service can share one
     * object.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Non-null exactly while registered; onStart registers when null and onStop unregisters and
     * nulls, which stops double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    // Audio Cache
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheListener;
    private CacheSyncTask cacheTask;

    // Playlist
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // User Interface Elements
    private TextView trackTitleView;
    /**
     * Cached on first use by setTimeText; the blinker toggles this same view's visibility while
     * playback is paused.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set only when the options menu keeps the refresh item; null means showRefreshIndicator can
     * only record the request in refreshing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Inflated by onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
     * dialog's views.
     */
    private View trackInfoView;

    // Configuration Change
    private boolean configRetained;

    /**
     * Mirrors the last text given to setTrackTitle, even when no view was found, and is saved so
     * onCreate can restore the title.
     */
    private String statusText;

    // Pending Request Information

    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode it remembers an interrupted ringtone request: the code is
     * 1, 2 or 3 for ringtone, notification or alarm, this field holds the track position, and -1
     * in both means nothing is pending.
     */
    private int pendingRequestType = -1;

    // Player Selection
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;

    // Indicator Colors
    private int toolbarColorRes = -536870913;
    /**
     * Both color fields start at the same preset value; applyToolbarColor overwrites them, first
     * with -1 from onCreate and later with the swatch text color.
     */
    private int toolbarColor = -536870913;

    // UI State Flags

    private boolean ringtoneEnabled = false;
    /**
     * With these values onCreateItemContextMenu adds the share item but not the ringtone,
     * notification or alarm items, and onContextItemSelected checks the same flags again.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick; the tick applies the current value before flipping it.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so posting to it moves dialog work onto that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    // Content Tracking
    private boolean refreshing;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item; refreshing
     * records that progress should show once that item exists, and both survive recreation.
     */
    private boolean needRefreshAction;

    // Playlist Expandable
    private boolean playlistExpandable;

    // Playlist Request Queue
    private boolean autoPlayPending;
    /**
     * Taken from the "AutoPlayTrack" extra only on a fresh start, so a recreated activity does not
     * replay; -1 means no request, and it is cleared once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text. For example, title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)". Album, artist and year appear in that order, joined by commas, and the
     * bracket is left out when all three are empty. A shareable URI is appended after a space.
     * Without a title the URI alone is used, and with neither the result is empty.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is built in one of three branches keyed on the first present field,
                // so a separator appears only before the second and third parts.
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

                boolean appendUri = item.isRemote();
                if (appendUri) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; callers treat an empty return as
        // the signal to fall back to the station name.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        // Invalid positions leave the menu empty; a valid position whose item is null still gets a
        // generic header and the enabled sound and share items, but no track info item.
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item is offered only on devices that hasTelephony accepts; notification
            // and alarm sounds have no such condition.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158696_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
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
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if the permission is now granted, the stored
        // request resumes through requestRingtonePermission, otherwise the stored request is
        // dropped.
        if (requestCode == ACTIVITY_SETTINGS) {
            // The flags are read again here instead of trusting resultCode, because the settings
            // screen is checked through canWriteSettings.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available as well as on phones, and false only
        // for devices reporting PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }

                // The playlist is handed to the service before the play intent so the track index
                // in the intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                int position;
                // Without a playlist the position falls back to 0.
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                } else {
                    position = 0;
                }

                // The action comes from the service through getPlayAction, so these intents stay
                // in step with whatever the service expects.
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }

                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                ));
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }

                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                ));
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only the activity's playlist cursor moves and the list redraws to show
                // it.
                if (isPlaybackActive()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                } else {
                    // With no playlist at all the user gets the no-playlist toast instead.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Only two shuffle states exist here: anything other than SEQUENTIAL is toggled
                // back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing playlist or a
                // null mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode currentRepeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item's identifier is the track position; -1 means it is not a track item.
        int id = item.getItemId();
        // Items with id -1 bypass the group switch and go straight to the superclass.
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Codes 1, 2 and 3 map to ringtone, notification and alarm in both
                            // requestRingtonePermission and onRequestPermissionsResult; without
                            // the write-settings permission that is asked for first and
                            // onActivityResult continues the chain.
                            requestRingtonePermission(1, id);
                        } else {
                            // Stores the code and position before showing the explanation dialog,
                            // so they survive the trip to the settings screen.
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // The share text falls back to "listening to" plus the station name when
                        // buildTrackText returns an empty string.
                        String text = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                text = buildTrackText(audioItem);
                                // Empty here means the item had neither a title nor a URI.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // A bound cache service is called directly; otherwise the request goes
                            // through an intent, which starts the service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(url);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        // Only downloadable, non-live items can be cached; live streams have no
                        // end to download.
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfAbsent(cacheItem.uri);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, cacheItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_FILE:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(id);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.next, so the play intent and the nested load intent
                            // are kept as distinct pending requests.
                            int requestCode = NotificationIds.next();
                            Playlist localPlaylist = this.playlist;
                            String localTitle = playItem.title;
                            Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, id);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                            if (localPlaylist != null) {
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio158696_PlaylistManager.getActionPrefix());
                            if (localTitle != null && !localTitle.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, localTitle);
                            }
                            Intent loadIntent = Radio158696_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The deferred play intent carries the playlist id, manager action
                            // prefix, optional title and a pending load intent, so the service can
                            // rebuild context when the download finishes.
                            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            // When no PendingIntent could be obtained the user sees the
                            // audio-service error toast and nothing is downloaded.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(playItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, playItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DISMISS_CACHE_FILE:
                    // Cancelling a download needs the bound cache service; without it this choice
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            audioCacheService.cancelDownload(url);
                        }
                    }
                    break;
                // Both groups play the chosen position the same way a row click does.
                case MENU_GROUP_PLAYLIST:
                case MENU_GROUP_PLAY:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track, so acting on another row cannot pause
                        // unrelated playback.
                        boolean musicPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (musicPlaying && playlist.isCurrentIndex(id)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoStart(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            ));
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean musicPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (musicPlaying && playlist.isCurrentIndex(id)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoStart(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            ));
                        }
                    }
                    break;
                case MENU_GROUP_DISMISS:
                    if (audioService != null && playlist != null) {
                        boolean musicPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Dismiss clears the saved progress of the chosen track; for the track
                        // currently playing it also rewinds the service position.
                        boolean removeProgress = false;
                        if (musicPlaying && playlist.isCurrentIndex(id)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            removeProgress = true;
                        } else {
                            // For other tracks only the stored progress is reset, and only when
                            // the cache service is bound.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                                removeProgress = true;
                            }
                        }
                        if (removeProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem dialogItem = playlist.getItem(id);
                        if (dialogItem != null) {
                            dialogItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to decide what to fetch.
                            pendingItem = dialogItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups not listed go to the superclass; every listed group returns true even
                // when its enabled flag skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken here so the receivers registered in onStart have a manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158696_activity_title);

        // The stub swaps in the radio_controls layout; View.NO_ID leaves the inflated root with
        // its own layout id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // If inflation yields nothing the stub is hidden, and the button lookups below simply
            // find no views.
            stub.setInflatedId(View.NO_ID);
            View inflaterView = stub.inflate();
            if (inflaterView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached and get this activity as their click
        // listener.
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not resize the list
        // itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRestored = false;

        // Only the initial -1 is replaced, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        // Restores the track info dialog state, the status title and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a fetch was in progress; this later forces a fresh
            // playlist load with max age 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Setting the title also rewrites statusText with the same value.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start; after recreation the request would already have been
            // handled.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from a notification asks to play track 0 once both the
        // service and the playlist are ready.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        }

        // When the manager is not already busy the playlist is either requested from the manager
        // or built synchronously from resources; when it is busy, its result arrives through
        // PlaylistManagerReceiver after onStart registers it.
        if (!Radio158696_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158696_track_types, R.array.Radio158696_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; force a reload while track info is shown or pending.
                long maxAgeMilliseconds = showingTrackInfo || trackInfoRestored ? 0 : 24 * 60 * 60 * 1000;
                // The manager answers with LOADED or NOT_LOADED; NOT_LOADED triggers an expansion.
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Resource-only playlists are built in place from four parallel arrays and
                // attached straight to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Radio158696_track_files,
                        R.array.Radio158696_track_titles,
                        R.array.Radio158696_track_descriptions,
                        R.array.Radio158696_track_types);

                // Repeat always starts OFF and shuffle follows getPlaylistMode; the class name
                // serves as the playlist id that isSamePlaylist comparisons rely on.
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                updateAdapter();
            }
        } else {
            // Expandability is recomputed only on a fresh start, since a restored state already
            // carries it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio158696_track_types, R.array.Radio158696_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding the refresh item shows progress, or is flagged to
            // once the menu exists.
            if (Radio158696_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content Ads

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into its layout; onDelayedAdLoad repeats this call later.
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation is recorded once at creation; it stays -1 if no display is
        // returned.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear showingTrackInfo so the dialog is not
                                // reopened after recreation.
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
            }
            // Cancelling the progress dialog cancels the running task and forgets the pending
            // item, so no info dialog follows.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a task nothing is cleared and the dialog is not removed here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item = null;

        int resourceId = R.menu.radio_list_options_menu;

        inflater.inflate(resourceId, menu);

        // Show the share item in the action bar if sharing is enabled.
        if (shareMenuEnabled) {
            // The share item is forced into the action bar with an explicit icon.
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure the refresh item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is now shown on the real item.
            if (refreshing) {
                showRefreshIndicator();
            }
        } else {
            // Without a refresh action the item is removed and its reference dropped, so indicator
            // calls only touch the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Called by the superclass when ads load late; the content ad goes into the same layout as
        // in onCreate.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch so its callback does not try to show dialogs for a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Clearing these references drops the last links to the item and the service.
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // With a current service track the share text is built from the service's
                // now-playing text instead of the playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Format the track title if not the unknown or empty string.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    // Append the URL if the item allows sharing it.
                    AudioItem streamItem = audioService.getCurrentItem();
                    // A remote current item appends its URI after a space, or stands alone when no
                    // title text was usable.
                    if (streamItem != null) {
                        if (streamItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += streamItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackText(playlist.getCurrentItem());
                }
                // Every path ends with non-empty text, falling back to "listening to" plus the
                // station name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they pass
                // to the superclass.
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
            case R.id.refresh:
                // Preferences are saved first so the list position and playback state are stored
                // before the manager rebuilds the playlist.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast and never scrolls to a track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here stores the list position and playback state each time the screen loses
        // focus.
        savePreferences();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The dialog is filled only while showingTrackInfo is set and the view exists; a
                // missing title falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description each hide their heading,
                    // rule and text together when empty, so no empty section is left behind.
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

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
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

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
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

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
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

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // Only the description restores the scroll offset, since it is the part that
                    // can be long.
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
                            // The scroll is posted so it runs after the ScrollView has laid out
                            // the new text; scrolling earlier would not reach the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Preparing the progress dialog starts the fetch that matches the item type; a
                // null item just removes the dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get station metadata from MetadataFetchTask; recorded files get
                    // tag metadata from an asset or a URL.
                    if (item.type.isLiveStream()) {
                        // A URL that failed earlier with -1 or -3 is not fetched again; the dialog
                        // opens with just the item's own fields.
                        boolean needFetch = hasNewTrackHtml(item.uri);
                        if (needFetch) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A bad response (-1) or bad format (-3) is not asked again;
                                    // a network failure (-2) is.
                                    if (code == -1 || code == -3) {
                                        lastHtml = url;
                                    }
                                }
                            };
                            // The task reference is kept so cancelling the progress dialog or
                            // onDestroy can stop it.
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // TrackInfo2.empty() makes showTrackInfo fill only the title and
                            // description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // For recorded tracks the callback removes the progress dialog and fills
                        // artist, album and year, using empty strings when no info came back.
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                                trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                                trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened through a file descriptor; other URIs are read by
                        // UrlMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String assetFileName;
                                // A non-empty playlist folder is prefixed, so folder "music" and
                                // uri "a.mp3" open "music/a.mp3".
                                if (folderName != null && !"".equals(folderName)) {
                                    assetFileName = folderName + "/" + fileName;
                                } else {
                                    assetFileName = fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog removes itself, posted so it runs
                    // after onPrepareDialog returns.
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code picks the sound type and pendingRequestType holds the track
                // position; a denied or empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The stored request is cleared whatever the outcome, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resync on restart; the manager status decides whether to
        // rebuild or to reread the saved file.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio158696_PlaylistManager.getStatus(this);
            // An EXPANDED status triggers a fresh expansion rather than reuse of that result.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliseconds);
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
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is wanted, so onCreate can tell a restored
        // fetch apart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The failed-fetch URL is saved as well, so a restored activity still skips refetching it.
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept.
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

        // These flags restore the refresh indicator and decide whether the refresh menu item is
        // kept.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a player type changed elsewhere takes effect on the next return.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind (and start) the audio service.

        if (!serviceBound && !serviceBinding) {
            // The flag goes up before bindService so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null; onStop nulls it after unregistering, so
        // every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            statusIntentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            statusIntentFilter.addAction(BROADCAST_POSITION_CHANGED);
            statusIntentFilter.addAction(BROADCAST_TRACK_CHANGED);
            statusIntentFilter.addAction(BROADCAST_ERROR);

            // CATEGORY_DEFAULT is added to each filter, so a broadcast is delivered only if it
            // carries no category or this one.
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter(RINGTONE_BROADCAST_SET);
            localIntentFilter.addAction(RINGTONE_BROADCAST_ERROR);

            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
            localIntentFilter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
            localIntentFilter.addAction(PLAYLIST_BROADCAST_SAVED);
            localIntentFilter.addAction(PLAYLIST_BROADCAST_EXPANDED);
            localIntentFilter.addAction(PLAYLIST_BROADCAST_ERROR);

            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter);
            }
        }

        // Brings the controls up to date at once when a service reference is still held from
        // before; otherwise onServiceConnected does this.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable) {
            if (!Radio158696_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling the cache sync stops its loop at the next item it checks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding is released whether the connection completed or is still pending. Both
        // flags reset, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbinding while still binding also releases the pending connection request.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (blinker != null) {
            blinker.stop();
        }
        // Forces the time visible so a blink cannot leave it hidden while the screen is stopped.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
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

        // Dropping these cached views makes refreshPlaybackUi reload the title on the next start,
        // since it only sets the title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Clears any refresh progress; a running expansion shows it again through onCreate or the
        // menu on return.
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // A swatch of -1 leaves the controls' background unchanged, but the toolbar text color is
        // still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        // The toolbar text color becomes the indicator color for the buttons and texts.
        applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColor(int toolbarColorRes) {
        // -1 selects the indicator color from the toolbar theme.
        if (toolbarColorRes == -1) {
            // When the theme attribute does not resolve, toolbarColorRes keeps its current value.
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarColorRes = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, themeId));
            }
        } else {
            this.toolbarColorRes = toolbarColorRes;
        }

        // Default the secondary color to the indicator color.
        this.toolbarColor = this.toolbarColorRes;

        // The secondary color is adjusted from the toolbar style when that style resolves, and
        // otherwise stays equal to the indicator color.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, themeId), this.toolbarColorRes);
        }

        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its color.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColorRes, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColorRes, PorterDuff.Mode.SRC_IN);
        }

        TextView songTitle = (TextView) this.findViewById(R.id.track_title);
        if (songTitle != null) {
            songTitle.setTextColor(this.toolbarColorRes);
        }
        TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.toolbarColorRes);
        }

        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarColorRes, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE; shuffle and repeat choices are stored in this file.
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", 0);
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // A list with no fully visible row stores 0, so the next updateAdapter scrolls to the
            // top.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, idx);
                    if (playlist != null) {
                        // The playback state is stored by enum name along with the current index,
                        // which may be -1.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously and returns only after the file is written.
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The playlist's mode wins, then the service's, then SEQUENTIAL when neither exists.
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

    /*
    Sets the playlist mode on this playlist and on the AudioService playlist.
     */

    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        Playlist localPlaylist;
        if (playlist != null) {
            localPlaylist = playlist;
            localPlaylist.shuffleMode = mode;
        }
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        } else {
            localPlaylist = null;
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
        }
        // The mode is persisted by enum name; the toast appears only for non-empty text, so the
        // menu items pass null for a silent change.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service, the activity's playlist and the preferences each get the new mode, and each
        // step is skipped when its target is missing, except the preferences.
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void expandPlaylist() {
        // The manager receives the resource ids and expands them itself; the result comes back as
        // EXPANDED or ERROR.
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Radio158696_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // An empty playlist with this id, path and modes is placed in the manager first; the
        // manager takes the expander settings from it.
        Radio158696_PlaylistManager.setCurrentPlaylist(expander.build());
        // These four arrays are parallel: entry i of each describes the same track.
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Radio158696_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Radio158696_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio158696_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio158696_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // Progress shows until EXPANDED or ERROR_EXPANDING arrives, or onStop hides it.
        showRefreshIndicator();
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The reply is LOADED or NOT_LOADED; NOT_LOADED starts an expansion.
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Radio158696_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager receives the allowed age of the saved file; onCreate passes 0 to force a
        // reload.
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        startService(intent);
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls swap the playlist into the existing
        // adapter so scroll state is kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio158696));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Every attach scrolls to the stored row, 0 when nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int idx = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }

        // Auto-play runs only when both the playlist and the service exist; otherwise the request
        // waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist; a service paused on this
                // playlist is left alone so the user can resume it.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the settings permission is granted at install, so it always counts as
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackNumber) {
        // The request is stored before the dialog, because the answer arrives later in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingRequestType = trackNumber;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package; granting there leads
                                // back through onActivityResult to requestRingtonePermission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(intent, ACTIVITY_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    private void requestRingtonePermission(final int requestCode, final int trackNumber) {
        // Stored again here so a system permission dialog can resume the request in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRequestType = trackNumber;
        // Setting a sound also needs external storage access.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains it first; OK then asks
            // the system using pendingRequestCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio158696.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // Without a rationale the system dialog is shown at once; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held the sound is set at once, and codes other than 1 to
            // 3 do nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clears the stored request after acting, so a later settings return does not repeat
            // it.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void setRingtoneFromItem(int position, int type) {
        // The item is sent for setting only when external storage is mounted; otherwise a toast
        // names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        boolean hasTelephony = hasTelephony();
                        // Ringtones need telephony; notification and alarm sounds are allowed on
                        // devices without it.
                        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(
                                    Radio158696.this,
                                    SetRingtoneService.class
                            );
                            // SetRingtoneService does the work and reports back with
                            // RINGTONE_BROADCAST_SET or RINGTONE_BROADCAST_ERROR.
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio158696.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio158696.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(Radio158696.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio158696.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio158696.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resourceId;
        // Only the three RingtoneManager types map to names; anything else throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                // Every caller passes one of the three types, so this branch is not reached from
                // this class.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist cursor moves first so the list highlights the track even when no
            // service is bound yet.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter; with no adapter or no item at that position nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null) {
            // Without a service reference nothing plays; the cursor change alone remains.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                // The service gets this playlist and the radio player type before the play intent,
                // so the index in the intent refers to this list.
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio158696.this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);

                // Dropping the cached title view makes the next refresh set the title again from
                // the service.
                trackTitleView = null;
                // If the service is not bound yet the play intent is also used to bind it, and
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Empty messages are ignored; the shared toast is created with empty text on first
            // use.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel, telling them apart by which; cancel gets
        // its own listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void setTimeText(String timeText) {
        // The view is looked up only until found; later calls reuse it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void showRefreshIndicator() {
        // Without the menu item yet, remember to show progress once the menu is created.
        boolean needAnimation;
        if (refreshMenuItem != null) {
            needAnimation = false;
            // The refresh item's action view becomes the refresh_progress layout, replacing its
            // icon with a spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            needAnimation = true;
        }
        // refreshing ends up true only when no menu item existed, meaning onCreateOptionsMenu must
        // show progress later.
        refreshing = needAnimation;
    }

    private void hideRefreshIndicator() {
        // Clearing the action view restores the plain refresh icon.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * Each tick applies the current visibility and then flips it, so the time text alternates
     * between visible and invisible while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service object comes from the binder's serviceRef; the result may be null if
            // that reference is empty.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first, which returns at once when the service plays another
            // playlist.
            refreshPlaybackUi();
            if (audioService != null) {
                // A service paused on this playlist starts the blinking time display.
                if (isPlaybackActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it; only when the service has none
                // does it receive the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When both lists are the same playlist the activity adopts the service's
                        // instance, so its current index and state are shared.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty service playlist is replaced by ours without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                }

                // samePlaylist is checked after the handover, so it reflects the list the service
                // now holds.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // The explicit track request wins over the plain auto-play; for example
                // autoPlayTrack 3 with the service stopped plays track 3, and both requests are
                // then cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the cache service is pointed at its current file and asked to load this
            // playlist's cache data if it has not already.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158696_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private boolean hasNewTrackHtml(String url) {
        // True for any non-null URL other than the one that last failed; a null URL never triggers
        // a fetch.
        return url != null && !url.equals(lastHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name; the file's existence is then checked
        // on disk at the cache path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; a service with no playlist simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new one; equal lists skip the index mapping.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left untouched, and the new list is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when its item matches the current service
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example a current item now sixth in the new list yields index 5;
                            // no match on either search gives -1, which isValidIndex rejects so
                            // the cursor stays put.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index moves the new list's cursor.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the service's current
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // Cleared before posting, so a second request can start while the dialog is being built.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            final TrackInfo2 localTrackInfo = trackInfo;
            final AudioItem localItem = audioItem;
            // Everything runs in a posted Runnable, which runs on the handler's main thread
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    TrackInfo2 trackInfo = localTrackInfo;
                    AudioItem item = localItem;
                    // A null info or the same object as TrackInfo2.empty() leaves only the title
                    // and description.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String shoutcast;
                        String separator = System.getProperty("line.separator");
                        // A song title is added under the item title after a blank line, for
                        // example "Station", separator, separator, "Song".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
                        // Status lists online or offline, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        shoutcast = getString(
                                trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                        );
                        shoutcast += separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those sections hide.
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
     * Reconciles each playlist item's cache record with the files on disk and with playback,
     * returning whether anything changed so the list redraws.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground dereferences this field at once, so it must be assigned before execute.
         */
        Radio158696 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowedCache = CacheSettings.isCacheEnabled();
                boolean allowedDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item stands in, so no row
                    // counts as the current track.
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(playingItem);
                            // Only items with a cache record are reconciled; the record's flag and
                            // state are checked against the file.
                            if (activity.audioCacheService.isItemStored(url)) {
                                CacheItem localCacheItem = activity.audioCacheService.getItem(url);
                                if (localCacheItem.cached) {
                                    // A record marked cached loses the flag when caching is off or
                                    // the file is gone.
                                    boolean available = allowedCache && activity.cachedFileExists(localCacheItem.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded record without the flag gains it if the file
                                    // exists, or drops back to NONE otherwise.
                                    if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = allowedCache && activity.cachedFileExists(localCacheItem.fileName);
                                        if (available) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = localCacheItem.state;
                                // Queued items start downloading when auto-download is on, but
                                // only downloadable non-live items.
                                if (allowedDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadIfAbsent(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !currentTrack)) {
                                    // A record still showing PLAYING or STREAMING for a track that
                                    // is no longer current becomes STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (playing && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-based reconciliation runs; records already
                    // consistent skip to the next item without counting as a change.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isItemStored(url)) {
                                CacheItem localCacheItem = activity.audioCacheService.getItem(url);
                                if (localCacheItem.cached) {
                                    boolean available = allowedCache && activity.cachedFileExists(localCacheItem.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    } else {
                                        // A cached record whose file still exists needs no update.
                                        continue;
                                    }
                                } else {
                                    if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = allowedCache && activity.cachedFileExists(localCacheItem.fileName);
                                        if (available) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result feeds onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged result leaves the list as it is.
            if (isCancelled() || changed.booleanValue() == false) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist.
            if (!isPlaybackActive()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must name a PlaybackState constant; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar is looked up only here, on a stop; other branches use it
                        // only if already found.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title clears on stop unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:

                        // Default track metadata texts.
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text and the pause button,
                            // with the time reset to 0:00.
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }

                        // Update the state of the play/pause buttons.
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The seek bar resets only when it was already found; the time text always
                        // resets.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // The refresh starts the one-second progress ticker when the service
                        // reports playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts blinking; the other branches stop it and leave the time
                        // visible.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the list, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates move the seek bar when present and always update the elapsed
                // time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String newText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty text becomes the no-track string; a non-empty one is blanked while the
                // service is stopped, unless the title already shows no-track.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    // For example a late text arriving after a stop, while the title is blank, is
                    // blanked too and the title stays empty.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // Errors replace the title text; an error without a message changes nothing.
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // autoPlay is computed before the playlist is replaced: true when the service has no
            // playlist or holds the same playlist as the old one.
            if (PLAYLIST_BROADCAST_LOADED.equals(action)) {
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list is handed over through the manager's static current playlist,
                // not through the broadcast.
                Playlist loadedPlaylist = Radio158696_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF while shuffle keeps the mode from before the load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded list is saved again at once, so the file carries the modes just
                    // applied.
                    savePlaylist();
                    // When autoPlay holds the service gets the new list directly, replacing
                    // whatever syncServicePlaylist did.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if (PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
                // Same adoption as LOADED, without the save, since the manager already saves after
                // expanding.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio158696_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The indicator hides even when the manager returned no playlist.
                hideRefreshIndicator();
            } else if (PLAYLIST_BROADCAST_SAVED.equals(action)) {
            } else if (PLAYLIST_BROADCAST_ERROR.equals(action)) {
                String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (status != null) {
                    // The status must name a PlaylistStatus constant; only an expansion error
                    // changes the UI, by hiding the indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Load and save errors leave the screen unchanged.
                            hideRefreshIndicator();
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_BROADCAST_SET.equals(action)) {
            } else if (RINGTONE_BROADCAST_ERROR.equals(action)) {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service plays this playlist;
        // otherwise the play button shows.
        boolean active;
        if (playing && isPlaybackActive()) {
            active = true;
        } else {
            active = false;
        }
        // Buttons are looked up lazily, so this works even before onCreate cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int state;
            if (active) {
                state = View.GONE;
            } else {
                state = View.VISIBLE;
            }
            playButton.setVisibility(state);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int state;
            if (active) {
                state = View.VISIBLE;
            } else {
                state = View.GONE;
            }
            pauseButton.setVisibility(state);
        }
    }

    private void refreshPlaybackUi() {
        // Nothing changes unless the service is bound and plays this playlist.
        if (audioService != null) {
            if (isPlaybackActive()) {
                if (audioService.hasCurrentTrack()) {

                    // The title is set only when no title view is cached, which onStop and
                    // playTrack arrange by clearing it.
                    if (trackTitleView == null) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }

                    // A position of -1 means none is known and shows as 0:00.
                    int timeIndex = audioService.getPosition();
                    String timeText;
                    if (timeIndex != -1) {
                        timeText = TimeFormatter.format(timeIndex);
                    } else {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);

                    // Starts the one-second ticker from the time view; the ticker then re-posts
                    // itself while playing.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressTicker, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                // Buttons follow whether the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isPlaybackActive() {
        // True only when both exist and the service's playlist is the same playlist as the
        // activity's.
        boolean play = false;
        if (audioService != null && playlist != null) {
            play = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return play;
    }

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so it is set before the
        // save intent is sent.
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Radio158696_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // A null playlist is handed over as is; the manager sees no list to save.
        Radio158696_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Updates the seek bar and elapsed time every second while playing.
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Each tick reads the service position; it does nothing once the service reference is
            // gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int timeIndex = audioService.getPosition();
                    // A position of -1 sets the seek bar to -1 but shows the time as 0:00.
                    if (timeIndex != -1) {
                        seekBar.setProgress(timeIndex);
                        setTimeText(TimeFormatter.format(timeIndex));
                    } else {
                        seekBar.setProgress(timeIndex);
                        setTimeText("0:00");
                    }
                    // The ticker re-posts itself every 1000 ms only while playing, so a pause or
                    // stop ends the loop after one more tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int timeIndex = audioService.getPosition();
                    if (timeIndex != -1) {
                        setTimeText(TimeFormatter.format(timeIndex));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the ticker posts through the time view instead.
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };
}
