/*
 * Shows one radio station's playlist in a RecyclerView under a bar of play, pause and stop
 * controls, and drives playback by sending intents to a bound AudioService. The playlist comes
 * from the PlaylistManager service through local broadcasts. A loaded playlist is used as is, a
 * missing one triggers expansion from resource arrays, and an expanded one replaces the list. When
 * the tracks need no expansion, the playlist is built straight from the resource arrays in
 * onCreate. AudioServiceReceiver turns service broadcasts into button, seek bar, elapsed-time and
 * title updates. Binding and receiver registration happen in onStart and are undone in onStop, so
 * most methods check audioService and the cached views for null. Long-pressing a row opens a
 * context menu for track info, ringtone, notification or alarm sounds, sharing and download
 * actions.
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
import android.graphics.Color;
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

public class Radio158714 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds one row per playlist track; refreshList creates its PlaylistAdapter the first time and
     * later swaps the playlist into that same adapter.
     */
    protected RecyclerView recyclerView;

    /**
     * Used to restore the scroll position in refreshList and to read the first fully visible row
     * in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Background colour of the music controls bar; onToolbarSwatchReady updates it only for
     * swatches other than white.
     */
    private int toolbarSwatch;

    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is created. It is kept across recreation through the
     * instance state bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * Refresh action item from the options menu; null before the menu is built or when
     * needRefreshAction removed the item.
     */
    private MenuItem refreshItem;

    /**
     * Pending sound request: 1 for ringtone, 2 for notification, 3 for alarm, -1 for none. It is
     * set together with permissionRequestSound and both go back to -1 once the request is granted,
     * refused or cancelled.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist index of the track waiting for a permission before it can be set as a sound, or -1
     * when nothing is pending.
     */
    private int permissionRequestSound = -1;

    /**
     * Service reference taken in onServiceConnected. onServiceDisconnected clears only
     * serviceBound, and this field is nulled in onDestroy, so it can outlive a binding.
     */
    private AudioService audioService;

    /**
     * Each of these three receivers is non-null exactly while it is registered with
     * broadcastManager: onStart creates and registers it, onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist the screen shows. onServiceConnected can replace it with the service's own
     * instance when both describe the same playlist, so that the current index and state are
     * shared.
     */
    private Playlist playlist;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, even when the title view was missing. It is saved in the
     * instance state and shown again in onCreate.
     */
    private String statusText;

    /**
     * Single Toast reused by showToast, which sets new text on it and shows it again.
     */
    private Toast toast = null;

    /**
     * Background cache reconciliation task; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Both toolbar colours are overwritten by applyToolbarColors, which onCreate calls before the
     * screen is shown.
     */
    private int toolbarColor = -536870913;

    private int toolbarTextColor = -536870913;

    /**
     * serviceBinding is set just before bindService and serviceBound once the connection arrives.
     * onStop unbinds when either flag is set and then clears both, which keeps onStart from
     * binding twice.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Together with shareAllowed, these flags decide which entries onCreateItemContextMenu adds
     * and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * True when the track resources must be expanded by the PlaylistManager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it is kept in
     * the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once both the playlist and the service are available. It is set
     * only on a fresh launch that did not come from a notification, and the first of
     * onServiceConnected or refreshList that can act clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set when the activity hands over a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean resumingFromRetain;

    private boolean shareIconVisible = true;

    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;

    private CacheLoader cacheLink;

    /**
     * Visibility the next blink tick gives the elapsed-time view: true shows it, false hides it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity, so posted Runnables run on the thread that created it and can
     * touch views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayPending and is reset to -1 after its first use.
     */
    private int autoPlayTrack = -1;

    private static boolean defaultEnabled = true;

    /**
     * These view references are looked up lazily with findViewById. onStop clears trackTitleView
     * and seekBar so the next use looks them up again.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView currentTimeView;

    private SeekBar seekBar;

    private TextView trackTitleView;

    /**
     * Makes the elapsed time flash while playback is paused. Starting from false, the first tick
     * hides the view and sets the flag to true, and the next tick shows it again. Stopping does
     * not reset the flag, so a restarted blink carries on the alternation from where it stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = ! timeBlinkOn;
            }
        }
    });

    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Polls the service for the playback position and shows it on the seek bar and the time text.
     * A position of -1 shows "0:00". The Runnable posts itself again after 1000 ms only while the
     * service reports isPlaying, so polling ends by itself once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repeat is posted on whichever view is present: the seek bar here,
                        // the elapsed-time view in the branch below.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Station whose name is used in the share text when no track label is available; onCreate sets
     * the default station id when this is still -1.
     */
    int stationId = -1;

    /**
     * Receives the AudioService binding that onStart or playTrack asks for, brings the controls up
     * to date, settles which playlist object both sides use, and then carries out any pending
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; the code assumes the binder is a
            // ServiceBinder and its referent an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // onStop stopped the blink, so it restarts here when the service is already paused on
            // this playlist.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity wins over the local copy,
                // and the adapter is pointed at it. When the service holds a different non-empty
                // playlist, neither side's playlist is changed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist; // The playlist in the audio service takes priority
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it is given the local
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto-play may start only when the service is stopped, or is paused on a
                // different playlist; a paused session on this same playlist is left alone. For
                // example, when the service is paused on this playlist, canAutoPlay is false, yet
                // both auto-play flags below are still cleared.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                // The explicit track from the intent takes precedence over the default of track 0.
                // In both branches the request is dropped after this one attempt, so auto-play
                // happens at most once.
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Once the cache service is connected it is told which cache files to use before anything else
     * asks it about items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotCached("Radio158714_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLink = null;
        }
    };

    /**
     * In-process broadcast hub, set in onCreate before onStart registers the three receivers with
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // events from another playlist leave this screen unchanged.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // The extra must hold one of the PlaybackState names; Enum.valueOf throws for any
                // other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: show its title, show the pause button, stop any
                    // blink and reset the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop cleared the cached seek bar, so it is looked up again before it
                        // is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it already shows the "no track"
                        // text. For example, "Song A" becomes empty, while the no_track text
                        // stays.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts position polling while the service is
                        // playing.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change so the current-track marking follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // Notify about current track change
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in the SEEK_POSITION extra and defaults to 0 when the extra
                // is missing.
                if (seekBar != null) {
                    // Update seekbar and progress time view
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Update only the progress time view
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrack = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text is blanked while the
                // service is stopped and the title is showing something other than no_track. For
                // example, metadata arriving after a stop leaves the title empty.
                if (newTrack == null || newTrack.length() == 0) {
                    newTrack = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTrack = "";
                    }
                }
                setTrackTitle(newTrack);
            } else if (!"com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. Its message, when present, replaces
                // the track title.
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
            if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the PlaylistManager results: a load, a missing playlist, a finished expansion and
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service takes the new
                // playlist when it has none, or when it holds the same playlist as the current
                // local one. This flag can be true only when audioService is non-null, which makes
                // the setPlaylist call below safe from null.
                boolean updatePlaylist = false;
                if (audioService != null) {
                    Playlist playbackList = audioService.getPlaylist();
                    updatePlaylist = (playbackList == null || playbackList.isSamePlaylist(playlist));
                }
                // New playlists start with repeat off and the current shuffle mode
                Playlist.RepeatMode savedMode = Playlist.RepeatMode.OFF;
                // Shuffle is read here while playlist still refers to the old list, so the current
                // shuffle mode carries over to the loaded one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get the loaded playlist from the playlist loader
                Playlist loadedPlaylist = Radio158714_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first so the new list takes the service's current
                    // track. Then the rows are rebuilt, which may also start a pending auto-play,
                    // and then the playlist is written back to its file.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // The same paused-state blink restart as in onServiceConnected, now that the
                    // service may be playing this new playlist.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist, probably the first time the app was run after install
                expandPlaylist();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, minus the save: the expand request
                // already asks the manager to save after expanding.
                boolean updatePlaylist = false;
                if (audioService != null) {
                    Playlist playbackList = audioService.getPlaylist();
                    updatePlaylist = (playbackList == null || playbackList.isSamePlaylist(playlist));
                }
                // New playlists start with repeat off and the current shuffle mode
                Playlist.RepeatMode savedMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get the expanded playlist from the playlist manager
                Playlist expandedPlaylist = Radio158714_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Clears the refresh spinner even when the manager produced no playlist.
                stopRefreshAnimation();
            } else if (!"com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus. Only an expansion error needs handling
                // here, because it leaves a spinner running.
                String statusName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Hide any progress indicator currently shown
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the player
     * state, off the main thread. It returns true when any record changed, so onPostExecute
     * redraws the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean changed = false;

            // Without a playlist or a connected cache service there is nothing to check, and the
            // result is false.
            if (playlist == null || cacheService == null) {
                return new Boolean(changed);
            }

            boolean useCache = CacheSettings.isCacheEnabled();
            boolean useQueue = CacheSettings.isAutoDownloadEnabled();

            // Check the cache state
            if (audioService != null) {
                // Here isPlaying means the service holds this playlist, not that audio is running;
                // without that, a placeholder empty item stands in as the current one.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem;
                if (isPlaying) {
                    currentItem = audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int itemCount = playlist.size();
                // isCancelled is tested before each track, so cancel(true) in onStop ends the loop
                // between tracks.
                for (int trackIndex = 0; trackIndex < itemCount && ! isCancelled(); ++trackIndex) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track == null) {
                        continue;
                    }
                    String uriString = track.uri;
                    boolean isCurrent = track.isSameAs(currentItem);
                    if (cacheService.isItemStored(uriString)) {
                        CacheItem cacheItem = cacheService.getItem(uriString);
                        // A record marked cached whose file is missing gets its flag cleared. With
                        // caching turned off hasCachedFile stays false, so every cached flag is
                        // cleared as well.
                        if (cacheItem.cached) {
                            boolean hasCachedFile = false;
                            if (useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File cacheFile = new File(cacheService.getCachedPath(cacheItem.fileName));
                                if (cacheFile.exists()) {
                                    hasCachedFile = true;
                                }
                            }
                            if (!hasCachedFile) {
                                // The cached file is gone so clear the flag
                                cacheService.setItemFlag(uriString, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean wasCopied = false;
                            if (useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File cacheFile = new File(cacheService.getCachedPath(cacheItem.fileName));
                                if (cacheFile.exists()) {
                                    wasCopied = true;
                                }
                            }
                            if (wasCopied) {
                                // The file is cached so show it
                                cacheService.setItemFlag(uriString, true);
                            } else {
                                // The file needs to be downloaded
                                cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued downloadable tracks that are not live
                        // streams are handed to the cache service again; downloadIfAbsent is the
                        // method it calls for them.
                        if (useQueue && cacheState == CacheItem.CacheState.QUEUED) {
                            if (track.isDownloadable() && (! track.type.isLiveStream())) {
                                // Queue the download
                                cacheService.downloadIfAbsent(track.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // Player probably wasn't started properly, so clear this state
                            if (! isPlaying || ! isCurrent) {
                                cacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The service's current track then gets its live state: STREAMING or PLAYING
                    // while audio runs, PAUSED when paused. A stopped player leaves the record as
                    // it is.
                    if (isPlaying && isCurrent) {
                        // Get the player state
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Check the state of all the cache items
                int itemCount = playlist.size();
                // With no service connected only the file-versus-flag checks run; no player states
                // are written.
                for (int trackIndex = 0; trackIndex < itemCount && ! isCancelled(); ++trackIndex) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track == null) {
                        continue;
                    }
                    String uriString = track.uri;
                    if (cacheService.isItemStored(uriString)) {
                        CacheItem cacheItem = cacheService.getItem(uriString);
                        if (cacheItem.cached) {
                            boolean hasCachedFile = false;
                            if (useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File cacheFile = new File(cacheService.getCachedPath(cacheItem.fileName));
                                if (cacheFile.exists()) {
                                    hasCachedFile = true;
                                }
                            }
                            if (!hasCachedFile) {
                                // The cached file is gone so clear the flag
                                cacheService.setItemFlag(uriString, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean wasCopied = false;
                            if (useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File cacheFile = new File(cacheService.getCachedPath(cacheItem.fileName));
                                if (cacheFile.exists()) {
                                    wasCopied = true;
                                }
                            }
                            if (wasCopied) {
                                // The file is cached so show it
                                cacheService.setItemFlag(uriString, true);
                            } else {
                                // The file needs to be downloaded
                                cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Runs on the main thread after the background work; a cancelled task or a run with no
            // changes leaves the list alone.
            if (! isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Passing white means "use the toolbar theme's colour"; any other swatch is used as the colour
     * directly. onCreate passes -1, which equals Color.WHITE, so it takes the theme path. When the
     * theme attribute is missing, toolbarColor keeps its earlier value.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == Color.WHITE) {
            int toolbarThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0) {
                swatch = toolbarColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, toolbarThemeStyle));
            }
        } else {
            toolbarColor = swatch;
        }
        // Adjust the toolbar color for the current color
        toolbarTextColor = toolbarColor;
        // toolbarTextColor is derived from the theme for the chosen colour, while the control
        // icons and texts below are tinted with toolbarColor itself.
        int toolbarThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0) {
            toolbarTextColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, toolbarThemeStyle), toolbarColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColorHint) {
        // White swatches leave the controls background unchanged; the colours are then reapplied
        // from the title text hint.
        if (swatch != Color.WHITE) {
            toolbarSwatch = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(titleTextColorHint);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the track-info dialog's contents and the refresh and playlist flags so onCreate
        // can rebuild them after recreation.
        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }
        outState.putString(LAST_HTML_KEY, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_ACTION_STATUS_KEY, startProgressWhenReady);
        outState.putBoolean(REFRESH_ACTION_STATUS_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_FLAG_KEY, playlistExpandable);
        outState.putString(PLAYER_TRACK_STATUS_KEY, statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position, the playback state and the current index before the activity
        // can be stopped or killed.
        savePlaybackState();

        resumingFromRetain = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The guard keeps repeated onStart calls from binding twice. The intent carries the START
        // action and player type 3, and BIND_AUTO_CREATE creates the service when it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered here and unregistered in onStop, so broadcasts are handled
        // only while the activity is started.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // audioService can still hold the reference from an earlier binding, so the controls may
        // refresh before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is busy saving or expanding it.
        if (playlistExpandable && !Radio158714_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding, unregistering and stopping the blink together mean no callbacks reach this
        // activity while it is stopped.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Clearing trackTitleView makes updatePlaybackUi set the title again after the next start,
        // because it writes the title only when no view is cached.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm, matching
        // requestAndSetSound. The pending track is set as a sound only when the first permission
        // was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestSound, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestSound, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestSound, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including refusals and codes handled
        // by the superclass.
        permissionRequestCode = -1;
        permissionRequestSound = -1;
    }

    // Sets the selected track as ringtone, notification or alarm sound
    // by handing it to SetRingtoneService.
    private void setAsSound(int selectedTrack, int type) {

        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony for ringtones. Each failing check shows a toast and
        // returns.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Load the selected track
        AudioItem trackItem = null;
        if (playlist.isValidIndex(selectedTrack)) {
            trackItem = playlist.getItem(selectedTrack);
        }
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (trackItem.type.isLiveStream()) {
            // Can't set a live stream as the ringtone
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // hasTelephony also returns true when no TelephonyManager is available, so only a device
        // reporting PHONE_TYPE_NONE is refused here.
        if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService does the work and receives the item, the playlist's asset folder and
        // the RingtoneManager type.
        Intent setRingtone = new Intent(this, SetRingtoneService.class);
        setRingtone.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", trackItem);
        setRingtone.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtone.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);

        startService(setRingtone);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily; a layout without it makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at index by handing the whole playlist to the service and asking it to start
     * that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index is set first, so the selection is kept even when no
            // service is connected.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            // The item is taken from the adapter; with no adapter the method returns without
            // asking for playback.
            selectedItem = (AudioItem) adapter.getItem(index);
        } else {
            return;
        }
        // Start playing the selected item
        if (selectedItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play request is a started-service intent carrying TRACK_INDEX, built with the
            // service's own play action and class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected refreshes the controls once it arrives.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Each menu item's id is the track position and its group id is the action;
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUPID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, so devices with PHONE_TYPE_NONE do not
            // offer it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_GROUPID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUPID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUPID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUPID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cases that set handled stop here; everything else, the two shuffle entries
        // included, is also passed to super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists.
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
            // The list position is saved before re-expanding, so refreshList can scroll back to it
            // afterwards.
            case R.id.refresh:
                savePlaybackState();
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
                // The share text is chosen in order: the service's now-playing text plus the
                // remote item's URI, then the playlist's current track label, then the station
                // name. For example, now-playing "Song X" and a remote item with URI U give the
                // listening_to text for "Song X", followed by a space and U.
                String subject = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && ! text.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, text);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    subject = formatTrackLabel(current);
                }
                // When no track text is found, the station name from stationId fills the
                // listening_to text.
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced onto the toolbar with its icon when shareIconVisible is set,
        // and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareIconVisible) {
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

        // The refresh item is kept only when the playlist can be refreshed. A spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes with the superclass's three-argument variant, which receives the inflater and
        // the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Use the group ID to identify the menu action and track index as the item id
        int trackNumber = item.getItemId();
        // Item ids carry the track index and group ids carry the action, as set in
        // onCreateItemContextMenu.
        if (trackNumber != -1) {
            int groupId = item.getGroupId();
            // The track info action stores the item and shows the progress dialog; onPrepareDialog
            // then starts fetching the info for pendingItem.
            if (groupId == TRACK_INFO_GROUPID) {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackNumber);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (groupId) {
                // The three sound actions share one flow. When the system lets the app write
                // settings, the storage permission step follows; otherwise the write-settings
                // screen is requested first and onActivityResult resumes from there.
                case RINGTONE_GROUPID:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestAndSetSound(1, trackNumber);
                        } else {
                            requestWriteSettings(1, trackNumber);
                        }
                    }
                    return true;
                case NOTIFICATION_GROUPID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestAndSetSound(2, trackNumber);
                        } else {
                            requestWriteSettings(2, trackNumber);
                        }
                    }
                    return true;
                case ALARM_GROUPID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestAndSetSound(3, trackNumber);
                        } else {
                            requestWriteSettings(3, trackNumber);
                        }
                    }
                    return true;
                // Shares the row's label. When formatTrackLabel returns an empty string, the
                // station name is used instead.
                case SHARE_GROUPID:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackNumber);
                            if (item1 != null) {
                                String subject = formatTrackLabel(item1);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Downloads the track and plays it once ready. The pending play intent carries the
                // track index, the playlist id, the manager's action prefix, the title, and a
                // pending load intent so the player can reload the playlist file first.
                case DOWNLOAD_GROUPID:
                    if (playlist != null) {
                        // Get the item from the playlist
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if (item1 != null && item1.isDownloadable() && ! item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from NotificationIds,
                            // so the two intents built here do not share a request code.
                            int PLAYBACK_REQUEST_CODE = NotificationIds.next();
                            // Create an intent to start the player
                            Playlist track1Playlist = playlist;
                            String trackTitle = item1.title;
                            Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackNumber);
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                            if (track1Playlist != null) {
                                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", track1Playlist.id);
                            }
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158714_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && ! trackTitle.isEmpty()) {
                                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", trackTitle);
                            }
                            // Create an intent to load the playlist file if needed
                            Intent loadIntent = Radio158714_PlaylistManager.createLoadIntent(this, "Radio158714_playlist.json");
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            // Get a pending intent from the play intent, using an ID as the request code.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, PLAYBACK_REQUEST_CODE, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A connected cache service downloads the file directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same autoplay intent.
                            if (cacheService != null) {
                                // Download the item using the service
                                // and start playing it as soon as it is available
                                cacheService.downloadFile(item1.uri, false, true, playPendingIntent);
                            } else {
                                // Start the download service and have it start the player once the item is downloaded
                                intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            // break leaves the switch and runs the analytics calls below; tracks
                            // that cannot be downloaded return earlier.
                            break;
                        }
                    }
                    return true;
                // Queues a download without playing it afterwards, through the bound service or a
                // started AudioCacheService.
                case QUEUE_DOWNLOAD_GROUPID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if (item1 != null && item1.isDownloadable() && ! item1.type.isLiveStream()) {
                            // Just download the item without starting it afterwards
                            if (cacheService != null) {
                                cacheService.downloadIfAbsent(item1.uri);
                                return true;
                            } else {
                                // Otherwise create a new download service
                                intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;
                case CANCEL_DOWNLOAD_GROUPID:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                            return true;
                        }
                    }
                    return true;
                case PLAY_GROUPID:
                case PLAY_TRACK_GROUPID:
                    playTrack(trackNumber);
                    break;
                case PAUSE_GROUPID:
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track; other rows are consumed without any action.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(trackNumber)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    return true;
                case STOP_GROUPID:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(trackNumber)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    return true;
                // Restarts the track from the beginning: when it is the service's current track
                // the player position is reset, and the cache record's progress is set to 0 either
                // way.
                case STREAM_GROUPID: {
                    boolean needUpdate = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(trackNumber)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(trackNumber), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            // Otherwise just update the cache item
                            cacheService.setItemProgress(playlist.getItemUri(trackNumber), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                case DELETE_DOWNLOAD_GROUPID:
                    if (playlist != null) {
                        // Get the item from the playlist
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if (item1 != null) {
                            // If the service is running use it to delete the download
                            // otherwise let the service start to delete the download
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                                return true;
                            } else {
                                intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item1.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only through a break, from the download case or the play cases.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or at index 0 when there is no playlist.
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playTrack = playlist != null? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", playTrack);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                // Just move the playlist position back and update current track
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Highlight the current selection
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Highlight the current selection
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Toggles shuffle between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else{
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // repeat mode counts as OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the track resource arrays and save it
     * to Radio158714_playlist.json. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        // Create an intent to start the playlist manager
        // and pass in the Resource IDs for playlist expansion
        Intent expandIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio158714_PlaylistManager.class);
        // The shell playlist carries the asset path, the current shuffle mode, repeat OFF and this
        // class name as its id. It is placed in the manager's static slot before the EXPAND intent
        // is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158714/radio_playlist_557379_504518_158714";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        Radio158714_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158714_track_files);
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158714_track_titles);
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158714_track_descriptions);
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158714_track_types);
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158714_playlist.json");
        expandIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until the EXPANDED or ERROR broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, scrolls back to the saved row and runs any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) { return; }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158714);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row index comes from the activity-private preferences that savePlaybackState writes,
        // and defaults to row 0.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Same auto-play rule as in onServiceConnected; whichever of the two first has both a
        // playlist and a service consumes the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE entries, separate from
     * the activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode by precedence: the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        // Stores the first fully visible row, with -1 (no such row) mapped to 0, together with the
        // playlist's playback state and current index.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, position);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True when the service is playing this same playlist; most of the UI reactions to service
     * state depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                    playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Context-menu group ids that identify the action; the menu item id carries the track index.
     */
    private static final int RINGTONE_GROUPID = 1;
    private static final int NOTIFICATION_GROUPID = 2;
    private static final int ALARM_GROUPID = 3;
    private static final int SHARE_GROUPID = 4;
    private static final int TRACK_INFO_GROUPID = 6;
    private static final int DOWNLOAD_GROUPID = 11;
    private static final int QUEUE_DOWNLOAD_GROUPID = 12;
    private static final int CANCEL_DOWNLOAD_GROUPID = 13;
    private static final int PLAY_GROUPID = 14;
    private static final int PLAY_TRACK_GROUPID = 15;
    private static final int PAUSE_GROUPID = 16;
    private static final int STOP_GROUPID = 17;
    private static final int STREAM_GROUPID = 18;
    private static final int DELETE_DOWNLOAD_GROUPID = 19;

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle key under which lastHtml is saved and restored.
     */
    private static final String LAST_HTML_KEY = "LastBad7Html";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String PROGRESS_ACTION_STATUS_KEY = "StartProgressWhenActionReady";

    private static final String REFRESH_ACTION_STATUS_KEY = "NeedRefreshAction";

    private static final String PLAYLIST_FLAG_KEY = "PlaylistIsExpandable";

    /**
     * The list index, current track and player state keys belong to the activity-private
     * preferences, not to the instance state bundle.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String CURRENT_TRACK_KEY =  "currentTrack";

    private static final String PLAYER_STATE_KEY =  "playerState";

    private static final String PLAYER_TRACK_STATUS_KEY = "StatusText";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String PENDING_ITEM_KEY = "GettingTrackInfo";

    /**
     * Item whose info is being fetched. It is parcelled into the instance state, so after
     * recreation the restored progress dialog can fetch it again.
     */
    AudioItem pendingItem;

    /**
     * Replaces the refresh icon with a progress view; when the menu is not built yet, the request
     * is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a user grant checked with
        // Settings.System.canWrite; older versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the pending sound and asks for confirmation before opening the system
     * write-settings screen for this package. Request code 50 is picked up in onActivityResult,
     * while declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionRequestSound = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestSound = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestSound = -1;
            }
        });
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE. Without it a rationale dialog or a direct
     * request follows, and onRequestPermissionsResult completes the job; with it the sound is set
     * at once.
     */
    private void requestAndSetSound(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionRequestSound = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode becomes the request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio158714.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestSound = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestSound = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: codes 1, 2 and 3 map to the ringtone, notification and
            // alarm types, and the pending state is cleared right away.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestSound = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are named; any other type throws
        // IllegalArgumentException, and the callers pass only these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends a
     * shareable URI. For example, title "Song" and artist "Band" give "Song (Band)". An empty
     * title falls back to the URI. A non-empty result is wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem currentItem) {
        String trackName = "";
        if (currentItem != null) {
            String text = currentItem.title;
            if (text != null && text.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String shoutcast = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // The item's year fills the third slot. For example, album "A" and year "1999"
                // with no artist give "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasShoutcast) {
                            text += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasShoutcast) {
                            text += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        text += shoutcast;
                    }
                    text += ")";
                }
                // Only remote items get their URI appended after a space.
                if (currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
                trackName = text;
            } else {
                text = currentItem.uri;
                if (text != null && text.length() > 0) {
                    trackName = currentItem.uri;
                }
            }
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the instance state still holds
        // the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {

        boolean showPause = false;

        // Pause shows only while playing this activity's playlist, and the play and pause buttons
        // always have opposite visibility.
        showPause = isPlaying && isPlaylistActive();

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

    /**
     * These fields hold the track-info dialog's contents. They are filled by showTrackInfo or the
     * track info callback, read by onPrepareDialog and kept in the instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and reused by each onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * True while the track-info dialog should be shown; its OK button and its cancel listener
     * reset it.
     */
    boolean showingTrackInfo;

    private boolean isDifferentHtml(String newHtml) {
        // A null URI counts as not different, and any other value is compared with lastHtml.
        return newHtml != null && ! newHtml.equals(lastHtml);
    }

    /**
     * The running info fetch; cancelling the progress dialog or onDestroy cancels it.
     */
    TrackInfoTask infoTask;

    /**
     * Declared volatile, so a value written on one thread is seen by readers on other threads.
     */
    volatile String lastHtml;

    /**
     * Shows stream info for a live item. The dialog work is posted to the handler so it runs on
     * the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the progress dialog, which should always be present
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String info = "";
                    // The empty TrackInfo2 instance is compared by reference. In that case, or
                    // with no info at all, only the item title is shown.
                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        int len = trackInfo2.getSongTitle().length();
                        String lineEnd = System.getProperty("line.separator");
                        // A non-empty song title is added under the station title after two line
                        // breaks. For example, "Station" and song "X" become "Station", a blank
                        // line, then "X".
                        trackInfoTitle = len > 0? (audioItem.title + lineEnd + lineEnd + trackInfo2.getSongTitle()) : audioItem.title;
                        // The stream statistics go into the shoutcast section: online status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        info = getString(trackInfo2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd;
                        info += getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + lineEnd;
                        info += getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + lineEnd;
                        info += getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + lineEnd;
                        info += getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Then pop up the information dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Matches the current track of the service's playlist in the new playlist
    // and hands the new playlist to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // The service list is compared with the playlist field, which the callers have
                // just set to newPlaylist.
                if (!serviceList.isEqualTo(playlist)) {
                    // When the service holds a different playlist, it keeps it and the method
                    // returns without calling setPlaylist.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when its item matches the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. For example, an item at index 3 of the old list found
                    // at index 5 of the new one makes 5 current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlaybackUi() {
        // Refreshes the controls only while the service plays this playlist.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when no title view is cached yet; onStop and playTrack
                // clear the cache to force it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Position polling starts one second later while the service is playing.
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends a LOAD request for the playlist file; the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate and onRestart pass 86400000 ms (24 × 60 × 60 × 1000,
     * one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.action.LOAD",
                null, this, Radio158714_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158714_playlist.json");
        loadIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158714.PlaylistManager.action.SAVE",
                null, this, Radio158714_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158714_playlist.json");
        // The playlist to save travels through the manager's static slot, so it must be set before
        // the intent is sent.
        Radio158714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showToast(String message) {
        // Null or empty messages are skipped.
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
     * The mode is set on both the local playlist and the service's playlist object, then persisted
     * by name under PLAYLIST_MODE; mode must not be null for name() to work.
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
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Repeat is set through the service's setter and on the local playlist, then persisted
            // under REPEAT_MODE.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158714_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls layout is inflated into the stub; -1 is View.NO_ID, so the inflated
            // view keeps the id from its own layout.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row list is laid out vertically by a LinearLayoutManager that is also kept in
        // layoutManager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track-info dialog state, the title text and the refresh flags. A saved
        // pendingItem also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString(LAST_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(PLAYER_TRACK_STATUS_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_ACTION_STATUS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_STATUS_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_FLAG_KEY);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The explicit auto-play track is honoured only on a fresh start, not after
            // recreation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A fresh start not opened from a notification plays track 0 once the playlist and service
        // are ready.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, expandable playlists are loaded from their saved file, while
        // others are built here from the resource arrays and shown right away.
        if (!Radio158714_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158714_track_types, R.array.Radio158714_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158714/radio_playlist_557379_504518_158714";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio158714_track_files,
                        R.array.Radio158714_track_titles, R.array.Radio158714_track_descriptions,
                        R.array.Radio158714_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio158714_track_types,
                        R.array.Radio158714_track_files);
            }
            if (Radio158714_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation of the default display, recorded once at creation.
            displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it
                // on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress shown while info is fetched; cancelling it cancels
                // infoTask and drops the pending item and the dialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    // Shows the section when it has a value, hides heading, divider and text otherwise
    private void updateInfoSection(View heading, View line, TextView text, String value) {
        // Used for the artist, album, year and stream statistics sections of the info dialog.
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                updateInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                updateInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                updateInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                updateInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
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
                        // The saved offset is applied after layout, so a restored dialog reopens
                        // at the same scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the text is laid out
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get stream metadata only when the URI differs from lastHtml. For
                // example, after an error -1 on URI U, lastHtml is U, so the next request for U
                // skips fetching and shows the title and description only.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 keep the url in lastHtml. Other errors
                                // leave it unchanged.
                                if (code == -1 || code == -3) {
                                    lastHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        infoTask = null;
                        pendingItem = null;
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
                // Asset items are read through a file descriptor, with the playlist folder
                // prefixed. For example, folder "music" and file "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its metadata read from its URI by UrlMetadataTask.
                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed in a posted Runnable, after the
            // current showDialog call returns.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen; the pending sound is
        // retried only when the permission is now granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestSound != -1) {
                    requestAndSetSound(permissionRequestCode, permissionRequestSound);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestSound = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops any info fetch and drops references before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist: an EXPANDED status triggers a fresh expansion,
        // and a SAVED status reloads a saved file up to a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio158714_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause clears the mark.
        resumingFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // Layout for this screen; the ids used in onCreate, such as recycler and music_controls,
        // come from it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158714_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

}
