/*
 * Runs one radio screen. It lists a playlist, binds to AudioService for playback and mirrors the
 * service's state in the play, pause, time and title views. The playlist is built from resource
 * arrays in onCreate, or, when it is expandable, loaded or expanded by
 * Radio158695_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver and are passed
 * on to the service through syncServicePlaylist. The service binding and all three broadcast
 * receivers are set up in onStart and released in onStop, so broadcast-driven view updates happen
 * only between those calls. Context menu items carry the track position as their item id and the
 * action as their group id. Ringtone actions run through write-settings and storage permission
 * steps, with pendingRequestCode and pendingItemIndex holding the request between them.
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

public class Radio158695 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Returned as the analytics activity type and lowercased by getAnalyticsEventName, so "Radio"
     * becomes "radio" plus "_event", giving "radio_event".
     */
    private static final String ANALYTICS_EVENT = "Radio";

    /**
     * -1 means no station chosen; onCreate replaces it with StationNames.getDefaultId, and the
     * share actions use it to name the station when an item yields no text.
     */
    int stationIndex = -1;

    /**
     * True when the track resource arrays need expanding by the playlist manager. onRestart uses
     * it to decide whether to reload or re-expand, and onStop uses it to decide whether to save.
     * It is written to and read back from the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * checks it and shows the spinner once the refresh item is found. It survives recreation under
     * the "StartProgressWhenActionReady" key.
     */
    private boolean refreshInProgress;
    /**
     * Null until the menu is built and kept null when the refresh entry is removed; both spinner
     * methods test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh entry; it is set when the
     * playlist is expandable.
     */
    private boolean needsRefresh;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Its value
     * differs from the context menu group ids 1 to 3, which are also used as runtime-permission
     * request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    private int toolbarColor;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Group ids for context menu entries. The group picks the action in onContextItemSelected,
     * while the item id carries the playlist position. Groups 1 to 3 double as request codes for
     * the storage permission and as values of pendingRequestCode.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY_LAST = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Together with pendingItemIndex, holds a ringtone request across the explanation dialogs, the
     * write-settings screen and the permission prompt. -1 means nothing pending, and every outcome
     * path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Ids for the managed dialogs shown through showDialog. GET_TRACK_INFO_DIALOG is a progress
     * dialog whose onPrepareDialog starts the metadata fetch; TRACK_INFO_DIALOG shows the result.
     * These ids live apart from the context menu groups, so sharing the value 3 does not clash.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Non-null while track info for this item is being fetched. It is saved as "GettingTrackInfo",
     * and finding it on restore makes onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled;
     * onSaveInstanceState uses it to decide whether to read the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The inflated info dialog content, created in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings feed the sections of the info dialog; a null or empty value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; it is reset to 0 for each new result and restored
     * after recreation.
     */
    int trackInfoScrollY;
    /**
     * The running metadata, asset or URL task. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose metadata fetch failed with code -1 or -3. isNewHtml refuses
     * that URL so it is not fetched again. It is volatile because it is written from a task
     * callback and read on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state and compared with the no_track text when playback stops.
     */
    private String statusText;

    // Playback controls
    private Playlist playlist;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed by whichever of
     * onServiceConnected and refreshAdapter first finds both a playlist and the service.
     */
    private boolean autoPlayPending;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection reports in; serviceBindRequested turns true as
     * soon as bindService is called. Together they stop a second bind and tell onStop whether to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Feature switches with these defaults: the ringtone, notification and alarm entries stay out
     * of the context menu, and share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Tint and text colours for the controls, overwritten by applyToolbarColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Flipped on each blink tick to alternate the time view between visible and invisible.
     */
    private boolean timeBlinkState = false;
    /**
     * A single Toast is created on first use and then reused, with only its text changed for each
     * message.
     */
    private Toast toast = null;
    /**
     * Built with the no-argument constructor during activity construction, so posted runnables run
     * on that thread's looper, the main thread.
     */
    private final Handler uiHandler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Filled in by cacheServiceConnection. Null means no bound cache service, and the context menu
     * then falls back to start-service intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader pendingCacheLoader;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
     * state. -1 means none, and it is cleared after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reacts to the AudioService binding: it shows the service's state, hands over this screen's
     * playlist when appropriate and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; audioService is tested for null in
            // each step below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Update the user interface to reflect what the service is doing
            updatePlaybackUi();

            // If we are paused, put the time in the blinking state
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused)
            {
                // The check runs after updatePlaybackUi has drawn the paused position, so the time
                // starts blinking from the correct value.
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Compare our playlist with the service's one and update the service
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service only takes our playlist when it has none or an empty one. If it
                // holds different tracks, neither branch runs and its playlist is kept. A
                // pending auto-play below that is allowed to run still calls playTrackAt, which
                // pushes our playlist anyway.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // No playlist yet, set our playlist
                    audioService.setPlaylist(playlist);
                    // Each place that hands the service a playlist also sets playerType to 3 and
                    // turns auto-start off, which keeps the service's settings the same whichever
                    // path set the playlist.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service playlist has the same tracks as ours, so use it
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Computed after the branches above, so a playlist just handed over counts as the
                // same. Because && binds tighter than ||, the tests below mean stopped, or paused
                // on a different playlist. For example, a service paused on this station stays
                // paused, while one paused on another playlist switches to this one.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0)
                {
                    // Play the requested track now
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrackAt(autoPlayTrackIndex);
                    // Both markers are cleared whether or not playback started, so auto-play is
                    // tried once per launch.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Play the first track
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared. serviceBindRequested stays true, so onStop still
            // unbinds, and no new bind is started meanwhile.
            serviceBound = false;
        }
    };
    /**
     * Stores the AudioCacheService reference on connection and points it at its data files; on
     * disconnection it forgets the bound state and any pending loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // From here on, the download, cancel, reset and delete actions call the service
            // directly instead of sending intents.
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.loadIfNotCached("Radio158695_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The pending loader is dropped because it cannot run without the service.
            pendingCacheLoader = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows the time if the last tick hid it, and hides it otherwise. Starting
            // from false, the first tick hides it, the second shows it, and so on.
            if (timeCurrentView != null)
            {
                if (timeBlinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        // Reads the service's position and reschedules itself one second later only while the
        // service is playing, so the chain ends on its own after pause or stop.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position, and the time then reads 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    // The return stops the second half from also running, which would post a
                    // second chain and update the time twice a second.
                    return;
                }

                // Without a seek bar, only the time text is updated, and the chain is posted on
                // the time view instead.
                int progress = audioService.getPosition();
                if (progress != -1)
                    setTimeText(TimeFormatter.format(progress));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    // Builds the 'listening to' text for sharing an item
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds the text in three layers: the title, an optional bracket of artist, album and
        // year, and the uri for remote items. For example, title "Song", artist "A" and year
        // "1999" give "Song (A, 1999)". Album and year without an artist give "Song (Album,
        // 1999)", and year alone gives "Song (1999)".
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a remote item gives the title, a space
                // and its uri, while a local item gives the title alone.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else
            {
                // An item without a title falls back to its bare uri, and with no uri the text
                // stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        // Empty text returns "" instead of a bare "listening to", so the share actions can fall
        // back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks Radio158695_PlaylistManager to load the saved JSON playlist, passing the caller's
     * maximum age. The answer arrives in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls
     * back to a full expansion.
     */
    private void startPlaylistLoad(long maxAgeInMillis)
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.action.LOAD",
                null, this, Radio158695_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158695_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    // Shows the track info dialog for the given item
    private void fetchTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
    {
        // The in-progress markers are cleared at once; the dialog swap is posted to uiHandler, so
        // removeDialog and showDialog run on the main thread whatever thread the caller is on.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(audioItem, info);
                    // Each new result starts at the top instead of at the scroll offset of the
                    // previous item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for an item from stream metadata. Listener counts and bitrate go in
     * only when info is non-null and is not the TrackInfo2.empty() object; that test compares
     * references. A song title "X" makes the title the item title, two line separators, then "X".
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 info)
    {
        String details;
        if (info != null && info != TrackInfo2.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + info.getSongTitle()
                    : audioItem.title;
            details = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            details = "";
        }
        // Artist, album and year are blanked here, so callers that know them must set them after
        // this call, as the onTrackInfo callback in onPrepareDialog does.
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Sets the 'shuffle mode' of the playlist
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Both the local playlist and the service's own playlist get the mode, so the change holds
        // even when the service plays a separate copy.
        if (playlist != null)
            playlist.shuffleMode = mode;

        // Tell the audio service we changed it too
        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                // Stored in the shared "AudioActivity" preferences file through getPrefs, not in
                // the per-activity preferences that savePlaybackState uses.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so choosing shuffle from the menu shows no toast, while
        // the shuffle indicator passes a message.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Sets the 'repeat mode' of the playlist
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The service is told through setRepeatMode, not through its playlist. A playlist arriving
        // from the manager is set back to OFF in PlaylistManagerReceiver, so this choice lasts
        // until the next load or expansion.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener that switches on the button id; the cancel
        // listener covers dismissal by back press or an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Play is shown whenever the service is busy with a different playlist, so Pause only
        // appears for this station's own playback.
        if (!playing || !isPlayingThisPlaylist())
            playing = false;

        // The buttons are looked up lazily, because this can run from a broadcast before or after
        // onCreate has wired them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks that the cached file exists on storage
    private boolean isCachedFilePresent(String fileName)
    {
        // False without a bound cache service or with a null or empty name; otherwise true when
        // the path the service gives for the name exists on storage.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    private boolean isNewHtml(String html)
    {
        // A null html is never new. A value equal to lastBadHtml is refused, so a stream whose
        // metadata failed with a bad response or format is not fetched again until another failure
        // replaces the stored URL.
        boolean newHtml = html != null;
        if (html != null && html.equals(lastBadHtml))
            newHtml = false;

        return newHtml;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        // The request is stored first, so it can be resumed in onActivityResult after the system
        // settings screen returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings page for this package. The result comes
                                // back with request code 50, and onActivityResult then continues
                                // with the storage permission step.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            // Any other button id drops the pending request, just like Cancel.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Keeps the service's playlist in step with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a newly loaded playlist to the service, keeping the service's place in it. If the
        // service holds some other, unrelated playlist, it returns without changes. Otherwise the
        // current index is carried across: the service's own index is used when it still points at
        // the service's current item, and if not the item is looked up in the new list by identity
        // and then by uri.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers in PlaylistManagerReceiver assign the field before calling, so this
                // compares the service's list with the new one itself.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The index is recomputed when it is -1 or when the playlist's item at that
                    // index is not the service's current item. For example, index 2 holding the
                    // current item carries over as index 2 if that is valid in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            index = newPlaylist.indexOf(audioServiceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioServiceItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so the adapter can draw the playing row correctly
                // from the new object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet; the new list is then set without
            // any index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String msg)
    {
        if (msg != null)
        {
            if (msg.length() > 0)
            {
                // The Toast is created lazily with empty text and only ever updated afterwards;
                // null and empty messages are ignored.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    private void applyToolbarColors(int color)
    {
        // -1 asks for the toolbar theme's colour. If the toolbar_theme attribute does not resolve,
        // primaryColor keeps its previous value.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, themeResId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and is then adjusted against the toolbar
        // style when that style resolves.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, themeResId), primaryColor);

        // Play, pause and stop get primaryColor as an SRC_IN tint, and the title and time texts
        // take it as their text colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setAsRingtone(int itemIndex, int ringtoneType)
    {
        // The checks run in order: storage mounted, playlist present, valid item, not a live
        // stream, and telephony for the ringtone type. Each failure shows a long toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                else
                    audioItem = null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService along with the playlist folder; the
                    // result broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Before API 23 (M) there is no per-app write-settings grant, so the answer is true; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestStoragePermissionAndSet(int requestCode, int itemIndex)
    {
        // Stored before any dialog, so onRequestPermissionsResult can find the item after the
        // system prompt.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Three outcomes: the permission is already granted, so the action runs now; it was denied
        // before, so an explanation comes first; or it has never been asked, so the system prompt
        // appears directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // User has denied access before
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code, so the
                                        // result returns to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio158695.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // The request code is the context menu group
            switch(requestCode)
            {
                // The group id also acts as the request code and picks the ringtone type: 1
                // ringtone, 2 notification, 3 alarm.
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Nothing to do
            }

            // Make sure we don't reuse it
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Syncs the title, time and play/pause buttons with the service, but only when it holds this
     * screen's playlist.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is written only while the view reference is null. playTrackAt and
                // onStop null it, which forces a fresh title here.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int progress = audioService.getPosition();
                String timeString;
                if (progress != -1)
                    timeString = TimeFormatter.format(progress);
                else
                    timeString = "0:00";
                setTimeText(timeString);

                // Starts the one-second progress chain while playing; it stops itself once
                // playback stops.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * "Playing" here means the service holds the same playlist, whatever its playback state, so a
     * paused or stopped service still counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTimeText(String timeString)
    {
        // Looked up lazily, because onStop does not clear this reference and the view may not
        // exist yet on early calls.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view check, so the saved instance state keeps the
        // title even when the view is not found.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void playTrackAt(int index)
    {
        // The selected index is set first, so the service receives the playlist already pointing
        // at the requested track.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter, or without a service, only the
        // local selection moves.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // The play request goes to the service as a start intent carrying TRACK_INDEX.
                // That intent is reused for bindService when no binding exists yet.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
                startService(intent);

                // Reset the title so 'updatePlaybackUi' will update it
                trackTitleView = null;

                // While unbound, this binds with the play intent and onServiceConnected redraws
                // the UI; when bound, the UI is refreshed at once.
                if (!serviceBound)
                {
                    serviceBindRequested = true;

                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private String ringtoneTypeName(int ringtoneType)
    {
        String name;
        // Turns a RingtoneManager type into its display name for toasts. Any other value throws
        // IllegalArgumentException; setAsRingtone only passes the ringtone, notification and alarm
        // types.
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private static String getAnalyticsEventName()
    {
        return ANALYTICS_EVENT.toLowerCase() + "_event";
    }

    // Asks the playlist manager to expand the playlist again
    private void refreshPlaylist()
    {
        // Starts a full expansion. A fresh playlist shell with this screen's path, shuffle mode,
        // repeat OFF and the class name as id is placed in the manager's static slot; the EXPAND
        // intent then carries the four resource arrays. SAVE_AFTER_EXPANDING asks the manager to
        // write the result to the JSON file as well.
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio158695_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158695/radio_playlist_557379_504518_158695";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio158695_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio158695_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio158695_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio158695_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio158695_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158695_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
        // it.
        showRefreshSpinner();
    }

    private void refreshAdapter()
    {
        // Nothing can be shown before onCreate has found the recycler view.
        if (recyclerView == null)
            return;

        // The adapter is created on the first call and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio158695));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Restores the first fully visible row saved by savePlaybackState; 0 if nothing was
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // The same auto-play rule as onServiceConnected. Whichever of the two finds both the
        // playlist and the service first runs it, and the other sees nothing pending.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Returning here leaves autoPlayPending untouched, but that is harmless because it
                // is already false.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A shared file named for the audio screens, which is separate from the per-activity
        // preferences used for the list position.
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode in order of preference: the local playlist's, then the service's,
     * then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and it is stored as 0, so the restore in
            // refreshAdapter gets a valid position.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // The playback state name and current index are saved only when a playlist
                        // exists; the list position is saved regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated
        // as a device without a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner()
    {
        boolean pending;
        // With the menu item present, the refresh icon is swapped for the progress layout.
        // Otherwise the flag is left set so onCreateOptionsMenu shows the spinner later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            // Show it once the menu is created
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshSpinner()
    {
        // Clearing the flag as well keeps a later onCreateOptionsMenu from bringing the spinner
        // back.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshInProgress = false;
    }

    private void savePlaylist()
    {
        // The current playlist goes into the manager's static slot before SAVE is sent, because
        // the intent carries only the file name.
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.action.SAVE",
                null, this, Radio158695_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158695_playlist.json");
        Radio158695_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio158695_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_EVENT;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static helper with the "material" argument.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings round trip is handled here; every request code still reaches the
        // superclass afterwards.
        switch(requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                // The grant is read with canWriteSettings instead of from resultCode. The chain
                // resumes only when both pending values survived, and moves on to the storage
                // permission step.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Handles the control buttons and the shuffle and repeat indicators, matching on view id.
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The local playlist is handed over before every play, so Play always starts
                    // this station, at its current index or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local selection moves and the list is redrawn, without
                // playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode modeNow = currentPlaylistMode();
                // Toggles between two modes; any mode other than SEQUENTIAL, including SHUFFLE,
                // switches to SEQUENTIAL.
                if (modeNow == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF. Taps cycle OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each with a toast.
                Playlist.RepeatMode newMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(newMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateItemContextMenu; NO_ID entries are
        // not this screen's and go to the superclass.
        int id = item.getItemId();
        if (id == View.NO_ID)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group)
        {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        boolean isStream = item1.type.isLiveStream();

                        // Save the item as an indicator that we're in the process of
                        // getting its info
                        trackInfoItem = item1;

                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed)
                {
                    // The write-settings grant is checked first, and the storage permission
                    // second, inside requestStoragePermissionAndSet.
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(CONTEXT_MENU_RINGTONE, id);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, id);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(CONTEXT_MENU_ALARM_SOUND, id);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, id);
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // When the item yields no text, the message names the station instead.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case CONTEXT_MENU_PLAY_NOW:
            case CONTEXT_MENU_PLAY_LAST:
                // Both play groups start the chosen track at once through playTrackAt.
                playTrackAt(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(). With flags 0, a matching earlier PendingIntent
                        // would otherwise be returned with its old extras.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;
                        // The play intent fired after the download carries everything the service
                        // needs to rebuild the context on its own: track index, player type,
                        // playlist id, the manager's action prefix, the title, and a nested
                        // PendingIntent that reloads the playlist JSON.
                        Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio158695_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                        Intent loadIntent = Radio158695_PlaylistManager.createLoadIntent(this, "Radio158695_playlist.json");
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(item1.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent cacheintent = new Intent(
                                        "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheintent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item1.uri);
                                cacheintent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                cacheintent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheintent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    // Items that are not downloadable, and live streams, are ignored silently.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadIfAbsent(item1.uri);
                        }
                        else
                        {
                            Intent cacheintent = new Intent(
                                    "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheintent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item1.uri);
                            cacheintent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                            startService(cacheintent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback here, unlike
                // download and delete.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                        cacheService.cancelDownload(item1.uri);
                }
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; otherwise the selection is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_RESET_PROGRESS:
                if (audioService != null && playlist != null)
                {
                    boolean clearProgressViews = false;
                    // For the track being played, the service's position is reset along with the
                    // stored progress. For any other track, only the stored progress is set to 0,
                    // which needs a bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        clearProgressViews = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        clearProgressViews = true;
                    }
                    if (clearProgressViews)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Deletion goes to the bound service directly, or otherwise as a DELETE
                        // intent for the item's uri.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheintent = new Intent(
                                    "com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheintent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                            startService(cacheintent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other position starts that track.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // No menu is built for an invalid position. A null item still gets a generic header and
        // the permitted actions.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            // Each entry uses the row position as its item id, so onContextItemSelected can find
            // the item again.
            contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone, matching the check inside setAsRingtone.
        if (ringtoneAllowed && hasTelephony())
            contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters: views are wired first, saved state is read next, then the launch
        // intent decides auto-play, and only then is the playlist loaded or built, because
        // refreshAdapter may already run auto-play.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158695_activity_title);

        // The controls stub is inflated with radio_controls. The buttons looked up below live in
        // that layout, so the stub must be inflated first.
        ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls_stub != null)
        {
            music_controls_stub.setLayoutResource(R.layout.radio_controls);
            music_controls_stub.setInflatedId(View.NO_ID);
            View controlsView = music_controls_stub.inflate();
            if (controlsView == null) {
                music_controls_stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultId(this);

        // True while the track info dialog is showing or its info is being fetched
        boolean autoRefresh = false;
        if (savedInstanceState != null)
        {
            // Restores the dialog state and title. autoRefresh ends up true when the info dialog
            // was showing or its info was still being fetched.
            autoRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = autoRefresh;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                autoRefresh = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Read only on a fresh creation, so rotating the screen does not start the track
            // again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification does not auto-play, and neither does recreation.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no second request is started; the
        // running one reports through the broadcasts that onStart registers.
        if (!Radio158695_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158695_track_types, R.array.Radio158695_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms. With the track info dialog showing or
                // pending, 0 is passed instead.
                long maxAgeInMillis = 24 * 60 * 60 * 1000L; // 24 hours
                startPlaylistLoad(!showingTrackInfo && !autoRefresh ? maxAgeInMillis : 0L);
            }
            else
            {
                // Create a new playlist from manually-entered items
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio158695/radio_playlist_557379_504518_158695";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio158695_track_files,
                        R.array.Radio158695_track_titles, R.array.Radio158695_track_descriptions,
                        R.array.Radio158695_track_types);

                // A manually entered list gets the same path, id, shuffle mode and repeat OFF as
                // refreshPlaylist uses for its shell.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh creation the manager's busy state says nothing about expandability,
                // so it is worked out from the arrays; after recreation the restored values are
                // kept.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio158695_track_types, R.array.Radio158695_track_files);
            }
            if (Radio158695_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            lastRotation = d.getRotation();

        // As a Java int, 0xFFFFFFFF equals -1, so this takes the theme-colour branch of
        // applyToolbarColors.
        applyToolbarColors(0xFFFFFFFF);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated anew whenever the dialog is created, and kept so that
                // onPrepareDialog and onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);

                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so the scroll offset is not saved for
                        // a closed dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the task, forgets the item and
                        // removes the dialog; cancelling after the task has finished does nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progress;
                break;
        }

        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the action bar with its icon, or removed entirely.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable playlists. A spinner requested before the
        // menu existed is shown now.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The task is cancelled with interruption, and the service reference is dropped; the
        // binding itself was already released in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true /* interrupt even if running */);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemWasHandled = false;

        // The repeat entries count as handled only when a playlist exists, and the shuffle entries
        // never do, so those choices are also passed to the superclass.
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                itemWasHandled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemWasHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemWasHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemWasHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemWasHandled = true;
                break;

            case R.id.refresh:
                // Save here in case we get killed
                savePlaybackState();

                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                itemWasHandled = true;
                break;

            case R.id.share:
                String text = "";

                // If we're currently playing, use the now playing text
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                            !nowPlayingTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Otherwise use the selected item
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                itemWasHandled = true;
                break;
        }

        if (!itemWasHandled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playback state are saved on every pause, so they survive the
        // process being killed.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Fills the dialog from the trackInfo fields each time it is shown. Each of the five
            // sections is shown only when its text is non-empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String titleText = null;
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(titleText);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            // Preparing the progress dialog starts the fetch. Live streams use a metadata task,
            // assets are read from the APK, and other items go through a URL task. Each path ends
            // by swapping in the info dialog.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A stream URL that failed before is not fetched again; the dialog then opens
                    // at once with title and description only.
                    if (isNewHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(TrackInfo2 info)
                            {
                                fetchTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // A bad response (-1) or bad format (-3) is not asked again; a
                                // network failure (-2) is.
                                if (code == -1 || code == -3)
                                    lastBadHtml = url;
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    fetchTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = audioItem;
                TrackInfoCallback taskListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        // setTrackInfo runs first because it blanks artist, album and year; the
                        // values from the task are filled in afterwards.
                        setTrackInfo(audioItem, TrackInfo2.empty());
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String assetName = audioItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined with the uri. For example,
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                        // folder gives "a.mp3".
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened still produces the info dialog, with null
                        // info, showing the item title and description.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    fetchTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask htmlTask = new UrlMetadataTask(taskListener);
                trackInfoTask = htmlTask;
                htmlTask.execute(new String[] { audioItem.uri });
                return;
            }

            // Without an item there is nothing to fetch, so the progress dialog is only removed.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Just dismiss the dialog and ignore it
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context menu group, so it selects the ringtone type. The saved
        // pendingItemIndex supplies the item, and a denial simply does nothing.
        switch(requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared in every case, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // See if we need to reload or expand the playlist
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus lastStatus = Radio158695_PlaylistManager.getStatus(this);

            if (lastStatus == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (lastStatus == PlaylistStatus.SAVED)
            {
                long maxAgeInMillis = 24 * 60 * 60 * 1000L; // 24 hours
                startPlaylistLoad(maxAgeInMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is raised while the activity is being recreated; onPause lowers it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys must match those read in onCreate; "GettingTrackInfo" is written only while a
        // fetch is running.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only when it is showing; otherwise the
        // field's last value stays and is not stored.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on every start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent(
                    "com.fenvetor.radioadultcontemporary.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the 'audio service' broadcast receiver
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = this.new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Set up the 'ringtone set' broadcast receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = this.new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Set up the 'playlist manager' broadcast receiver
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = this.new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // audioService is not cleared in onStop. On a restart this redraws from the earlier
        // reference before the new binding connects; on the first start it does nothing.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // The playlist is saved only when the manager is not already saving or expanding, so a
            // running job is not overlapped.
            if (!Radio158695_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true /* interrupt even if running */);
            cacheTask = null;
        }

        // Unbinding is also done when only a request was made, because bindService registers the
        // connection even before it connects.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        // Forced visible, so a blink that stopped mid-cycle does not leave the time hidden.
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Unregister receivers and release references to views
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so they are looked up again after the next start; timeCurrentView is kept.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so a stopped screen does not bring back a spinner on its
        // next menu creation.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor)
    {
        // -1 means no swatch, and the controls then keep their background. The fallback colour
        // still goes to applyToolbarColors, where -1 again picks the theme colour.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            // Receives SetRingtoneService's result broadcasts. The action is compared with the two
            // registered names, but neither outcome changes any state or view.
            String action = intent.getAction();
            if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            // Handles the manager's replies. A loaded or expanded playlist replaces the local one
            // and is passed to the service, PLAYLIST_NOT_LOADED triggers an expansion, and
            // ERROR_EXPANDING hides the spinner.
            if ("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See if the service uses no playlist or the same one as ours
                boolean shouldSync = false;
                // Evaluated before the field is replaced, so it compares the service's list with
                // the playlist this screen had before the load.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio158695.this.playlist)))
                    shouldSync = true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the shuffle mode carries over from the previous
                // playlist, while repeat always returns to OFF.
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist playlist = Radio158695_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    // Use the playlist we got from the playlist manager
                    Radio158695.this.playlist = playlist;
                    Radio158695.this.playlist.repeatMode = repeatMode;
                    Radio158695.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio158695.this.playlist);

                    refreshAdapter();

                    // Rewrite the file to update the timestamp
                    savePlaylist();

                    // When the service held no playlist or the old one, it receives the new object
                    // directly, in addition to syncServicePlaylist.
                    if (shouldSync)
                    {
                        audioService.setPlaylist(Radio158695.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If we are paused, put the time in the blinking state
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that failed falls back to a full expansion, which also shows the refresh
                // spinner.
                refreshPlaylist();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See if the service uses no playlist or the same one as ours
                boolean shouldSync = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio158695.this.playlist)))
                    shouldSync = true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist playlist = Radio158695_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    // Use the playlist we got from the playlist manager
                    Radio158695.this.playlist = playlist;
                    Radio158695.this.playlist.repeatMode = repeatMode;
                    Radio158695.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio158695.this.playlist);

                    refreshAdapter();

                    if (shouldSync)
                    {
                        audioService.setPlaylist(Radio158695.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager's slot held no playlist.
                hideRefreshSpinner();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158695.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // A status string that matches no PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Hide the progress indicator
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Its onReceive body is empty, so it reacts to nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Mirrors the service's broadcasts in the controls; all of them are ignored while the
            // service holds a different playlist.
            String action = intent.getAction();

            // Ignore broadcasts from different playlists
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up here on a stop, and it also feeds the progress
                        // chain and position updates.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on a stop unless it is null or already the no_track
                        // text, which is left alone.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress chain.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
            {
                // The time follows the broadcast position. For example, a SEEK_POSITION of 65000
                // ms is formatted by TimeFormatter; a missing extra gives 0.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra(
                            "com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.format(progress);
                    setTimeText(timeString);
                }
                else
                {
                    int progress = intent.getIntExtra(
                            "com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION",
                            0);
                    String timeString = TimeFormatter.format(progress);
                    setTimeText(timeString);
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text arriving while the service is stopped
                // blanks the title instead, unless the title is null or already no_track.
                if (status == null || status.length() == 0)
                    status = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title as it
                // was.
                String statusText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (statusText != null)
                    setTrackTitle(statusText);
            }
        }
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask
    {
        Radio158695 activity;

        /**
         * Runs on a background thread and reconciles each playlist item's cache record with
         * storage and with the service. It returns whether anything changed, and the loop stops
         * early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass, so every item in a pass is judged by the
                // same values.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, and samePlaylist being false also keeps the current-item
                    // branch below from running.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isItemStored(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag whose file is gone, or whose storage is disabled,
                                // is cleared. For example, turning the cache off clears the flag
                                // on every cached item in one pass.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record marked DOWNLOADED but not flagged is flagged when
                                    // its file exists, and otherwise goes back to NONE.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, queued items start downloading
                                // unless they cannot be downloaded or are live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.downloadIfAbsent(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; in any other state it is skipped
                            // without a change.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the cached flag and the file on storage are
                    // reconciled; the playback marks stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isItemStored(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed for AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the views; onStop cancels the task so a finished
            // pass cannot redraw a stopped screen.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
