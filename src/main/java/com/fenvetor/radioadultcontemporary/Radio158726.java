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

import com.fenvetor.radioadultcontemporary.Playlist.RepeatMode;
import com.fenvetor.radioadultcontemporary.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause and stop buttons, and as the row-click and
 * context-menu listener passed to PlaylistAdapter in refreshList.
 */
public class Radio158726 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean startupFlag = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is the only
     * method here that uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;

    /**
     * -1 means no station resource has been chosen yet; onCreate replaces it with
     * StationNames.getDefaultId, and the share actions use it to name the station when no track
     * text is available.
     */
    int appLogoRes = -1;
    /**
     * Holds the pending tone request across permission dialogs and callbacks: 1 for ringtone, 2
     * for notification tone, 3 for alarm tone, and -1 for none. Each of these code paths resets it
     * to -1 once the request is finished or refused.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the item the pending tone request applies to, or -1 when no
     * request is pending. The context menu supplies it as the menu item id.
     */
    private int pendingPermissionCode = -1;
    /**
     * Overwritten from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colour for the control icons and texts: alpha 0xDF over white. applyThemeColors
     * replaces it with the toolbar title colour when one can be resolved.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; guards against binding a
     * second time.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so that onStart and playTrack do not issue a second bind while
     * the first connection is still outstanding; onStop unbinds when either this flag or
     * serviceBound is set.
     */
    private boolean serviceBindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected acts on; with the values given, only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * The last stream address whose metadata was shown; saved and restored under the key
     * "LastBad7Html". isDifferentHtml compares it with a stream's uri to decide whether a new
     * metadata fetch is needed.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays need background expansion by the playlist manager rather
     * than a direct build in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; it asks for track 0 to
     * start once the playlist and the service are both available, and is cleared after one
     * attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it sees this flag, and it survives recreation
     * through the saved state.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * Toggled on each blinker tick; it holds the visibility that the next tick will apply to the
     * time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the thread that
     * constructed it; showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    /**
     * The display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; it is saved so the dialog
     * can come back after the activity is recreated.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Index of a track the launch intent asked to play, or -1 when there is none; it is read only
     * on a fresh launch, so recreation does not start playback again.
     */
    private int autoPlayTrack = -1;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The text last shown as the track title, kept so onSaveInstanceState can restore it and so
     * the receivers can compare it with the no-track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceRef; get() may yield null, which is
            // why audioService is checked for null below before it is used.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync, so it only changes the UI when the service is already
            // playing this same playlist; otherwise isPlayingThisPlaylist is false and nothing is
            // updated.
            updateNowPlayingUi();
            // onStop stopped the blinker, so a reconnection while the service is paused on this
            // playlist starts the blinking again here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Reconciles the two playlists: when the service already holds the same logical
            // playlist, the activity adopts the service's object so both share one selection and
            // one state; when the service holds nothing, the activity's list is handed over. When
            // the service holds a different playlist it is left untouched until the user plays
            // something.
            if (playlist != null && audioService != null) {
                boolean sync;
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    // The service has a playlist
                    sync = playlist.isSamePlaylist(playlist2);
                    if (sync) {
                        // Same playlist from different sources; use the service's version
                        Radio158726.this.playlist = playlist2;
                        // Player type 3 is stamped on the service every time this activity hands
                        // it a playlist, and auto start is switched off so that the handover alone
                        // does not start playback.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Use the service's playlist in the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    // The service has an empty playlist; send the activity's playlist to it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over autoplay of the first track.
                // Both are consumed, so a later reconnection does not start playback again. As in
                // refreshList, a track plays only when the service is stopped, or paused on a
                // different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service stopped gives true; paused on another station's playlist gives
                // true; paused on this playlist gives false, which keeps the user's paused
                // position; playing on anything gives false, so an autoplay never interrupts a
                // running stream.
                boolean mayPlay = audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist);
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Sets the cache service's current file before asking it to load this activity's own
            // cache file when it is not yet cached.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158726_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping cacheLoader here means any later code must create a new loader after the
            // cache service reconnects.
            cacheLoader = null;
        }
    };

    // Makes the current time text blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text; blinkVisible starts as false, so the first tick hides
            // the text, the second shows it, and so on. onStop and the Stopped, Preparing and
            // Playing states stop the blinker and force the text visible so it is not left hidden.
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
     * Builds the "listening to" text used for sharing. Worked example: title "Song", album empty,
     * artist "Band", year "1999" gives "Song (Band, 1999)"; album "LP" with artist "Band" gives
     * "Song (LP, Band)". A remote item gets a space and its uri appended. With no title the uri
     * alone is used, and an item with neither yields an empty string rather than a formatted one,
     * so callers can fall back to the station name.
     */
    private String describeTrack(AudioItem item) {
        String analysis = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    String attribution = title + " (";
                    if (hasAlbum) {
                        attribution += album;
                        if (hasArtist) {
                            attribution += ", " + artist;
                        }
                        if (hasYear) {
                            attribution += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            attribution += artist;
                            if (hasYear) {
                                attribution += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                attribution += year;
                            }
                        }
                    }
                    attribution += ")";
                    title = attribution;
                }
                // At this point the title is never empty, so the separating space is always added
                // before the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                analysis = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    analysis = item.uri;
                }
            }
        }
        // Wraps the description in the listening_to format string only when there is something to
        // describe; an empty result signals callers to use their own fallback.
        return analysis.length() > 0 ? getString(R.string.listening_to, analysis) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158726_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the activity type, so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Finishes a tone request once write-settings access is known to be available. requestType
     * selects the tone kind (1, 2 or 3) and mode is the playlist index; both are stored first so
     * the dialog and permission callbacks can complete the request. Three paths follow: a
     * rationale dialog, a direct permission request, or, if storage access is already granted,
     * applying the tone at once.
     */
    private void applyWithStoragePermission(int requestType, int mode) {
        // We may need the external storage permission to copy the file
        // to create ringtones.
        pendingRequestCode = requestType;
        pendingPermissionCode = mode;

        // Any value other than PERMISSION_GRANTED, including a denial, routes the request into the
        // permission flow.
        if (ContextCompat.checkSelfPermission(Radio158726.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio158726.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The same listener serves both dialog buttons; only BUTTON_POSITIVE goes on to
                // the system permission request, using the stored pendingRequestCode as the
                // request code so onRequestPermissionsResult can tell the tone kinds apart.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes: Request write external storage permission
                                ActivityCompat.requestPermissions(Radio158726.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // No and Cancel: Do nothing
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel: Do nothing
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };
                // Shows the rationale and returns; the request continues, if at all, in
                // onRequestPermissionsResult.
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(Radio158726.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm tone types; any
                // other code applies nothing but still clears the pending state below.
                case 1:
                    setRingtoneFromItem(mode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(mode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(mode, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because this path finishes synchronously and no callback will arrive to
            // clear it.
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * maxAgeMilliSecs is passed through for the manager to interpret; onCreate passes 0 when track
     * info state is being restored and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        String action = "com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null,
                Radio158726.this,
                Radio158726_PlaylistManager.class);
        String filename = "Radio158726_playlist.json";
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        // A service start, not a call, so this returns at once and the playlist field is replaced
        // only later, in the receiver.
        startService(intent);
    }

    /**
     * Delivers fetched track metadata to the UI. infoTask and trackInfoItem are cleared first so
     * that a state save from this point on no longer records a fetch in progress. The dialog work
     * is posted to the handler so it runs on the handler's thread even when called from a task
     * callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog (id 3) rather than dismissing it lets the next
                    // showDialog(3) build a fresh one, whose onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A fresh info display starts scrolled to the top; only a restored dialog
                    // keeps the saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows in dialog 2. The identity check
     * against TrackInfo2.empty() treats the shared empty instance as "no metadata", giving a
     * title-only display.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // Example with a line separator of "\n": item title "Station" and song title "Tune"
            // give "Station\n\nTune"; an empty song title leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without metadata the shoutcast block is empty, so onPrepareDialog hides its heading,
            // line and text.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so their rows stay hidden in the dialog
        // whichever branch ran.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name; an unbound service always yields false.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Used when the app may not write system settings. It stores the pending request, then asks
     * the user; on OK it opens the system write-settings screen for this package, and
     * onActivityResult (request code 50) continues with applyWithStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestType, int mode) {
        pendingRequestCode = requestType;
        pendingPermissionCode = mode;
        // We may need the write settings permission to create ringtones.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes: Request write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri targets this app's own package so the settings screen opens
                        // on its entry.
                        String pkg = "package:com.fenvetor.radioadultcontemporary";
                        intent.setData(Uri.parse(pkg));
                        // Request code 50 is the value onActivityResult looks for; the two must
                        // stay equal.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // No and Cancel: Do nothing
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel: Do nothing
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Builds a two-button confirmation dialog; the same click listener is attached to OK and
     * Cancel, so listeners must check which button was pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio158726.this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Handles the return from the write-settings screen. The result code is ignored because the
     * screen does not report a grant; canWriteSettings is checked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues only if both parts of the request survived; the storage step may
                // itself show another dialog or permission prompt.
                if ((pendingRequestCode != -1) && (pendingPermissionCode != -1)) {
                    applyWithStoragePermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                // Access still missing, so the tone request is abandoned.
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop go to the service
     * as started-service intents rather than direct calls, so the service also runs as a started
     * service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play needs a bound service; the activity's playlist is pushed first so the service
            // plays this list and not whatever it held before.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Import into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Tell the service to play the current selection
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Radio158726.this,
                            audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Radio158726.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio158726.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are delegated to
                // it; otherwise only the local selection moves and the list is redrawn, with
                // nothing played.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            Radio158726.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio158726.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            Radio158726.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio158726.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL goes to SHUFFLE, and any other mode,
                // SHUFFLE included, goes to SEQUENTIAL.
                ShuffleMode oldMode = getPlaylistMode();
                if (oldMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or repeat
                // mode counts as OFF, so the first tap sets ONE_TRACK.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action, matching
     * the menu.add calls in onCreateItemContextMenu. An id of -1 is not a track index and is
     * passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int groupId = menuItem.getGroupId();
            // Group 6 opens the track info flow: trackInfoItem is set before showDialog(3) because
            // onPrepareDialog for that dialog reads it to start the metadata fetch.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            AudioItem selectedItem;
            boolean isCurrent;
            // Groups 1 to 3 check their allow flag, then go through the write-settings step when
            // access is missing, or straight to the storage permission step when it is present.
            switch (groupId) {
                case 1:
                    if (!ringtoneAllowed) {
                        return true;
                    }
                    // Create a ringtone
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                case 2:
                    if (!notificationAllowed) {
                        return true;
                    }
                    // Create a notification tone
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                case 3:
                    if (!alarmAllowed) {
                        return true;
                    }
                    // Create an alarm tone
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                case 4:
                    // Share
                    if (!shareAllowed) {
                        return true;
                    }
                    // Shares the selected row's description; an item with nothing describable
                    // falls back to the station name from appLogoRes.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String selectionShareText = describeTrack(item);
                            if (selectionShareText.length() == 0) {
                                selectionShareText = Radio158726.this.getString(R.string.listening_to,
                                        StationNames.getName(Radio158726.this, appLogoRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, selectionShareText);
                        } else {
                            Toast.makeText(Radio158726.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio158726.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                // Downloads the track and plays it afterwards: a PLAY intent for AudioService,
                // carrying the index, player type, playlist id, manager action prefix, title and a
                // pending intent that reloads the playlist, is wrapped in a pending intent for the
                // cache service to fire when the download finishes. Live streams and items that
                // cannot be downloaded are ignored.
                case 11:
                    // Download the track and play it when the download is finished
                    if (playlist == null) {
                        return true;
                    }
                    selectedItem = playlist.getItem(index);
                    if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                        return true;
                    }
                    // Each pending intent gets a fresh request code from NotificationIds, because
                    // the system reuses an existing PendingIntent when the request code and the
                    // intent match, which would merge requests for different tracks.
                    int afterCacheId = NotificationIds.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;
                    Intent cacheIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                            null, Radio158726.this, AudioService.class);
                    cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
                    cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio158726_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio158726_PlaylistManager.createLoadIntent(Radio158726.this,
                            "Radio158726_playlist.json");
                    // The reload intent lets the player rebuild this playlist from its saved file
                    // when it is started from the pending intent.
                    cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Radio158726.this, NotificationIds.next(), loadIntent, 0));
                    // The cache service starts this intent when the download is finished
                    PendingIntent afterCacheResponse = PendingIntent.getService(Radio158726.this,
                            afterCacheId, cacheIntent, 0);
                    // With a bound cache service the download is requested directly; otherwise the
                    // cache service is started with a DOWNLOAD intent that carries the same
                    // autoplay pending intent.
                    if (afterCacheResponse != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri, false,
                                    true, afterCacheResponse);
                        } else {
                            // Download without a bound service
                            Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                    afterCacheResponse);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Radio158726.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                // Queues a download with no autoplay; the same live-stream and downloadability
                // checks as group 11 apply.
                case 12:
                    // Queue a download
                    if (playlist == null) {
                        return true;
                    }
                    selectedItem = playlist.getItem(index);
                    if (selectedItem == null || !selectedItem.isDownloadable()
                            || selectedItem.type.isLiveStream()) {
                        return true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.downloadIfAbsent(selectedItem.uri);
                    } else {
                        // Download without a bound service
                        Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                selectedItem.uri);
                        downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                case 13:
                    // Cancel a download
                    if (playlist == null || audioCacheService == null) {
                        return true;
                    }
                    selectedItem = playlist.getItem(index);
                    if (selectedItem == null) {
                        return true;
                    }
                    audioCacheService.cancelDownload(selectedItem.uri);
                    return true;
                // Deleting works either through the bound service or by starting the cache service
                // with a DELETE intent.
                case 19:
                    // Delete a download
                    if (playlist == null) {
                        return true;
                    }
                    selectedItem = playlist.getItem(index);
                    if (selectedItem == null) {
                        return true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                selectedItem.uri);
                        startService(deleteIntent);
                    }
                    return true;
                // Both groups play the selected row.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop (group 17) act only when the service holds this same playlist and
                // the row is its current track; other rows are consumed silently.
                case 16:
                    if (audioService == null || playlist == null) {
                        return true;
                    }
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Radio158726.this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    return true;
                case 17:
                    if (audioService == null || playlist == null) {
                        return true;
                    }
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                Radio158726.this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    return true;
                // Resets playback progress. The service's position is reset only when the row is
                // the current track of this playlist; the cache service's stored progress is set
                // to 0 whenever that service is bound. The list is redrawn if either happened: not
                // current with cache bound gives a redraw, and not current without the cache
                // service gives none.
                case 18:
                    if (audioService == null || playlist == null) {
                        return true;
                    }
                    boolean state = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (state) {
                        // Reset the player
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                    }
                    boolean update = state;
                    if (audioCacheService != null) {
                        if (!state) {
                            update = true;
                        }
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // These groups are consumed here without any action.
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    return true;
            }
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, then either builds the playlist now
     * or leaves it to the playlist manager, whose results arrive by broadcast after onStart
     * registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        long loadDelay;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158726_activity_title);
        // Inflate the radio controls into the music controls stub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 lets the inflated layout keep its own root id.
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not yet cached, then wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Create the RecyclerView
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip measuring itself when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps a station resource already set and otherwise takes the default.
        if (appLogoRes == -1) {
            appLogoRes = StationNames.getDefaultId(this);
        }
        // Restore the saved state, if any
        boolean recover = false;
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // recover is true when the info dialog was showing or a metadata fetch was in
            // progress; either way the playlist must be available at once.
            recover = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = recover;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                recover = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean showingTrackInfo2 = recover;
        Intent intent = getIntent();
        boolean came_from_widget = false;
        if (intent != null) {
            // The launch intent's track is honoured only on a fresh launch; after recreation it is
            // forced to -1 so a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            came_from_widget = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && !came_from_widget);
        // When the manager is idle: an expandable playlist is loaded from its saved file, and a
        // fixed one is built here from the resource arrays and shown at once. When the manager is
        // busy, its pending result will arrive by broadcast, so only the flags and the refresh
        // animation are set.
        if (!Radio158726_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Radio158726.this,
                    R.array.Radio158726_track_types,
                    R.array.Radio158726_track_files);
            if (playlistExpandable) {
                needRefresh = true;
            }
            if (playlistExpandable) {
                // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadDelay = 24 * 60 * 60 * 1000;
                // A restored dialog or fetch asks for a load with a zero age limit.
                if (showingTrackInfo || (showingTrackInfo2)) {
                    loadDelay = 0;
                }
                loadPlaylist(loadDelay);
            } else {
                // The expander reads files, titles, descriptions and types from the four resource
                // arrays under the given asset path, keeps the current shuffle mode, turns repeat
                // off and takes the class name as the playlist id, which isSamePlaylist
                // comparisons can use.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio158726.this);
                expander.path = "Radio158726/radio_playlist_557379_504518_158726";
                expander = expander.fromResources(Radio158726.this,
                        R.array.Radio158726_track_files,
                        R.array.Radio158726_track_titles,
                        R.array.Radio158726_track_descriptions,
                        R.array.Radio158726_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Flags are recomputed only on a fresh launch; after recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio158726.this,
                        R.array.Radio158726_track_types,
                        R.array.Radio158726_track_files);
                needRefresh = playlistExpandable;
            }
            // Expansion in progress: the refresh animation runs until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it.
            if (Radio158726_PlaylistManager.isExpanding(Radio158726.this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream on this screen even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Radio158726.this, (LinearLayout) Radio158726.this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) Radio158726.this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 asks applyThemeColors to resolve the colour from the toolbar theme;
        // onToolbarSwatchReady may apply a colour again later.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while metadata is fetched;
     * both are managed dialogs, so onPrepareDialog runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(Radio158726.this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio158726.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops the dialog from
                                // being re-shown after the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                Dialog dialog = builder.create();
                return dialog;
            case 3:
                final ProgressDialog progress = new ProgressDialog(Radio158726.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds a new one and starts a fresh fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the toolbar with its icon; the refresh item is kept only while
     * needRefresh is set, and its reference is kept for the refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = Radio158726.this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean hasShareMenu = shareMenuShown;
        if (hasShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        }
        boolean hasRefreshMenu = needRefresh;
        if (hasRefreshMenu) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed;
            // startRefreshAnimation clears the deferred flag once the item is present.
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio158726.this, (LinearLayout) Radio158726.this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callback cannot show a dialog on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * saved marks the item as handled here; unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean saved = false;
        // Handle item selection
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Radio158726.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                saved = true;
                break;
            case R.id.refresh:
                // Save the list position to be restored after the refresh
                saveListPosition();
                // Expansion runs in the manager service; refreshList later restores the saved
                // position when PLAYLIST_EXPANDED arrives.
                createPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                saved = true;
                break;
            // Share text precedence: the service's now-playing text (unless empty or the no-track
            // string) plus the uri of a remote current item; then this playlist's current item
            // through describeTrack; then the station name.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title == null) || (title.length() <= 0) ||
                            title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem selection = audioService.getCurrentItem();
                    if ((selection != null) && selection.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += selection.uri;
                    }
                    shareText = title;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no current track and this playlist has a
                    // selection.
                    AudioItem item2 = playlist.getCurrentItem();
                    shareText = describeTrack(item2);
                }
                if (shareText.length() == 0) {
                    shareText = Radio158726.this.getString(R.string.listening_to,
                            StationNames.getName(Radio158726.this, appLogoRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                saved = true;
                break;
            // The menu variants pass a null message, so no toast is shown, unlike the shuffle and
            // repeat buttons.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL,
                        null);
                break;
            // Repeat changes from the menu need a playlist; without one the item falls through to
            // the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            null);
                    saved = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            null);
                    saved = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF,
                            null);
                    saved = true;
                }
                break;
            // Stop is sent only when a service reference exists, but the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio158726.this,
                            audioService.getClass());
                    startService(intent);
                }
                saved = true;
                break;
        }

        if (!saved) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the list position
        saveListPosition();
        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is being recreated.
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields before each show, or starts the metadata fetch for
     * dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section follows the same rule: heading, divider and text are shown when the
            // value is non-empty and set to GONE otherwise, so no empty headings are left.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() <= 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Restoring the scroll is posted so it runs after the new text has been
                        // laid out; scrolling now would be clamped to the old content height.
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
        } else if (id == 3) {
            // Reads the field once into a local so the posted callbacks use the item the fetch
            // started with.
            AudioItem trackInfoItem2 = trackInfoItem;
            if (trackInfoItem2 != null) {
                // Live streams reuse the last result when the address equals lastHtml: the dialog
                // is shown with the empty metadata instance and no network task is started.
                if (trackInfoItem2.type.isLiveStream()) {
                    if (isDifferentHtml(trackInfoItem2.uri)) {
                        trackInfoItem = trackInfoItem2;
                        StreamInfoCallback callback = new StreamInfoCallback(Radio158726.this, trackInfoItem2);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{trackInfoItem2.uri});
                    } else {
                        showTrackInfo(trackInfoItem2, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = trackInfoItem2;
                    FileInfoCallback callback = new FileInfoCallback(Radio158726.this, trackInfoItem2);
                    // Asset tracks are read through a file descriptor from the app's assets, other
                    // files through UrlMetadataTask with the uri.
                    final boolean isAsset = trackInfoItem2.isAsset();
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            // Open the track from the app's assets
                            String name = trackInfoItem2.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                            // or missing folder opens "a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor file = getAssets().openFd(name);
                            task.execute(new AssetFileDescriptor[]{file});
                        } catch (IOException ex) {
                            // The fetch is abandoned and a fallback action is posted so the
                            // progress dialog does not stay up.
                            ex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            Handler handler2 = handler;
                            if (handler2 != null) {
                                TrackInfoFallback action2 = new TrackInfoFallback(Radio158726.this, trackInfoItem2);
                                handler2.post(action2);
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{trackInfoItem2.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so a clearing action is posted
                // instead.
                final Handler handler2 = handler;
                if (handler2 != null) {
                    handler2.post(new ClearTrackInfoAction(Radio158726.this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * After returning from the background, an expandable playlist is brought up to date from the
     * manager's status: EXPANDED triggers a new expansion, SAVED a load with a one-day age limit;
     * any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // If the playlist has been saved or expanded, proceed accordingly
            PlaylistStatus status = Radio158726_PlaylistManager.getStatus(Radio158726.this);
            if (status == PlaylistStatus.EXPANDED) {
                createPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                long loadDelay = 24 * 60 * 60 * 1000;
                loadPlaylist(loadDelay);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // A fetch still in progress is saved as the item itself so onCreate can treat the restored
        // state as recovering.
        AudioItem item = trackInfoItem;
        if (item != null) {
            outstate.putParcelable("GettingTrackInfo", item);
        }
        outstate.putString("LastBad7Html", lastHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY is only
        // set when a dialog is prepared.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outstate.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outstate.putBoolean("NeedRefreshAction", needRefresh);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and registers the receivers; onStop reverses each step, so every start is
     * matched by a stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Radio158726.this);
        // Establish a connection with the service.
        if (!serviceBound && !serviceBindPending) {
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel with the bind intent.
            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START",
                    null,
                    Radio158726.this,
                    AudioService.class);
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            serviceBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register a receiver for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors go
            // to AudioServiceReceiver; they are sent through LocalBroadcastManager, so only this
            // app's process delivers them.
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
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so a receiver is never registered twice.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // The playlist manager's broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter managerIntentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
            }
        }
        // Updates the controls at once when the service reference from an earlier bind is still
        // held; onServiceConnected updates them again after the new bind.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the current playlist when leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio158726_PlaylistManager.isSavingOrExpanding(Radio158726.this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when only a bind is pending also withdraws the outstanding request, and both
        // flags are cleared so onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        // The time text is left visible in case the blinker had hidden it.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Nulling the cached title view makes updateNowPlayingUi fetch the now-playing text again
        // after the next start; the seekbar is looked up again when needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] names = null;
        names = Radio158726.this.getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent can be reached, passing the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = activityHelper.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // -1 means the swatch has no colour, so the control strip keeps its background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only for a non-null address that differs from lastHtml. Example: lastHtml "a" with "b"
     * gives true, with "a" false, and null always gives false.
     */
    private boolean isDifferentHtml(String html) {
        boolean different = false;
        if (html != null) {
            different = !html.equals(lastHtml);
        }
        return different;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Called by the PlaylistAdapter
        if (playlist != null) {
            // Each entry is added with the row index as its item id and the action as its group
            // id, which is how onContextItemSelected decodes it; an invalid index adds nothing.
            boolean isValidItem = playlist.isValidIndex(index);
            if (isValidItem) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, since a device without a phone cannot
                // use one.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Synchronizes the cache states of the playlist items with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs, because doInBackground reads the playlist and the
         * services through it.
         */
        Radio158726 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles each playlist item's cache record with the files on disk and with the player.
         * Flagged items whose file is gone, or with caching disabled, lose the flag; DOWNLOADED
         * items gain the flag if their file exists and otherwise fall back to NONE. With a
         * service, queued items are downloaded when auto download is on, items marked as playing
         * that are no longer current become STOPPED, and the current item mirrors the player's
         * state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache enablement is read once per run, so a settings change during the loop
                // takes effect on the next run.
                boolean connected = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean found = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, found is false, so no item is
                    // treated as current and every PLAYING or STREAMING record is stopped.
                    AudioItem playItem = found ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int k = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < k; i++) {
                        // Checked for each item so a cancel from onStop ends the loop early; the
                        // partial result is still returned.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(playItem);
                            // Items without a stored cache record skip the reconciliation but can
                            // still be marked below when they are the current track.
                            if (activity.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(connected && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // cacheState was read from the record fetched above, so changes
                                // made earlier in this iteration are not seen by these checks.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!found || !current)) {
                                    // A record left as playing or streaming for a track that is no
                                    // longer current is set to STOPPED so the row stops showing it
                                    // as active.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's state is rewritten on every run while the service
                            // plays or pauses, so modified becomes true and the list is redrawn
                            // each time.
                            if (found && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks are done; play states are left as
                    // they are.
                    int k = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < k; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemStored(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(connected && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            Boolean result = new Boolean(modified);
            return result;
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            if (!isCancelled()) {
                if (b) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter2 = activity.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Remembers the first fully visible row, the playlist's playback state name and its current
     * index in this activity's preferences. -1 (no fully visible row) is stored as 0. Nothing is
     * saved before the layout manager exists.
     */
    private void saveListPosition() {
        int position = 0;
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                position = 0;
            } else {
                position = firstVisibleItem;
            }
            SharedPreferences filePrefs = getPreferences(0);
            if (filePrefs != null) {
                SharedPreferences.Editor editor = filePrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist: it creates the adapter once and later only swaps its playlist,
     * restores the saved scroll position and then runs any pending autoplay. Without a bound
     * service the autoplay flags are kept for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio158726.this, this, this, playlist,
                    R.layout.audio_list_row_radio158726);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences filePrefs = getPreferences(0);
        // getPreferences(0) is this activity's private file, the same one saveListPosition writes.
        if (filePrefs != null) {
            int itemIndex = filePrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit track wins over autoplay of track 0; both use the same rule as
            // onServiceConnected: play only when the service is stopped, or paused on a different
            // playlist.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused())
                        && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: returns before the flag reset below, which is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences preferences() {
        // An app-private preferences file shared by the shuffle and repeat settings; mode 0 is
        // MODE_PRIVATE.
        SharedPreferences preferences = getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", 0);
        return preferences;
    }

    /**
     * Precedence: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, persists it under "PLAYLIST_MODE", and toasts only when a message is given.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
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
        SharedPreferences preferences = preferences();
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

    /**
     * Same pattern as setPlaylistMode for repeat, persisted under "REPEAT_MODE"; the service is
     * told through setRepeatMode, not by editing its playlist.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = preferences();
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

    /**
     * The request code is the tone kind set in applyWithStoragePermission, and the index comes
     * from pendingPermissionCode. An empty result array, given when the request is interrupted,
     * counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Ringtone.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Notification tone.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Alarm tone.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, so a refused request cannot be replayed
        // later.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    // Makes the given playlist current in the audio service, keeping the service's selection
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list differs from the activity's current list, the new
                // playlist must be the same logical playlist, or the service is left as it is. Its
                // selection is then carried over into the new list.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int selection = serviceList.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise the item is searched for in the new list, first with indexOf
                    // and then by uri. Example: after a reload a track moved from index 3 to 5;
                    // indexOf may fail, and indexOfUri finds 5.
                    if ((selection == -1) || (!AudioItem.areSame(serviceList.getItem(selection),
                            audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selection = newPlaylist.indexOf(item);
                            if (selection == -1) {
                                // The index may have changed if the playlist was reloaded
                                selection = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            selection = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's selection unchanged.
                    if (newPlaylist.isValidIndex(selection)) {
                        newPlaylist.setCurrentIndex(selection);
                    }
                }
                // The service's playback state is copied so rows show the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service held no playlist, in which case the new list is handed
            // over without any selection matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the playlist manager's results. Broadcasts for a saved playlist reach none of the
     * branches and change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean mediaControls = false;
            String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // The service's controls follow the new list only when the service holds
                    // nothing or the same logical playlist, so a station playing elsewhere is not
                    // replaced.
                    if ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        mediaControls = true;
                    }
                }
                RepeatMode origRepeat = RepeatMode.OFF;
                // The shuffle mode is read before the field is replaced, because getPlaylistMode
                // prefers the activity's current playlist; repeat is always reset to OFF.
                ShuffleMode origShuffle = getPlaylistMode();
                Playlist loadedList = Radio158726_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = origRepeat;
                    playlist.shuffleMode = origShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after a load writes the adopted list, with its modes and
                    // selection, back to the file.
                    savePlaylist();
                    // mediaControls was computed against the previous playlist object, before the
                    // replacement above.
                    if (mediaControls) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Blink the time if paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create a new playlist
                createPlaylistFromResources();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here, since
                // createPlaylistFromResources asks the manager to save after expanding, and the
                // refresh animation is stopped.
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        mediaControls = true;
                    }
                }
                RepeatMode origRepeat = RepeatMode.OFF;
                ShuffleMode origShuffle = getPlaylistMode();
                Playlist expandedList = Radio158726_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = origRepeat;
                    playlist.shuffleMode = origShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (mediaControls) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant, so the
                    // manager must send exact constant names; only an expansion error stops the
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    /**
     * Starts a background expansion of the resource arrays. The skeleton playlist built here, with
     * this class name as id, is stored as the manager's current playlist before the service
     * starts, so the manager has it to fill.
     */
    private void createPlaylistFromResources() {
        // Ask the playlist manager to expand the resource arrays in the background;
        // the result is broadcast when it is finished.
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio158726_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio158726.this);
        String subfolder = "Radio158726/radio_playlist_557379_504518_158726";
        expander.path = subfolder;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        // Must happen before startService, as the manager works on the playlist stored here.
        Radio158726_PlaylistManager.setCurrentPlaylist(expander.build());
        int fileResId = R.array.Radio158726_track_files;
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", fileResId);
        int titleResId = R.array.Radio158726_track_titles;
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", titleResId);
        int descriptionResId = R.array.Radio158726_track_descriptions;
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionResId);
        int trackTypesResId = R.array.Radio158726_track_types;
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        String filename = "Radio158726_playlist.json";
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
        // The manager saves the expanded list itself, which is why the EXPANDED branch of the
        // receiver does not save.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation is started, or deferred until the menu exists, and is stopped by
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as -1 for a row with no adapter position, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True when the service's playlist is the same logical playlist as this activity's; false
     * while either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The view is looked up lazily and cached, so calls before the layout exists do nothing.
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
     * Selects the track locally, then asks the service to play it. The item is taken from the
     * adapter, which may hold the service's playlist object after onServiceConnected; with no item
     * or no service nothing is played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // Assumes onCreate has created the RecyclerView.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Import into the service
                audioService.setPlaylist(playlist);
                // Handing the playlist over with auto start off means only the PLAY intent below
                // starts playback.
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Radio158726.this,
                        audioService.getClass());
                // Unlike the play button, this intent carries no player type extra.
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
                startService(intent);
                // Don't show now playing until receiving broadcast
                trackTitleView = null;
                // When the service is not bound yet the play intent also serves as the bind
                // intent, and onServiceConnected refreshes the controls; otherwise they are
                // refreshed at once.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
                // Only the three tone types are valid; any other value is a caller error and
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Below API 23 no special access is needed, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Starting with Marshmallow, writing system settings needs a special permission.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * One Toast is created and reused, so rapid shuffle or repeat toggles replace the text instead
     * of queueing several toasts; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            int duration = Toast.LENGTH_SHORT;
            if (toast == null) {
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows pause in place of play only when playing is true and the service is on this playlist.
     * Example: the service playing another station gives showPause false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes title, time and buttons only when the service is playing this playlist. The title
     * is re-read only when the cached title view is null, which onStop and playTrack arrange.
     * While playing, progressUpdater is scheduled one second ahead.
     */
    private void updateNowPlayingUi() {
        int position = -1;
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }
                position = audioService.getPosition();
                String text;
                // -1 means the service has no position, shown as "0:00".
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                setCurrentTimeText(text);
                if (audioService.isPlaying()) {
                    // Start updating the time
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Also records the text in statusText so it survives recreation and can be compared with the
     * no-track string.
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

    /**
     * Shows the progress view on the refresh item when it exists; otherwise it sets
     * refreshInProgress so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clearing the flag too cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * titleColor -1 means resolve the colour from the toolbar theme attribute; if that attribute
     * does not resolve (0), the previous controlColor is kept. Icons are tinted with SRC_IN so
     * only their shapes take the colour.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor != -1) {
            controlColor = titleColor;
        } else {
            int themeResID = ThemeUtils.resolveAttr(Radio158726.this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                titleColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(Radio158726.this, themeResID));
                controlColor = titleColor;
            }
        }
        // controlTint starts equal to the control colour and is adjusted against the toolbar style
        // when one resolves.
        controlTint = controlColor;
        int themeResID = ThemeUtils.resolveAttr(Radio158726.this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            controlTint = ThemeUtils.adjustColor(ThemeUtils.getStyle(Radio158726.this, themeResID), controlColor);
        }
        // Set the icon colors
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the text colors
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeValue = (TextView)findViewById(R.id.time_current);
        if (timeValue != null) {
            timeValue.setTextColor(controlColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Updates the playback position every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while the service reports playing, so the updates stop by
            // themselves after pause or stop. Each run posts through the seekbar when one is
            // cached, otherwise through the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text;
                    // -1 means no position and is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                        setCurrentTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        // Update again in one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // The seekbar is not displayed
                    int position = audioService.getPosition();
                    // This branch posts through currentTimeView, so it relies on
                    // setCurrentTimeText having found the view.
                    String text = "";
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        text = "0:00";
                        setCurrentTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        // Update again in one second
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Publishes the activity's playlist as the manager's current playlist, then asks the manager
     * to write it to the JSON file; the manager answers with a saved or an error broadcast.
     */
    private void savePlaylist() {
        String action = "com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action,
                null,
                this,
                Radio158726_PlaylistManager.class);
        String filename = "Radio158726_playlist.json";
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
        // Set before startService because the manager saves whatever playlist is current when it
        // runs.
        Radio158726_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Tells the ringtone service's success and error broadcasts apart; neither branch changes the
     * UI.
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

    /**
     * Mirrors the service's broadcasts in the controls while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped whenever the service is on another playlist or there is no
            // service, so another station's state never changes these controls.
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts about other playlists
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send an
                // exact PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seekbar, time and buttons, stops the blinker with the
                    // time visible, and blanks the title unless it already shows the no-track
                    // string.
                    case Stopped:
                        // Always reset the progress indicator
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the new title and the pause button at once, before playback
                    // has begun.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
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
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and blinks the time until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so their play-state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown as time whether or not a seekbar exists; a missing extra
                // counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String s = TimeFormatter.format(position);
                    setCurrentTimeText(s);
                } else {
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    String s = TimeFormatter.format(position);
                    setCurrentTimeText(s);
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackInfo = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. New text that arrives while the service is
                // stopped is blanked, unless the title currently shows the no-track string.
                // Example: stopped with title "Song A", new text "Song B" shows ""; stopped with
                // title no-track, "Song B" is shown.
                if ((trackInfo == null) || (trackInfo.length() == 0)) {
                    trackInfo = getString(R.string.no_track);
                } else {
                    // Nothing is being played, so do not display the
                    // previous track's information.
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackInfo = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(trackInfo);
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                String text = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reports telephony unless the telephony manager says the phone type is 0 (PHONE_TYPE_NONE);
     * without a manager, telephony is assumed.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            // Phone type 0 means the device has no telephony
            result = (phone.getPhoneType() != 0);
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
     * telephony for ringtones; each failure shows its own toast. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the tone type, whose outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state, read-only
        // included, stops the request.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An invalid index leaves item null and falls through to the could-not-get-item toast.
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // A device without telephony cannot set a ringtone
                    boolean hasTelephony = hasTelephony();
                    // Notification and alarm tones are still allowed without telephony; only the
                    // ringtone type is refused.
                    if (!hasTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder travels with the item because the item's uri may be relative
                        // to the playlist's asset folder, as in onPrepareDialog.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                // The playlist exists, but the index did not give an item.
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // No playlist has been built or loaded yet.
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }
}
