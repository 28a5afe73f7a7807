/*
 * Shows one station's playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the control bar (play, pause, stop, title, elapsed time, seek bar) in step with the
 * broadcasts the service sends through LocalBroadcastManager. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded or expanded by
 * Radio158711_PlaylistManager, whose result comes back as a broadcast that swaps the list into the
 * adapter and the service. The activity's playlist and audioService fields are the shared state,
 * and most UI updates run only while the service is playing this same list. A row's context menu
 * can set the track as a ringtone, notification or alarm sound through SetRingtoneService after
 * permission checks, share it, or open a track-info dialog that background metadata tasks fill.
 * The service is bound and the three receivers are registered in onStart, and all of them are
 * released again in onStop.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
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
import android.view.ViewGroup;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so every UI event arrives at the methods below.
 */
public class Radio158711 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Protected so that CacheSyncTask can reach the adapter and redraw the rows after it changes
     * cache states.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePosition and updateAdapter to store and restore the first fully visible row
     * under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. It is replaced whenever the playlist manager reports a load or an
     * expansion, and onServiceConnected swaps in the service's own instance when both hold the
     * same list, so the activity and the service then share one current index and one playback
     * state.
     */
    private Playlist playlist;

    private CacheLoader pendingCacheJob;
    private MenuItem refreshMenuItem;
    /**
     * Set when updateRefreshAction runs before the options menu exists. onCreateOptionsMenu shows
     * the spinner as soon as it finds the refresh item. The flag is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when the list is expandable, so the refresh item stays in the options menu. It is saved
     * and restored with the instance state.
     */
    private boolean refreshNeeded;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private LocalBroadcastManager localBroadcastManager;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or updateAdapter first has both the list and the service clears it.
     */
    private boolean startAutoPlay;
    /**
     * Stays -1 until onCreate asks StationNames for the default id. The share actions use it to
     * name the station when no track label is available.
     */
    int listIdentity = -1;
    private int toolbarColor;

    /**
     * Remember the sound request (the context-menu group: 1 ringtone, 2 notification, 3 alarm) and
     * the row it targets across a permission dialog or a settings screen. The value -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds if either one is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private static boolean initialized = true;
    private boolean retainingInstance;
    private TextView timeCurrentView;
    private TextView titleView;
    private SeekBar seekBar;
    private boolean titleBlinkState = false;
    /**
     * Each time the BlinkTimer runs this, it flips the elapsed-time view between visible and
     * invisible, so paused playback shows a blinking time. titleBlinkState holds the visibility to
     * apply next.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Created with the activity, so runnables posted to it run on the main thread. The metadata
     * callbacks use it to change dialogs there.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask scanTask;
    private Radio158711.SetRingtoneReceiver setRingtoneReceiver;
    private Radio158711.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshes the seek bar and the elapsed time once a second and then posts itself again, but
     * only while the service reports playing. A pause or a stop therefore ends the loop after one
     * last update.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no usable position yet, so the time
                    // reads "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The next run is posted on the view it updates. When the seek bar is not
                    // found, the elapsed-time view carries the loop instead.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }

        }
    };
    private int displayRotation = -1;
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog (id 3) is shown. It is saved
     * as a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * The last uri or html that an info callback reported as unusable. A live stream whose uri
     * equals this value is shown with empty info and is not fetched again.
     */
    volatile String lastHtml;
    /**
     * The row index from the launch intent's AutoPlayTrack extra, read only on a fresh create so a
     * rotation does not replay it. The value -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text passed to setTrackTitle. It is restored after recreation and compared with the
     * no_track string to decide whether a stopped player should blank its title.
     */
    private String statusText;
    /**
     * When the service connects, this reads its state into the control bar, restarts blinking if
     * playback is paused on this list, hands the list over or adopts the service's list, and then
     * runs the one-time auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName c, IBinder s) {
            // The binder carries the service in serviceRef. The cast relies on the bound service
            // returning a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)s).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // The service can already be paused on this list from an earlier session, so blinking
            // resumes here without waiting for a state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused && titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Both the list and the service are needed here. If the list is still loading,
            // PlaylistManagerReceiver and updateAdapter do the hand-over later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service (no list, or an empty one) takes this activity's list with auto
                // start turned off, so binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means that index changes made by either side
                    // are seen by both. The adapter is repointed so the rows draw from that
                    // instance.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launch intent wins over plain auto play. Both flags are
                // cleared so auto play happens at most once. While the list is still loading, both
                // flags wait for updateAdapter. As there, playback starts only if the service is
                // stopped, or is paused on another list.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startAutoPlay = false;
                } else if (startAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startAutoPlay = false;
                }
            }

        }

        // Only the bound flag is cleared here. audioService keeps its reference until onDestroy
        // sets it to null.
        public final void onServiceDisconnected(ComponentName c) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName c, IBinder s) {
            audioCacheService = (AudioCacheService)((ServiceBinder)s).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158711_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName c) {
            cacheBound = false;
            pendingCacheJob = null;
        }
    };
    /**
     * Null until cacheConnection connects. The context-menu cache actions fall back to sending
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Builds the share text for one track. For example, title "Song", year "1999", no album and
     * artist "Band" give "Song (1999, Band)". A remote track then gets " " and its uri appended,
     * and the whole label is wrapped in the listening_to string. A null track gives "".
     */
    private String formatTrackLabel(AudioItem track) {
        String label = "";
        if (track != null) {
            String baseTitle = track.title;
            if (baseTitle != null && baseTitle.length() > 0) {
                String year = track.year;
                String album = track.album;
                String artist = track.artist;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                // The parentheses are added only when at least one detail exists, so a title with
                // no details stays bare instead of reading "Song ()".
                if (haveYear || haveAlbum || haveArtist) {
                    String details = baseTitle + " (";
                    if (haveYear) {
                        details = details + year;
                    }

                    if (haveAlbum) {
                        details = haveYear ? details + ", " + album : details + album;
                    }

                    if (haveArtist) {
                        details = haveYear || haveAlbum ? details + ", " + artist : details + artist;
                    }

                    details = details + ")";
                    baseTitle = details;
                }

                // Only remote tracks carry their uri in the label, so the shared text includes a
                // link.
                if (track.isRemote()) {
                    label = (baseTitle.length() > 0 ? baseTitle + " " : baseTitle) + track.uri;
                } else {
                    label = baseTitle;
                }
            } else {
                // Without a title, the uri becomes the label. A null or empty uri leaves the label
                // empty, and the method then returns "".
                label = track.uri;
                if (label != null && label.length() > 0) {
                    label = track.uri;
                } else {
                    label = "";
                }
            }
        }

        // A non-empty label is embedded in the listening_to text; an empty one is returned as is.
        return label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
    }

    /**
     * Returns "radio_event": the literal is lowercased and the suffix is appended.
     */
    private static String getEventName() {
        String appName = "Radio";
        return appName.toLowerCase() + "_event";
    }

    /**
     * Entry point for setting a row as a sound. ringtoneType is the context-menu group (1, 2 or
     * 3). The pending fields are stored first, so the permission result or dialog callbacks can
     * finish or clear the request.
     */
    private void setSoundFromItem(int ringtoneType, int trackIndex) {
        this.pendingRequestType = ringtoneType;
        this.pendingItemIndex = trackIndex;
        // Storage permission is needed before SetRingtoneService runs. The request code is
        // ringtoneType, which is how onRequestPermissionsResult knows which sound to set.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog uses this one listener for both buttons. -2 is
                                // the negative button, which drops the request. -1 is the positive
                                // button, which asks for the permission and keeps the pending
                                // fields for the result callback.
                                switch(which) {
                                    case -2:
                                        Radio158711.this.pendingRequestType = -1;
                                        Radio158711.this.pendingItemIndex = -1;
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio158711.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio158711.this.pendingRequestType);
                                        return;
                                    default:
                                        Radio158711.this.pendingRequestType = -1;
                                        Radio158711.this.pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Radio158711.this.pendingRequestType = -1;
                                Radio158711.this.pendingItemIndex = -1;
                            }
                        });
            } else {
                // When no rationale is needed, the system dialog is shown straight away, with the
                // same request code scheme.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        } else {
            // Menu groups map to sound types 1, 2 and 4, the values getSoundTypeName and
            // SetRingtoneService's RINGTONE_TYPE take. So group 3 (alarm) becomes type 4.
            switch(ringtoneType) {
                case 1:
                    this.setSoundFromItemOfType(trackIndex, 1);
                    break;
                case 2:
                    this.setSoundFromItemOfType(trackIndex, 2);
                    break;
                case 3:
                    this.setSoundFromItemOfType(trackIndex, 4);
            }

            // The permission was already granted, so the request finished synchronously and
            // nothing stays pending.
            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
     * through as MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long loadTimeoutMilliSecs) {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.action.LOAD",
                (Uri)null, this, Radio158711_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158711_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadTimeoutMilliSecs);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream and switches from the progress dialog (id 3)
     * to the info dialog (id 2). Clearing infoTask and pendingTrack first marks the fetch as
     * finished, so cancelling the progress dialog later does nothing.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            // The dialog work is posted to the main-thread handler, so the callback that calls
            // this method does not touch dialogs directly.
            this.handler.post(new Runnable() {
                public final void run() {
                    Radio158711.this.removeDialog(3);
                    String shoutcast = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // When the stream reports a song, the dialog title stacks it under the
                        // station title after a blank line. For example, "Station" and "Song" give
                        // "Station", an empty line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            Radio158711.this.trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            Radio158711.this.trackInfoTitle = item.title;
                        }

                        // Builds a five-line status block (online state, current and unique
                        // listeners, peak, maximum, bitrate), joined with the platform line
                        // separator. onPrepareDialog shows that section only when this text is
                        // non-empty.
                        shoutcast += Radio158711.this.getString(info.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineEnd;
                        shoutcast += Radio158711.this.getString(R.string.metadata_current_listeners,
                                new Object[]{info.currentListeners, info.uniqueListeners});
                        shoutcast += lineEnd;
                        shoutcast += Radio158711.this.getString(R.string.metadata_peak_listeners,
                                new Object[]{info.peakListeners});
                        shoutcast += lineEnd;
                        shoutcast += Radio158711.this.getString(R.string.metadata_max_listeners,
                                new Object[]{info.maxListeners});
                        shoutcast += lineEnd;
                        shoutcast += Radio158711.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        // With null or empty info, only the item title is shown. The status text
                        // stays "", which hides its section.
                        Radio158711.this.trackInfoTitle = item.title;
                    }

                    // The artist, album and year sections are cleared so values left over from an
                    // earlier file track do not appear for a stream.
                    Radio158711.this.trackInfoShoutcast = shoutcast;
                    Radio158711.this.trackInfoArtist = "";
                    Radio158711.this.trackInfoAlbum = "";
                    Radio158711.this.trackInfoYear = "";
                    Radio158711.this.trackInfoDescription = item.description;
                    Radio158711.this.trackInfoScrollY = 0;
                    Radio158711.this.showingTrackInfo = true;
                    Radio158711.this.showDialog(2);
                }
            });
        }

    }

    /**
     * Returns true when the value is non-null and differs from the last reported bad value. For
     * example, after onError stores uri X, a second request for X returns false, and the dialog
     * opens with empty info without a network fetch.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list (they may be the
     * same object), stores it under "PLAYLIST_MODE", and toasts the summary when there is one. The
     * options menu passes null, so it shows no toast.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String summary) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        // The service's list is updated separately because the service may hold a different
        // instance than the activity.
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so the mode is on disk before the method returns.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (summary != null && summary.length() > 0) {
            this.showToast(summary);
        }

    }

    /**
     * Same pattern as setPlaylistOrder, but the service gets the mode through setRepeatMode and it
     * is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String summary) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (summary != null && summary.length() > 0) {
            this.showToast(summary);
        }

    }

    /**
     * The same click listener is attached to both buttons, so callers tell them apart by the which
     * value. The cancel listener covers the back button and taps outside the dialog, where no
     * button fires.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this)).setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while the service is playing
     * this activity's list; in every other case play shows. Each button is looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another station's list must not show pause here, because pause would
        // act on that other list.
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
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
     * A single Toast is reused, so quick successive messages replace one another instead of
     * queuing. Null or empty messages are ignored. Duration 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Tints the control bar to match the toolbar. The play, pause and stop icons get a SRC_IN
     * color filter, so only their shapes take the color, and the title and time texts get the same
     * color.
     */
    private void applyToolbarColor(int toolbarIconColor) {
        // -1 means the caller has no color: it is read from the theme's toolbar_theme style. If
        // that attribute does not resolve, iconColor keeps its earlier value, which starts as
        // 0xDFFFFFFF.
        if (toolbarIconColor == -1) {
            int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                toolbarIconColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, themeID));
                this.iconColor = toolbarIconColor;
            }
        } else {
            this.iconColor = toolbarIconColor;
        }

        this.accentColor = this.iconColor;
        int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            this.accentColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, themeID), this.iconColor);
        }

        ImageView playImageView = (ImageView)this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.iconColor);
        }

        TextView timeCurrentTextView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.iconColor);
        }

        ImageView stopImageView = (ImageView)this.findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Does the actual sound assignment after all permissions are in place. Each precondition that
     * fails shows a long toast instead: external storage must be mounted, a playlist must exist,
     * and the index must be valid.
     */
    private void setSoundFromItemOfType(int itemIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // A live stream has no fixed file to install as a sound, so it is refused by
                    // name of the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!this.isCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder (needed to resolve
                        // asset tracks) and the sound type. Its outcome comes back as broadcasts
                        // to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is looked up lazily and cached. If the layout has no time_current view, the call
     * does nothing.
     */
    private void setCurrentTimeText(String timeString) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeString);
        }

    }

    /**
     * Starts a row playing through the service. The current index is set on the activity's list
     * first, so the service, which receives that same list, starts from it.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is recorded even when no item can be found for it, so the selection moves
            // before anything else happens.
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter. Before updateAdapter has installed an adapter nothing
        // plays, because item stays null.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            // The play request is sent with startService, not a method call, so playback runs as a
            // started service that lives on after this activity unbinds.
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi, which only writes the title
            // while that field is null, show the new now-playing text.
            this.titleView = null;
            // If the service was never bound, binding now lets onServiceConnected refresh the UI.
            // Otherwise the UI is refreshed straight away. Flag 1 is BIND_AUTO_CREATE.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * The gate for most playback UI: false when either side is missing or the service holds a
     * different list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Maps sound types 1, 2 and 4 to display names for the toasts. Type 3 and every other value
     * throw, so callers must pass the mapped type, not the menu group.
     */
    private String getSoundTypeName(int type) {
        int resourceID;
        switch(type) {
            case 1:
                resourceID = R.string.ringtone;
                break;
            case 2:
                resourceID = R.string.notification_sound;
                break;
            case 4:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resourceID);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when no title view exists, so saved state still carries the
        // latest text.
        statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }

    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant. From M on, the user must
     * allow it on the system settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Otherwise any phone type other than 0
     * (PHONE_TYPE_NONE) counts, so Wi-Fi-only tablets report false.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Rebuilds the playlist from its resource arrays through the playlist manager service. The
     * manager also saves the result, and reports it with a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.action.EXPAND",
                (Uri)null, this.getApplicationContext(), Radio158711_PlaylistManager.class);
        // A skeleton playlist carrying path, source, shuffle order, repeat off and the class name
        // as id is stored as the manager's current playlist. The EXPAND request then fills it from
        // the four resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158711/radio_playlist_557379_504518_158711";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The shuffle order is read before this call replaces anything, so the current order
        // carries over into the rebuilt list.
        Radio158711_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio158711_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio158711_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio158711_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio158711_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158711_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        this.updateRefreshAction();
    }

    /**
     * Points the rows at the current playlist, restores the saved scroll position, and runs the
     * pending auto play if the service is already bound.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created once, with this activity as both the row-click and the
            // context-menu listener. Later calls only swap its playlist, so the listeners stay
            // attached.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio158711));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The scroll position comes from the activity's private preferences (written by
            // savePosition), not from the shared file that getPrefs returns. The default is row 0.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // With no bound service yet, autoPlayTrack and startAutoPlay stay set, so
            // onServiceConnected can consume them instead.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.startAutoPlay = false;
                } else if (this.startAutoPlay) {
                    boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingPlaylist) {
                        this.playTrack(0);
                    }

                    this.startAutoPlay = false;
                }
            }
        }

    }

    /**
     * A preferences file shared by audio screens, holding the shuffle and repeat modes. The list
     * position lives in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", 0);
    }

    /**
     * Resolves the current shuffle order: the activity's list first, then the service's mode, then
     * SEQUENTIAL if neither gives a value.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
        }

        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the scroll position and the list's playback state and current index. It runs in
     * onPause and before a manual refresh, so the list reopens where the user left it.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (for example, a very tall row or an empty list), so
            // position 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The state is stored by enum name, so it can be turned back into the same
                        // constant by valueOf.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Used when the app cannot yet write system settings. It remembers the request and, after a
     * confirmation, opens the system screen for this app's package. onActivityResult (request code
     * 50) then checks again and continues the request.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        this.pendingRequestType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than the positive button drops the pending request.
                        switch(which) {
                            default:
                            case -2:
                                Radio158711.this.pendingRequestType = -1;
                                Radio158711.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                // The result comes back to onActivityResult with request code 50.
                                // It is the only way to learn whether the user allowed writing
                                // settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                Radio158711.this.startActivityForResult(intent, 50);
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio158711.this.pendingRequestType = -1;
                        Radio158711.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Replaces the refresh item's icon with a progress layout. If the menu has not been built yet,
     * progressPending is set instead, and onCreateOptionsMenu applies it later.
     */
    private void updateRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        } else {
            // Recorded for onCreateOptionsMenu and saved across recreation, so the spinner does
            // not get lost when the menu arrives late.
            this.progressPending = true;
        }

    }

    /**
     * Passing a null action view restores the normal refresh icon. progressPending is cleared so a
     * later menu build does not start the spinner again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressPending = false;
    }

    /**
     * Brings the control bar up to date with the service, and does nothing unless the service is
     * playing this list. When there is a current track it shows the time and restarts the progress
     * loop if playing; otherwise it shows "0:00".
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            boolean playing = this.audioService.hasCurrentTrack();
            int position;
            if (playing) {
                // The title is only written while the cached view is null, that is after playTrack
                // or onStop cleared it. At other times NOW_PLAYING_TEXT_CHANGED broadcasts keep it
                // current.
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                position = this.audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                // Restarts the once-a-second loop. The loop stops by itself when playback stops,
                // so this is how it resumes after binding or after a state change.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Publishes the activity's list as the manager's current playlist before asking it to save,
     * because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.action.SAVE",
                (Uri)null, this, Radio158711_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158711_playlist.json");
        Radio158711_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no list simply receives the new one below, and no index
            // reconciliation is done.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds a list equal to the new one, its index stands and
                // only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing a different playlist is left untouched, and the method
                    // returns without handing over the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item at that index is still the
                    // item the service is playing. Otherwise the playing item is searched in the
                    // new list, first by item and then by uri. For example, a track at index 4
                    // that now sits at index 2 moves the selection to 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that cannot be found (-1) or is out of range leaves the new list's
                    // own selection in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the state keeps the rows' play indicators matching what the service is
                // doing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // playerType 3 is the value every hand-over in this activity sets.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Negative positions are ignored; RecyclerView reports -1 (NO_POSITION) for a row no longer
     * bound to the adapter. Any other row starts playing at once.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        this.playTrack(itemIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's long-press menu. The group id names the action and the item id is the row
     * index, which onContextItemSelected reads back. Rows outside the list get no items at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is offered only when the row's item exists, because the
                // info dialog needs its title and uri.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // setSoundFromItemOfType.
            if (this.ringtoneAllowed && this.isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio158711_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If access was
     * granted and a request is pending, setSoundFromItem runs again and now goes on to the
     * storage-permission check.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                // Denial, or returning without granting, drops the pending request, so a stale
                // index is not used later.
                if (this.canWriteSettings()) {
                    if (this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
                        this.setSoundFromItem(this.pendingRequestType, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingItemIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar and indicator buttons. Play, pause and stop act through service
     * intents; previous and next fall back to moving the list selection locally when the service
     * is not on this list.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            Intent intent;
            if (viewID == R.id.play) {
                if (this.audioService == null) {
                    return;
                }

                // Play hands this list to the service and plays its current index, or index 0 when
                // there is no list. There is no bind here, so nothing happens until the service is
                // connected.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }

                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            } else if (viewID == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                RecyclerView.Adapter adapter;
                if (viewID == R.id.prev) {
                    // While the service plays this list it moves the track itself. Otherwise only
                    // the selection moves, and the rows are redrawn without starting playback.
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewID == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewID == R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms
                    // the change with a toast.
                    if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewID == R.id.indicator_repeat) {
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A
                    // missing list or mode counts as OFF, so the first tap selects ONE_TRACK.
                    switch(this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Dispatches a context-menu choice. The item id is the row index and the group id is the
     * action. Groups this activity does not handle, and ids of -1, go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            boolean startedActivity = true;
            Intent intent = null;
            RecyclerView.Adapter adapter;
            // Groups 1 to 3 set a sound and need write-settings access first. Without it,
            // requestWriteSettings asks and later continues the same request.
            switch(item.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundFromItem(1, id);
                        } else {
                            this.requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundFromItem(2, id);
                        } else {
                            this.requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundFromItem(3, id);
                        } else {
                            this.requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem originalItem = this.playlist.getItem(id);
                            if (originalItem != null) {
                                // The share text is the row's formatted label. When that is empty
                                // it falls back to "listening to" plus the station name.
                                String currentTrackDesc = this.formatTrackLabel(originalItem);
                                if (currentTrackDesc.length() == 0) {
                                    String appName = StationNames.getName(this, this.listIdentity);
                                    currentTrackDesc = this.getString(R.string.listening_to, new Object[]{appName});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", currentTrackDesc);
                            } else {
                                startedActivity = false;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            startedActivity = false;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (startedActivity) {
                            this.startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null) {
                        AudioItem originalItem = this.playlist.getItem(id);
                        if (originalItem != null) {
                            originalItem.type.isLiveStream();
                            this.pendingTrack = originalItem;
                            // Showing the progress dialog calls onPrepareDialog, which starts the
                            // fetch for pendingTrack.
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-then-play: a play intent for this row is wrapped in a PendingIntent
                // that the cache service fires when the download finishes. The playlist id,
                // manager prefix and title let the service find the list and label the track.
                case 11:
                    if (this.playlist != null) {
                        AudioItem originalItem = this.playlist.getItem(id);
                        if (originalItem != null && originalItem.isDownloadable()) {
                            if (!originalItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // NotificationIds, so the play and load intents are not merged
                                // with earlier pending intents that have the same action.
                                int notificationID = NotificationIds.next();
                                Playlist currentPlaylist = this.playlist;
                                String itemTitle = originalItem.title;
                                Intent playManagerPlayInent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                        (Uri)null, this, AudioService.class);
                                playManagerPlayInent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", id);
                                playManagerPlayInent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playManagerPlayInent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playManagerPlayInent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158711_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playManagerPlayInent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", itemTitle);
                                }

                                // A nested pending intent that reloads the saved playlist travels
                                // with the play request, so the service can rebuild the list if it
                                // has none.
                                Intent loadIntent = Radio158711_PlaylistManager.createLoadIntent(this, "Radio158711_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                                playManagerPlayInent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent managerPlayPendingIntent = PendingIntent.getService(this, notificationID, playManagerPlayInent, 0);
                                if (managerPlayPendingIntent != null) {
                                    // With the cache service bound the download starts directly.
                                    // Otherwise the same request, with AUTOPLAY set, is sent as a
                                    // DOWNLOAD intent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(originalItem.uri, false, true, managerPlayPendingIntent);
                                    } else {
                                        intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                                (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", originalItem.uri);
                                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", managerPlayPendingIntent);
                                        this.startService(intent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only, with no playback afterwards. Live streams and non-downloadable
                // items are skipped.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadIfAbsent(track.uri);
                                } else {
                                    intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                            (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service. There is no intent
                    // fallback for this action.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups play the row, the same way a row click does.
                case 14:
                case 15:
                    this.playTrack(id);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop (group 17) act only when the row is the current track of the list
                // the service is playing. A tap on any other row does nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Resets a row's saved progress to zero. For the current track the service's
                // position is reset too. The rows are redrawn only when something actually
                // changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        playingCurrentTrack = playingCurrentTrack && this.playlist.isCurrentIndex(id);
                        boolean resetUI = false;
                        if (playingCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                            }

                            resetUI = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                            resetUI = true;
                        }

                        if (resetUI) {
                            adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly through the bound cache service or
                // otherwise with a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                        (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", track.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen, restores saved state, reads the auto-play request from the launch intent,
     * and obtains the playlist. The list comes either synchronously from resources or
     * asynchronously from the playlist manager.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio158711_activity_title);
        // The control bar is inflated into the stub from radio_controls. If inflation yields no
        // view, the stub is hidden so it takes no space.
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and also cached for updatePlayPauseButtons. The
        // layout may lack any of them, so each is null-checked.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station id is set only once, so an id already given to listIdentity before onCreate
        // is kept.
        if (this.listIdentity == -1) {
            this.listIdentity = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog contents, the last bad value, the pending fetch and the
        // title. The managed dialogs are reshown by the platform, and these fields are what they
        // will display.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingTrack != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The refresh-menu flags come back too, so a rebuilt menu shows the spinner and the
            // refresh item as before.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // Reading AutoPlayTrack only when there is no saved state keeps a rotation from
            // replaying the requested track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play also applies only to a fresh start not opened from a notification, because a
        // notification launch returns to playback that is already running.
        this.startAutoPlay = savedInstanceState == null && !startedFromNotification;
        // A load or expansion already in progress will broadcast its result, so none is started
        // again here.
        if (!Radio158711_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio158711_track_types, R.array.Radio158711_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The age limit is 86400000 ms (24 × 60 × 60 × 1000, one day). It drops to 0 when
                // the track-info dialog was showing or a fetch was pending.
                long maxModificationAgeMillisecs = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxModificationAgeMillisecs = 0L;
                }

                this.loadPlaylist(maxModificationAgeMillisecs);
            } else {
                // A list that cannot be expanded is built straight from the four resource arrays
                // and shown at once, so no broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158711/radio_playlist_557379_504518_158711";
                expander = expander.fromResources(this, R.array.Radio158711_track_files, R.array.Radio158711_track_titles,
                        R.array.Radio158711_track_descriptions, R.array.Radio158711_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.updateAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh create; after
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio158711_track_types, R.array.Radio158711_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion started before recreation should still show the spinner until its
            // broadcast arrives.
            if (Radio158711_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control playback
        // volume on this screen.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager ww = (WindowManager)this.getSystemService("window");
        Display display = ww.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the icon color from the theme. A palette color may
        // replace it later through onToolbarSwatchReady.
        this.applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 for track info and 3 for the fetch progress. The platform
     * creates each one once and calls onPrepareDialog before every showing. removeDialog(3) forces
     * a fresh one next time.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, (ViewGroup)null);
                builder = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio158711.this.showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio158711.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();

                return dialog;
            // The progress dialog is indeterminate because no fetch task reports progress.
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(this.getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling cancels the running fetch and clears its state. If no task is
                // running, the dialog just closes.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio158711.this.infoTask != null) {
                            Radio158711.this.infoTask.cancel(true);
                            Radio158711.this.infoTask = null;
                            Radio158711.this.pendingTrack = null;
                            Radio158711.this.removeDialog(3);
                        }

                    }
                });
                return pdialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item only when shareMenuShown is set, and the refresh item only when
     * refreshNeeded is set. Value 2 is SHOW_AS_ACTION_ALWAYS. A spinner requested before the menu
     * existed is applied here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is cached so updateRefreshAction and hideRefreshAction can swap its
        // action view later. Without a refresh item it is set to null, and progressPending stays
        // set.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean ok = super.onCreateOptionsMenu(inflater, menu, false);
        return ok;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The fetch is cancelled so its callback does not touch this destroyed activity's dialogs. The
     * service reference is dropped as well.
     */
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledEvent = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the expansion replaces the list, so
            // updateAdapter can restore it afterwards.
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Share text priority: the service's now-playing text (unless it equals no_track),
            // plus the uri for a remote item; otherwise this list's current item through
            // formatTrackLabel; otherwise the station name.
            case R.id.share:
                String trackLabel = "";
                // This branch takes the service's current track even when the service is playing
                // another list, so the shared text describes what is actually audible.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    trackLabel = this.audioService.getNowPlayingText();
                    if (trackLabel != null && trackLabel.length() > 0 && !trackLabel.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, new Object[]{trackLabel});
                    } else {
                        trackLabel = "";
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }

                        trackLabel = trackLabel + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    trackLabel = this.formatTrackLabel(currentItem);
                }

                if (trackLabel.length() == 0) {
                    String appName = StationNames.getName(this, this.listIdentity);
                    trackLabel = this.getString(R.string.listening_to, new Object[]{appName});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackLabel);
                this.startActivity(intent);
                break;
            // The repeat items need a list. Without one they count as not handled and go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                } else {
                    handledEvent = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                } else {
                    handledEvent = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                } else {
                    handledEvent = false;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                handledEvent = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, (String)null);
                handledEvent = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handledEvent = false;
        }

        // Returns true when this method handled the item. Otherwise the superclass's answer is
        // returned.
        if (!handledEvent) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Saving on pause keeps the list position and current track even if the process is killed
     * while in the background.
     */
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Before the progress dialog (3) shows, this starts the right metadata fetch for pendingTrack.
     * Before the info dialog (2) shows, it fills the view from the trackInfo fields and hides each
     * empty section.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            // The fetch is chosen by track type: live streams use MetadataFetchTask, asset files
            // use AssetInfoTask on a file descriptor, and other files use UrlMetadataTask. Every
            // failure path still ends in the info dialog with at least the title and description.
            if (id == 3) {
                final AudioItem track = this.pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A uri equal to lastHtml already failed once, so the dialog goes straight
                        // to empty stream info.
                        if (!this.hasNewHtml(track.uri)) {
                            this.showTrackInfo(track, TrackInfo2.empty());
                        } else {
                            // pendingTrack stays set while the fetch runs, so onSaveInstanceState
                            // can record that a fetch is under way.
                            this.pendingTrack = track;
                            MetadataFetchTask.ResultListener cb = new MetadataFetchTask.ResultListener() {
                                public final void onResult(TrackInfo2 result) {
                                    Radio158711.this.infoTask = null;
                                    TrackInfo2 info = null;
                                    // A null result leaves info null, which showTrackInfo treats
                                    // as no stream info.
                                    if (result instanceof TrackInfo2) {
                                        info = (TrackInfo2)result;
                                    }

                                    Radio158711.this.showTrackInfo(track, info);
                                }

                                // The failing url is remembered in lastHtml, so the next request
                                // for this stream skips the fetch.
                                public final void onError(String url, int code) {
                                    Radio158711.this.infoTask = null;
                                    Radio158711.this.pendingTrack = null;
                                    if (url != null && url.length() > 0) {
                                        Radio158711.this.lastHtml = url;
                                    }

                                    Radio158711.this.showTrackInfo(track, null);
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(cb);
                            this.infoTask = fetchTask;
                            fetchTask.execute(new String[]{track.uri});
                        }
                    } else {
                        this.pendingTrack = track;
                        // The callback for file tracks. A result fills artist, album and year; a
                        // bad html response or failure falls back to showTrackInfo with no info.
                        TrackInfoCallback cb = new TrackInfoCallback() {

                            public final void onTrackInfo(TrackInfo result) {
                                Radio158711.this.infoTask = null;
                                Radio158711.this.pendingTrack = null;
                                Radio158711.this.removeDialog(3);
                                Radio158711.this.trackInfoTitle = track.title;
                                // A null result gives empty strings, and those sections are then
                                // hidden in the dialog.
                                Radio158711.this.trackInfoArtist = (result != null) ? result.artist : "";
                                Radio158711.this.trackInfoAlbum = (result != null) ? result.album : "";
                                Radio158711.this.trackInfoYear = (result != null) ? result.year : "";
                                Radio158711.this.trackInfoShoutcast = "";
                                Radio158711.this.trackInfoDescription = track.description;
                                Radio158711.this.trackInfoScrollY = 0;
                                Radio158711.this.showingTrackInfo = true;
                                Radio158711.this.showDialog(2);
                            }

                            public final void onBadHtml(String html) {
                                Radio158711.this.infoTask = null;
                                Radio158711.this.pendingTrack = null;
                                if (html != null && html.length() > 0) {
                                    Radio158711.this.lastHtml = html;
                                }

                                Radio158711.this.showTrackInfo(track, null);
                            }
                        };
                        StringBuilder builder;
                        AssetFileDescriptor descriptor;
                        // Asset tracks are read from the APK's assets through a file descriptor.
                        // Other file tracks are fetched from their uri.
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            this.infoTask = task;
                            try {
                                String sourceName = track.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // The asset path is folder joined to the uri with "/". For
                                // example, folder "a" and uri "b.mp3" give "a/b.mp3". A null or
                                // empty folder leaves the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    builder = new StringBuilder();
                                    sourceName = builder.append(folder).append("/").append(sourceName).toString();
                                }

                                AssetManager assets = this.getAssets();
                                // openFd throws IOException for a missing asset, or for one stored
                                // compressed in the APK. That case goes to the catch below.
                                descriptor = assets.openFd(sourceName);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // When the asset cannot be opened, no task runs. The dialog switch
                                // is posted to the handler and shows only title and description.
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        public final void run() {
                                            Radio158711.this.removeDialog(3);
                                            Radio158711.this.trackInfoTitle = track.title;
                                            Radio158711.this.trackInfoAlbum = "";
                                            Radio158711.this.trackInfoArtist = "";
                                            Radio158711.this.trackInfoYear = "";
                                            Radio158711.this.trackInfoShoutcast = "";
                                            Radio158711.this.trackInfoDescription = track.description;
                                            Radio158711.this.trackInfoScrollY = 0;
                                            Radio158711.this.showingTrackInfo = true;
                                            Radio158711.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(cb);
                            this.infoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // With no pending track, for example after recreation without a fetch, the
                    // progress dialog is removed. This is posted because it is still being
                    // prepared.
                    this.handler.post(new Runnable() {
                        public final void run() {
                            Radio158711.this.removeDialog(3);
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Fills the info dialog. Title, artist, album, year, the stream status block and the
            // description each show their heading, divider and text only when their value is
            // non-empty. An empty title falls back to track_has_no_title.
            TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll position saved in onSaveInstanceState is applied after a post,
                    // once the ScrollView has laid out its new text; scrolling earlier would have
                    // no content height.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, Radio158711.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ok = super.onPrepareOptionsMenu(menu);
        return ok;
    }

    /**
     * Finishes a storage-permission request. The request code is the context-menu group (1 to 3),
     * mapped to sound types 1, 2 and 4.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted = false;
        // An empty grantResults array, which is what an interrupted request returns, counts as
        // denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        }

        // A denial for codes 1 to 3 just drops the request, with no message. Other codes go to the
        // superclass.
        switch(requestCode) {
            case 1:
                if (permissionGranted) {
                    this.setSoundFromItemOfType(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (permissionGranted) {
                    this.setSoundFromItemOfType(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (permissionGranted) {
                    this.setSoundFromItemOfType(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the outcome, so a later result cannot reuse a
        // stale row index.
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * When returning to an expandable list, the list is refreshed from the manager's last state:
     * EXPANDED expands again and SAVED reloads with the one-day limit. Any other status leaves the
     * current list alone.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio158711_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxModificationAgeMillisecs = 86400000L;
                this.loadPlaylist(maxModificationAgeMillisecs);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog view at save time, because only onCreate
     * copies it back into trackInfoScrollY.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the service and registers the three local receivers. Each receiver field is
     * non-null exactly while it is registered, which is what onStop relies on to unregister it.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 3 goes into the bind intent. Flag 1 is
        // BIND_AUTO_CREATE, so binding creates the service if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.serviceConnection, 1);
        }

        IntentFilter filter;
        // The receiver is created only when the field is null, so an onStart that is not preceded
        // by onStop does not register it twice.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio158711.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio158711.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio158711.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // This has no effect until the service is connected; onServiceConnected refreshes the UI
        // again at that point.
        this.refreshPlaybackUi();
    }

    /**
     * Releases everything onStart acquired and resets the blinking and cached views, so the next
     * onStart begins from a clean control bar.
     */
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding, which would already write it.
        if (this.playlistExpandable && !Radio158711_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.scanTask != null) {
            this.scanTask.cancel(true);
            this.scanTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, because serviceBinding is set
        // the moment bindService is called.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }

        // The time view may have been left invisible by the blinker, so it is made visible before
        // the activity leaves the screen.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropping the cached views makes the next refreshPlaybackUi look them up again and
        // rewrite the title from the service.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Applies palette colors once they are ready. -1 for the background means no color was found,
     * so only the icons are recolored. -1 for the text color makes applyToolbarColor fall back to
     * the theme.
     */
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        if (swatchBackgroundColor != -1) {
            this.toolbarColor = swatchBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(swatchTextColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio158711 activity;

        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the scan changed something and was not cancelled.
         */
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * Brings cache entries in line with the files on disk and with what the service is
         * playing. It returns true if any entry changed, and the loops stop early when the task is
         * cancelled.
         */
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean allowCaching = CacheSettings.isCachingAllowed();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
                String itemUri;
                CacheItem cacheItem;
                int count;
                AudioItem item;
                CacheItem.CacheState itemState;
                boolean onDisk;
                // With a service bound, playing states are also updated. Without one (the loop
                // below), only the cached flag and DOWNLOADED state are checked.
                if (this.activity.audioService != null) {
                    boolean playingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // so no row of this list matches it.
                    AudioItem currentItem = playingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            boolean currentItemMatch = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isItemStored(itemUri)) {
                                cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                // An entry flagged as cached keeps the flag only if caching is
                                // allowed and its file still exists under the cache path;
                                // otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    onDisk = (allowCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
                                    if (!onDisk) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets the flag back if
                                    // its file exists, or drops to NONE if the file is gone.
                                    // Either way the rows change.
                                    onDisk = (allowCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
                                    if (onDisk) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                itemState = cacheItem.state;
                                // With auto download on, a queued downloadable file starts
                                // downloading here, unless it is a live stream.
                                if (allowQueue && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !currentItemMatch)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is marked STOPPED, because only one
                                    // row can be playing.
                                    this.activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item takes its state from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (playingCurrentPlaylist && currentItemMatch) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current item's state as it is.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemState(itemUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The same flag and file checks as above, without any playing-state updates.
                    count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            if (this.activity.audioCacheService.isItemStored(itemUri)) {
                                cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    onDisk = (allowCaching && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName)))
                                            .exists());
                                    if (!onDisk) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    onDisk = (allowCaching && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName)))
                                            .exists());
                                    if (onDisk) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * list and is synced into the service; a missing saved list triggers an expansion; an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the list is swapped: it is true when the service has no
                // list or holds the same list as the old one, so it can be given the new one.
                boolean playingCurrentPlaylist = Radio158711.this.audioService != null && (Radio158711.this.audioService.getPlaylist() == null || Radio158711.this.audioService.getPlaylist().isSamePlaylist(Radio158711.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The order is read before the swap, so the old list's shuffle mode carries over.
                // Repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = Radio158711.this.getPlaylistOrder();
                Playlist currentPlaylist = Radio158711_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's list becomes the activity's list before syncServicePlaylist
                    // runs, which relies on that when it compares the service's list with
                    // this.playlist.
                    Radio158711.this.playlist = currentPlaylist;
                    Radio158711.this.playlist.repeatMode = repeatMode;
                    Radio158711.this.playlist.shuffleMode = shuffleMode;
                    // The sync keeps the playing track selected in the new list. updateAdapter
                    // then shows it, and savePlaylist writes it back through the manager.
                    Radio158711.this.syncServicePlaylist(Radio158711.this.playlist);
                    Radio158711.this.updateAdapter();
                    Radio158711.this.savePlaylist();
                    if (playingCurrentPlaylist) {
                        Radio158711.this.audioService.setPlaylist(Radio158711.this.playlist);
                        Radio158711.this.audioService.playerType = 3;
                    }

                    Radio158711.this.refreshPlaybackUi();
                    if (Radio158711.this.audioService != null && Radio158711.this.isPlayingCurrentPlaylist()
                            && Radio158711.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio158711.this.titleBlinker != null) {
                            Radio158711.this.titleBlinker.start();
                        }
                    }
                }
            } else if ("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the list is rebuilt from resources; its result
                // arrives later as PLAYLIST_EXPANDED.
                Radio158711.this.expandPlaylist();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, but without a save, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean playingCurrentPlaylist = Radio158711.this.audioService != null && (Radio158711.this.audioService.getPlaylist() == null || Radio158711.this.audioService.getPlaylist().isSamePlaylist(Radio158711.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio158711.this.getPlaylistOrder();
                Playlist currentPlaylist = Radio158711_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio158711.this.playlist = currentPlaylist;
                    Radio158711.this.playlist.repeatMode = repeatMode;
                    Radio158711.this.playlist.shuffleMode = shuffleMode;
                    Radio158711.this.syncServicePlaylist(Radio158711.this.playlist);
                    Radio158711.this.updateAdapter();
                    if (playingCurrentPlaylist) {
                        Radio158711.this.audioService.setPlaylist(Radio158711.this.playlist);
                        Radio158711.this.audioService.playerType = 3;
                    }
                }

                // The spinner started by expandPlaylist is hidden here even when the manager
                // returned no list.
                Radio158711.this.hideRefreshAction();
            } else if (!"com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.radioadultcontemporary.Radio158711.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors have a visible effect: they stop the spinner. Save and
                // load errors leave the UI as it is.
                String statusValue = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio158711.this.hideRefreshAction();
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the control bar and the rows. Every broadcast is ignored
     * while the service plays another list, so this screen never shows another station's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio158711.this.isPlayingCurrentPlaylist()) {
                // STATE_CHANGED carries the state name, which is turned back into a PlaybackState
                // constant with valueOf.
                if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                    intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
                    switch(playbackState) {
                        // Stopped resets the seek bar and time to zero, shows play, stops the
                        // blinking and blanks the title, unless the title already reads no_track.
                        case Stopped:
                            if (Radio158711.this.seekBar == null) {
                                Radio158711.this.seekBar = (SeekBar)Radio158711.this.findViewById(R.id.seekbar);
                            }

                            if (Radio158711.this.seekBar != null) {
                                Radio158711.this.seekBar.setProgress(0);
                            }

                            Radio158711.this.setCurrentTimeText("0:00");
                            Radio158711.this.updatePlayPauseButtons(false);
                            if (Radio158711.this.titleBlinker != null && Radio158711.this.timeCurrentView != null) {
                                Radio158711.this.titleBlinker.stop();
                                Radio158711.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (Radio158711.this.statusText != null && !Radio158711.this.statusText.equals(Radio158711.this.getString(R.string.no_track))) {
                                Radio158711.this.setTrackTitle("");
                            }
                            break;

                        // Playing refreshes the bar, which restarts the once-a-second progress
                        // loop, shows pause, and ends any blinking left from a pause.
                        case Playing:
                            Radio158711.this.refreshPlaybackUi();
                            Radio158711.this.updatePlayPauseButtons(true);
                            if (Radio158711.this.titleBlinker != null && Radio158711.this.timeCurrentView != null) {
                                Radio158711.this.titleBlinker.stop();
                                Radio158711.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the time view blinking.
                        case Paused:
                            Radio158711.this.updatePlayPauseButtons(false);
                            if (Radio158711.this.titleBlinker != null) {
                                Radio158711.this.titleBlinker.start();
                            }
                            break;

                        // Preparing shows the upcoming title and the pause button at once, and
                        // zeroes the progress so the old track's time does not linger.
                        case Preparing:
                            if (Radio158711.this.audioService != null) {
                                Radio158711.this.setTrackTitle(Radio158711.this.audioService.getNowPlayingText());
                            }

                            Radio158711.this.updatePlayPauseButtons(true);
                            if (Radio158711.this.titleBlinker != null && Radio158711.this.timeCurrentView != null) {
                                Radio158711.this.titleBlinker.stop();
                                Radio158711.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (Radio158711.this.seekBar != null) {
                                Radio158711.this.seekBar.setProgress(0);
                            }

                            Radio158711.this.setCurrentTimeText("0:00");
                    }

                    // Each state change redraws the rows, so their play indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = Radio158711.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (Radio158711.this.seekBar != null) {
                        // The service sends the new position in SEEK_POSITION (0 if missing), and
                        // the seek bar and time follow it directly.
                        position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                        Radio158711.this.seekBar.setProgress(position);
                        Radio158711.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                        Radio158711.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A real text that arrives while the service
                    // is stopped is blanked, unless the title currently reads no_track.
                    String trackName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                    if (trackName != null && trackName.length() != 0) {
                        if (Radio158711.this.audioService != null) {
                            AudioService.PlaybackState playbackState = Radio158711.this.audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped && Radio158711.this.statusText != null && !Radio158711.this.statusText.equals(Radio158711.this.getString(R.string.no_track))) {
                                trackName = "";
                            }
                        }
                    } else {
                        trackName = Radio158711.this.getString(R.string.no_track);
                    }

                    Radio158711.this.setTrackTitle(trackName);
                } else if (!"com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, so the failure stays visible in the
                    // control bar.
                    String error = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Radio158711.this.setTrackTitle(error);
                    }
                }

            }
        }
    }
}
