/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView and drives playback through
 * a bound AudioService. The playlist is either built in memory from resource arrays or loaded,
 * expanded and saved by Radio158705_PlaylistManager, whose results come back as local broadcasts.
 * onStart binds the service and registers the broadcast receivers, and onStop undoes both, so
 * every service and broadcast path works only between those calls and must cope with audioService
 * or playlist still being null. Playlist and service arrive in either order, so both
 * onServiceConnected and refreshPlaylistAdapter hand the playlist over and use up the one-shot
 * autoplay. Row context menus start track-info fetches through managed dialogs, set ringtones
 * behind two permission steps, share, and drive cache downloads.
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
 * The activity is itself the click listener for the play, pause and stop buttons. It is also the
 * item-click and context-menu listener that refreshPlaylistAdapter passes to PlaylistAdapter, so
 * row taps reach onItemClick and row long-presses reach onCreateItemContextMenu here.
 */
public class Radio158705 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Context menu groups

    private static final int MENU_ITEM_SET_RINGTONE = 1;
    /**
     * These values double as context-menu group ids. The ringtone, notification and alarm values
     * (1, 2 and 3) are also the request codes passed to requestPermissions, which
     * onRequestPermissionsResult switches on. They must stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE_MENU = 4;
    /**
     * Handled ahead of the switch in onContextItemSelected, because it only opens the progress
     * dialog whose preparation starts the fetch.
     */
    private static final int MENU_ITEM_SHOW_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are acted on only in onContextItemSelected; for all of them the menu item id
     * carries the playlist index of the row.
     */
    private static final int MENU_ITEM_DOWNLOAD = 11;
    private static final int MENU_ITEM_START_DOWNLOADING = 12;
    private static final int MENU_ITEM_STOP_DOWNLOADING = 13;
    private static final int MENU_ITEM_PLAY_TRACK = 14;
    private static final int MENU_ITEM_PLAY_SELECTED = 15;
    private static final int MENU_ITEM_PAUSE_TRACK = 16;
    private static final int MENU_ITEM_STOP_TRACK = 17;
    private static final int MENU_ITEM_RESET_TRACK = 18;
    private static final int MENU_ITEM_DELETE_CACHED_FILE = 19;

    // Dialogs

    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Ids for showDialog. The GETTING dialog is shown first and its onPrepareDialog starts the
     * fetch; the fetch result removes it and shows DIALOG_SHOW_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; 50 keeps it
     * clear of the 1 to 3 range used for storage permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Written to audioService.playerType, and sent as the PLAYER_TYPE extra, each time this screen
     * hands a playlist to the service or asks it to play.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Last swatch background from onToolbarSwatchReady, painted on the controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is not found. It is saved as
     * "StatusText", and AudioServiceReceiver compares it with the no_track string to decide
     * whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; because binding is
     * asynchronous, every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop; the
     * null check in onStart keeps each receiver registered once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. When it is null, the download and delete actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All three receivers register through it, so only broadcasts sent
     * through LocalBroadcastManager inside this app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a reconciliation pass does not outlive the visible
     * screen.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated anew each time DIALOG_SHOW_TRACK_INFO is created; onPrepareDialog fills its rows
     * and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the info dialog. It is reset to 0 for each new fetch
     * result and restored from saved state, so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog rows, filled by populateTrackInfo or by the tag callback in
     * onPrepareDialog. These fields are saved in onSaveInstanceState, so the dialog can be rebuilt
     * after recreation without fetching again; an empty or null value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item whose track info is being fetched; null otherwise
    AudioItem pendingItem;

    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it, and
     * every result path sets it back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose fetch failed with code -3 or -1. hasChangedHtml compares
     * against it, so that stream is shown without metadata instead of being fetched again. Saved
     * across recreation as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track resource arrays. When true, the playlist goes
     * through the manager service (load, expand, save in onStop, reload in onRestart); otherwise
     * it is built in memory in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both playlist and service uses it up
     * by playing track 0.
     */
    private boolean initialAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu, or null before the menu exists or when the action
     * was removed; showRefreshProgress swaps its action view for a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null, so onCreateOptionsMenu
     * can show it once the menu exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. Its OK and cancel handlers clear it, and it is saved so
     * onCreate can treat a restored dialog as open.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen lists. It may be a different object from the service's playlist;
     * onServiceConnected replaces it with the service's own instance when isSamePlaylist reports
     * they match.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not chosen yet. onCreate fills it from StationNames.getDefaultId, and the share
     * actions use it to name the station when no track text is available.
     */
    int themeIndex = -1;
    /**
     * -1 in both fields means no ringtone request is pending. They carry the menu group and row
     * index across the rationale dialog, the settings screen and the permission callback, and
     * every ending of that flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTheme once a toolbar theme color is known, then used to tint the
     * controls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound only when the connection
     * arrives. onStart binds only when both are false, so a bind in flight is not repeated, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Menu options

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // State for blinking time view
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the UI thread,
     * where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent. It is set only when there
     * is no saved state, so rotation never replays it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service, used both by the bind in onStart and by the one in
     * playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service; the null checks that follow cover the
            // case where get() yields nothing.
            Radio158705.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio158705.this.serviceBound = true;
            // Refreshes title, time and buttons first, so a service already playing this playlist
            // is reflected before any autoplay decision.
            updatePlaybackUi();

            // A paused player on this playlist gets the blinking time display, the same rule
            // AudioServiceReceiver applies on a Paused broadcast.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startTimeBlink();
            }

            // playlist is still null while the manager loads it; in that case
            // PlaylistManagerReceiver does the handover when PLAYLIST_LOADED arrives.
            if ((playlist != null) && (audioService != null))
            {
                Playlist oldPlaylist = audioService.getPlaylist();

                // When the service already holds a playlist from another screen, nothing is handed
                // over, so that playback continues untouched.
                if ((oldPlaylist != null) && (oldPlaylist.size() != 0))
                {
                    // Keep the playlist the service is already playing, if it is the same one

                    if (playlist.isSamePlaylist (oldPlaylist))
                    {
                        // Adopting the service's own object makes the adapter and the service
                        // share one current index and playback state.
                        playlist = oldPlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart (false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist (oldPlaylist);
                        }
                    }
                }
                else
                {
                    // With no playlist, or an empty one, in the service, this screen's playlist is
                    // installed without starting playback.
                    audioService.setPlaylist (playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart (false);
                }

                // An explicit AutoPlayTrack from the launch intent takes precedence over
                // initialAutoPlay. Both are cleared so a later rebind does not restart playback.
                // As in refreshPlaylistAdapter: only when stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist (audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                if (autoPlayTrack >= 0)
                {
                    if (canPlay)
                    {
                        playTrack (autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                    return;
                }

                if (initialAutoPlay)
                {
                    if (canPlay)
                    {
                        playTrack (0);
                    }

                    initialAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            // Only the bound flag is cleared. audioService keeps its last value and bindRequested
            // stays set, so onStart does not rebind but onStop still unbinds.
            Radio158705.this.serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; once it arrives, cache-aware paths call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            Radio158705.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio158705.this.cacheServiceBound = true;
            // The current file name is set before loadIfNotCached is called with this screen's own
            // cache file.
            Radio158705.this.cacheService.setCurrentFile ("audio_cache.dat");
            Radio158705.this.cacheService.loadIfNotCached ("Radio158705_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            Radio158705.this.cacheServiceBound = false;
            // Clears the bound flag and drops cacheSession; cacheService keeps its last value.
            Radio158705.this.cacheSession = null;
        }
    };

    /**
     * BlinkTimer runs this at its own period. stopTimeBlink forces the view back to VISIBLE, so
     * stopping never leaves the time hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer (new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // Starting with timeBlinkVisible false, the first tick hides the view and the next
                // shows it again.
                timeCurrentView.setVisibility (timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the time display once a second while playing

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The loop reposts itself only while isPlaying() is true, so pausing or stopping ends
            // it at the next tick; without a bound service nothing happens.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getPosition();

                    // A position of -1 means the service has none; the seek bar still receives -1,
                    // but the text shows "0:00".
                    if (currentPos != -1)
                    {
                        seekBar.setProgress (currentPos);
                        setTimeText (TimeFormatter.format (currentPos));
                    }
                    else
                    {
                        seekBar.setProgress (currentPos);
                        setTimeText ("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed (progressUpdater, 1000L);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated, and the loop is posted on
                // timeCurrentView, which setTimeText has just looked up.
                int currentPos = audioService.getPosition();

                if (currentPos != -1)
                {
                    setTimeText (TimeFormatter.format (currentPos));
                }
                else
                {
                    setTimeText ("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed (progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Formats the item as "Listening to"-style text. Title "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)", and URL items get " " plus the uri appended. With an empty title,
     * the uri alone is used. With a null item or no text, an empty string is returned.
     */
    private String describeTrack (AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    // Details are joined with ", " in the order artist, album, year, skipping
                    // missing ones; only album "B" gives "Song (B)".
                    if (hasArtist)
                    {
                        details = details + artist;

                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // For remote items the uri follows the title after one space: title "Song (A)" and
                // uri "u" give "Song (A) u".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        // Empty text yields "" rather than a bare listening_to string, so share callers can test
        // for length 0 and fall back to the station name.
        return (text.length() > 0) ? getString (R.string.listening_to, text) : "";
    }

    /**
     * Stores the request first, because the rationale dialog and the permission request finish
     * later in callbacks that read only the pending fields. The request code is the menu group, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private void setRingtoneWithPermission (int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission (this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the explanation dialog is shown, and the
            // actual request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog (getString (R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick (DialogInterface dialog, int which)
                        {
                            // showConfirmDialog gives this one listener to both buttons, so which
                            // tells OK from Cancel; anything but OK drops the pending request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions (Radio158705.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                    return;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel (DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

                return;
            }

            // First-time request; the pending fields stay set until onRequestPermissionsResult
            // reads and clears them.
            ActivityCompat.requestPermissions (this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        // Permission is already granted

        switch (requestCode)
        {
            // Maps the menu group to the RingtoneManager type that setRingtone passes to the
            // service.
            case MENU_ITEM_SET_RINGTONE:
                setRingtone (trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_ITEM_SET_NOTIFICATION_SOUND:
                setRingtone (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_ITEM_SET_ALARM_SOUND:
                setRingtone (trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request was served synchronously, so nothing is pending any more.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than the
     * given age; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. onCreate passes 86400000 ms, which is 24 hours, or 0 when an info
     * dialog is open or being restored.
     */
    private void loadPlaylist (long maxAgeMillisecs)
    {
        Intent intent = new Intent ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.action.LOAD", null, this, Radio158705_PlaylistManager.class);
        intent.putExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158705_playlist.json");
        intent.putExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService (intent);
    }

    /**
     * Called from the live-stream fetch callback. The task and pending item are cleared at once,
     * so onSaveInstanceState stops saving a finished fetch, and the dialog work is posted to the
     * UI thread through handler.
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo2 metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post (new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info fields are filled and the
                    // info dialog shown, so the two never appear together.
                    removeDialog (DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo (item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (DIALOG_SHOW_TRACK_INFO);
                    hasChangedHtml (item.uri);
                }
            });
        }
    }

    /**
     * Writes the order to this screen's playlist and to the service's playlist, which may be a
     * separate object, then persists it under "PLAYLIST_MODE" in the audio preferences. A null or
     * empty toastText shows nothing, which the options-menu paths rely on.
     */
    private void setPlaybackOrder (Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // commit() writes synchronously, so the stored value is current as soon as this returns.
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString ("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast (toastText);
        }
    }

    /**
     * Same pattern as setPlaybackOrder, for the repeat mode, stored under "REPEAT_MODE"; the
     * service gets it through setRepeatMode rather than through its playlist field.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode (repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString ("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast (toastText);
        }
    }

    /**
     * Fills the info fields from stream statistics. metadata is compared to TrackInfo2.empty() by
     * reference, so passing that object selects the plain branch, which shows only the item's
     * title and description. With song title "Tune" and item title "Station", the title becomes
     * "Station", a blank line, then "Tune".
     */
    private void populateTrackInfo (AudioItem item, TrackInfo2 metadata)
    {
        String shoutcastText;

        if ((metadata != null) && (metadata != TrackInfo2.empty()))
        {
            String newLine = System.getProperty ("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;

            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate, each through its own string resource.
            shoutcastText = new StringBuilder()
                .append (getString (metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append (newLine)
                .append (getString (R.string.metadata_current_listeners, Integer.valueOf (metadata.currentListeners), Integer.valueOf (metadata.uniqueListeners))).append (newLine)
                .append (getString (R.string.metadata_peak_listeners, Integer.valueOf (metadata.peakListeners))).append (newLine)
                .append (getString (R.string.metadata_max_listeners, Integer.valueOf (metadata.maxListeners))).append (newLine)
                .append (getString (R.string.metadata_bitrate, Integer.valueOf (metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so onPrepareDialog hides those rows for stream
        // metadata.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The OK and Cancel buttons share okAction, which must switch on the button pressed;
     * cancelAction covers a back press or a touch outside the dialog.
     */
    private void showConfirmDialog (String text, DialogInterface.OnClickListener okAction, DialogInterface.OnCancelListener cancelAction)
    {
        new android.support.v7.app.AlertDialog.Builder (this).setMessage (text).setPositiveButton (android.R.string.ok, okAction).setNegativeButton (android.R.string.cancel, okAction).setOnCancelListener (cancelAction).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and only while the
     * service is on this playlist, so another screen's playback shows play here. Both buttons are
     * looked up lazily and kept.
     */
    private void updatePlayPauseButtons (boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility (showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility (showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False with no cache service or an empty name; otherwise asks the cache service for the path
     * and checks that the file exists on disk.
     */
    private boolean isCachedFileAvailable (String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File (cacheService.getCachedPath (fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from the last failed one; null gives false, so no fetch
     * starts without a URL.
     */
    private boolean hasChangedHtml (String html)
    {
        return (html != null) && !html.equals (lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. After OK, the system write-settings screen for this
     * package opens; onActivityResult then rechecks the permission and resumes with the pending
     * group and index.
     */
    private void requestWriteSettingsPermission (int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog (getString (R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick (DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent ("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData (Uri.parse ("package:com.fenvetor.radioadultcontemporary"));
                            startActivityForResult (intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            return;
                        }

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel (DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible

    private void syncServicePlaylist (Playlist loadedPlaylist)
    {
        // Needs both the service and a loaded playlist; otherwise the service is left as it is.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.prepare();

                // The receiver assigns the loaded playlist to playlist before calling here, so
                // both names usually refer to one object, and this compares the service's playlist
                // with the new one.
                if (!oldPlaylist.isEqualTo (playlist))
                {
                    // A service playing some other playlist is left alone and receives nothing.
                    if (!oldPlaylist.isSamePlaylist (loadedPlaylist))
                    {
                        return;
                    }

                    // The old current index is kept only while it still points at the service's
                    // current item. Otherwise the item is searched for in the loaded list, first
                    // as an item and then by uri, and -1 means not found.
                    int trackIndex = oldPlaylist.getCurrentIndex();

                    if ((trackIndex == -1) || !AudioItem.areSame (oldPlaylist.getItem (trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = loadedPlaylist.indexOf (currentItem);

                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOfUri (currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An invalid index, including -1, leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex (trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex (trackIndex);
                    }
                }

                // Copies the live playback state so the adapter draws the playing row correctly.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist (loadedPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void showToast (String message)
    {
        // Empty or null messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText (message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no theme color was passed, so the toolbar_theme attribute is resolved and, if
     * present, its style color becomes primaryColor; if it is absent, primaryColor keeps its
     * previous value. SRC_IN tints only the icon shapes of play, pause and stop, and the title and
     * time text get the same color.
     */
    private void applyToolbarTheme (int toolbarTheme)
    {
        if (toolbarTheme == -1)
        {
            int themeAttribute = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);

            if (themeAttribute != 0)
            {
                toolbarTheme = ThemeUtils.getThemeColor (ThemeUtils.getStyle (this, themeAttribute));
                primaryColor = toolbarTheme;
            }
        }
        else
        {
            primaryColor = toolbarTheme;
        }

        // secondaryColor starts as the primary color and is replaced by the adjusted theme color
        // when the attribute resolves.
        secondaryColor = primaryColor;

        int themeAttribute = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);

        if (themeAttribute != 0)
        {
            secondaryColor = ThemeUtils.adjustColor (ThemeUtils.getStyle (this, themeAttribute), primaryColor);
        }

        ImageView playView = (ImageView) findViewById (R.id.play);

        if (playView != null)
        {
            playView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById (R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById (R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor (primaryColor);
        }

        TextView timeView = (TextView) findViewById (R.id.time_current);

        if (timeView != null)
        {
            timeView.setTextColor (primaryColor);
        }

        ImageView stopView = (ImageView) findViewById (R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for the ringtone type only, the device has phone service;
     * each failure shows a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and replies by broadcast.
     */
    private void setRingtone (int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;

                if (playlist.isValidIndex (trackIndex))
                {
                    audioItem = playlist.getItem (trackIndex);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent (this, SetRingtoneService.class);
                    intent.putExtra ("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra ("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                    startService (intent);
                    return;
                }

                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up once and cached; onStop does not clear it, unlike trackTitleView
     * and seekBar.
     */
    private void setTimeText (String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById (R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText (text);
        }
    }

    /**
     * Sets the playlist's current index before handing the playlist to the service, so the service
     * sees the chosen track. Nothing is sent when the adapter has no item at that index or the
     * service is not connected.
     */
    private void playTrack (int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex (trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (((playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem (trackIndex) : null) != null && (audioService != null))
        {
            audioService.setPlaylist (playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart (false);

            Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackIndex);
            // startService keeps the player running after this screen unbinds, and TRACK_INDEX
            // tells it which track to play.
            startService (intent);

            // Clearing the cached title view makes updatePlaybackUi read the now-playing text
            // again, since it sets the title only when the view is not cached.
            trackTitleView = null;

            // When not bound yet, a bind with the same intent is requested, and the UI waits for
            // onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService (intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setTrackTitle (String text)
    {
        // Stored even if the view is missing, so onSaveInstanceState keeps the latest text.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById (R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText (text);
        }
    }

    /**
     * Alarm is tested first, ringtone and notification in the switch; any other type throws
     * IllegalArgumentException, so callers must pass one of these three RingtoneManager constants.
     */
    private String getRingtoneTypeName (int type)
    {
        int nameResId;

        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException ("Invalid type: " + type);
            }
        }
        else
        {
            nameResId = R.string.alarm_sound;
        }

        return getString (nameResId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the playlist with the resource path, automatic source, the current shuffle order,
     * repeat off and this class name as id. It stores that playlist as the manager's current one
     * before the EXPAND request, which names the four resource arrays and asks the manager to save
     * afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void loadAndExpandPlaylist()
    {
        Intent intent = new Intent ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158705_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.path = "Radio158705/radio_playlist_557379_504518_158705";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio158705_PlaylistManager.setCurrentPlaylist (expander.build());

        intent.putExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158705_track_files);
        intent.putExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158705_track_titles);
        intent.putExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158705_track_descriptions);
        intent.putExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158705_track_types);
        intent.putExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158705_playlist.json");
        intent.putExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards given each new playlist, so the RecyclerView
     * keeps its adapter across reloads. Scrolling restores the row saved as "listIndex" by
     * savePlaybackState, or row 0 when none was saved.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_radio158705));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist (playlist);
            }
        }

        // Restore saved list position

        SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt ("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition (listIndex);
            }
        }

        // Autoplay

        if ((playlist != null) && (audioService != null))
        {
            // Autoplay needs both playlist and service; whichever of this method or
            // onServiceConnected runs with both present does it. The stopped-or-paused-elsewhere
            // rule keeps a player already busy with this playlist from restarting.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist (audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack (autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!initialAutoPlay)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist (audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack (0);
                }
            }

            initialAutoPlay = false;
        }
    }

    /**
     * A named preferences file for playback order and repeat mode, separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences ("com.fenvetor.radioadultcontemporary.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is this screen's playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode playbackOrder = null;

        if (playbackOrder == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackOrder;
    }

    /**
     * Runs from onPause and before a refresh. It stores the first fully visible row, with -1 (no
     * row fully visible) stored as 0, plus the playlist's playback state name and current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // If no items visible on screen, just set to top

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt ("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString ("playerState", playlist.playbackState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gates almost every UI update from the service, so playback of another playlist does not
     * drive this screen's title, time or buttons.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist());
    }

    /**
     * Needs both the timer and the time view. The view is made visible again so a blink stopped on
     * the hidden phase does not leave the time blank.
     */
    private void stopTimeBlink()
    {
        if ((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Below API 23 write-settings access is granted at install time, so only newer systems are
     * asked at runtime.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite (this);
        }

        return true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, gives false; a missing
     * TelephonyManager counts as true.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu is not built yet, the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        boolean startLater;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView (refreshItem, R.layout.refresh_progress);
            startLater = false;
        }
        else
        {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Used on a Stopped broadcast; the seek bar is looked up lazily, like the other views.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress (0);
        }

        setTimeText ("0:00");
    }

    /**
     * A null action view brings back the plain refresh icon, and the pending request is dropped so
     * a later menu build does not show a spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView (refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is fetched only when
     * trackTitleView is not cached, which onStop and playTrack arrange; afterwards broadcasts keep
     * it current. A playing service starts the once-a-second progress loop.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle (audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                setTimeText (currentPos != -1 ? TimeFormatter.format (currentPos) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.postDelayed (progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText ("0:00");
            }

            updatePlayPauseButtons (audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the playlist object must reach the manager through
     * setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.action.SAVE", null, this, Radio158705_PlaylistManager.class);
        intent.putExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158705_playlist.json");
        Radio158705_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    // PlaylistAdapter.ItemClickListener

    @Override
    public final void onItemClick (int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack (position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ContextMenuListener

    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int index)
    {
        // Each item uses a constant as group id and the row index as item id, which
        // onContextItemSelected reads back; without a valid index no items are added.
        if ((playlist != null) && playlist.isValidIndex (index))
        {
            AudioItem item = playlist.getItem (index);

            if (item != null)
            {
                menu.setHeaderTitle (item.title);
                menu.add (MENU_ITEM_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check setRingtone makes.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add (MENU_ITEM_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add (MENU_ITEM_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add (MENU_ITEM_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add (MENU_ITEM_SHARE_MENU, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString (R.string.Radio158705_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegated to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled here; the result code is ignored, and
        // the permission is checked directly instead.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Resubmit the pending request now that settings may be written

                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    // Re-entering setRingtoneWithPermission may still ask for storage permission
                    // before the sound is set.
                    setRingtoneWithPermission (pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Permission is still missing, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick (View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this screen's playlist to the service and plays its current index, or 0
            // without a playlist; nothing happens before the service connects.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist (playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService (intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService (new Intent (audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService (new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, it moves the track itself. Otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingPlaylist())
                {
                    startService (new Intent (audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService (new Intent (audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next (Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two orders and announces the new one with a toast.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackOrder (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackOrder (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Advance to the next repeat mode

                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem menuItem)
    {
        int itemIndex = menuItem.getItemId();

        // -1 means the item does not come from a row menu, so the base class handles it.
        if (itemIndex == -1)
        {
            return super.onContextItemSelected (menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Only records the item and opens the progress dialog; onPrepareDialog starts the fetch
        // for pendingItem.
        if (groupId == MENU_ITEM_SHOW_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem (itemIndex);

                if (item != null)
                {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog (DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        switch (groupId)
        {
            // Each sound entry checks its menu flag, then write-settings permission, then storage
            // permission in setRingtoneWithPermission, before setRingtone runs.
            case MENU_ITEM_SET_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission (MENU_ITEM_SET_RINGTONE, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission (MENU_ITEM_SET_RINGTONE, itemIndex);
                    }
                }

                return true;

            case MENU_ITEM_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission (MENU_ITEM_SET_NOTIFICATION_SOUND, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission (MENU_ITEM_SET_NOTIFICATION_SOUND, itemIndex);
                    }
                }

                return true;

            case MENU_ITEM_SET_ALARM_SOUND:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission (MENU_ITEM_SET_ALARM_SOUND, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission (MENU_ITEM_SET_ALARM_SOUND, itemIndex);
                    }
                }

                return true;

            case MENU_ITEM_SHARE_MENU:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem (itemIndex);

                        if (trackItem != null)
                        {
                            // describeTrack returns "" when the item has neither title nor uri, so
                            // the station name is shared instead.
                            String shareText = describeTrack (trackItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString (R.string.listening_to, StationNames.getName (this, themeIndex));
                            }

                            shareIntent = new Intent ("android.intent.action.SEND");
                            shareIntent.setType ("text/plain");
                            shareIntent.putExtra ("android.intent.extra.TEXT", shareText);
                        }
                        else
                        {
                            Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity (shareIntent);
                    }
                }

                return true;

            case MENU_ITEM_DOWNLOAD:
            {
                if (playlist == null)
                {
                    return true;
                }

                AudioItem item = playlist.getItem (itemIndex);

                // Items that are not downloadable, or that are live streams, are ignored without a
                // message.
                if ((item == null) || !item.isDownloadable() || item.type.isLiveStream())
                {
                    return true;
                }

                // Each download gets a new notification id to use as the PendingIntent request
                // code. PendingIntents whose intents differ only in extras count as equal, so with
                // flags 0 a repeated code would return the earlier one with its old track index.
                int notificationId = NotificationIds.next();
                Playlist itemPlaylist = playlist;
                String title = item.title;

                // The play intent fires when the download finishes. It names the track index,
                // player type, playlist id, manager prefix and, when present, the title.
                Intent playIntent = new Intent ("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra ("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", itemIndex);
                playIntent.putExtra ("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                if (itemPlaylist != null)
                {
                    playIntent.putExtra ("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", itemPlaylist.id);
                }

                playIntent.putExtra ("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158705_PlaylistManager.getActionPrefix());

                if ((title != null) && !title.isEmpty())
                {
                    playIntent.putExtra ("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                }

                // Lets the playlist be reloaded before the downloaded track is played

                Intent loadIntent = Radio158705_PlaylistManager.createLoadIntent (this, "Radio158705_playlist.json");
                // This PendingIntent takes its own NotificationIds value, so it is kept apart from
                // the play PendingIntent and from those of other downloads.
                playIntent.putExtra ("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService (this, NotificationIds.next(), loadIntent, 0));

                PendingIntent onComplete = PendingIntent.getService (this, notificationId, playIntent, 0);

                if (onComplete == null)
                {
                    Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // With the cache service bound, the download is queued directly. Otherwise a
                // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                if (cacheService != null)
                {
                    cacheService.downloadFile (item.uri, false, true, onComplete);
                }
                else
                {
                    Intent intent = new Intent ("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item.uri);
                    intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                    intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", onComplete);
                    startService (intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case MENU_ITEM_START_DOWNLOADING:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem (itemIndex);

                    // Same eligibility as the download with autoplay, but nothing is played
                    // afterwards.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadIfAbsent (item.uri);
                            return true;
                        }

                        Intent intent = new Intent ("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item.uri);
                        intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                        startService (intent);
                        return true;
                    }
                }

                return true;
            }

            case MENU_ITEM_STOP_DOWNLOADING:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.getItem (itemIndex);

                    if (item != null)
                    {
                        cacheService.cancelDownload (item.uri);
                        return true;
                    }
                }

                return true;
            }

            case MENU_ITEM_PLAY_TRACK:
            case MENU_ITEM_PLAY_SELECTED:
                playTrack (itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case MENU_ITEM_PAUSE_TRACK:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (itemIndex))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart (false);
                    startService (new Intent (audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return true;

            case MENU_ITEM_STOP_TRACK:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (itemIndex))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart (false);
                    startService (new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;

            case MENU_ITEM_RESET_TRACK:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;

                    // For the current track, the service's position is reset as well as the stored
                    // progress. Other rows only get their stored progress set to 0, which needs
                    // the cache service. The rows are redrawn only if something changed.
                    if (playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (itemIndex))
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart (false);
                        audioService.resetPosition();

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress (playlist.getItemUri (itemIndex), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress (playlist.getItemUri (itemIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            case MENU_ITEM_DELETE_CACHED_FILE:
            {
                // Deletes through the bound cache service when available, otherwise through a
                // DELETE intent.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem (itemIndex);

                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile (item.uri);
                            return true;
                        }

                        Intent intent = new Intent ("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item.uri);
                        startService (intent);
                        return true;
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected (menuItem);
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Order matters: the controls stub is inflated before the buttons are looked up, and
        // applyToolbarTheme runs last so it finds them.
        super.onCreate (savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance (this);
        setToolbarTitle (R.string.Radio158705_activity_title);

        // Replace the control view

        ViewStub viewStub = (ViewStub) findViewById (R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource (R.layout.radio_controls);
            viewStub.setInflatedId (View.NO_ID);

            // inflate returns the new view; a null result hides the stub instead.
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility (View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener (this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener (this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById (R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener (this);
        }

        // Later code calls recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);

        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = StationNames.getDefaultId (this);
        }

        // Restore activity state

        boolean isDialogRestored;

        // Restores the dialog fields, status text and refresh flags. isDialogRestored is true when
        // the info dialog was showing or a fetch was pending, which sets the load age used below.
        if (savedInstanceState != null)
        {
            isDialogRestored = savedInstanceState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = isDialogRestored;
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");

            if (pendingItem != null)
            {
                isDialogRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString ("StatusText");

            if (statusText != null)
            {
                setTrackTitle (statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }
        else
        {
            isDialogRestored = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null)
        {
            // The autoplay extra is honoured only on a fresh launch; otherwise a recreated
            // activity would start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra ("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra ("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // Launches from a notification, or from saved state, never autoplay track 0.
        initialAutoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, no second request is made; the
        // playlist arrives through the receiver registered in onStart.
        if (!Radio158705_PlaylistManager.isLoadingOrExpanding (this))
        {
            playlistExpandable = Playlist.isExpandable (this, R.array.Radio158705_track_types, R.array.Radio158705_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A normal launch accepts a saved playlist up to 86400000 ms (24 hours) old; with
                // an info dialog open or restored, 0 is passed.
                loadPlaylist (!showingTrackInfo && !isDialogRestored ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the resource arrays, with
                // the same path and id as loadAndExpandPlaylist, and listed at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
                expander.path = "Radio158705/radio_playlist_557379_504518_158705";

                Playlist.PlaylistExpander tracksExpander = expander.fromResources (this, R.array.Radio158705_track_files, R.array.Radio158705_track_titles, R.array.Radio158705_track_descriptions, R.array.Radio158705_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaybackOrder();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh launch during a manager run, the flags are worked out here, since no
                // saved state supplies them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable (this, R.array.Radio158705_track_types, R.array.Radio158705_track_files);
            }

            if (Radio158705_PlaylistManager.isExpanding (this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme (-1);
    }

    @Override
    protected Dialog onCreateDialog (int id)
    {
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its rows and scroll view.
                trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder (this)
                    .setTitle (R.string.audio_context_menu_track_info)
                    .setView (trackInfoView)
                    .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick (DialogInterface dialog, int which)
                        {
                            // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                            // reopening the dialog after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener (new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel (DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog (this);
                dialog.setMessage (getString (R.string.getting_track_info));
                dialog.setIndeterminate (true);
                dialog.setOnCancelListener (new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel (DialogInterface dialogInterface)
                    {
                        // Cancelling interrupts the running task. removeDialog discards the
                        // dialog, so the next showDialog creates and prepares a fresh one.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel (true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog (id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate (R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share action is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem (R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem (R.id.share);
        }

        // The refresh action stays only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem (R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu (menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled so its callbacks do not post dialogs for a destroyed activity;
        // unbinding already happened in onStop.
        if (metadataTask != null)
        {
            metadataTask.cancel (true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem)
    {
        boolean handled;

        switch (menuItem.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position and playback state are saved before the playlist is rebuilt by
                // expanding.
                savePlaybackState();
                loadAndExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat options act only with a playlist; otherwise the item goes to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.share:
            {
                String shareText = "";

                // With a current track, the service's now-playing text is used unless it equals
                // the no_track string, and a remote item's uri is appended after a space: text
                // "Tune" and uri "u" give listening_to("Tune") plus " u". Without a service track
                // the playlist's current item is described instead, and the station name is the
                // last resort.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String trackDescription = audioService.getNowPlayingText();

                    if ((trackDescription != null) && (trackDescription.length() > 0) && !trackDescription.equals (getString (R.string.no_track)))
                    {
                        shareText = getString (R.string.listening_to, trackDescription);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if ((currentTrack != null) && currentTrack.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentTrack.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = describeTrack (playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString (R.string.listening_to, StationNames.getName (this, themeIndex));
                }

                Intent shareIntent = new Intent ("android.intent.action.SEND");
                shareIntent.setType ("text/plain");
                shareIntent.putExtra ("android.intent.extra.TEXT", shareText);
                startActivity (shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // handled stays false, so after the order changes the item is also passed to the
                // base class.
                setPlaybackOrder (Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder (Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService (new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
                }

                // Reported as handled even when the service is not connected.
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected (menuItem);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Called on each pause, so the list position survives leaving the screen.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        // Runs on every showDialog. The info branch fills the views from the saved fields, and the
        // progress branch starts the fetch.
        super.onPrepareDialog (id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Each optional row's heading, divider and text are shown together for non-empty text
            // and hidden otherwise. For stream statistics, artist, album and year are empty, so
            // only the statistics row shows.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById (R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString (R.string.track_has_no_title));
                }

                // Artist line

                View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
                View artistLine = trackInfoView.findViewById (R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById (R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility (View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility (View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText (trackInfoArtist);
                        artistText.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility (View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility (View.GONE);

                    if (artistText != null)
                        artistText.setVisibility (View.GONE);
                }

                // Album line

                View albumHeading = trackInfoView.findViewById (R.id.album_heading);
                View albumLine = trackInfoView.findViewById (R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById (R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility (View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility (View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText (trackInfoAlbum);
                        albumText.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility (View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility (View.GONE);

                    if (albumText != null)
                        albumText.setVisibility (View.GONE);
                }

                // Year line

                View yearHeading = trackInfoView.findViewById (R.id.year_heading);
                View yearLine = trackInfoView.findViewById (R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById (R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility (View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility (View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText (trackInfoYear);
                        yearText.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility (View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility (View.GONE);

                    if (yearText != null)
                        yearText.setVisibility (View.GONE);
                }

                // Shoutcast line

                View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility (View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility (View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText (trackInfoShoutcast);
                        shoutcastText.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility (View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility (View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility (View.GONE);
                }

                // Description body; restores the scroll position

                View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById (R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById (R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility (View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility (View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText (trackInfoDescription);
                        descriptionText.setVisibility (View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the text is laid out;
                            // trackInfoScrollY is 0 for a new result and the saved offset after
                            // recreation.
                            scrollView.post (new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility (View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility (View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility (View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Without a pending item, as after a finished fetch, the progress dialog is only
            // removed.
            final AudioItem item = this.pendingItem;

            if (item != null)
            {
                // Live streams are asked for stream statistics unless their URL failed before; a
                // known-bad URL shows the info dialog at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (hasChangedHtml (item.uri))
                    {
                        this.pendingItem = item;

                        MetadataFetchTask streamInfoTask = new MetadataFetchTask (new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult (TrackInfo2 metadata)
                            {
                                showTrackInfo (item, metadata);
                            }

                            @Override
                            public void onError (String url, int code)
                            {
                                // Only codes -3 and -1 record the page; a network failure (-2) is
                                // worth another try.
                                if ((code == -3) || (code == -1))
                                {
                                    lastBadHtml = url;
                                }
                            }
                        });

                        metadataTask = streamInfoTask;
                        streamInfoTask.execute (new String[] { item.uri });
                        return;
                    }

                    showTrackInfo (item, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = item;

                TrackInfoCallback infoListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo (final TrackInfo tags)
                    {
                        // The callback clears the task state and posts the dialog change to the UI
                        // thread, as showTrackInfo does for streams.
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post (new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog (DIALOG_GETTING_TRACK_INFO);
                                    // A non-empty tag title wins, else the item title. Null tags
                                    // leave artist, album and year empty, and null tag fields hide
                                    // their rows.
                                    trackInfoTitle = (tags != null) && (tags.title != null) && (tags.title.length() > 0) ? tags.title : item.title;
                                    trackInfoArtist = (tags != null) ? tags.artist : "";
                                    trackInfoAlbum = (tags != null) ? tags.album : "";
                                    trackInfoYear = (tags != null) ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog (DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened from the app package, under the playlist folder when one is
                // set: folder "f" and uri "a.mp3" give "f/a.mp3", and an empty or null folder uses
                // the uri alone.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask (infoListener);
                    metadataTask = assetInfoTask;

                    try
                    {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null) && !"".equals (folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute (new AssetFileDescriptor[] { getAssets().openFd (path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog still appears, with the item's
                        // own title and description.
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;

                        if (handler != null)
                        {
                            handler.post (new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog (DIALOG_GETTING_TRACK_INFO);
                                    populateTrackInfo (item, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog (DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other item is read from its URL by UrlMetadataTask.
                UrlMetadataTask urlInfoTask = new UrlMetadataTask (infoListener);
                metadataTask = urlInfoTask;
                urlInfoTask.execute (new String[] { item.uri });
                return;
            }

            if (handler != null)
            {
                // Posted so the removal happens after the current showDialog call has finished.
                handler.post (new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog (DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu group from setRingtoneWithPermission; only the first result
        // is checked, since one permission was requested.
        switch (requestCode)
        {
            case MENU_ITEM_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone (this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_ITEM_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone (this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ITEM_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone (this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every result, including denial and requests handled by the base class.
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload. An EXPANDED manager status triggers a fresh expand,
        // and SAVED triggers a load accepting up to 24 hours of age; other states change nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio158705_PlaylistManager.getStatus (this);

            if (status == PlaylistStatus.EXPANDED)
            {
                loadAndExpandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist (86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle instanceState)
    {
        // A pending fetch item is saved so the recreated activity knows a fetch was in progress
        // and can start it again from onPrepareDialog.
        super.onSaveInstanceState (instanceState);

        if (pendingItem != null)
        {
            instanceState.putParcelable ("GettingTrackInfo", pendingItem);
        }

        instanceState.putString ("LastBad7Html", lastBadHtml);
        instanceState.putBoolean ("ShowingTrackInfo", showingTrackInfo);

        // The live scroll position is read only while the info dialog is open; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instanceState.putString ("TrackInfoTitle", trackInfoTitle);
        instanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString ("TrackInfoArtist", trackInfoArtist);
        instanceState.putString ("TrackInfoYear", trackInfoYear);
        instanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString ("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
        instanceState.putBoolean ("NeedRefreshAction", needRefreshAction);
        instanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString ("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        streamMode = PodcastPreferences.getPlayerType (this);

        // Bind to the audio service

        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before bindService, so a second onStart before the connection
            // arrives does not bind twice; BIND_AUTO_CREATE creates the service if needed.
            bindRequested = true;

            Intent intent = new Intent ("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
            intent.putExtra ("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService (intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to audio service broadcasts

        if (audioServiceReceiver == null)
        {
            // Covers the state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            IntentFilter filter = new IntentFilter ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            filter.addAction ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            filter.addAction ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            filter.addAction ("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            filter.addCategory ("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver (audioServiceReceiver, filter);
            }
        }

        // Register to ringtone broadcasts

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory ("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver (setRingtoneReceiver, filter);
            }
        }

        // Register to playlist manager broadcasts

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.ERROR");
            filter.addCategory ("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver (playlistManagerReceiver, filter);
            }
        }

        // A service that stayed bound from an earlier start has its current state shown at once.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio158705_PlaylistManager.isSavingOrExpanding (this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel (true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService (playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;
        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        stopTimeBlink();

        // The spinner is taken down and its pending request dropped.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady (int backgroundColor, int toolbarTheme)
    {
        // -1 means no background color; the toolbar theme is applied either way.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById (R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor (toolbarColor);
            }
        }

        applyToolbarTheme (toolbarTheme);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView (R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals (action))
            {
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals (action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                // Computed before playlist is replaced, since it must compare the service's
                // playlist with the playlist this screen showed until now; a service with no
                // playlist also qualifies.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist (playlist));

                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                // Also read before the replacement, so the new playlist keeps the shuffle order in
                // effect, while repeat always resets to OFF.
                Playlist.ShuffleMode defaultShuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio158705_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist (playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist, now carrying these defaults, is saved back through the
                    // manager.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    // Blinks the time when the loaded playlist is the one the service holds
                    // paused.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startTimeBlink();
                    }
                }

                return;
            }

            if ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
            {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resources
                // by expanding.
                loadAndExpandPlaylist();
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // Same as loading, except there is no save here, since the expand request already
                // asked for one; the spinner is hidden whether or not a playlist arrived.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist (playlist));

                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio158705_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist (playlist);
                    refreshPlaylistAdapter();

                    if (updateService)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                hideRefreshProgress();
                return;
            }

            if (!"com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)
                && "com.fenvetor.radioadultcontemporary.Radio158705.PlaylistManager.broadcast.ERROR".equals (action))
            {
                String statusName = intent.getStringExtra ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by hiding
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf (statusName);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals (action))
            {
                String stateName = intent.getStringExtra ("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra ("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name, so the state extra must be
                // present.
                switch (AudioService.PlaybackState.valueOf (stateName))
                {
                    // Preparing shows the pause button, stops blinking and resets the time to
                    // 0:00, while the title takes the service's new text.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle (audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons (true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress (0);
                        }

                        setTimeText ("0:00");
                        break;

                    // Stopped clears the title, except when it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons (false);
                        stopTimeBlink();

                        if ((statusText != null) && !statusText.equals (getString (R.string.no_track)))
                        {
                            setTrackTitle ("");
                        }

                        break;

                    // Playing refreshes the UI, which starts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons (true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons (false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so each row's state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals (action))
            {
                // The position extra defaults to 0 when absent.
                if (seekBar != null)
                {
                    int currentPos = intent.getIntExtra ("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (currentPos);
                    setTimeText (TimeFormatter.format (currentPos));
                    return;
                }

                int currentPos = intent.getIntExtra ("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                setTimeText (TimeFormatter.format (currentPos));
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                String nowPlayingText = intent.getStringExtra ("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. A non-empty text arriving
                // while stopped clears the title instead, unless no_track is showing: a stopped
                // player showing "Old" that receives "New" ends with an empty title.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals (getString (R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString (R.string.no_track);
                }

                setTrackTitle (nowPlayingText);
                return;
            }

            // Track changes need no handling here; an error message replaces the title when one is
            // supplied.
            if (!"com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals (action)
                && "com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals (action))
            {
                String errorText = intent.getStringExtra ("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");

                if (errorText != null)
                {
                    setTrackTitle (errorText);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player

    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * The activity whose playlist and services are read; it must be set before execute, since
         * doInBackground uses it without a check.
         */
        Radio158705 radio;

        @Override
        protected final Boolean doInBackground (Object... params)
        {
            Playlist radioPlaylist = radio.playlist;
            boolean updated = false;

            // Nothing is done without a playlist and a cache service, and the result stays false.
            if ((radioPlaylist != null) && (radio.cacheService != null))
            {
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    // When this playlist is not the service's, AudioItem.empty() stands in for the
                    // current item, and later checks also require playlistIsPlaying.
                    boolean playlistIsPlaying = radio.playlist.isSamePlaylist (radio.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    updated = false;

                    // The loop stops early when the task is cancelled; updated records whether any
                    // stored item changed.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem (i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs (currentItem);

                            if (radio.cacheService.isItemStored (uri))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem (uri);

                                // A cached flag is kept only while caching is enabled and the file
                                // still exists. A DOWNLOADED item is flagged when its file exists
                                // and reset to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(allowCaching && radio.isCachedFileAvailable (cacheItem.fileName)))
                                    {
                                        radio.cacheService.setItemFlag (uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowCaching && radio.isCachedFileAvailable (cacheItem.fileName))
                                    {
                                        radio.cacheService.setItemFlag (uri, true);
                                    }
                                    else
                                    {
                                        radio.cacheService.setItemState (uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are fetched only with auto-download enabled, and
                                // only when downloadable and not live. A PLAYING or STREAMING mark
                                // on anything but the current track becomes STOPPED. Both checks
                                // use the state read before any change above.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.cacheService.downloadIfAbsent (item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playlistIsPlaying || !isCurrent))
                                {
                                    radio.cacheService.setItemState (uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (playlistIsPlaying && isCurrent)
                            {
                                CacheItem.CacheState newState;

                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!radio.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                radio.cacheService.setItemState (uri, newState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the cached flags and DOWNLOADED items are
                    // reconciled, as above.
                    int count = radio.playlist.size();
                    updated = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem (i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (radio.cacheService.isItemStored (uri))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem (uri);

                                if (cacheItem.cached)
                                {
                                    if (allowCaching && radio.isCachedFileAvailable (cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    radio.cacheService.setItemFlag (uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (allowCaching && radio.isCachedFileAvailable (cacheItem.fileName))
                                    {
                                        radio.cacheService.setItemFlag (uri, true);
                                    }
                                    else
                                    {
                                        radio.cacheService.setItemState (uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.cacheService;
            }

            return new Boolean (updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute (Boolean result)
        {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
