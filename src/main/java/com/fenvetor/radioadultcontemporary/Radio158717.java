/*
 * Runs a radio screen that lists a playlist in a RecyclerView with play, pause and stop controls.
 * Playback is handed to a bound AudioService, while playlists are loaded, expanded from resource
 * arrays and saved by Radio158717_PlaylistManager through service intents. onStart binds the
 * player service and registers three local broadcast receivers; onStop saves an expandable
 * playlist, unbinds and unregisters them, so the receivers exist only between those two calls.
 * Manager broadcasts replace the playlist field and push it to the service, and playback
 * broadcasts drive the buttons, title, time text and a blinking time view while paused.
 * Context-menu items set sound types after permission steps, share a track, or fetch its info
 * through dialogs 2 and 3, whose fields survive rotation in the saved-instance bundle.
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
 * Implements the view click listener for the control buttons and the adapter's item-click and
 * context-menu listeners; updateTrackList builds the adapter with this activity in all three
 * roles.
 */
public class Radio158717 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Lighter swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    // Bundle keys
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    /**
     * Stores lastBadHtml, the last stream uri whose metadata fetch returned null, so that after a
     * restore onPrepareDialog still skips refetching it.
     */
    private static final String STATE_BAD_HTML = "LastBad7Html";
    /**
     * Stores the parcelable item whose info was being fetched; in onCreate its mere presence
     * counts as pending track info, which makes the playlist load use a max age of 0.
     */
    private static final String STATE_PENDING_TRACK_ITEM = "GettingTrackInfo";
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    /**
     * Scroll offset of the description in the track-info dialog, written only while that dialog is
     * open.
     */
    private static final String STATE_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Stores refreshAnimating, which is true only while a spinner start is waiting for the menu
     * item, so onCreateOptionsMenu can start it after a restore.
     */
    private static final String STATE_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for an
     * expandable playlist.
     */
    private static final String STATE_NEED_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Title text last passed to setTrackTitle, restored into the title view by onCreate.
     */
    private static final String STATE_STATUS = "StatusText";

    // Instance variables
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; binding completes
     * after onStart returns, so nearly every use below checks it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered: onStart creates and registers it when null, onStop
     * unregisters and clears it, which keeps a second onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Filled by cacheConnection; while it is null the context-menu download and delete actions
     * fall back to starting AudioCacheService with an intent, and cancelling does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync stops its loop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields are the track-info dialog's contents: fetch callbacks write them,
     * onPrepareDialog reads them, and the bundle carries them through a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3) and cleared when results arrive,
     * when the progress dialog is cancelled, or in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile so a write from any thread is seen by the next read; isNewTrackHtml compares a
     * stream uri against it to avoid repeating a failed fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it gates the reload
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not opened from a notification; whichever of
     * onServiceConnected or updateTrackList first has both a playlist and a service consumes and
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept; while null,
     * startRefreshAnimation defers the spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should show; onPrepareDialog fills dialog 2 only when it is
     * set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; it may be the same object the service holds after onServiceConnected
     * or a broadcast hands it over.
     */
    private Playlist playlist;
    private CacheLoader infoTask;
    /**
     * Looked up lazily only in the Stopped branch and cleared in onStop; while null, position
     * updates go to the time text only.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached title view; playTrackAt and onStop set it to null, and syncPlaybackUi rewrites the
     * title only while it is null, so clearing it forces the next sync to refresh the title.
     */
    private TextView trackTitleView;
    /**
     * Resolved lazily with findViewById because the controls come from a ViewStub inflated in
     * onCreate.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 means not yet chosen. onCreate fills it from StationNames.getDefaultId.
     */
    int toolbarSwatch = -1;
    /**
     * The menu choice (1 ringtone, 2 notification, 3 alarm) and its list position, kept across a
     * permission dialog or the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the existing toast rather than
     * queuing another.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts; applyToolbarTheme replaces both, deriving accentColor
     * from normalColor through the toolbar theme style.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceStarting is set when bindService is issued and serviceBound when the connection
     * arrives; onStop unbinds when either is set, because every bindService call has to be matched
     * by unbindService even if no connection arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Fixed switches checked by onCreateItemContextMenu and onContextItemSelected; with these
     * values only the track-info and share entries are added to the row menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blinker tick after being applied, so consecutive ticks alternate the time
     * view between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it may touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();

    private int defaultRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; consumed once by
     * onServiceConnected or updateTrackList and reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks for the AudioService binding made in onStart or playTrackAt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef.get(); later steps allow for that
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons as soon as the service can be queried.
            syncPlaybackUi();

            if (audioService != null  &&  isPlayingCurrentPlaylist()) {
                // If paused, turn blinker back on.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Decides which playlist object both sides share: the service's copy when it already
            // holds a non-empty list of the same identity, or this screen's list when the
            // service's is null or empty.
            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null  &&  servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        // Player type 3 and autostart off are set here as in the other playback
                        // commands of this screen.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service's current playlist is empty, so we can just overwrite it here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Player commands which should occur after connection is established.
                boolean mayAutoPlay = audioService.isStopped()  ||
                        audioService.isPaused()  &&  !playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play fires only if the service is stopped, or paused on a different
                // playlist; && binds tighter than ||, so a service paused on this same playlist
                // keeps its place. An explicit AutoPlayTrack index wins over the pending flag,
                // which starts at track 0, and both markers are cleared either way so a later
                // reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag drops; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Defines callbacks for audio cache service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service, points it at its working file name, then asks it to load
            // this station's own cache file; the file names are fixed literals.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158717_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Drops the bound flag and infoTask; audioCacheService itself keeps its reference.
            audioCacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Blinks the time view while started; paused playback starts it, and the Playing, Preparing
     * and Stopped branches and onStop stop it and set the view visible so the time is not left
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible  ?  View.VISIBLE  :  View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays, showing it in the seek bar when
     * present and in the time text, with -1 meaning no position and shown as 0:00. It reposts
     * itself only while isPlaying is true, so a pause ends the loop and syncPlaybackUi has to
     * start it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(getPlaybackTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(getPlaybackTime(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop is posted on the time view instead.
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays the tapped row; negative positions are ignored before anything changes.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saves the pending choice, then applies it at once when write-external-storage is already
     * held, or requests that permission using the menu type (1, 2 or 3) as request code so
     * onRequestPermissionsResult can map it back. When the system says a rationale is due, a
     * confirm dialog comes first, and declining or cancelling it clears the pending pair.
     */
    private void requestStoragePermissionThenSet(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio158717.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio158717.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: menu type maps to ringtone type 1→1, 2→2, 3→4, and the
            // pending pair is cleared because no permission callback will follow.
            switch (type) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, accepting a copy up
     * to maxAge milliseconds old; PlaylistManagerReceiver handles what comes back.
     */
    private void loadPlaylist(long maxAge) {
        Intent listIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.action.LOAD",
                null, Radio158717.this, Radio158717_PlaylistManager.class);
        listIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158717_playlist.json");
        listIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(listIntent);
    }

    /**
     * Builds the share line from title, album, artist and year. Title "Song" with album "A",
     * artist "B" and year "1999" gives "Song (A, B, 1999)". Artist only gives "Song (B)". The uri
     * is appended when isRemote. An item without a title shares only its uri.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null  &&  item.title != null  &&  item.title.length() > 0) {
            text = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null  &&  album.length() > 0);
            boolean hasArtist = (artist != null  &&  artist.length() > 0);
            boolean hasYear = (year != null  &&  year.length() > 0);

            // Year alone gives "Song (1999)"; album with year but no artist gives "Song (A,
            // 1999)".
            if (hasAlbum  ||  hasArtist  ||  hasYear) {
                String parenthetical = item.title + " (";
                if (hasAlbum) {
                    parenthetical += album;
                    if (hasArtist) {
                        parenthetical += ", " + artist;
                    }
                    if (hasYear) {
                        parenthetical += ", " + year;
                    }
                } else if (hasArtist) {
                    parenthetical += artist;
                    if (hasYear) {
                        parenthetical += ", " + year;
                    }
                } else if (hasYear) {
                    parenthetical += year;
                }
                parenthetical += ")";

                text = parenthetical;
            }

            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null  &&  item.uri != null  &&  item.uri.length() > 0) {
            text = item.uri;
        }

        // Empty text stays empty, so callers fall back to the station name.
        return text.length() > 0  ?  getString(R.string.listening_to, text)  :  "";
    }

    /**
     * Builds the long-press menu for a row: each entry's group id selects the action and its item
     * id carries the list position, which onContextItemSelected reads back. Nothing is added for
     * an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null  &&  playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Only a real item gets the track-info entry, and its title heads the menu.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the switch; hasTelephony also answers
            // true when no TelephonyManager is available.
            if (ringtoneAllowed  &&  hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158717_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is delegated to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches on group id and uses the item id as the playlist position; an item id of -1 goes
     * straight to the base class. Cases that break out of the switch still end at the final return
     * true, so only -1 and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 set the ringtone, notification or alarm sound; without write-settings
            // access (API level 23 and up) the settings screen is requested first and the flow
            // resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Shares the chosen item's text, falling back to the station name when buildShareText
            // returns an empty string; a missing item or playlist shows a toast instead.
            case 4:
                Intent builtIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null) {
                            String text = buildShareText(itemToShare);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, toolbarSwatch));
                            }
                            builtIntent = new Intent(android.content.Intent.ACTION_SEND);
                            builtIntent.setType("text/plain");
                            builtIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (builtIntent != null) {
                        startActivity(builtIntent);
                        return true;
                    }
                }
                break;

            // Both branches store the item and open progress dialog 3, whose onPrepareDialog picks
            // the fetch method by item type.
            case 6:
                if (playlist != null) {
                    AudioItem titleItem = playlist.getItem(position);
                    if (titleItem != null) {
                        if (titleItem.type.isLiveStream()) {
                            pendingTrackItem = titleItem;
                            showDialog(3);
                        } else {
                            pendingTrackItem = titleItem;
                            showDialog(3);
                        }
                    }
                }
                return true;

            // Downloads the track with a PendingIntent that plays it afterwards: the play intent
            // carries the position, player type 3, the playlist id, the manager's action prefix,
            // the title, and a second PendingIntent that reloads the playlist JSON file.
            case 11:
                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null  &&  downloadItem.isDownloadable()) {
                        // Live streams cannot be downloaded.
                        if (!downloadItem.type.isLiveStream()) {
                            // Fresh request codes from NotificationIds.next keep these
                            // PendingIntents distinct, since the system reuses an existing
                            // PendingIntent whose request code and intent match.
                            int autoplayRequestCode = NotificationIds.next();
                            Playlist downloadPlaylist1 = playlist;
                            String trackTitle = downloadItem.title;

                            Intent autoplayIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoplayIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                                    position);
                            autoplayIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                            if (downloadPlaylist1 != null) {
                                autoplayIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                        downloadPlaylist1.id);
                            }
                            autoplayIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio158717_PlaylistManager.getActionPrefix());
                            if (trackTitle != null  &&  !trackTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE",
                                        trackTitle);
                            }

                            Intent listIntent = Radio158717_PlaylistManager.createLoadIntent(Radio158717.this,
                                    "Radio158717_playlist.json");
                            final PendingIntent listPendingIntent = PendingIntent.getService(
                                    Radio158717.this, NotificationIds.next(), listIntent, 0);
                            autoplayIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                    listPendingIntent);

                            final PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                                    autoplayRequestCode, autoplayIntent, 0);
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request travels as a DOWNLOAD intent with
                            // autoplay extras.
                            if (autoplayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(downloadItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                            downloadItem.uri);
                                    downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                            autoplayPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

            // Queues a download without autoplay, directly or through a DOWNLOAD intent with
            // AUTOPLAY false; live streams fall through without action.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null  &&  downloadItem.isDownloadable()) {
                        // Live streams cannot be downloaded.
                        if (!downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfAbsent(downloadItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                        downloadItem.uri);
                                cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the case falls through to the
            // final true.
            case 13:
                if (playlist != null  &&  audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row and compute the analytics values like a tap.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current index of the playlist the
            // service holds; otherwise nothing is sent.
            case 16:
                if (audioService != null  &&  playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playing = playlist.isSamePlaylist(servicePlaylist)  &&  playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null  &&  playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playing = playlist.isSamePlaylist(servicePlaylist)  &&  playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            // Rewinds a track: for the playing one the service position is reset too, and the
            // cached progress goes to 0 when the cache service is bound. The list is redrawn only
            // when one of these happened.
            case 18:
                boolean refresh = false;
                if (audioService != null  &&  playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playing = playlist.isSamePlaylist(servicePlaylist)  &&  playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;

            // Deletes the item's cached file, directly or through a DELETE intent to the cache
            // service.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Clears the task markers at once, then posts the dialog work to the main-thread handler. A
     * null or TrackInfo2.empty() result shows only the item title with no stream section;
     * otherwise the stream section lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final Runnable showInfo = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Accept null trackInfo to support a graceful error state.
                    if (trackInfo != null  &&  trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item "Station" with song title "X" gives "Station", a blank
                        // line, then "X"; an empty song title leaves just "Station".
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0)  ?
                                item.title + newline + newline + trackInfo.getSongTitle()  :
                                item.title;
                        String status = getString((trackInfo.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from these fields, so they have to be set
                    // before showDialog.
                    showDialog(2);
                }
            };
            handler.post(showInfo);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * separate object, then stores its name under PLAYLIST_MODE in the shared audio preferences;
     * commit writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service receives the mode through setRepeatMode and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when the service is playing and its playlist is this
     * screen's.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentListPlaying = (playing  &&  isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentListPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentListPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the
     * service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null  &&  fileName != null  &&  fileName.length() > 0
                &&  new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Null is never new; any other uri is new unless it equals the last one whose fetch failed.
     */
    private boolean isNewTrackHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    private static String getPlaybackTime(int seconds) {
        return TimeFormatter.format(seconds);
    }

    /**
     * Stores the pending choice and, on OK, opens the system screen for this package's
     * write-settings access with request code 50; onActivityResult re-checks the grant and
     * continues with the storage step.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through to default.
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Brings the service's playlist in line with a freshly loaded copy, keeping the service's
     * current track selected when both describe the same playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null  &&  loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An equal service playlist needs no remapping; a different one with another
                // identity than the loaded list makes the method return and leaves the service
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while its item still matches
                    // what the service plays; otherwise the playing item is searched in the loaded
                    // list by equality and then by uri, -1 meaning not found.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1  ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePosition),
                                    audioService.getCurrentItem())) {
                        AudioItem streamingItem = audioService.getCurrentItem();
                        if (streamingItem != null) {
                            servicePosition = loadedPlaylist.indexOf(streamingItem);
                            if (servicePosition == -1) {
                                servicePosition = loadedPlaylist.indexOfUri(streamingItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }

                    // An index that is not valid in the loaded list, including -1, leaves the
                    // loaded list's current index unchanged.
                    if (loadedPlaylist.isValidIndex(servicePosition)) {
                        loadedPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The loaded copy takes over the service's playback state before it replaces the
                // service's playlist.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, so the loaded list is installed in
            // that case too.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are dropped; otherwise the single toast is created once and its text
     * replaced.
     */
    private void showToast(String message) {
        if (message != null  &&  message.length() > 0) {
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
     * A value of -1 takes the colour from the toolbar theme attribute; any other value is used as
     * given. Because -1 is also the int of opaque white, white selects the theme path.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                normalColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, themeRes));
            }
        } else {
            normalColor = color;
        }
        // The accent starts equal to the normal colour and is derived from the theme style only
        // when the attribute resolves; only normalColor is used for tinting below.
        accentColor = normalColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, themeRes), normalColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid item, an item that is not a
     * live stream, and telephony for ringtone type 1; each failed check shows its own toast.
     * Success starts SetRingtoneService with the item, the playlist's folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // The literal equals the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()  &&  ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use and ignores text when the view is absent.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then sends the play command only when the adapter
     * has an item at that position and the service reference is set; otherwise only the index
     * changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and the UI sync waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Also stores the text in statusText, which the bundle saves and the Stopped and now-playing
     * handlers compare against the no-track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Constant OFF; loaded and expanded playlists are given this value, so the playlist's repeat
     * mode resets whenever the list is replaced.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps 1, 2 and 4 to resource names; 3 or any other value throws IllegalArgumentException, so
     * callers pass the ringtone type, not the menu type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an unexpanded playlist description with the same path, source, modes and id as
     * onCreate, installs it as the manager's current playlist, then asks the manager to expand it
     * from the track resource arrays and save the result to the JSON file. The spinner runs until
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop stops it.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio158717_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio158717/radio_playlist_557379_504518_158717";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id that isSamePlaylist comparisons rely on across loads.
        builder.id = getClass().getName();
        Radio158717_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio158717_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio158717_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio158717_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio158717_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158717_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row savePlaybackState recorded (default 0). Finally it consumes the auto-play request
     * under the same rule as onServiceConnected.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio158717));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is this activity's own private preference file; mode 0 is
        // MODE_PRIVATE.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service or playlist the auto-play request stays in place for
        // onServiceConnected.
        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()  ||  audioService.isPaused()  &&  !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()  ||  audioService.isPaused()  &&  !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named private preference file shared by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", 0);
    }

    /**
     * Takes the shuffle mode from the screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    /**
     * Records the first completely visible row, and with a playlist its playback state name and
     * current index; runs in onPause and before a refresh, and updateTrackList reads listIndex
     * back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist has the same identity as this screen's; playback
     * broadcasts and UI syncs depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has no telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null  ||  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present its action view becomes the progress layout and nothing stays
     * pending; otherwise refreshAnimating is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // The menu item isn't ready yet; start once the menu is created.
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Removes the progress view and clears the pending start, so the next menu creation does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Does nothing unless the service plays this screen's playlist. With a current track it sets
     * the title only while the cached title view is null, shows the position (-1 as 0:00), and
     * restarts progressTicker while playing; without one the time shows 0:00.
     */
    private void syncPlaybackUi() {
        if (audioService != null  &&  isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()  &&  currentTimeView != null) {
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed to the manager
     * through its static setter first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.action.SAVE",
                null, this, Radio158717_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158717_playlist.json");
        Radio158717_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request 50 returns from the write-settings screen; the grant is re-checked instead of
     * trusting resultCode, and with a pending choice the storage permission step follows,
     * otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1  &&  pendingTrackPosition != -1) {
                    requestStoragePermissionThenSet(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Initialize the calling activity.
     *
     * @param savedInstanceState The last saved instance state of the Activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158717_activity_title);

        // Replaces the music_controls stub with radio_controls; setInflatedId(-1), which is
        // View.NO_ID, leaves the inflated root with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they are looked up only after inflation.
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
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a value already set; only the -1 default is replaced.
        if (toolbarSwatch == -1) {
            toolbarSwatch = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending;
        // Restores dialog and refresh state; a saved pending item also counts as pending info,
        // which below forces a fresh playlist load with max age 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_TRACK_ITEM);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(STATE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the
            // requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto-play likewise happens only on a fresh start that did not come from a
        // notification.
        autoPlayPending = (savedInstanceState == null  &&  !fromNotification);

        // With the manager idle, an expandable playlist is loaded from its JSON file, accepting a
        // copy up to one day old (1000*60*60*24 = 86,400,000 ms) or 0 while track info is being
        // restored; a non-expandable one is built synchronously from the resource arrays and shown
        // at once.
        if (!Radio158717_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158717_track_types,
                    R.array.Radio158717_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo  ||  trackInfoPending  ?
                        0 : (1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio158717/radio_playlist_557379_504518_158717";
                builder = builder.fromResources(this, R.array.Radio158717_track_files,
                        R.array.Radio158717_track_titles,
                        R.array.Radio158717_track_descriptions, R.array.Radio158717_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        } else {
            // While the manager is busy, the playlist is left to PlaylistManagerReceiver; only the
            // refresh flags are set here, and the spinner restarts if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158717_track_types,
                        R.array.Radio158717_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio158717_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            defaultRotation = display.getRotation();
        }

        // -1 takes the tint from the theme; onToolbarSwatchReady applies the swatch colours later.
        applyToolbarTheme(-1);
    }

    /**
     * Builds dialog 2, the track-info box whose view is kept in trackInfoView, and dialog 3, an
     * indeterminate progress box; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                // Cancelling the progress box cancels the running fetch, clears the pending item
                // and removes the dialog, so the next showDialog(3) builds and prepares a new one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is forced into the action bar with its icon; the refresh item stays only when
     * needRefreshAction is set, and a deferred spinner starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater already used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into its layout after the base class's delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and service reference; the
     * binding itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items left unhandled, including the shuffle items which set result to false, also go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Saves the list position first so updateTrackList can scroll the reloaded list back
            // to it.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylistFromResources();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Prefers the service's now-playing text, skipping the no-track placeholder, and
            // appends the stream uri for a remote item after a space; without a current track it
            // uses buildShareText on the playlist's current item.
            case R.id.share:
                String text = "";

                if (audioService != null  &&  audioService.hasCurrentTrack()) {
                    // Share what the service is currently playing.
                    String title = audioService.getNowPlayingText();
                    if (title != null  &&  title.length() > 0  &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null  &&  streamingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += streamingItem.uri;
                    }
                } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }

                // An empty result falls back to the listening-to text for the station name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, toolbarSwatch));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Stop needs the bound service but counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent action = new Intent(audioService.getStopAction(), null,
                            Radio158717.this, audioService.getClass());
                    startService(action);
                }
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        if (result) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before each showing. Dialog 2 gets its title, or a no-title placeholder, and each
     * section is shown only when its text is non-empty; dialog 3 starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo  &&  trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(((trackInfoTitle != null)  &&  (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Heading, divider and text of a section are shown or hidden together; the
                    // album, year, stream and description sections below follow the same rule.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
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
                    if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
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
                    if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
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
                    if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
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

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // Posted so the restored offset is applied after the description has
                            // been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Start an async task based on whether it's a stream, an asset or a URL.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Streams go to MetadataFetchTask unless the same uri failed last time, in
                    // which case the title-only info is shown without a fetch; a null result
                    // records the uri as failed.
                    if (item.type.isLiveStream()) {
                        // Check to see if it's a new URL
                        if (isNewTrackHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            MetadataFetchTask asyncInfoTask = new MetadataFetchTask(streamListener);
                            currentTask = asyncInfoTask;
                            asyncInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Files use TrackInfoCallback: assets are read through an
                        // AssetFileDescriptor, other uris through UrlMetadataTask.
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                currentTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                // A null tags object leaves artist, album and year empty, which
                                // hides those rows.
                                trackInfoArtist = (tags != null) ? tags.artist : "";
                                trackInfoAlbum = (tags != null) ? tags.album : "";
                                trackInfoYear = (tags != null) ? tags.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            currentTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                String subfolder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String filenameWithPath = ((subfolder != null)
                                        &&  !"".equals(subfolder)) ?
                                        subfolder + "/" + filename : filename;
                                AssetFileDescriptor afd = getAssets().openFd(filenameWithPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final UrlMetadataTask urlMetadataTask = new UrlMetadataTask(listener);
                            currentTask = urlMetadataTask;
                            urlMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed; posting defers that until onPrepareDialog has returned.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes are the menu types from requestStoragePermissionThenSet, mapped to ringtone
     * types 1, 2 and 4; an empty result array, which the system sends for a cancelled request,
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackPosition, 1);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackPosition, 2);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackPosition, 4);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Reloads or re-expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED re-expands from resources, SAVED reloads the file if it is at most one day
            // old, and any other status leaves the list as it is.
            PlaylistStatus status = Radio158717_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save player state for restore later after being killed or rotated.
     * @param savedInstanceState The persistent value bundle for the current activity state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when present, so onCreate reads null otherwise.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_PENDING_TRACK_ITEM, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        // The offset is read from the open dialog; when it is closed the key is not written and
        // onCreate restores 0.
        if (showingTrackInfo  &&  trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_PROGRESS, refreshAnimating);
        savedInstanceState.putBoolean(STATE_NEED_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS, statusText);
    }

    /**
     * Binds the player service with a START intent unless a binding is done or in progress,
     * registers the playback, ringtone and playlist-manager receivers if not yet registered, and
     * syncs the UI with the service reference already held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService if it's not already bound.
        if (!serviceBound  &&  !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receives the five playback broadcasts handled by AudioServiceReceiver.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable  &&  !Radio158717_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound  ||  serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next syncPlaybackUi rereads the title and the Stopped handler looks up
        // the seek bar again.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so the next menu creation does not restart the spinner.
        stopRefreshAnimation();
    }

    /**
     * A lighter colour of -1 leaves the controls background unchanged; the darker colour goes to
     * applyToolbarTheme in every case, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int lighterColor, int darkerColor) {
        if (lighterColor != -1) {
            toolbarColor = lighterColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(darkerColor);
    }

    /**
     * Empty override, so the base class's leave-hint handling does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set up the content view for the main audio activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Routes control buttons by view id; play, pause and stop need the service reference and do
     * nothing without it.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this screen's playlist to the service and starts its current index, or 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            return;
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (playlist != null  &&  playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    /**
     * Receives both ringtone results and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // SetRingtoneReceiver

    /**
     * Applies manager results: loaded and expanded playlists replace the screen's playlist,
     * NOT_LOADED falls back to expanding from resources, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, because afterwards isSamePlaylist would
                // compare against the newly loaded object. A service with no playlist at all also
                // counts, so the loaded list is handed to it below.
                boolean wasPlaying = (audioService != null)  &&
                        ((audioService.getPlaylist() == null)  ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode origRepeat = getRepeatMode();
                Playlist.ShuffleMode origShuffle = getPlaylistMode();

                // The manager hands the result over through a static holder rather than inside the
                // intent.
                Playlist loadedPlaylist = Radio158717_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat resets to OFF, while shuffle keeps the mode read from the previous
                    // playlist before it was replaced.
                    playlist.repeatMode = origRepeat;
                    playlist.shuffleMode = origShuffle;
                    syncServicePlaylist(playlist);

                    updateTrackList();

                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null  &&  isPlayingCurrentPlaylist()) {
                        // If paused, turn blinker back on.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist came back, so the list is rebuilt by expanding the resource
                // arrays.
                refreshPlaylistFromResources();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as for a load, without saving and without the blinker; the
                // spinner stops whether or not a playlist arrived.
                boolean wasPlaying = (audioService != null)  &&
                        ((audioService.getPlaylist() == null)  ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode origRepeat = getRepeatMode();
                Playlist.ShuffleMode origShuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio158717_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = origRepeat;
                    playlist.shuffleMode = origShuffle;
                    syncServicePlaylist(playlist);
                    updateTrackList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenvetor.radioadultcontemporary.Radio158717.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name. Only expansion errors change the
                // UI.
                String errorMessage = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorMessage);
                    switch (error) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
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
     * Receives broadcasts from the playback service and refreshes the controls and the list
     * when they concern the current playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored before the action is
            // examined.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException on an unknown state name and
                // NullPointerException when the extra is missing.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing re-syncs the UI, which also restarts the progress loop, then stops
                    // blinking and shows the time.
                    case Playing:
                        syncPlaybackUi();

                        // Make sure pause button is visible
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused only swaps the buttons and starts blinking; the progress loop ends by
                    // itself because isPlaying is now false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing shows the new title, keeps the pause button visible and resets
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Make sure pause button is visible
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress, shows play, stops blinking and blanks the title
                    // unless it is the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Make sure play button is visible
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Example: title "Song" becomes ""; a title equal to the no-track string
                        // stays.
                        if (statusText != null  &&  !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update adapter drawing to match new state:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar & text
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(getPlaybackTime(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(getPlaybackTime(seekPosition));
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track name text on change.
                String nowPlayingText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while the service is stopped, any other
                // text becomes empty unless the current title is null or already the no-track
                // string.
                if (nowPlayingText == null  ||  nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null  &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String errorMsg = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Brings the cache entries of the playlist in line with the files on storage and the
     * current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before execute, since every step reads the playlist and services through
         * it.
         */
        Radio158717 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Runs on a background thread and reads the activity's fields directly; the loops
            // check isCancelled before each track and stop early once cancellation is requested.
            if (currentPlaylist != null  &&  activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player service, cache flags are reconciled with files on storage, queued
                // items auto-download, stale PLAYING or STREAMING states become STOPPED, and the
                // current track takes STREAMING, PLAYING or PAUSED from the player.
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a list that is not the service's, isCurrentTrack is only used together
                    // with isCurrentList, so its value against AudioItem.empty() does not matter.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count  &&  !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag survives only when caching is enabled and the file
                                // exists; a DOWNLOADED item without the flag gains it when its
                                // file is present, otherwise its state drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable  &&  activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable  &&  activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload  &&  state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()  &&  !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING)
                                        &&  (!isCurrentList  ||  !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player; when it is neither
                            // playing nor paused the entry is left unchanged.
                            if (isCurrentList  &&  isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached flags and DOWNLOADED states are
                    // reconciled; entries that already match are skipped without marking a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count  &&  !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable  &&  activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable  &&  activity.isCachedFilePresent(cacheItem.fileName)) {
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
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether the list needs a redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()  &&  changed  &&  activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
