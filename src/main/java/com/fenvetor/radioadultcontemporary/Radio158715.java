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
 * Acts as the click listener for the player buttons and as the adapter's item click and context
 * menu listener, so list taps and long presses come back here with a playlist position.
 */
public class Radio158715
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Context menu group ids; onCreateItemContextMenu puts the action in the group id and the
     * playlist position in the item id, and onContextItemSelected switches on the group to act on
     * that position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Managed dialog ids for showDialog: the getter is a progress dialog shown while track info
     * loads, and the displayer shows the result.
     */
    private static final int DIALOG_TRACK_INFO_DISPLAYER = 2;
    private static final int DIALOG_TRACK_INFO_GETTER = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean tryMaterialTheme = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Set from the service binder in onServiceConnected and cleared only in onDestroy, so it
     * outlives a disconnect or an unbind; every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service; when null, the download and delete menu actions fall back to sending
     * intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager used for all three receivers, so they only get broadcasts sent
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the displayer; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoDialogView;
    /**
     * Vertical scroll of the track info dialog, saved while it shows and reapplied after layout;
     * reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, written by fillTrackInfo and the metadata callback, read in
     * onPrepareDialog and carried through the saved instance state; an empty or null field hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showing the getter dialog, saved as
     * GettingTrackInfo so a recreated activity still has it, and cleared once a result or error
     * arrives.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live-stream metadata fetch that failed with code -1 or -3; isNewTrackInfo
     * skips refetching that URL and shows empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from PlaylistManager rather than straight from resources; then
     * onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the playlist and the service are available; set
     * only on a fresh start that did not come from a notification.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and cleared in onPause.
     */
    private boolean resumedFromRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item while the menu exists and needRefreshAction holds; null otherwise, which
     * makes showRefreshProgress defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Means the refresh spinner should appear as soon as the menu item exists; saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; it decides whether the scroll position is
     * saved and which max age is used when loading on restore.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; it may be replaced by the service's instance when the service
     * already holds the same playlist.
     */
    private Playlist playlist;
    private CacheLoader cacheItemTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Station id, looked up in onCreate when still unset.
    int stationId = -1;

    /**
     * A ringtone request in flight: the request code (1 ringtone, 2 notification, 3 alarm, as the
     * switches map them) and, in pendingRingtoneType, the playlist index of the chosen item; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast so a new message replaces the text on screen.
     */
    private Toast toast = null;
    /**
     * Colors applied to the player controls by applyToolbarTheme; these initial values last until
     * it runs.
     */
    private int toolbarColor = -536870913;
    private int secondaryToolbarColor = -536870913;
    /**
     * serviceBinding marks a bindService call still waiting for onServiceConnected; together with
     * serviceBound it keeps onStart from binding twice and lets onStop unbind a binding that has
     * not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries; each is checked again when its entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareOption = true;
    /**
     * Next visibility for the blinking time label, flipped on each blink tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * posted dialog changes run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index to autoplay, from the AutoPlayTrack extra on a fresh start; -1 means none. It
     * takes precedence over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding; on connect it reconciles the service's playlist with this
     * screen's and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; get() can yield null, hence the null
            // checks below.
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            isTimeEnabled();
            // Updates title, time and buttons at once, since broadcasts sent before the binding
            // were not seen by this screen.
            updatePlaybackUi();

            // A service already paused on this playlist gets the blinking time label, as a Paused
            // broadcast would give.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0)
                {
                    // The service already holds the same playlist, so this screen adopts the
                    // service's instance and with it the current index and state; a different
                    // non-empty playlist in the service is left alone here.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The service has no tracks yet, so it gets this playlist; setAutoStart
                    // receives the constant false from isCachingEnabled.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                }

                isCachingEnabled();

                // A specific autoplay track takes precedence over the generic autoplay of track 0;
                // the return skips that fallback. As in refreshList, autoplay starts only when the
                // service is stopped, or is paused on another playlist.
                boolean canAutoPlay = (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())));

                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }

                    // Both autoplay flags are cleared even when nothing played, so refreshList
                    // cannot start playback a second time.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // Takes the cache service from the binder, marks the binding live and names the shared
            // and per-screen cache files.
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158715_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The loader reference is dropped along with the service.
            cacheItemTask = null;
            isCachingEnabled();
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows or hides the label according to timeVisible and then inverts it,
                // so the label alternates; stopTimeBlink leaves it visible.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: sets the seek bar and time label, then
     * reposts itself; when playback is not running it does not repost, and the loop stays idle
     * until updatePlaybackUi schedules it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none, and the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        // Reposting on the seek bar ties the next tick to that view's message
                        // queue; the loop continues only while isPlaying stays true.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // Without a seek bar the same poll drives the time label alone, reposting on
                    // currentTimeView.
                    isTimeEnabled();
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as title followed by (artist, album, year), leaving out the parts that are
     * missing. For example title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote
     * items get their URI appended; an item without a title uses its URI alone. A non-empty
     * result is wrapped in the listening_to string; with neither title nor URI it stays empty.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    description += " (";

                    // Parts are joined by a comma only between those present, e.g. album "B" and
                    // year "2001" with no artist give "Song (B, 2001)".
                    if (haveArtist)
                    {
                        description += artist;

                        if (haveAlbum)
                        {
                            description += ", " + album;

                            if (haveYear)
                            {
                                description += (", " + year);
                            }
                        }
                        else if (haveYear)
                        {
                            description += (", " + year);
                        }
                    }
                    else if (haveAlbum)
                    {
                        description += album;

                        if (haveYear)
                        {
                            description += (", " + year);
                        }
                    }
                    else
                    {
                        if (haveYear)
                        {
                            description += year;
                        }
                    }

                    description += ")";
                }

                // For remote items the URI follows after one space, and it is the whole text when
                // the title is missing.
                if (item.isRemote())
                {
                    description += (description.length() > 0 ? " " : "");
                    description += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Fall back to the URL if we don't have name for the track.
                description = item.uri;
            }
        }

        return (description.length() > 0 ? getString(R.string.listening_to, description) : "");
    }

    /**
     * Second step of a ringtone request: with WRITE_EXTERNAL_STORAGE already granted it sets the
     * sound at once, otherwise it asks for the permission and onRequestPermissionsResult finishes
     * under the same request code. requestCode is 1, 2 or 3 for ringtone, notification or alarm,
     * and ringtoneType carries the playlist index passed on to setRingtone.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType)
    {
        // Stored first, because the rationale dialog and the permission result arrive later in
        // separate callbacks that read these fields.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Declining the rationale drops the request so a later result
                                    // cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which equals requestCode unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio158715.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission is already held: request code 1, 2 or 3 picks the RingtoneManager type;
            // e.g. code 2 with index 5 makes playlist item 5 the notification sound.
            switch (requestCode)
            {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the direct path so a later permission result finds nothing pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Radio158715_PlaylistManager to load the saved Radio158715_playlist.json with the given
     * maxAgeMillis; onCreate and onRestart pass 86400000, which is 24 hours, or 0 when restoring
     * track info. The reply comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.action.LOAD",
                null, this, Radio158715_PlaylistManager.class);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158715_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Result path for live-stream metadata: clears the running task and pending item first so the
     * progress dialog's cancel listener finds nothing to cancel, then swaps the progress dialog
     * for the info dialog on the handler's thread.
     */
    private void fetchTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_GETTER);
                    fillTrackInfo(item, info);
                    // A new track's info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DISPLAYER);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist, which can be
     * separate instances, then persists its name under PLAYLIST_MODE. The options menu passes a
     * null message, so only the shuffle indicator shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
        }

        // Persist the playlist mode.
        SharedPreferences prefs = getPreferences3();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Let the user know (briefly) that the playlist mode changed.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service is told through
     * setRepeatMode, the local playlist field is set, and the name is persisted under REPEAT_MODE.
     * The repeat indicator passes a message; the menu passes null and shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Persist the repeat mode.
        SharedPreferences prefs = getPreferences3();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Let the user know (briefly) that the repeat mode changed.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info. Info counts as present only
     * when non-null and not the very instance returned by TrackInfo2.empty(), since the check
     * compares references. Artist, album and year are reset to empty here; the non-stream callback
     * overwrites them right after calling this.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcastText;

        if (info != null && info != TrackInfo2.empty())
        {
            String nl = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
            {
                // The stream's song title goes below the item title after a blank line, e.g. item
                // "Station X" and song "Y" give "Station X", an empty line, then "Y".
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // max listeners and bitrate, joined by the platform line separator.
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    nl + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows an OK/Cancel dialog; both buttons share buttonClickListener, which tells them apart by
     * the which argument, and dismissing by back or touching outside reaches only cancelListener.
     */
    private void showConfirmDialog(String message
            , DialogInterface.OnClickListener buttonClickListener
            , DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Swaps play and pause: pause shows only when allowPlay is true and the service holds this
     * playlist, and play shows in every other case. The buttons are looked up lazily because the
     * controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean allowPlay)
    {
        boolean doPlayPause = (allowPlay && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (doPlayPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (doPlayPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cached path for it
     * exists on disk; CacheSyncTask uses it to decide each item's cached flag.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null URL and for the URL stored in lastBadHtml, so a stream whose metadata fetch
     * failed with -1 or -3 gets empty info instead of another fetch.
     */
    private boolean isNewTrackInfo(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * First step of a ringtone request when Settings.System.canWrite is false, which
     * canWriteSettings can report only on API 23 and later. It stores the request, asks the user,
     * and on OK opens the system write-settings screen for this package; the return lands in
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which resumes with
     * requestStoragePermission.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // Any answer other than OK abandons the request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers set the playlist field to newPlaylist first, so the isEqualTo check below
        // compares the service's list to the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the lists differ, a service list for a different playlist is left untouched
                // and the method returns without setting anything.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as the
                    // same item, then by URI. E.g. if the playing item moved from index 4 to 6,
                    // the search returns 6 and that becomes the new current index; -1 leaves the
                    // index unset.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so the rows render the same
                // play, pause or stop state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast's text is replaced and shown
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isTimeEnabled()
    {
        return true;
    }

    /**
     * Colors the player controls. newTheme -1 means no color was given: the color comes from the
     * style referenced by the toolbar_theme attribute, and if that attribute is absent
     * toolbarColor keeps its current value. secondaryToolbarColor starts as the same color and is
     * adjusted for the style when one exists. onCreate calls this with -1 and onToolbarSwatchReady
     * with the theme it receives.
     */
    private void applyToolbarTheme(int newTheme)
    {
        if (newTheme == -1)
        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                newTheme = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, theme));
                toolbarColor = newTheme;
            }
        }
        else
        {
            toolbarColor = newTheme;
        }

        secondaryToolbarColor = toolbarColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            secondaryToolbarColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, theme), toolbarColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(toolbarColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);

        if (currentTimeLabel != null)
        {
            currentTimeLabel.setTextColor(toolbarColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets playlist item index as the ringtone, notification or alarm sound, where type is a
     * RingtoneManager constant. It requires mounted external storage, a playlist, a valid index
     * and a non-stream item, and a ringtone also needs telephony; each failure shows a toast. The
     * work goes to SetRingtoneService with the item, folder and type, and its result comes back as
     * a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type)
    {
        // Compared with the literal state string that Environment reports for mounted storage.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this
                                , getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type))
                                , Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone needs it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this
                                    , R.string.unable_to_set_ringtone_on_wifi
                                    , Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this
                            , R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type))
                    , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the time label on first use; without it in the layout the call does nothing.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Starts track index: the playlist's current index moves there, the item is read from the list
     * adapter, and if it exists and the service is known, the playlist goes to the service with
     * autostart off and a play intent with TRACK_INDEX is sent through startService. Nothing is
     * sent when the adapter has no item at that index or no service reference is held;
     * recyclerView must already be set.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);

                startService(intent);
                // updatePlaybackUi sets the title only while titleView is null, so clearing it
                // makes the next update show the new now-playing text.
                titleView = null;

                // When not bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText keeps the last title so it survives recreation and can be compared with the
     * no_track string by the receivers.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Constant false; it is the value passed to the service's setAutoStart in onServiceConnected.
     */
    private static boolean isCachingEnabled()
    {
        return false;
    }

    /**
     * Constant OFF; PlaylistManagerReceiver assigns it to each loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Localized name of a RingtoneManager type for the error toasts; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException, and setRingtone's callers pass
     * only those three.
     */
    private String ringtoneTypeName(int type)
    {
        String name = null;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private static String sendAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through PlaylistManager. A skeleton playlist
     * with the asset path, automatic source, current shuffle mode, repeat OFF and the class name
     * as id is stored as the manager's current playlist before the EXPAND request starts. The
     * request names the files, titles, descriptions and track types arrays and asks the manager to
     * save after expanding; the result comes back as PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING, and both hide the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio158715_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio158715/radio_playlist_557379_504518_158715";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio158715_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio158715_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio158715_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio158715_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio158715_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158715_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not created yet, this only sets the deferred flag.
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list: the first call creates the adapter, later calls
     * swap its playlist. It scrolls to the listIndex saved by savePlaylistState (0 if none) and,
     * once both playlist and service exist, performs the pending autoplay under the same
     * conditions as onServiceConnected; whichever of the two runs first with both available plays
     * and clears the flags.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio158715));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                int selIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(selIndex);
                }
            }

            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Autoplay does not interrupt the service when it is playing or when it is
                    // paused on this same playlist. E.g. launched with AutoPlayTrack 3 while the
                    // service is stopped, track 3 starts.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                        {
                            playTrack(0);
                        }

                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Shared preferences file for the persisted shuffle and repeat modes, separate from the
     * per-activity getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPreferences3()
    {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Current shuffle mode: from this screen's playlist if any, else from the service, else
     * SEQUENTIAL. The receivers read it before replacing the playlist, so a loaded list keeps the
     * mode of the one it replaces.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode()
    {
        Playlist.ShuffleMode ret = null;

        if (ret == null)
        {
            if (playlist != null)
            {
                ret = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                ret = audioService.getShuffleMode();
            }
            else
            {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return ret;
    }

    /**
     * Stores the first fully visible row (0 when none is, e.g. an empty list) as listIndex, plus
     * the playlist's state name and current index, for refreshList to scroll back to. Runs on
     * pause and before a manual refresh.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Compares with isSamePlaylist rather than identity, so a reloaded copy of the same list still
     * counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Restores visibility because the blink may have stopped on a hidden phase.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Treats a missing TelephonyManager as telephony present; only a phone type of PHONE_TYPE_NONE
     * reports no telephony, which hides the ringtone menu entry and makes setRingtone refuse a
     * ringtone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Replaces the refresh item with a progress view when the menu exists and clears the deferred
     * flag; otherwise sets the flag so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else
        {
            // The menu isn't ready yet; show the progress once it is.
            refreshInProgress = true;
        }
    }

    /**
     * Zeros the seek bar, resolving it if needed, and the time label.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Removing the action view restores the refresh icon; clearing the flag also cancels a spinner
     * that was waiting for the menu.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshInProgress = false;
    }

    /**
     * Syncs title, time and play/pause buttons with the service, but only when it holds this
     * playlist. With a current track it shows the position (0:00 for -1) and, while playing,
     * schedules progressRunnable one second later; without one the label reads 0:00.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the SAVE
     * request for Radio158715_playlist.json; completion arrives as PLAYLIST_SAVED, which needs no
     * handling here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.action.SAVE",
                null, this, Radio158715_PlaylistManager.class);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                "Radio158715_playlist.json");

        Radio158715_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    /**
     * Called by the adapter with the tapped row's position.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            // Nothing is selected in the list.
            return;
        }

        playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row; each entry uses the row position as its item id. The
     * track info entry appears only when the item exists, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio158715_activity_title);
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

    /**
     * Parent class names come from the activity_000_classes string array.
     */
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen: if the grant is now in place and a request is pending,
     * the flow continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play pushes this playlist to the service and sends a play intent for its current index,
        // or 0 without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                startService(intent);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // If the service holds this playlist it moves the track itself; otherwise the local
            // playlist's previous() runs and the rows redraw, with no intent sent to the service.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE from the current mode.
            if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

            switch (repeatMode)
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

                default:
                    break;
            }
        }
    }

    /**
     * Acts on a long-press entry: the group id picks the action and the item id is the playlist
     * position. Items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info stores the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch suited to the item.
        if (groupId == MENU_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);

                if (selected != null)
                {
                    selected.type.isLiveStream();
                    pendingTrack = selected;
                    showDialog(DIALOG_TRACK_INFO_GETTER);
                }
            }

            return true;
        }

        switch (groupId)
        {
            // The sound entries first check the write-settings grant, then the storage permission;
            // both paths end in setRingtone with request code 1, 2 or 3 and the position.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            // Shares the item's description, or the listening_to text with the station name when
            // the description is empty, through an ACTION_SEND text intent.
            case MENU_GROUP_SHARE:
                if (shareAllowed)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null)
                        {
                            String description = describeItem(selected);
                            String shareText = (description.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                                    : description);

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:
                // Download the track and play it once it is cached.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // The play intent is wrapped in a PendingIntent the cache service can fire
                        // after the download; it carries the position, player type, playlist id,
                        // manager action prefix, the title when present and a PendingIntent that
                        // reloads the saved playlist.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio158715_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio158715_PlaylistManager.createLoadIntent(this, "Radio158715_playlist.json");

                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), so they do not replace one another.
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // A bound cache service downloads directly; otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY and the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(selected.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached when PendingIntent.getService returns null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download the track without playing it.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // Downloads through the bound service when present, else through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadIfAbsent(selected.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancels a download only through a bound cache service; without one nothing
                // happens and the method returns true.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;

            // Both groups simply play the chosen position.
            case 14:
            case 15:
                playTrack(itemId);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when the chosen row is the service's current item in
                // this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Resets listening progress: for the current item of this playlist the service's
                // position is reset as well, for other items only the cached progress, which needs
                // the cache service. The rows redraw when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups whose conditions failed still report the event as consumed.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, reads the autoplay
     * request and decides how the playlist is obtained. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158715_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The player controls come from inflating the radio_controls layout into the
            // music_controls stub; setInflatedId(-1) keeps the inflated root's own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View radioControls = stub.inflate();

            if (radioControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Falls back to the default station only when no id was set.
        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        // True when a track info dialog was showing or a fetch was under way; such a restore loads
        // the saved playlist with a max age of 0 instead of a day.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item also counts as restoring track info.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null)
        {
            // The autoplay track is read only on a fresh start, so recreation after rotation does
            // not play it again.
            autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is made; its broadcast
        // reaches the receiver registered in onStart.
        if (!Radio158715_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Radio158715_track_types, R.array.Radio158715_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A playlist that is not expandable is built straight from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio158715/radio_playlist_557379_504518_158715";

                expander = expander.fromResources(this
                        , R.array.Radio158715_track_files
                        , R.array.Radio158715_track_titles
                        , R.array.Radio158715_track_descriptions
                        , R.array.Radio158715_track_types
                );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getDefaultPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is recomputed; on recreation the saved values
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158715_track_types, R.array.Radio158715_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again for an expansion still running.
            if (Radio158715_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // App is Audio only, default to Music (for headset buttons, etc.)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its color from the toolbar_theme style.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs; showDialog reuses a created dialog until removeDialog is
     * called, and onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO_DISPLAYER:
                trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so the scroll is no longer
                        // saved and a recreation loads the playlist with the normal one-day age.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_TRACK_INFO_GETTER:
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling while a fetch runs stops it and removes the dialog so the
                        // next request creates a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_GETTER);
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
     * Options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item shows as an action with an icon when showShareOption holds, else it is
        // removed. The refresh item is kept only when needRefreshAction holds, and a spinner
        // deferred by showRefreshProgress is applied once the item is found.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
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
        // Cancels a running fetch, then drops the pending item and the service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. The repeat items need a playlist; the shuffle items leave handled
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Refresh saves the list position and re-expands the playlist from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text: the service's now-playing text unless it is empty or the no_track
            // string, plus the URI of a remote current item; with no current track, the
            // description of this playlist's current item; and when both are empty, the
            // listening_to text with the station name.
            case R.id.share:
            {
                String artistAndTitle = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                    {
                        artistAndTitle = getString(R.string.listening_to, trackName);
                    }

                    AudioItem curItem = audioService.getCurrentItem();

                    if (curItem != null && curItem.isRemote())
                    {
                        if (artistAndTitle.length() > 0)
                        {
                            artistAndTitle += " ";
                        }

                        artistAndTitle += curItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        artistAndTitle = describeItem(playlist.getCurrentItem());
                    }
                }

                if (artistAndTitle.length() == 0)
                {
                    artistAndTitle = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, artistAndTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        resumedFromRetain = false;
    }

    /**
     * Runs before each showing. For the info dialog it fills the texts; for the progress dialog it
     * starts the fetch that later replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_DISPLAYER)
        {
            if (showingTrackInfo && trackInfoDialogView != null)
            {
                TextView titleText = (TextView) trackInfoDialogView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
                View albumLine = trackInfoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoDialogView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
                View yearLine = trackInfoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoDialogView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoDialogView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_GETTER)
        {
            // The fetch depends on the item: a live stream queries its stream metadata, an asset
            // is read through an AssetFileDescriptor, and anything else goes to UrlMetadataTask.
            // Each starts a task and returns; the result callbacks remove the progress dialog and
            // show the info dialog.
            final AudioItem track = pendingTrack;

            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    if (isNewTrackInfo(track.uri))
                    {
                        pendingTrack = track;

                        MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(TrackInfo2 info)
                            {
                                fetchTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -1 and -3 keep the url in lastBadHtml. Other errors
                                // leave it unchanged.
                                if (code == -1 || code == -3)
                                {
                                    lastBadHtml = url;
                                }
                            }
                        });

                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }

                    // The URL failed before, so the dialog opens straight away with the item's own
                    // title and description.
                    fetchTrackInfo(track, TrackInfo2.empty());
                    return;
                }

                pendingTrack = track;

                // Result handler for assets and URLs: fills the base texts with the empty stream
                // info, then takes artist, album and year from the tag info, with empty strings
                // when it is null.
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_TRACK_INFO_GETTER);
                        fillTrackInfo(track, TrackInfo2.empty());
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_DISPLAYER);
                    }
                };

                if (track.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                    trackInfoTask = assetTask;

                    try
                    {
                        String uri = track.uri;
                        String folder = (playlist != null ? playlist.folder : null);
                        // The playlist folder prefixes the asset name, e.g. folder "music" and uri
                        // "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri alone.
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex)
                    {
                        // If the asset cannot be opened, the dialog still opens with the item's
                        // own title and description.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_TRACK_INFO_GETTER);
                                    fillTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_DISPLAYER);
                                }
                            });
                        }

                        return;
                    }
                }

                UrlMetadataTask urlTask = new UrlMetadataTask(listener);

                trackInfoTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }

            // No pending item, so the progress dialog is removed after this call returns.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_GETTER);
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

    /**
     * Finishes a ringtone request after the storage permission prompt: codes 1, 2 and 3 set the
     * ringtone, notification or alarm sound for the stored playlist index when the first result is
     * a grant. A denial or empty result sets nothing, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist: a manager status of EXPANDED
     * re-runs the expansion, SAVED reloads the file with a one-day max age, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio158715_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    /**
     * Marks that this instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        Object ret = null;

        resumedFromRetain = true;
        ret = super.onRetainCustomNonConfigurationInstance();

        return ret;
    }

    /**
     * Saves the dialog texts and flags under the keys onCreate reads back. The scroll position is
     * saved only while the info dialog is showing, and the pending item only when a fetch is under
     * way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoDialogView != null)
        {
            View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);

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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a binding exists or is pending, and registers the three local
     * receivers if they are not registered. The final updatePlaybackUi works with whatever service
     * reference is held and does nothing before the first connection.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent audioServiceIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START",
                    null, this, AudioService.class);

            audioServiceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Service state, now-playing text, position, track change and error broadcasts all
            // reach AudioServiceReceiver.
            IntentFilter browseFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");

            browseFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            browseFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            browseFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            browseFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            browseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, browseFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Sync the toggle button to playing state.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service including a binding still pending, unregisters the receivers
     * and stops the blink.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio158715_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        stopTimeBlink();

        // The cached views are dropped so the next start looks them up again; the null titleView
        // also makes updatePlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch color of -1 means none was found and the control background stays; the controls are
     * tinted from theme in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(theme);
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
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED replace this screen's playlist with the
     * manager's current one, apply the repeat and shuffle modes, sync it into the service and
     * refresh the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Unlike isPlayingThisPlaylist(), a service with no playlist also counts here, and
                // the check runs against the playlist being replaced.
                boolean isPlayingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio158715_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Assign playlist settings from preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded playlist is written back at once; the expansion request already
                    // asks the manager to save after expanding.
                    savePlaylist();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeEnabled();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }

                    isCachingEnabled();
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist expandedPlaylist = Radio158715_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // Assign playlist settings from preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                hideRefreshProgress();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158715.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant, since valueOf throws for
                // any other name; only ERROR_EXPANDING needs action, hiding the spinner.
                String statusName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls, ignoring all of them while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlaybackState constant for valueOf.
                String stateName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");

                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing: shows the new title and the pause button, stops the blink and
                    // zeros the progress.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Stopped: resets progress, shows play and clears the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlaybackUi restarts the progress poll.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play state marks stay current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
                else
                {
                    isTimeEnabled();
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);

                    setTimeText(formatTime(position));
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; when the service is stopped and the title is not
                // no_track, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");

                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Screen whose playlist, services and list the task reads and updates.
         */
        Radio158715 radio;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // ret records whether any cache state changed, which makes onPostExecute redraw the
            // list.
            boolean ret = false;
            String uri;
            Playlist playlist = radio.playlist;

            if (playlist != null && radio.audioCacheService != null)
            {
                // Both settings are read once per run: the first decides whether a cached file may
                // count as cached, the second whether QUEUED items are downloaded.
                boolean onWifi = CacheSettings.isCacheEnabled();
                boolean nightlyDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    boolean itemIsCurrentlyPlaying;
                    // When the service holds another playlist, the comparison uses
                    // AudioItem.empty() so no row matches as current.
                    AudioItem currentItem = (isPlayingThisPlaylist ? radio.audioService.getCurrentItem() :
                            AudioItem.empty());

                    // The loop checks isCancelled on each item, so cancelling in onStop ends the
                    // run early.
                    for (int i = 0, len = radio.playlist.size(); !isCancelled() && i < len; ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null)
                        {
                            uri = item.uri;
                            itemIsCurrentlyPlaying = item.isSameAs(currentItem);

                            if (radio.audioCacheService.isItemStored(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                // A cached item loses its flag when CacheSettings.isCacheEnabled()
                                // is false or its file is gone; a DOWNLOADED item gains the flag
                                // if its file exists and otherwise falls back to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(onWifi && radio.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        ret = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onWifi && radio.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    ret = true;
                                }

                                // curState comes from the CacheItem read before the updates above.
                                CacheItem.CacheState curState = cacheItem.state;

                                if (nightlyDownload && curState == CacheItem.CacheState.QUEUED)
                                {
                                    // Let's double-check the cacheable status of this item before we download it.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if (curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // current one of this playlist is reset to STOPPED.
                                    if ((!isPlayingThisPlaylist) || (!itemIsCurrentlyPlaying))
                                    {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        ret = true;
                                    }
                                }
                            }

                            // The current item of this playlist gets STREAMING or PLAYING while
                            // playing, by the service's streaming flag, or PAUSED while paused.
                            if (isPlayingThisPlaylist && itemIsCurrentlyPlaying)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    ret = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    ret = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the cached flags and DOWNLOADED states are
                    // reconciled.
                    for (int i = 0, len = radio.playlist.size(); !isCancelled() && i < len; ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null)
                        {
                            uri = item.uri;

                            if (radio.audioCacheService.isItemStored(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (!(onWifi && radio.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        ret = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onWifi && radio.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    ret = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService target = radio.audioCacheService;
            }

            return new Boolean(ret);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean dataChanged)
        {
            // Redraws only for an uncancelled run that changed something.
            if (!isCancelled() && dataChanged)
            {
                // Tell the main list to notify its adapter.
                if (radio.recyclerView != null)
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
}
