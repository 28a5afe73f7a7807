/*
 * Runs a radio screen that lists a playlist's tracks and controls playback through AudioService,
 * which it binds in onStart and unbinds in onStop. The playlist is built straight from resource
 * arrays, or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio158730_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver and reach the service through syncServicePlaylist. AudioServiceReceiver
 * turns playback broadcasts into the title, time text, seek bar, play and pause buttons, and a
 * time label that blinks while paused. Per-track context menu entries set sounds after permission
 * checks, share text, drive cache downloads or fetch metadata into managed dialogs. A requested
 * autoplay waits in autoPlayTrack and autoPlayPending until onServiceConnected or refreshList
 * finds both the service and the playlist present.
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
 * The activity is its own click listener for the control buttons, and refreshList passes it to
 * PlaylistAdapter as both the row click listener and the row context menu listener. Most state
 * lives in fields that lifecycle callbacks, service connections and broadcast receivers share on
 * the main thread.
 */
public class Radio158730 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate. All three receivers are registered with it in onStart and unregistered
     * in onStop, so broadcasts are only handled while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;

    private static boolean enabled = true;

    /**
     * Prepended to SAVE, LOAD and EXPAND to build the actions sent to Radio158730_PlaylistManager.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.action.";
    /**
     * The same file name goes with every save, load and expand request and into createLoadIntent,
     * so an expansion saved after expanding is what later loads read back.
     */
    private static final String PLAYLIST_FILENAME = "Radio158730_playlist.json";
    /**
     * Used as the expander path both in expandPlaylist and in the resource-built playlist of
     * onCreate, so both paths give the playlist the same storage key.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Radio158730/radio_playlist_557379_504518_158730";
    /**
     * Codes 1 to 3 go to the runtime permission request, and the switches in requestFileAccess and
     * onRequestPermissionsResult turn them into TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     * Code 50 is the startActivityForResult code of the write-settings screen and is checked in
     * onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_AND_READ_EXTERNAL_STORAGE = 50;
    private static final String CACHE_FILENAME = "Radio158730_cache.dat";
    /**
     * Must differ from TRACK_INFO_DIALOG_ID, because onCreateDialog and onPrepareDialog tell the
     * two managed dialogs apart by these ids.
     */
    private static final int METADATA_DIALOG_ID = 3;
    /**
     * Context menu items carry one of these as their group id and the playlist index as their item
     * id. They are case labels in onContextItemSelected, so every value must stay distinct.
     */
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_ID_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_REPLAY = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_CACHED = 19;

    /**
     * Static, so every instance of the activity shares one helper. Only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrent;
    private SeekBar seekBar;
    /**
     * Set in audioConnection.onServiceConnected and set to null in onDestroy. It stays null until
     * the first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    private TextView trackTitle;
    /**
     * Refreshed in each onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced in applyToolbarTheme by the theme's toolbar color or by the given swatch color.
     * accentColor is then derived from it.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called and stays true until onStop clears it. onStart binds only when both are false, so a
     * second bind is never issued while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting on the matching group id.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareOption = true;
    /**
     * Flipped on every blinker tick and decides whether the next tick shows or hides the time
     * label.
     */
    private boolean statusBlinking = false;
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, saved as
     * "StatusText", and compared with the no_track string when playback stops.
     */
    private String statusText;
    private boolean cacheBound;
    /**
     * Created while the activity is constructed on the main thread. Callbacks from the metadata
     * tasks post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * URL of the last live stream whose metadata fetch failed with code -1 or -3. isNewHtml uses
     * it to skip fetching that URL again, and it is kept across recreation under LAST_BAD_HTML.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track lists need expanding by the playlist manager. onRestart and
     * onStop only reload or save the playlist when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True after a fresh create that was not started from a notification. It is consumed once by
     * onServiceConnected or refreshList, whichever first has both the service and the playlist.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Records that a spinner was requested before a refresh menu item existed. It is saved as
     * "StartProgressWhenActionReady", so onCreateOptionsMenu can show the spinner once the item
     * exists.
     */
    private boolean refreshSpinning;
    /**
     * Null whenever needRefresh is false, because the refresh item is then removed from the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefresh;

    /**
     * Each tick swaps the time label between visible and invisible. It starts while playback is
     * paused. Every place that stops it also makes the label visible, so the label is never left
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (statusBlinking) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                statusBlinking = !statusBlinking;
            }
        }
    });

    /**
     * Shows the service position once a second. It posts itself again only while the service is
     * playing, so ticks end on pause or stop. A position of -1 shows "0:00". When no seek bar has
     * been found, it posts on the time label instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the AudioService instance after a bind from onStart or playTrack. It hands the
     * playlist over and runs any autoplay left pending from onCreate.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the bound service returns a ServiceBinder. The null checks below cover a
            // serviceRef that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handoff, so the controls first show whatever the service is
            // already playing from this playlist.
            updatePlaybackUi();

            if (audioService != null) {
                // onStop stopped the blinker, so it starts again here when the service comes back
                // paused on this playlist.
                if (isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service has no tracks, it gets this playlist without auto start. If it
            // already holds the same playlist, the activity adopts the service's instance and
            // points the adapter at it, so both sides share one current index and playback state.
            if (playlist != null && audioService != null) {
                Playlist thisPlaylist = audioService.getPlaylist();
                if (thisPlaylist == null || thisPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(thisPlaylist)) {
                    playlist = thisPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(thisPlaylist);
                    }
                }

                // Checked after the handoff. Example: a service that was empty now holds this
                // playlist, so samePlaylist is true and canStart reduces to isStopped. A service
                // paused on another playlist gives canStart true, and a service playing this
                // playlist gives false.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist);
                // An explicit track index wins over the default track 0. Both requests are cleared
                // even when canStart is false, so an autoplay is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it keeps the service, sets its current file and
     * calls loadIfNotCached with this screen's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotCached(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            cacheLoader = null;
        }
    };

    private int lastRotation = -1;
    int stationId = -1;

    private int autoPlayTrack = -1;

    /**
     * When the menu item exists, its action view becomes the refresh_progress layout and the
     * pending flag clears. Otherwise the flag stays set, and onCreateOptionsMenu calls back here
     * once the item is created.
     */
    private final void showRefreshSpinner() {
        refreshSpinning = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    /**
     * Clears the pending flag in every case and restores the normal action view when the item
     * exists.
     */
    private final void hideRefreshSpinner() {
        refreshSpinning = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
    }

    /**
     * Called whenever the playlist object changes. It creates or updates the adapter, scrolls to
     * the saved row, then runs any pending autoplay.
     */
    private final void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the activity as item click listener and context
        // menu listener. Later calls only swap the playlist, so scroll position and listeners
        // stay.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158730));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaylistState in the activity-private preferences. An empty
        // store gives row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The same autoplay check runs in onServiceConnected. Whichever of the two runs first with
        // both the playlist and the service consumes the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Autoplay fires only while the service is stopped, or is paused on a
                // different playlist. A station that is already playing this playlist is left
                // untouched. The pending request is cleared either way.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on disk and with the service's
     * playback state. It returns true when any record changed, so onPostExecute redraws the list.
     * The radio field must be set before execute, and the task reads the activity's fields from
     * its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio158730 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            // Without both a playlist and a cache service nothing is checked and the result stays
            // false.
            if (radio.playlist != null && radio.cacheService != null) {
                boolean cacheMusic = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // radioMode means the service holds this playlist. Only then is its current
                    // item used to spot the row that is actually playing.
                    boolean radioMode = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = radioMode ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (radio.cacheService.isItemStored(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);
                                // A record flagged as cached keeps the flag only when caching is
                                // enabled and its file exists. Example: with caching disabled,
                                // exists stays false, so every cached record loses its flag and
                                // result becomes true.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (cacheMusic) {
                                        if (radio.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(radio.cacheService.getCachedPath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        radio.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheMusic) {
                                        if (radio.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(radio.cacheService.getCachedPath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        radio.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.cacheService.setItemFlag(url, true);
                                    }
                                    result = true;
                                }
                                // Read from the record fetched above, so the state changes just
                                // made do not affect the download and stale-playback checks below.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto download is on,
                                // the item is downloadable and it is not a live stream.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            radio.cacheService.downloadIfAbsent(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!radioMode || !currentTrack) {
                                        radio.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves the record as it is.
                            if (radioMode) {
                                if (currentTrack) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        }
                                        result = true;
                                    } else if (radio.audioService.isPaused()) {
                                        radio.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.isItemStored(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (cacheMusic) {
                                        if (radio.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(radio.cacheService.getCachedPath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        radio.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheMusic) {
                                        if (radio.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(radio.cacheService.getCachedPath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        radio.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.cacheService.setItemFlag(url, true);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService cacheService = radio.cacheService;
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean mustRefresh = (Boolean) result;

            if (!isCancelled()) {
                if (mustRefresh) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The view is looked up lazily. playTrack and onStop set trackTitle to null, and
     * updatePlaybackUi reads a null trackTitle as a sign that the title needs refreshing from the
     * service.
     */
    private final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * The view is looked up lazily and cached. A call before the layout has the view only drops
     * the text.
     */
    private final void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Pending sound request, kept while a permission dialog or the settings screen is open.
     * Despite its name, ringtoneType holds the playlist position of the chosen track, because
     * onContextItemSelected passes the position as the type argument. Both return to -1 once the
     * request ends or is refused.
     */
    private int permissionRequestCode = -1;
    private int ringtoneType = -1;

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once. If a rationale is
     * due, a confirm dialog comes first and OK requests the permission. Otherwise the permission
     * is requested directly. In the last two cases onRequestPermissionsResult finishes the job
     * using the stored fields.
     */
    private final void requestFileAccess(final int requestCode, final int type) {
        permissionRequestCode = requestCode;
        ringtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which still holds requestCode unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio158730.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // Example: code 2 maps to TYPE_NOTIFICATION, so setAsSound(position, TYPE_NOTIFICATION)
        // runs. The pending fields are then cleared, because no permission result will follow.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsSound(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        ringtoneType = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package.
     * onActivityResult picks up request code 50 and continues with requestFileAccess when writing
     * is allowed. Callers reach it only when canWriteSettings is false, which can happen only on
     * API 23 and later.
     */
    private final void requestWriteSettings(final int requestCode, final int type) {
        permissionRequestCode = requestCode;
        ringtoneType = type;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must match the application's package, so the settings
                        // screen opens on this app's own toggle.
                        settingsIntent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                        startActivityForResult(settingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS_AND_READ_EXTERNAL_STORAGE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                ringtoneType = -1;
            }
        });
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its name under
     * REPEAT_MODE with a synchronous commit. A null or empty message shows no toast. A playlist
     * later delivered by PlaylistManagerReceiver still gets repeat OFF.
     */
    private final void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * index is an adapter position. The track is read from the adapter, and if there is no such
     * track or no service nothing is played. startService sends the play action with TRACK_INDEX,
     * so the service keeps running independently of the binding. Clearing trackTitle makes
     * updatePlaybackUi refresh the title. When unbound, the bind's onServiceConnected updates the
     * UI instead of the direct call.
     */
    private final void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent trackIntent = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                trackIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);

                startService(trackIntent);

                trackTitle = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(trackIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than in the
     * intent, so the slot must be set before startService.
     */
    final private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE", null, this, Radio158730_PlaylistManager.class);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio158730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The receiver handles PLAYLIST_LOADED by adopting the result and PLAYLIST_NOT_LOADED by
     * expanding from resources.
     */
    private final void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD", null, this, Radio158730_PlaylistManager.class);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Publishes an automatic playlist shell with this class name as id, the current shuffle mode
     * and repeat OFF. The intent carries the four resource array ids to expand from and asks for a
     * save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND", null, getApplicationContext(), Radio158730_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = PLAYLIST_STORAGE_KEY;

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist autoPlaylist = expander.build();
        Radio158730_PlaylistManager.setCurrentPlaylist(autoPlaylist);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158730_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158730_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158730_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158730_track_types);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /*
     * Convenience method to get Android preference store.
     */
    private final SharedPreferences getPrefs() {
        // A shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
        // the activity-private getPreferences store that holds the list position.
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL
     * when neither exists.
     */
    private final Playlist.ShuffleMode getPlaylistMode() {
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
     * Sets the mode on the local playlist and on whatever playlist the service holds, which may
     * belong to another screen, then stores the mode name under PLAYLIST_MODE.
     */
    private final void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist thisPlaylist = null;
        if (audioService != null) {
            thisPlaylist = audioService.getPlaylist();
        }
        if (thisPlaylist != null) {
            thisPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Records the first fully visible row, with -1 (no such row) stored as 0, plus the playback
     * state name and current index. It does nothing before onCreate has made the layout manager.
     */
    private final void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * Reuses one Toast, so a quick run of messages replaces the shown text instead of queuing
     * toasts.
     */
    private final void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing.
     */
    private final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for system settings writes, so the answer is true.
     */
    private final boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but NONE. A device
     * without a phone radio gives false, which hides and blocks the ringtone option.
     */
    private final boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephonyRef = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyRef == null || telephonyRef.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * The pause button shows only when the argument is true and the service is on this playlist,
     * otherwise the play button shows. Example: a Paused broadcast passes false, so play becomes
     * visible and pause is hidden.
     */
    private final void updatePlayPauseButtons(boolean resetSeek) {
        boolean wasPlaying = resetSeek && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (wasPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (wasPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is fetched only when
     * trackTitle is null. The time shows the current position or "0:00", and progress ticks are
     * scheduled while playing.
     */
    private final void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String string = null;
                    if (position != -1) {
                        string = TimeFormatter.format(position);
                    } else {
                        string = "0:00";
                    }
                    setTimeText(string);

                    if (audioService.isPlaying()) {
                        if (timeCurrent != null) {
                            timeCurrent.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private final void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service playlist yet, the loaded playlist is handed over unchanged. Otherwise
        // the service's current track is carried into the loaded copy before the handover.
        if (audioService != null && loadedPlaylist != null) {
            Playlist lastPlaylist = audioService.getPlaylist();
            if (lastPlaylist != null) {
                Playlist.prepare();
                // A service playlist that is not the same playlist as the loaded one is left in
                // place, and the method returns without handing anything over.
                if (!lastPlaylist.isEqualTo(playlist)) {
                    if (!lastPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the current item.
                    // Otherwise the item is searched in the loaded list, by item first and then by
                    // URI. Example: the current item moved from row 4 to row 2 in the reloaded
                    // list, so indexOf returns 2.
                    int index = lastPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(lastPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = loadedPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing gives -1, and the loaded playlist then keeps its
                    // own index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so row indicators match what is actually
                // playing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * position is a playlist index. It needs mounted external storage, a playlist and a valid
     * index. Live streams are refused, and so are ringtones without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type. Each failure
     * shows a long toast.
     */
    private final void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String sound = getSoundTypeName(type);
            String toastText = getString(R.string.unable_to_set_no_external_storage, sound);
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names. Any other value throws
     * IllegalArgumentException. Putting default first does not change how the switch matches.
     */
    private final String getSoundTypeName(int type) {
        int soundId = 0;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                soundId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundId = R.string.alarm_sound;
                break;
        }
        String sound = getString(soundId);
        return sound;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies from the playlist manager. A loaded or expanded playlist replaces the local
     * one and is synced into the service. A failed load triggers an expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old local playlist. It is true when the service is empty or already holds this
                // playlist, and only then is the new one pushed.
                boolean pushLists = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A delivered playlist always gets repeat OFF, while the shuffle mode carries over
                // from the old playlist or the service.
                Playlist.RepeatMode lastRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode lastShuffle = getPlaylistMode();
                // The result comes from the manager's static slot, not from the broadcast intent.
                Playlist loadedPlaylist = Radio158730_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;

                    // Sync comes first, so the service keeps its current track. Then refreshList
                    // redraws and may start a pending autoplay, and the loaded result is saved.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    if (pushLists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blinker if the service is paused on the newly adopted playlist.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, without a save, since expandPlaylist already asked
                // the manager to save after expanding. The spinner is hidden even when the slot
                // holds no playlist.
                boolean pushLists = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode lastRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode lastShuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio158730_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (pushLists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name, or valueOf throws. Only
                // ERROR_EXPANDING changes the UI, by hiding the spinner.
                String statusText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Everything is dropped unless the bound
     * service holds this playlist, including every broadcast that arrives while no service is
     * bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact enum constant name. A missing extra makes
                // valueOf throw NullPointerException, and an unknown name throws
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // updatePlaybackUi restarts the once-a-second ticks, and the blinker stops
                    // with the time label forced visible.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    // The seek bar is found here on first use and reset with the time. The title
                    // is cleared unless it already shows no_track. Example: "Song" becomes "".
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;
                    // Shows the upcoming track's text and the pause button, and resets the seek
                    // bar and time before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                }

                // Rows are redrawn after every state change, so per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While stopped, a non-empty text is
                // replaced by "" unless the title already reads no_track. Example: stopped with
                // title "Song" and new text "Next" gives "".
                String nowPlayingText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title, and no other control changes.
                String errorStatus = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (errorStatus != null) {
                    setTrackTitle(errorStatus);
                }
            }
        }
    }

    /**
     * An argument of -1 takes the color from the toolbar_theme attribute and keeps the previous
     * color when that does not resolve. Any other value is used as given. The result tints the
     * play, pause and stop images and colors the title and time text.
     */
    private final void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                controlColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, themeID));
            }
        } else {
            controlColor = swatchColor;
        }

        accentColor = controlColor;
        int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            // accentColor starts equal to controlColor and is adjusted only when the toolbar theme
            // resolves.
            accentColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, themeID), controlColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(controlColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158730_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the controls and list, restores dialog and menu state, decides on autoplay, then
     * either asks the playlist manager for the playlist or builds it from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158730_activity_title);

        // The stub becomes radio_controls. NO_ID keeps the inflated root's own id, which
        // onToolbarSwatchReady looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // onCreate is the only place that sets recyclerView, and playTrack, the receivers and
        // onClick use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending = false;
        // A saved pendingItem means a metadata fetch was running, so the track info counts as
        // pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(TAG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(TAG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y,
                    0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Autoplay is decided only on fresh creates. Example: AutoPlayTrack=5 with
            // fromNotification=true gives autoPlayTrack 5 and autoPlayPending false, so the launch
            // plays row 5 but never falls back to row 0.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
            autoPlayPending = (savedInstanceState == null) && !fromNotification;
        } else {
            autoPlayPending = savedInstanceState == null;
        }

        // While the manager is already loading or expanding, no new request starts, and its
        // broadcast delivers the playlist.
        boolean expanding = Radio158730_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158730_track_types, R.array.Radio158730_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // The maximum age is one day (24*60*60*1000 = 86,400,000 ms), or 0 when a track
                // info dialog is showing or pending.
                long maxAgeMillis = showingTrackInfo || trackInfoPending ? 0L : (long) 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, with the same path, id and modes as expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_STORAGE_KEY;

                expander = expander.fromResources(this,
                        R.array.Radio158730_track_files,
                        R.array.Radio158730_track_titles,
                        R.array.Radio158730_track_descriptions,
                        R.array.Radio158730_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // On recreation the restored flags stand. Only a fresh create recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158730_track_types, R.array.Radio158730_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio158730_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The controls' background changes only for a real swatch. The theme colors take the toolbar
     * color, where -1 means use the theme attribute.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance. onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll row and playback state, so refreshList can return to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops references. The audio service was already unbound in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists reload. Status EXPANDED triggers a new expansion, SAVED a load
     * limited to one day, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio158730_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((long) 24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the service binding, the blinker, the receivers and the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio158730_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is unbound too. serviceBinding is reset as well, so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrent != null) {
            timeCurrent.setVisibility(View.VISIBLE);
        }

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

        // Cleared so the next setTrackTitle, and the Stopped branch of the receiver, look the
        // views up again.
        trackTitle = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Binds the audio service with the START action and player type 3 unless a bind exists or is
     * pending. It registers each receiver once. updatePlaybackUi does nothing until the service
     * has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158730.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Share is shown as an action when enabled. The refresh item stays only when needRefresh is
     * set, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareOption) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Refresh saves the scroll row and re-expands. Share sends text built from the service or the
     * playlist. The shuffle items report unhandled, so the superclass sees them too. The repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String trackTitle = "";
                // With a current track in the service, its now-playing text is wrapped in
                // listening_to unless it is empty or equals no_track. A remote item's URI is then
                // appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                trackTitle = getString(R.string.listening_to, title);
                            }
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item2.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item3 = playlist.getCurrentItem();
                        trackTitle = buildNowPlayingText(item3);
                    }
                }

                // Example: no service track and no current index leave the text empty, so it
                // becomes listening_to with the station name.
                if (trackTitle.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    trackTitle = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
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
        }

        if (handled) {
            return (true);
        }

        if (super.onOptionsItemSelected(item)) {
            return (true);
        }
        return (false);
    }

    /**
     * Builds the share text, e.g. title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     * A remote item gets its URL appended after a space. With no title, the URL alone is used. A
     * non-empty result is wrapped in the listening_to string; an empty one stays empty.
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
                // Example: no artist, album "Best" and year "1999" give "Song (Best, 1999)". No
                // artist, album or year leaves the title without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The metadata dialog is an indeterminate progress dialog. Cancelling it stops the fetch and
     * removes the dialog, so the next showDialog builds it fresh. The track info dialog inflates
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads, and OK or cancel
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case METADATA_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Runs only while a task is set. After a task finishes, showTrackInfo
                            // and the info callback remove the dialog themselves.
                            removeDialog(METADATA_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * OK and Cancel share one listener, so callers switch on the button value. Back or an outside
     * touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Contents of the track info dialog, filled by fillTrackInfo or the TrackInfoCallback. They
     * are saved and restored with instance state, so the dialog can be redrawn after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Runs before each showing. The track info branch fills every section, and the metadata branch
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A null or empty title shows the track_has_no_title string.
                            String nameString = trackInfoTitle;
                            if (nameString == null || nameString.length() <= 0) {
                                nameString = getString(R.string.track_has_no_title);
                            }
                            textView.setText(nameString);
                        }

                        // Artist, album, year, stream stats and description follow one pattern:
                        // heading, divider and text are all shown when the value is non-empty and
                        // all hidden otherwise.
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView groupTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setText(trackInfoArtist);
                                groupTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        groupTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setText(trackInfoAlbum);
                                groupTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        groupTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setText(trackInfoYear);
                                groupTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        groupTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setText(trackInfoShoutcast);
                                groupTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        groupTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setText(trackInfoDescription);
                                groupTextView.setVisibility(View.VISIBLE);

                                // The scroll restore is posted, so it runs after layout, once the
                                // content height is known.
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
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (groupTextView != null) {
                                groupTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;

            // Live streams go to MetadataFetchTask unless their URL failed last time, in which
            // case empty info is shown at once. Assets go to AssetInfoTask and other items to
            // UrlMetadataTask. Every path ends by removing this dialog.
            case METADATA_DIALOG_ID: {
                AudioItem thatItem = pendingItem;
                if (thatItem != null) {
                    final AudioItem item = thatItem;

                    if (item.type.isLiveStream()) {
                        // Example: lastBadHtml equals item.uri, so newHtml is false and the dialog
                        // shows TrackInfo2.empty() without a request.
                        boolean newHtml = isNewHtml(item.uri);

                        if (newHtml) {
                            pendingItem = item;

                            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public final void onResult(final TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // Only a bad response (-1) or a bad format (-3) is recorded; a
                                    // network failure (-2) is worth another try.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                // The callback may arrive off the main thread, so the dialog work
                                // is posted to the handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(METADATA_DIALOG_ID);
                                        infoTask = null;
                                        pendingItem = null;

                                        // A null result falls back to the item's own fields.
                                        // Stream stats are cleared, and the description always
                                        // comes from the item.
                                        trackInfoTitle = info != null ? info.title : item.title;
                                        trackInfoArtist = info != null ? info.artist : item.artist;
                                        trackInfoAlbum = info != null ? info.album : item.album;
                                        trackInfoYear = info != null ? info.year : item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String asset = item.uri;
                                // Example: folder "music" with uri "a.mp3" opens the asset
                                // "music/a.mp3". A null or empty folder uses the uri alone.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    asset = assetFolder + "/" + asset;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(asset);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(METADATA_DIALOG_ID);

                                            Toast.makeText(Radio158730.this, "Cannot open asset: " + item.uri, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to describe. Removal is posted, so it happens after the dialog being
                    // prepared has been shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(METADATA_DIALOG_ID);

                                Toast.makeText(Radio158730.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * False for a null URL and for the URL that last failed, so each failing stream is fetched
     * once in a row.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Compares info by reference with TrackInfo2.empty(). Example: song title "Live Set" gives the
     * item title, two line separators, then "Live Set". The stream lines list status, listeners,
     * peak, maximum and bitrate, and artist, album and year are cleared so older values do not
     * show.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String trackTitle = null;
        String shoutcast = "";
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }

            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
        }

        trackInfoTitle = trackTitle;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Task and pending item are cleared at once. The dialog swap runs on the handler, so it may be
     * called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(METADATA_DIALOG_ID);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go through the service only when it plays this playlist, otherwise they
     * move the local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int controlId = view.getId();

            if (controlId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (controlId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (controlId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (controlId == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, including a null mode, switches to SEQUENTIAL.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String text = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    String text = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (controlId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Each entry carries the playlist index as its item id and the action as its group id, which
     * onContextItemSelected relies on. A valid index with a null item still gets the permitted
     * action entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the lower-case event name used alongside the analytics title.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds every item with the playlist index as its item id and the
        // action as its group id. An id of -1 is not from this menu.
        int position = item.getItemId();
        if (position == -1) {
            return (super.onContextItemSelected(item));
        }

        int groupId = item.getGroupId();
        AudioItem track = null;
        // Cases that end in break still reach the final return true, so those items count as
        // handled even when nothing was done. Only the default case defers to the superclass.
        switch (groupId) {
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                // Needs settings-write access first, through the settings screen, then storage
                // access. position travels as the ringtoneType argument.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestFileAccess(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                    return (true);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestFileAccess(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                    return (true);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestFileAccess(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                    return (true);
                }
                break;

            // Share text comes from buildNowPlayingText, falling back to listening_to with the
            // station name when that is empty.
            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    String text = "";
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String title = buildNowPlayingText(shareItem);
                            text = title;
                            if (text.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                text = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                        return (true);
                    }
                }
                break;

            // Stores the track for onPrepareDialog, which starts the fetch as the progress dialog
            // opens.
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(METADATA_DIALOG_ID);
                    }
                }
                return (true);

            // Goes through the bound cache service when available, otherwise through a DOWNLOAD
            // start intent with autoplay off.
            case CONTEXT_MENU_GROUP_ID_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadIfAbsent(track.uri);
                        } else {
                            Intent cacheDownloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", track.uri);
                            cacheDownloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                            startService(cacheDownloadIntent);
                        }
                        return (true);
                    }
                }
                break;

            // Cancelling needs the bound cache service, and there is no intent fallback.
            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return (true);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_DELETE_CACHED:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cacheDeleteIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", track.uri);
                            startService(cacheDeleteIntent);
                        }
                        return (true);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_PLAY:
            case CONTEXT_MENU_GROUP_ID_REPLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // For the current track of this playlist, the service position and the cached progress
            // both go back to 0. For other tracks only the cached progress resets, which needs the
            // cache service. Rows redraw after either.
            case CONTEXT_MENU_GROUP_ID_RESTART:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean update = false;
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        update = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                            return (true);
                        }
                    }
                }
                break;

            // Pause and stop act only on the track the service is currently playing from this
            // playlist.
            case CONTEXT_MENU_GROUP_ID_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return (true);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_STOP:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return (true);
                    }
                }
                break;

            // Builds a PendingIntent that later plays this index in AudioService, carrying the
            // playlist id, the manager prefix, the title and a nested PendingIntent that reloads
            // the saved playlist. It is then handed to the download request.
            case CONTEXT_MENU_GROUP_ID_CACHE:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int notificationId = NotificationIds.next();

                        Playlist cachePlaylist = playlist;

                        String cacheTitle = track.title;
                        Intent openPlaylistIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                        openPlaylistIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
                        openPlaylistIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            openPlaylistIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        openPlaylistIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158730_PlaylistManager.getActionPrefix());
                        if (cacheTitle != null && !cacheTitle.isEmpty()) {
                            openPlaylistIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", cacheTitle);
                        }

                        Intent loadPlaylistIntent = Radio158730_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets its own request code from NotificationIds.next.
                        // Intents that differ only in extras would otherwise match an existing
                        // PendingIntent and reuse its extras.
                        int loadPlaylistRequestCode = NotificationIds.next();
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadPlaylistRequestCode, loadPlaylistIntent, 0);
                        openPlaylistIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        PendingIntent openPlaylistPendingIntent = PendingIntent.getService(this, notificationId, openPlaylistIntent, 0);

                        if (openPlaylistPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, true, openPlaylistPendingIntent);
                            } else {
                                Intent cacheDownloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", track.uri);
                                cacheDownloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", openPlaylistPendingIntent);
                                startService(cacheDownloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        return (true);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return (true);
    }

    /**
     * Metadata task in flight. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose metadata is being fetched. It is saved as a parcelable, so onCreate can mark the
     * track info as still pending after recreation.
     */
    AudioItem pendingItem;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private View trackInfoView;
    /**
     * Must differ from METADATA_DIALOG_ID for the managed dialog switches.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * The scroll offset is read live only while the track info dialog shows, otherwise none is
     * saved and a restore gets 0. The spinner, refresh, expandable and status values let onCreate
     * rebuild the same state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt(TAG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TAG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Back from the write-settings screen. If writing is now allowed, the stored request goes on
     * to the storage permission step. Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS_AND_READ_EXTERNAL_STORAGE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && ringtoneType != -1) {
                    requestFileAccess(permissionRequestCode, ringtoneType);
                }
            } else {
                permissionRequestCode = -1;
                ringtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ringtoneType holds the chosen track position here. An empty grantResults array counts as
     * refused. The pending request is cleared after every outcome, including a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (isGranted) {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (isGranted) {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (isGranted) {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        ringtoneType = -1;
    }
}
