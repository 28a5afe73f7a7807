/*
 * An Android activity that shows a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService. Its controls mirror the service's state, but only while the service holds
 * this activity's playlist. The playlist is built straight from resource arrays, or, when it is
 * expandable, it is loaded, expanded and saved by Radio158724_PlaylistManager, which answers with
 * local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop undoes both and saves an expandable playlist. Context menu entries share a
 * track, show its track info dialog, or set it as ringtone, notification or alarm sound after a
 * write-settings step and then a storage-permission step.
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
 * Acts as the click listener for its own play, pause and stop buttons, and as the item-click and
 * context-menu listener that PlaylistAdapter calls for playlist rows, so row taps and long presses
 * land back in this activity.
 */
public class Radio158724 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
    {
    private static boolean defaultEnabled = true;
    /**
     * Held statically, so every instance shares one helper; isParentReachable is the only place in
     * this class that uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SyncCacheTask syncTask;
    private AudioService audioService;
    /**
     * Stays -1 until onCreate replaces it with the StationNames default. The share actions use it
     * to name the station when no track text can be built.
     */
    int stationId = -1;
    /**
     * Holds the pending request code (1 ringtone, 2 notification, 3 alarm) and, below it, the
     * adapter position while a permission dialog or the write-settings screen is open. Every path
     * that ends, refuses or cancels the flow puts both back to -1.
     */
    private int pendingAction = -1;
    private int pendingIndex = -1;
    /**
     * applyThemeColor overwrites baseColor, which then tints the play, pause and stop buttons and
     * the title and time texts. accentColor is derived from it there.
     */
    private int baseColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop, which unbinds and clears
     * it.
     */
    private boolean audioBound = false;
    /**
     * On connect it takes the service from the binder, refreshes the controls, resumes the pause
     * blink, reconciles the shown playlist with the service's playlist, and finally consumes any
     * one-shot auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service rather than the service itself, which
            // is why every later step still checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // refreshPlayback does nothing unless the service already plays this playlist, so at
            // this point it only restores the display of playback that is already running.
            refreshPlayback();
            // While this playlist is paused in the service, the time text blinks. onStop stopped
            // the timer, so a reconnect restarts it here.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // An absent or empty service playlist is replaced by this one without autostart. A
            // service playlist with the same identity is adopted as currentPlaylist, so the list
            // shows the service's own index and state. A different non-empty service playlist is
            // left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    // Player type 3 is the value this activity sets or sends every time it hands a
                    // playlist or a play request to the service.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (currentPlaylist.isSamePlaylist(p)) {
                    currentPlaylist = p;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // This is computed after the reconciliation above, so a service that had no
                // playlist and has just been given currentPlaylist counts as the same playlist.
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play may start only when the service is stopped, or is paused on another
                // playlist. Example: the service is paused on this playlist, so samePlaylist is
                // true and isPaused is true, mayPlay is false, and the user's pause is kept.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit track from the launch intent wins over the generic request to start
                // track 0. Both flags are cleared whether or not playback started, so each runs at
                // most once; updatePlaylistView consumes the same flags when the playlist arrives
                // after the connection.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy clears it.
            audioBound = false;
        }
    };
    /**
     * Set as soon as bindService is called, before any connection exists. It stops onStart from
     * binding twice and lets onStop unbind a connection that is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With the values set here, only share and track info appear
     * for a valid row.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by the manager
     * service. It selects the load, expand and save path, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Requests a one-time start of track 0. onCreate sets it only on a fresh launch that did not
     * come from a notification.
     */
    private boolean autoPlayPending;
    private CacheLoader cacheLoader;
    private boolean configChanging;
    /**
     * The menu's refresh action. It is null before the menu exists and when the menu drops refresh
     * because needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh spinner was wanted while refreshItem was still null, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and it is saved so the dialog's contents survive recreation.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist the list shows. It is replaced when the service's matching playlist is adopted
     * or the manager delivers a loaded or expanded one, and SyncCacheTask reads it through radio.
     */
    private Playlist currentPlaylist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose track info is being fetched. onSaveInstanceState stores it as
     * GettingTrackInfo, so a recreated progress dialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. The progress dialog's cancel handler and onDestroy cancel it,
     * and each finished fetch clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream URL whose metadata fetch returned nothing. isNewUrl checks it so repeat
     * requests skip the network; it is written from the fetch callback and saved as LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Each tick toggles the time text between visible and invisible, which gives the paused blink.
     * Callers stop the timer and force the text visible when playback resumes, stops or the
     * activity stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // blinkState holds the visibility for the next tick, so successive ticks
                // alternate: visible, invisible, visible.
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * isPlaying, so it ends on its own after a pause or a stop; a position of -1 shows as 0:00.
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

                    // Rescheduling depends on the state at this moment. Once playback is paused,
                    // no further update is queued until refreshPlayback posts the runnable again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Once this connection is up, cacheService lets menu actions and SyncCacheTask act on the
     * cache directly. Without it, the menu actions send intents to AudioCacheService instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the service at its working file before asking it to load this activity's
            // cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotCached("Radio158724_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * A single Toast is reused, so quick successive mode changes replace the shown text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;
    /**
     * The last text passed to setTrackTitle. It is saved as StatusText, and the receivers compare
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * A track index taken from the launch intent's AutoPlayTrack extra, only on a fresh creation;
     * -1 means none.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Builds the share text for one item. Examples: title "Song" with artist "A", album "B" and
     * year "1999" gives "Song (A, B, 1999)". Album and year only gives "Song (B, 1999)". No extra
     * fields gives "Song". When showsUrl() is true, the URL follows after a space. With no title,
     * the URL alone is used. Non-empty text is passed through the listening_to format string;
     * a null item, or one with no title and no URL, gives an empty string.
     */
    private String formatNowPlaying(final AudioItem item) {
        String nowPlaying;
        nowPlaying = "";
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
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // Only items whose isRemote() is true get their URI appended. A space separates it
                // from text that comes before it.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty result stays empty rather than being formatted, so callers can tell it apart
        // and fall back to the station name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Checks the storage permission for a ringtone, notification or alarm request and runs
     * setSound once it is granted. When the permission is missing, the request code doubles as the
     * permission request code, so onRequestPermissionsResult can finish the action.
     */
    private void withStoragePermission(int requestCode, int index) {
        // Stored first, because the dialog handlers and onRequestPermissionsResult run later and
        // only see these fields.
        pendingAction = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the platform asks for a rationale. The dialog then explains
            // the need first, and only its OK button triggers the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingAction is still the requestCode stored above, so
                                        // the result comes back to onRequestPermissionsResult with
                                        // the same code.
                                        ActivityCompat.requestPermissions(Radio158724.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingAction = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt appears at once, and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held. Codes 1, 2 and 3 match the context menu groups and
            // map to the RingtoneManager ringtone, notification and alarm types; any other code
            // does nothing.
            switch (requestCode) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action ran right away, so nothing stays pending.
            pendingAction = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist and passes a maximum age in
     * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes the receiver re-expand the playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.action.LOAD",
                null, this, Radio158724_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158724_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * These fields hold the track info dialog's content. They are filled before showDialog(2),
     * read in onPrepareDialog, and saved and restored so the dialog shows the same text after
     * recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
     * and applied after the description is laid out.
     */
    int infoScrollY;
    private View infoView;

    /**
     * Finishes a live-stream fetch. It clears the task state, then on the main thread swaps the
     * progress dialog for the info dialog, filled from the listener statistics when there are any.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared at once, so a progress-dialog cancel that arrives after the result finds no task
        // and does nothing.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // The != test compares references with what TrackInfo2.empty() returns. The
                    // object passed for a known bad URL therefore takes the branch that shows only
                    // the title and description.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line.
                        // Example: "Station" and "Song" give "Station", an empty line, then
                        // "Song".
                        infoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
                        // Builds one line each for online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, joined with the platform
                        // line separator.
                        shoutcastInfo = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineBreak + getString(
                                        R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        shoutcastInfo = "";
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so values left over from an earlier
                    // stored-track dialog do not appear for a stream.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    // A new dialog starts at the top, even if an earlier one was scrolled.
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog with back or an outside tap reaches the separate cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Swaps play and pause so that exactly one of them is visible. Pause shows only when the
     * caller reports playing and the service holds this playlist; the buttons are looked up on
     * first use.
     */
    private void updateControls(boolean objectPlay) {
        // Example: the service plays another playlist, so isPlaying is false even when objectPlay
        // is true, and play stays visible.
        boolean isPlaying = objectPlay && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * service's cached path for that name.
     */
    private boolean hasCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();
    }

    /**
     * From API 23, changing system sounds needs the write-settings grant, which comes from a
     * system screen rather than a runtime dialog. OK opens that screen for this package with
     * request code 50, and onActivityResult picks the flow up again.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingAction = requestCode;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingAction = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * False for a null URL and for the URL whose fetch failed last, so both show empty stream info
     * without a network call.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Hands a freshly loaded playlist to the service. When the service's old list is the same
     * playlist, it carries over the current track and the playback state so playing continues; a
     * different old list makes it return without touching the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldList = audioService.getPlaylist();
            // With no old playlist, none of the carry-over runs and the new list is simply
            // installed below.
            if (oldList != null) {
                Playlist.prepare();
                // Callers have already made currentPlaylist the new list, so this asks whether the
                // service's list equals the new one. If it does, the index search is skipped and
                // only the state is copied.
                if (!oldList.isEqualTo(currentPlaylist)) {
                    if (!oldList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The old index is trusted only while the item at it matches the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI.
                    int currentIndex = oldList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(oldList.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Example: the service plays X at old index 2, and the reloaded list
                            // has X at index 5, so indexOf returns 5 and the new list continues
                            // from 5.
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                // This lookup by URI catches an item whose other fields changed on
                                // reload but whose address stayed the same.
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it is.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the list rows show the playing or paused track correctly
                // right after the swap.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached both after the carry-over and when the service had no playlist at all.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional message unchecked.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Made once with empty text and then reused; setText followed by show replaces what an
            // earlier toast said.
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
     * A color of -1 means "use the toolbar theme's color". If that theme attribute cannot be
     * resolved, baseColor keeps its previous value. The result tints the playback controls and
     * texts.
     */
    private void applyThemeColor(int color) {
        // onCreate passes -1, and onToolbarSwatchReady passes its recommended color, which may
        // also be -1.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, toolbarTheme));
                baseColor = color;
            }
        } else {
            baseColor = color;
        }

        // accentColor falls back to baseColor and is adjusted against the toolbar style only when
        // that style resolves.
        accentColor = baseColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, toolbarTheme), baseColor);
        }
        // Views are looked up fresh each time, so tinting works both before and after the cached
        // button fields are set.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks every precondition in turn: mounted external storage, a playlist, a valid row, not a
     * live stream, and a phone radio for ringtones. Only then does it start SetRingtoneService
     * with the item, the playlist folder and the sound type; each failure shows a long toast.
     */
    private void setSound(int adapterPosition, int audioType) {
        AudioItem item;

        // Storage is checked first, so this message wins even when the playlist or the item is
        // also missing.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(audioType)),
                    Toast.LENGTH_LONG).show();
        } else if (currentPlaylist != null) {
            item = null;
            if (currentPlaylist.isValidIndex(adapterPosition)) {
                item = currentPlaylist.getItem(adapterPosition);
            }
            if (item != null) {
                // Live streams have no fixed file to install as a sound, so they are refused with
                // a message naming the sound type.
                if (item.type.isLiveStream()) {
                    int stringId = R.string.unable_to_set_live_stream;
                    String name = soundTypeName(audioType);
                    Toast.makeText(this, getString(stringId, name), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && (audioType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The folder goes with the item, so the service can resolve an item URI that
                    // is relative to the playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE",
                            audioType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily, so it works before and after onStop drops other cached views;
     * it does nothing when the layout has no such view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Makes the given row current, hands this playlist to the service, and asks it to play that
     * index. If the service is not bound yet, it binds with the same intent so the controls update
     * once the connection arrives.
     */
    private void playTrack(int playlistIndex) {
        if (currentPlaylist != null) {
            // The index is set on the playlist before the adapter read, so both the list and the
            // service see the new current track.
            currentPlaylist.setCurrentIndex(playlistIndex);
        }
        AudioItem item;
        // recyclerView must exist, as onCreate guarantees. With no adapter yet, item is null and
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
        if (item != null && audioService != null) {
            // Replaces whatever the service was playing with this playlist, so a track picked here
            // always plays from this list.
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The track index travels in the intent because the service starts playback from the
            // intent rather than from the playlist's index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Clearing the cached view makes refreshPlayback fetch the new now-playing text,
            // because it updates the title only when this field is null.
            trackTitleView = null;
            // A bind may already be pending from onStart. bindRequested is set again so onStop
            // unbinds this connection either way.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved and restored with
     * the instance state.
     */
    private void setTrackTitle(String statusMessage) {
        statusText = statusMessage;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusMessage);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158724_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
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
                // Only the ringtone, notification and alarm types reach this method; any other
                // value is a programming error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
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

    /**
     * Delegates to the shared helper with the "material" key.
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
     * Handles the playback bar buttons. Play, pause and stop need a bound service; previous and
     * next drive the service only while it plays this playlist, and otherwise just move the list
     * selection; shuffle and repeat change modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands over this playlist and asks for its current index, or 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    // With a playlist, its current index is sent as it is. That index is the one
                    // set by earlier row taps or previous and next presses.
                    int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // These calls produce the analytics event name and screen title. Their results
                    // are not used here.
                    eventName();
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
            } else {
                // Previous and next act on the service only while it plays this playlist.
                // Otherwise they move the highlighted row without starting playback, and they warn
                // when there is no playlist.
                if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.previous();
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
                    } else if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                    // playlist or a null repeat mode counts as OFF, so the first press then turns
                    // on single-track repeat.
                    switch (currentPlaylist != null && currentPlaylist.repeatMode != null
                            ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the playlist position, so onContextItemSelected gets both from one MenuItem. Invalid
     * positions get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(itemId)) {
            AudioItem audioItem = currentPlaylist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is track info, offered whenever the row holds an item.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which matches the check that setSound
            // repeats.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id that the context menus assign, with the item id as the playlist
     * position. Item id -1 and unknown groups go to the superclass; every handled group returns
     * true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A position of -1 cannot name a row, so the menu item is passed on unhandled.
        if (id != -1) {
            int groupId = item.getGroupId();
            // Groups 1 to 4 and 6 match the entries built by onCreateItemContextMenu. The default
            // branch handles groups 11 to 19.
            switch (groupId) {
                // Sound requests run in order: the write-settings grant first, then the storage
                // permission, then setSound. Either permission step can pause the chain and resume
                // it from a callback.
                case 1:
                    if (ringtoneEnabled) {
                        // Without the write-settings grant, the system screen comes first and
                        // onActivityResult then calls withStoragePermission.
                        if (canWriteSettings()) {
                            withStoragePermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            withStoragePermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            withStoragePermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                        return true;
                    }
                    break;
                // Share sends plain text through the system chooser flow. When the row has no
                // formattable text, it falls back to "listening to" plus the station name.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(id);
                            String message;
                            if (audioItem != null) {
                                message = formatNowPlaying(audioItem);
                                // formatNowPlaying returns an empty string for an item with
                                // neither title nor URI, which triggers this fallback.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    break;
                // Remembers the item and opens the progress dialog. onPrepareDialog for id 3 then
                // starts the fetch that fits the item's type.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // These groups are not added by onCreateItemContextMenu in this class. Each one
                // still checks its playlist, item and service before acting.
                default:
                    switch (groupId) {
                        // Group 11 downloads a stored track and asks for it to play once the
                        // download finishes. The play request is packed into a PendingIntent that
                        // the cache service fires when it is done.
                        case 11:
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(id);
                                if (audioItem != null
                                        && audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // NotificationIds.next(), so one pending download does not
                                    // replace another with an equal intent.
                                    int notificationId = NotificationIds.next();
                                    Playlist playlist = currentPlaylist;
                                    String trackTitle = audioItem.title;
                                    // The play intent names the track index, player type, playlist
                                    // id, manager prefix and title, so the service can find the
                                    // right playlist even after this activity is gone.
                                    Intent serviceIntent = new Intent(
                                            "com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                                            id);
                                    serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE",
                                            3);
                                    if (playlist != null) {
                                        serviceIntent.putExtra(
                                                "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }
                                    serviceIntent.putExtra(
                                            "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio158724_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE",
                                                trackTitle);
                                    }
                                    // A second PendingIntent lets the service reload the saved
                                    // playlist file before playing, in case no playlist is in
                                    // memory.
                                    Intent getPlaylistIntent = Radio158724_PlaylistManager.createLoadIntent(this,
                                            "Radio158724_playlist.json");
                                    serviceIntent.putExtra(
                                            "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, NotificationIds.next(),
                                                    getPlaylistIntent, 0));
                                    // A null PendingIntent means the play request cannot be
                                    // delivered later, so the download is not started.
                                    PendingIntent pendingIntent = PendingIntent.getService(
                                            this, notificationId, serviceIntent, 0);
                                    // The toast tells the user that playback could not be
                                    // arranged; the menu event still counts as handled.
                                    if (pendingIntent == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    // With a bound cache service, the download is requested
                                    // directly. Otherwise an intent to AudioCacheService carries
                                    // the same URI, the autoplay flag and the PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra(
                                                "com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra(
                                                "com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    // Breaking out, rather than returning, reaches the analytics
                                    // calls after the inner switch.
                                    break;
                                }
                            }
                            // Items that cannot be downloaded, and live streams, are consumed
                            // without any action.
                            return true;
                        // Group 12 only downloads: directly when the service already has the file,
                        // otherwise through a DOWNLOAD intent with autoplay off.
                        case 12:
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(id);
                                if (audioItem != null
                                        && audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadIfAbsent(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                    return true;
                                }
                            }
                            return true;
                        // Group 13 cancels a download, but only through a bound cache service;
                        // without one the event is consumed silently.
                        case 13:
                            if (currentPlaylist != null) {
                                if (cacheService != null) {
                                    AudioItem audioItem = currentPlaylist.getItem(id);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                            }
                            return true;
                        // Groups 14 and 15 both play the row, like a tap, and then fall through to
                        // the analytics calls.
                        case 14:
                        case 15:
                            playTrack(id);
                            break;
                        // Pause, like the stop group below, applies only when the service plays
                        // this playlist and the row is its current track. Otherwise the event is
                        // consumed with no effect.
                        case 16:
                            if (audioService != null && currentPlaylist != null) {
                                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                                // isCurrentIndex guards against pausing a different track than the
                                // one the user pressed.
                                if (samePlaylist && currentPlaylist.isCurrentIndex(id)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    Intent intent = new Intent(
                                            audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        case 17:
                            if (audioService != null && currentPlaylist != null) {
                                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                                if (samePlaylist && currentPlaylist.isCurrentIndex(id)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    Intent intent = new Intent(
                                            audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        // Group 18 resets a track to its start. For the current track it also
                        // resets the service position; in both cases it zeroes the progress stored
                        // by the cache service and redraws the list.
                        case 18:
                            if (audioService != null && currentPlaylist != null) {
                                boolean reset = false;
                                // Only the track the service is actually on may have its live
                                // position reset.
                                if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                        && currentPlaylist.isCurrentIndex(id)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    audioService.resetPosition();

                                    if (cacheService != null) {
                                        cacheService.setItemProgress(currentPlaylist.getItemUri(id), 0);
                                    }
                                    reset = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(currentPlaylist.getItemUri(id), 0);
                                    reset = true;
                                }

                                if (reset) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        // Group 19 deletes a cached copy, directly through a bound cache service
                        // or through a DELETE intent otherwise.
                        case 19:
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(id);
                                if (audioItem != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCachedFile(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(intent);
                                    }
                                    return true;
                                }
                            }
                            return true;
                        // Groups this activity does not know go to the superclass.
                        default:
                            return super.onContextItemSelected(item);
                    }
                    // Reached only by the break statements of groups 11, 14 and 15.
                    eventName();

                    getActivityTitleForAnalytics();
                    return true;
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets up views first, then restores saved state, reads the launch intent, and chooses the
     * playlist source. The playlist comes from the manager service when it is expandable, or is
     * built from resources and shown at once. Ads, rotation and theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158724_activity_title);
        // The shared layout keeps a stub where this activity inflates its radio controls; if
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own root id.
            stub.setInflatedId(-1);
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

        // recyclerView is set here unconditionally. playTrack and the receivers read it later
        // without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId starts at -1, so this always picks the default station on first creation.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean waitingForTrackInfo;
        // A recreated activity restores the dialog content, the bad URL, any fetch in progress,
        // the title text and the refresh flags, so the screen looks as it did before.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones written in onSaveInstanceState, such as LastBad7Html
            // and GettingTrackInfo.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            waitingForTrackInfo = pendingTrackItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            waitingForTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh creation, so a rotation does not restart a track that was
            // requested at launch.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification returns to playback that already exists, so it must not
        // start track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, this decides the source. An expandable playlist is loaded from
        // its saved file; otherwise the list is built from resource arrays and shown at once.
        if (!Radio158724_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio158724_track_types,
                    R.array.Radio158724_track_files);

            // The refresh action is offered only for expandable playlists, because only they can
            // be re-expanded.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day (86400000 ms), or 0 when a track info dialog is
                // showing or its fetch is pending.
                loadPlaylist(!showingTrackInfo && !waitingForTrackInfo ? 86400000L : 0L);
            } else {
                // The list is built directly from the files, titles, descriptions and types arrays
                // under the playlist path, with repeat off and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158724/radio_playlist_557379_504518_158724";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio158724_track_files, R.array.Radio158724_track_titles,
                        R.array.Radio158724_track_descriptions, R.array.Radio158724_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id; refreshPlaylist sets the same id.
                resourceExpander.id = getClass().getName();
                currentPlaylist = resourceExpander.build();

                updatePlaylistView();
            }
        } else {
            // The manager is busy, and its result will arrive by broadcast. A fresh instance
            // recomputes the flags that saved state would otherwise supply, and a running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio158724_track_types,
                        R.array.Radio158724_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefresh only records the request if the menu is not built yet;
            // onCreateOptionsMenu shows it later.
            if (Radio158724_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Hardware volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 applies the toolbar theme color until onToolbarSwatchReady supplies a
        // recommended one.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog, wrapped around infoView and filled
     * in onPrepareDialog, and 3 is the indeterminate progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // infoView is kept in a field, so onPrepareDialog and onSaveInstanceState can reach
            // the dialog's views.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            // Cancelling the progress dialog aborts a running fetch.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cleanup runs only while a task exists. After removeDialog, the next
                // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share as an action when it is enabled, and keeps the refresh
     * item only when a refresh is meaningful. A deferred spinner request is honoured here once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With showShare off, the share item is removed entirely rather than hidden.
        if (showShare) {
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
        // refreshItem is captured here for startRefresh and stopRefresh; it is cleared when the
        // item is removed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This superclass overload receives the inflater and the already-filled menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a metadata fetch that is still running, so its callback does not post dialogs to a
     * destroyed activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that change nothing, and shuffle changes, report false, so
     * the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved first, so the re-expanded list reopens at the same row.
            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Share text comes from the service's now-playing text, ignoring the no_track
            // placeholder, plus the URI of a remote item. Without a service track it comes from
            // the playlist's current item, and the last fallback is the station name.
            case R.id.share: {
                String nowPlaying = "";

                // The service is preferred because its text can follow live-stream metadata, which
                // the playlist item does not hold.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // A remote URI is appended even when no title text exists; the result is then
                    // just the URI.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(currentPlaylist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            // The mode changes, but handled stays false, so the superclass also receives these
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback index each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * For dialog 3, starts the fetch that fits the item: stream metadata for live streams,
     * embedded tags for assets and other URIs. For dialog 2, shows or hides each section according
     * to the info fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // When no item is pending, as after a fetch has finished, id 3 jumps straight to the info
        // dialog.
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose last fetch failed is not fetched again; its info shows at
                        // once, without listener statistics.
                        if (isNewUrl(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(
                                    new MetadataFetchTask.ResultListener() {
                                        @Override
                                        public void onResult(TrackInfo2 metadata) {
                                            TrackInfo2 info = null;
                                            // Both a null result and an empty result end at
                                            // showTrackInfo. A null result also marks the URL as
                                            // bad, so later requests skip it.
                                            if (metadata != null) {
                                                info = metadata;
                                                if (info == null) {
                                                    lastBadUrl = item.uri;
                                                }
                                            } else {
                                                lastBadUrl = item.uri;
                                            }
                                            showTrackInfo(item, info);
                                        }
                                    });
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {item.uri});
                        } else {
                            // Passing TrackInfo2.empty() makes showTrackInfo take its
                            // no-statistics branch.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Stored items read embedded tags, which hold no description: the playlist
                        // description is shown. No tags at all keep only the title and the playlist
                        // description.
                        pendingTrackItem = item;
                        // The same listener serves the asset and URL tasks. It writes the tag
                        // fields, clears the task state, and on the main thread replaces the
                        // progress dialog with the info dialog.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                TrackInfo audioItem;
                                if (tags != null) {
                                    audioItem = tags;
                                } else {
                                    audioItem = null;
                                }
                                infoTitle = item.title;
                                if (audioItem != null) {
                                    infoArtist = audioItem.artist;
                                    infoAlbum = audioItem.album;
                                    infoYear = audioItem.year;
                                    infoDescription = item.description;
                                } else {
                                    infoDescription = item.description;
                                }
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            Radio158724.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are read through a file descriptor; all other stored items are
                        // read from their URI by UrlMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // A playlist folder prefixes the asset name. Example: folder
                                // "music" and uri "a.mp3" give "music/a.mp3"; an empty or null
                                // folder leaves "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws IOException when it cannot open the asset, and
                                // that lands in the catch below.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                            } catch (IOException ex) {
                                // On failure the dialog still opens with the title and the
                                // playlist description, and the tag fields are blanked.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            infoTitle = item.title;
                                            infoArtist = "";
                                            infoAlbum = "";
                                            infoYear = "";
                                            infoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                                // The return skips the rest of preparation, because the failure
                                // path has already arranged the dialog.
                                return;
                            }

                        } else {
                            // trackInfoTask is set before execute, so a cancel from the progress
                            // dialog can reach the running task.
                            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[] {item.uri});
                        }
                    }

                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(2);
                        }
                    });
                }
            }
        } else if (showingTrackInfo && infoView != null) {
            TextView textView = (TextView) infoView.findViewById(R.id.title_text);
            if (textView != null) {
                // The title falls back to the track_has_no_title string.
                textView.setText((infoTitle != null && infoTitle.length() > 0) ?
                        infoTitle : getString(R.string.track_has_no_title));
            }
            View heading = infoView.findViewById(R.id.artist_heading);
            View line = infoView.findViewById(R.id.artist_line);
            textView = (TextView) infoView.findViewById(R.id.artist_text);
            // The artist, album, year, listener and description sections follow the same
            // show-or-hide pattern.
            if (infoArtist != null && infoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoArtist);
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
            heading = infoView.findViewById(R.id.album_heading);
            line = infoView.findViewById(R.id.album_line);
            textView = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoAlbum);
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
            heading = infoView.findViewById(R.id.year_heading);
            line = infoView.findViewById(R.id.year_line);
            textView = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoYear);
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
            heading = infoView.findViewById(R.id.shoutcast_heading);
            line = infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoShoutcast);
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
            heading = infoView.findViewById(R.id.description_heading);
            line = infoView.findViewById(R.id.description_line);
            textView = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied only in the branch where a description is
                    // shown.
                    ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView scrollView2 = scrollView;
                        // Posting delays the scroll until the new text has been laid out, so the
                        // offset is applied to the final height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView2.scrollTo(0, infoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            // Reached only when the description is empty; its section is hidden.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes a sound request after the system permission prompt. Codes 1 to 3 come from
     * withStoragePermission and run setSound on the stored row if the permission was granted;
     * other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, so a refusal leaves no stale request behind.
        pendingAction = -1;
        pendingIndex = -1;
    }

    /**
     * From API 23, Settings.System.canWrite reports the write-settings grant. Earlier versions
     * need no grant, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request code 50 returns from the write-settings screen opened by requestWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the grant now holds and a request is pending, the chain continues with the storage
        // permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingIndex != -1) {
                    withStoragePermission(pendingAction, pendingIndex);
                }
            } else {
                pendingAction = -1;
                pendingIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the activity returns from the background, it re-syncs an expandable playlist with the
     * manager's state and refreshes ads.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expanded playlist it expands again; for a saved one it reloads with the one-day
        // maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio158724_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Applies colors taken from the toolbar image. A swatch of -1 leaves the controls' background
     * alone.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int recommended) {
        // The swatch becomes the background of the inflated music controls.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(toolbarColor);
            }
        }
        // recommended may be -1, which makes applyThemeColor use the toolbar theme color.
        applyThemeColor(recommended);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the fields that onCreate reads back under the same keys, including the dialog text,
     * the pending fetch, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Writing a null value is allowed, and onCreate then reads back null.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog. Otherwise the last stored
        // infoScrollY is written.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService with a START intent unless a bind exists or is
     * pending, registers each receiver once, and refreshes the controls; onStop reverses each
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start, so a preference change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked, so a bind already requested by playTrack is not repeated.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not loaded, saved, expanded and error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the display only if the service is already connected; otherwise
        // onServiceConnected does it.
        refreshPlayback();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the sync task, unbinds, unregisters the receivers, stops the blink and spinner, and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is busy, so a save does not overlap a running save
        // or expansion.
        if (playlistExpandable && !Radio158724_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // bindRequested also covers a bind that has not connected yet, which still has to be
        // unbound.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached title view makes the next refreshPlayback rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        // Removes the spinner and clears any deferred spinner request.
        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A row tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Holds the shuffle and repeat modes. The list position goes to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in order of preference: the shown playlist's mode, then the
     * service's, then sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and with a playlist also
     * its playback state and current index. updatePlaylistView reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list; 0 then restores to
            // the top.
            if (firstItem == -1) {
                firstItem = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (currentPlaylist != null) {
                        // The state is stored by enum name.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is shown, and the service holds the same
     * playlist. Most control updates and broadcasts depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist (which may be the same
     * object), persists it under PLAYLIST_MODE, and shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist is changed directly, so a different list that is playing also
        // gets the new mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service through its setter and also sets it on the shown playlist. It
     * is persisted under REPEAT_MODE, and the optional message is shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * rules ringtones out.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Shows the progress spinner on the refresh item. If the menu is not built yet, it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the spinner and clears any deferred request, so a later menu build does not show it
     * again.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Runs only while the service plays this playlist. It shows the title, when the cached view
     * was dropped, and the current time, starts the one-second updater while playing, and sets
     * play or pause.
     */
    private void refreshPlayback() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // A cached title view means the title is already current, and the receivers keep
                // it updated.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                // The updater is posted on the time view; if that view is absent, no updates are
                // scheduled.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updateControls(isPlaying);
        }
    }

    /**
     * Asks the manager service to save the shown playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.action.SAVE",
                null, this, Radio158724_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158724_playlist.json");
        // The playlist is handed over through a static setter before the service starts, because
        // the intent carries only the file name.
        Radio158724_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Re-expands the playlist from the resource arrays in the manager service and shows the
     * spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING status, handled in PlaylistManagerReceiver,
     * ends it.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent(
                "com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio158724_PlaylistManager.class);
        // The expander sets path, source, modes and id. Only the array resource ids travel in the
        // intent.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158724/radio_playlist_557379_504518_158724";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager receives this playlist through its static setter before the expand intent is
        // sent.
        Radio158724_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio158724_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio158724_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio158724_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio158724_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158724_playlist.json");
        // The manager saves the expanded list itself, which is why the expanded handler does not
        // call savePlaylist.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Attaches or updates the adapter for the current playlist and restores the saved scroll row.
     * When the service is bound, it also consumes any pending auto-play request under the same
     * rules as onServiceConnected.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists are swapped in, so the RecyclerView keeps
        // its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_radio158724));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // listIndex is written by savePosition; 0 is used when nothing was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int startingIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startingIndex);
            }
        }
        // Without a bound service, both auto-play flags are kept for onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns without touching the flags.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * In the background, brings the cache service's records for this playlist in line with the
     * files on disk, and with the service's playing track when the service is bound. It returns
     * whether anything changed so the list can redraw.
     */
    final class SyncCacheTask extends AsyncTask {
        /**
         * radio must be assigned before execute, because doInBackground reads every field through
         * it.
         */
        Radio158724 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.currentPlaylist;
            boolean changed = false;
            // Runs only with a playlist and a bound cache service.
            if (playlist != null && radio.cacheService != null) {
                final boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.currentPlaylist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another list, no row should count as current, so
                    // AudioItem.empty() stands for the current item in the comparison.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // isCurrent marks the one row whose state follows the service below.
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (radio.cacheService.isItemStored(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone. A DOWNLOADED record without the flag gains it
                                // when the file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean fileExists = keepCachedFiles && radio.hasCachedFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        radio.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Example: caching is off and the record is DOWNLOADED, so
                                    // fileExists is false, the state becomes NONE and the row
                                    // redraws.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = keepCachedFiles && radio.hasCachedFile(cacheItem.fileName);
                                        if (fileExists) {
                                            radio.cacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state comes from the record fetched before the updates
                                // above, so the checks below see the earlier state.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item can be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.cacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused.
                            if (samePlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file presence is reconciled; playing states
                    // are left untouched.
                    final int count = radio.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.cacheService.isItemStored(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = keepCachedFiles && radio.hasCachedFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        radio.cacheService.setItemFlag(uri, false);
                                    } else {
                                        // Records that already match skip the changed flag, so an
                                        // unchanged list causes no redraw.
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = keepCachedFiles && radio.hasCachedFile(cacheItem.fileName);
                                        if (fileExists) {
                                            radio.cacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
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
            } else if (radio.currentPlaylist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background work.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Only a finished, uncancelled run that changed something redraws the list.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls: state changes, position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen never shows a
            // different list's progress.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for a
                // null or unknown value.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the seek bar, time and controls, stops the blink, and blanks
                    // the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The no_track placeholder stays as it is; any other leftover title is
                        // cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button at once and resets the
                    // time to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing calls refreshPlayback, which also restarts the one-second progress
                    // updater, and ends any blink.
                    case Playing:
                        refreshPlayback();
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts the blinking time text.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row indicators follow the service.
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
                String playingText = intent.getStringExtra(
                        "com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else {
                    // While stopped, new text is blanked unless the title already shows no_track;
                    // this matches the Stopped state handling.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playingText = "";
                        }
                    }
                }
                setTrackTitle(playingText);
            } else if (!"com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // Track-change broadcasts are passed over. An error broadcast shows its message in
                // the title when it has one.
                String message = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the manager service's results: installs loaded or expanded playlists, re-expands
     * when loading failed, and ends the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service with the
                // playlist shown until now.
                boolean startPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes through the manager's static accessor and is reset to
                // repeat off with the current shuffle mode.
                Playlist p = Radio158724_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    // The loaded list is saved back with the mode settings applied above.
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    refreshPlayback();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                // A load that did not succeed falls back to expanding from the resource arrays.
                if ("com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    refreshPlaylist();
                } else {
                    if ("com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        // Same steps as for a loaded list, minus the save, which the manager does
                        // after expanding; the spinner stops even when no playlist came back.
                        boolean startPlaying = audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist p = Radio158724_PlaylistManager.getCurrentPlaylist();
                        if (p != null) {
                            currentPlaylist = p;
                            currentPlaylist.repeatMode = repeatMode;
                            currentPlaylist.shuffleMode = shuffleMode;
                            syncServicePlaylist(currentPlaylist);
                            updatePlaylistView();
                            if (startPlaying) {
                                audioService.setPlaylist(currentPlaylist);
                                audioService.playerType = 3;
                            }
                        }
                        stopRefresh();
                    } else if (!"com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action)
                            && "com.fenvetor.radioadultcontemporary.Radio158724.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                        String message = intent.getStringExtra(
                                "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                        // The STATUS extra must name a PlaylistStatus constant; valueOf throws for
                        // an unknown name.
                        if (message != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(message);
                            switch (status) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                                // Only an expansion error stops the spinner. Save and load errors
                                // leave the screen unchanged.
                                case ERROR_EXPANDING:
                                    stopRefresh();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
