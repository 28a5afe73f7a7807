/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, sending it
 * play, pause, stop, previous and next as start-service intents and learning its state, position,
 * now-playing text and errors from local broadcasts. The playlist is built straight from resource
 * arrays in onCreate or, when those arrays call for expansion, comes from
 * Radio158721_PlaylistManager, which loads, expands and saves it in the background and answers
 * through PlaylistManagerReceiver. Where it can, the activity shares one Playlist object with the
 * service and the adapter, and syncServicePlaylist keeps the service on its current track when a
 * reloaded list replaces the old one. The service is bound and the three receivers are registered
 * in onStart, and all of them are released in onStop. Context-menu actions set ringtones after
 * write-settings and storage permission steps, share a description of a row, manage cached
 * downloads, and open a track-info dialog filled by background metadata tasks.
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
import android.content.res.Resources;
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

import com.fenvetor.radioadultcontemporary.AudioService.PlaybackState;
import com.fenvetor.radioadultcontemporary.CacheItem.CacheState;
import com.fenvetor.radioadultcontemporary.Playlist.PlaylistSource;
import com.fenvetor.radioadultcontemporary.Playlist.RepeatMode;
import com.fenvetor.radioadultcontemporary.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the transport buttons, row clicks and row context-menu requests from
 * PlaylistAdapter. Most work happens on the main thread; background tasks post their results back
 * through handler before touching views or fields shown in dialogs.
 */
public class Radio158721 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Background colour from the last toolbar swatch, applied to the music_controls strip; it
     * stays 0 until a swatch with a colour other than -1 arrives.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass that checks cache flags against files on disk; onStop cancels it and drops
     * the reference.
     */
    private PlaylistCacheTask cacheTask;
    private CacheLoader cacheDialogTask;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state so the title line comes
     * back after recreation, and the Stopped handling compares it with the no_track string before
     * clearing it.
     */
    private String statusText;
    /**
     * True from the moment bindService is called until onStop unbinds. onStart checks it together
     * with audioBound so a connection that is still pending is not bound a second time.
     */
    private boolean audioBinding;
    /**
     * Read from PodcastPreferences in each onStart; the intents in this class send player type 3
     * to the service whatever this holds.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Colour for the play, pause and stop icons and for the title and time text. It starts as a
     * translucent white and is replaced by applyToolbarTheme.
     */
    private int toolbarAccent = 0xDFFFFFFF;
    /**
     * The accent adjusted by the toolbar theme style. It is worked out in applyToolbarTheme and
     * kept, but no view here is coloured with it.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists. onCreateOptionsMenu
     * replays the request, and the flag is saved so a spinner survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; it is true only when the
     * playlist comes from the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Holds -1 until onCreate replaces it with StationNames.getDefaultId. It is then used only as
     * the key for StationNames.getName when share text falls back to the station name.
     */
    int accentColor = -1;
    /**
     * True while the track-info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onCreate uses the restored value to ask for a fresh playlist load
     * instead of a one-day-old one.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState reads it from the live ScrollView
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The six track fields are the content of the track-info dialog. They are filled by
     * showTrackInfo for live streams or by the TrackInfoCallback in onPrepareDialog for other
     * items. For live streams trackShoutcast carries the server status lines.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The row whose details the progress dialog is fetching. It is saved as a Parcelable so that
     * after recreation onPrepareDialog starts the fetch again; it is cleared once a result is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose metadata fetch returned nothing. isNewHtml checks it so
     * the same stream is not fetched again, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * Carries a ringtone request across permission dialogs and the system settings screen. The
     * code is 1, 2 or 3 for ringtone, notification or alarm, the type is the playlist row index,
     * and -1 in either means nothing is pending. For example, choosing the notification item on
     * row 4 stores 2 and 4.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Set by the connection callbacks and cleared in onStop; audioService itself is not cleared
     * when the service disconnects.
     */
    private boolean audioBound = false;
    private boolean cacheBound = false;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager.
     * onStop saves the list only in that case, onRestart reloads it, and the value is kept in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Runs on the main thread once the bind started in onStart or playTrack completes. It syncs
     * the UI and the service's playlist and consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder exposes the service through serviceRef; get() may return null, so the
            // steps below check audioService before they use it.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();

            audioBound = true;

            // Refreshes the title, time and buttons at once; it does nothing unless the service is
            // already playing this activity's playlist.
            updateNowPlaying();

            // A service that reconnects while paused on this playlist restarts the blinking time
            // display that onStop stopped.
            if (audioService != null && isServicePlayingPlaylist())
            {
                if (audioService.getPlaybackState() == PlaybackState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // Three cases follow: the service has no list, so it takes ours; it holds the same
                // playlist, so the activity adopts the service's object; or it holds a different
                // one, which is left in place.
                Playlist serviceList = audioService.getPlaylist();

                // An empty service playlist is replaced by ours with autoStart off, so only an
                // explicit play request starts sound.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    // Taking the service's own object means both sides read and move the same
                    // current index and playback state. The adapter is switched too, so the rows
                    // show that shared state.
                    playlist = serviceList;

                    audioService.playerType = 3;

                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)Radio158721.this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Checked after the swap above. Auto-play is allowed only when the service is
                // stopped, or paused on a different playlist. For example, a service paused on
                // this same list is left paused, and one paused on another station's list is taken
                // over.
                boolean theSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !theSame);

                // autoPlayTrack comes from the launch intent. It is cleared whether or not it
                // played, so a later reconnect does not replay it; refreshPlaylistView applies the
                // same rule, and whichever of the two first has both a playlist and a service uses
                // it up.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        Radio158721.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // The first row auto-plays only on a fresh launch that did not come from a
                    // notification.
                    if (mayAutoPlay)
                    {
                        Radio158721.this.playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioBound = false;
        }
    };
    /**
     * Gives the cache service its working file name before asking it to load this activity's cache
     * file if that file is not already loaded; the order matters because the load runs against the
     * current file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadIfNotCached("Radio158721_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // The cache-loading task belongs to the cache service session, so it is dropped
            // together with the connection.
            cacheDialogTask = null;
        }
    };
    /**
     * Per-menu switches: the ringtone, notification and alarm items are off and sharing is on.
     * onCreateItemContextMenu adds only the enabled items, and onContextItemSelected checks each
     * flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick, so the time display alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread while the activity is being constructed, so a runnable posted to
     * it from a background callback runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the elapsed-time text blink while playback is paused. It is started on a Paused state
     * and stopped on Preparing, Playing and Stopped states and in onStop, and each stop is paired
     * with making the view visible so it never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies the current flag and then flips it, so two ticks make one full
            // on-off cycle.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It posts itself again only when isPlaying is
     * true, so the chain ends by itself on pause or stop; it is first posted by updateNowPlaying.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the time text then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated; setCurrentTime has just
                    // looked up currentTimeView, which carries the next post.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * True only for a fresh launch that was not opened from a notification; it asks for row 0 to
     * start once the playlist and the service are both available.
     */
    private boolean autoPlayFirst;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
     * state so a rotation does not start it again; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the framework asks for a retained non-configuration instance, which happens during
     * a configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Screen rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for an item: the title, then album, artist and shoutcast in
     * parentheses, then the uri for URL items. For example, title "Song", album "Best", no artist
     * and shoutcast "Live" give "Song (Best, Live)". The result is wrapped in the listening_to
     * string; empty text stays empty, so callers fall back to the station name.
     */
    private String describeItem(AudioItem item)
    {
        // A null item, or one with neither a title nor a uri, leaves this empty, and the method
        // then returns an empty string.
        String out = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                // The third value in the brackets is taken from the item's year field.
                String shoutcast = item.year;

                boolean albumAvailable = album != null && album.length() > 0;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean shoutcastAvailable = shoutcast != null && shoutcast.length() > 0;

                // Only non-empty values go into the brackets, separated by ", ". With only an
                // artist "Band", title "Song" becomes "Song (Band)".
                if (albumAvailable || artistAvailable || shoutcastAvailable)
                {
                    title += " (";

                    if (albumAvailable)
                    {
                        title += album;

                        if (artistAvailable)
                        {
                            title += ", " + artist;
                        }

                        if (shoutcastAvailable)
                        {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (artistAvailable)
                    {
                        title += artist;

                        if (shoutcastAvailable)
                        {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (shoutcastAvailable)
                    {
                        title += shoutcast;
                    }

                    title += ")";
                }

                // Items that play from the network also carry their uri, after one space, so the
                // shared text links to the stream.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                out = title;
            }
            else
            {
                // An untitled item falls back to its uri. With neither, the result is empty.
                String filename = item.uri;

                if (filename != null && filename.length() > 0)
                {
                    out = item.uri;
                }
            }
        }

        return out.length() > 0 ? getString(R.string.listening_to, out) : "";
    }

    /**
     * Entry point of the storage step for setting a ringtone. The pending code and type are stored
     * first because a granted request comes back through onRequestPermissionsResult, which reads
     * pendingRequestType. If the permission is already held, the ringtone is set at once and the
     * pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int requestType)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        // Three paths: permission already held, so act now; the platform wants a rationale, so
        // explain in a dialog and request only on OK; otherwise request straight away.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // The request is tagged with the stored code, so
                                                     // onRequestPermissionsResult can tell ringtone,
                                                     // notification and alarm apart.
                                                     ActivityCompat.requestPermissions(Radio158721.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingRequestCode);
                                                     break;

                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     // Declining or dismissing the explanation abandons
                                                     // the request, so a late permission result finds
                                                     // nothing pending.
                                                     pendingRequestCode = -1;
                                                     pendingRequestType = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public void onCancel(DialogInterface dialogInterface)
                                         {
                                             pendingRequestCode = -1;
                                             pendingRequestType = -1;
                                         }
                                     });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            // Maps the request code to the ringtone type; the type argument is the row index. For
            // example, code 2 with type 5 sets row 5 as the notification sound.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared at once because no permission callback will follow on this path.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks Radio158721_PlaylistManager to load the saved JSON playlist. The maximum age is passed
     * to the manager, and the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
     * latter makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.action.LOAD", null, this, Radio158721_PlaylistManager.class);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158721_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Shows the details of a live stream from its server metadata. It may be called from a
     * background callback, so all dialog and field work is posted to the main thread. Clearing
     * pendingTrackItem and currentTask first stops a recreated activity from starting the fetch
     * again.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTrackItem = null;
        currentTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String description;
                    String newline = System.getProperty("line.separator");

                    // TrackInfo2.empty() is compared by reference, as a marker for "nothing
                    // fetched"; it and null both leave only the item title.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String liveTitle = info.getSongTitle();

                        // The live song title goes under the station title after a blank line. For
                        // example, item title "Station" and song "Artist - Song" give "Station",
                        // an empty line, then "Artist - Song".
                        if (liveTitle.length() > 0)
                        {
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        // Five lines follow: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each taken
                        // from a string resource and joined with the platform line separator.
                        description = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        description += newline;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        description += newline;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        description += newline;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners);
                        description += newline;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        description = "";
                    }

                    // The status text is stored as trackShoutcast so onPrepareDialog shows it in
                    // the shoutcast row. Artist, album and year are blanked so their rows are
                    // hidden for streams.
                    trackShoutcast = description;

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Builds a two-button dialog. The same click listener serves OK and Cancel and tells them
     * apart by the button code, while the cancel listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String request,
                                      DialogInterface.OnClickListener
                                              clickListener,
                                      DialogInterface.OnCancelListener
                                              cancelListener)
    {
        new android.support.v7.app.AlertDialog
                .Builder(this).setMessage(request).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the caller reports playback and the service is playing this activity's
     * playlist; in every other case play is shown. The buttons are looked up lazily because onStop
     * does not keep them.
     */
    private void updatePlayButtons(boolean states)
    {
        if (states && isServicePlayingPlaylist())
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that is not the last stream whose fetch came back empty. For
     * example, with lastHtml holding uri A, asking for A again returns false and the empty details
     * are shown without a new fetch.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * First step of the ringtone flow on devices that need the write-settings grant. The pending
     * code and type must survive the trip to the system settings screen, because onActivityResult
     * uses them to continue with the storage step.
     */
    private void requestWriteSettings(final int requestCode, final int requestType)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                         case DialogInterface.BUTTON_POSITIVE:
                                         {
                                             // Opens the system screen where the user allows this
                                             // package to modify settings. Request code 50 is the
                                             // value onActivityResult checks for.
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                             intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                             startActivityForResult(intent,
                                                                    50);
                                         }
                                         break;

                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             // Declining abandons the ringtone request before the
                                             // storage step.
                                             pendingRequestCode = -1;
                                             pendingRequestType = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                     pendingRequestCode = -1;
                                     pendingRequestType = -1;
                                 }
                             });
    }

    /**
     * Reuses one Toast object and only updates its text on each call; null or empty text shows
     * nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The Toast is created with empty text because the real text is set just below on
            // every call.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, then stores it in the app-wide preferences. A null or empty message
     * shows no toast, which is how the options menu sets the mode silently.
     */
    private void setPlaylistMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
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

        // The service's playlist may be a different object from the activity's, so it is updated
        // separately.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // The mode is stored by its enum name; commit writes it synchronously before the
                // method returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist and stores its name
     * under REPEAT_MODE. The click handler passes a message to show; the options menu passes null.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Colours the play, pause and stop icons and the title and time text with one accent. A value
     * of -1 means "take the colour from the toolbar theme"; when the theme has no toolbar style,
     * the previous accent is kept, which at first is the translucent white default.
     */
    private void applyToolbarTheme(int newTint)
    {
        if (newTint == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                newTint = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, toolbarThemeResId));

                toolbarAccent = newTint;
            }
        }
        else
        {
            toolbarAccent = newTint;
        }

        // The tint starts as the accent and is then adjusted by the toolbar style when one exists.
        toolbarTint = toolbarAccent;

        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
        {
            toolbarTint = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, toolbarThemeResId), toolbarAccent);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the accent.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(toolbarAccent);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(toolbarAccent);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null)
        {
            imageView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a playlist row as a ringtone, notification or alarm sound through SetRingtoneService.
     * The checks run in order: storage mounted, playlist present, valid row, not a live stream,
     * and a phone radio for ringtones. The first check that fails shows a long toast and nothing
     * is sent.
     */
    private void setAsRingtone(int trackPosition, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        // The storage check is made first; without mounted storage, no playlist or item checks are
        // made.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackPosition))
                {
                    item = playlist.getItem(trackPosition);
                }

                if (item != null)
                {
                    // A live stream has no fixed file that could be used as a sound.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Radio158721.this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // A ringtone needs a phone radio; notification and alarm sounds do not.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio158721.this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist folder for resolving bundled files,
                    // and the RingtoneManager type.
                    Intent intent = new Intent(Radio158721.this, SetRingtoneService.class);

                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(Radio158721.this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(Radio158721.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio158721.this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Looks up the time view lazily because onStop does not keep it; if the layout has no such
     * view, the call does nothing.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Starts playback of one row through the service. The activity's playlist index moves even
     * when nothing can play, but the play intent is sent only when the adapter has an item at that
     * position and a service reference exists.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The item comes from the adapter, which refreshPlaylistView keeps pointed at the
        // activity's playlist.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        // The service first gets this playlist with autoStart off, so the play intent decides what
        // starts playing.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next updateNowPlaying set the title from
            // the service, since it sets it only when the view reference is null.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent, and the
            // connection callback then refreshes the display; otherwise the display is refreshed
            // now.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so it is saved with the instance state
     * even when the title view is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns the localised name of a RingtoneManager type for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameRes;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameRes);
    }

    /**
     * Tells the base activity not to apply its own window colour handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the class names of possible parent activities from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();

        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Activity type reported to the base class's analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Overridden with an empty body, so leaving the activity for another task runs nothing here.
     */
    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Gives "radio_event"; the constant is lower-cased before the suffix is added.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Uses the same title resource as the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio158721_activity_title);
    }

    /**
     * Rebuilds the playlist from resource arrays in the playlist manager's background service. The
     * expander here sets only the path, source, modes and id; it does not read the arrays itself.
     * Instead it is handed over as the manager's current playlist, and the EXPAND intent carries
     * the four resource ids.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158721_PlaylistManager.class);

        // The repeat mode always starts OFF, while shuffle keeps the mode from getPlaylistMode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio158721/radio_playlist_557379_504518_158721";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        // The class name serves as the playlist id, the same id onCreate gives to a list built
        // directly from resources.
        expander.id = getClass().getName();

        Playlist current = expander.build();

        // The manager picks up this object through a static setter, so it must be set before
        // startService.
        Radio158721_PlaylistManager.setCurrentPlaylist(current);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158721_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158721_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158721_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158721_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158721_playlist.json");
        // Asks the manager to save the JSON file once expansion is done; the PLAYLIST_EXPANDED
        // handler therefore does not save again.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, restores the scroll position and then consumes any
     * pending auto-play. It returns at once when the layout has no RecyclerView.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158721));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll index comes from the activity-private preferences written by savePlayerState,
        // which is a different file from getAppPreferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int topIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Same auto-play rule as the service connection callback. For example, with autoPlayTrack
        // 2 and the service stopped, row 2 plays; with the service paused on this same list,
        // nothing starts, but the request is still cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean theSame = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !theSame))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean theSame = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !theSame))
                {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }

    }

    /**
     * Keys in the activity-private preferences, next to PREF_LIST_INDEX.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Shared file for the shuffle and repeat modes, apart from the activity-private preferences
     * used for the scroll position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the activity's playlist first, then from the service, and SEQUENTIAL is
     * used when neither exists.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Index of the first fully visible row, written by savePlayerState and read by
     * refreshPlaylistView.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Saves the scroll position and the playlist's playback state and current index to the
     * activity-private preferences. Nothing is saved before the layout manager exists. It is
     * called from onPause and before a refresh.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, for example on an empty list,
            // and is stored as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == RecyclerView.NO_POSITION)
            {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, topIndex);

                    if (playlist != null)
                    {
                        // Playback state is stored by enum name together with the current index;
                        // without a playlist only the scroll index is written.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates and broadcast handling: true only when a service and a playlist
     * both exist and the service holds the same playlist.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings is a runtime grant only from API 23 (M); older versions always report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Decides whether the ringtone item is offered and allowed. PHONE_TYPE_NONE means the device
     * has no phone radio; when no TelephonyManager is available, the device is treated as having
     * one.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();

            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout. Before the menu exists the
     * request is only recorded, and onCreateOptionsMenu applies it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // The menu is not built yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * A null action view brings the refresh icon back. The pending flag is cleared too, so a later
     * menu build does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the title, elapsed time, progress polling and play/pause buttons up to date from the
     * service. It does nothing when the service is not playing this playlist.
     */
    private void updateNowPlaying()
    {
        if (audioService == null || !isServicePlayingPlaylist())
        {
            return;
        }

        if (audioService.hasCurrentTrack())
        {
            String nowPlaying;

            // The title is filled only while no title view is cached, that is, after onStop or
            // playTrack dropped it; otherwise the broadcast receiver keeps it current.
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();

            // A position of -1 means none is known yet and shows 0:00.
            if (position != -1)
            {
                nowPlaying = TimeFormatter.format(position);
            }
            else
            {
                nowPlaying = "0:00";
            }

            setCurrentTime(nowPlaying);

            // Starts the once-a-second polling chain, which stops by itself when playback stops.
            if (audioService.isPlaying())
            {
                if (currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
        else
        {
            setCurrentTime("0:00");
        }

        // The button choice also needs the service to hold this playlist; see updatePlayButtons.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file. The list is passed
     * through a static setter, so it must be set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio158721_PlaylistManager.class);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158721_playlist.json");

        Radio158721_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a reloaded playlist to the service, keeping the track it is on when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list; a service with no list gets the new one
        // with no index or state carried over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                Playlist.prepare();

                // When the service's list is still the activity's old object, no index search is
                // needed. The new list then only copies the playback state.
                if (!current.isEqualTo(playlist))
                {
                    // A service busy with a different playlist is left alone and does not get the
                    // new list.
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's own index is kept when it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list.
                    int autoPlay = current.getCurrentIndex();

                    if (autoPlay == -1 || !AudioItem.areSame(current.getItem(autoPlay), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // The lookup goes by item first and then by uri. For example, an item
                            // whose other fields changed on reload but whose uri is the same is
                            // still found by uri.
                            autoPlay = newPlaylist.indexOf(currentItem);

                            if (autoPlay == -1)
                            {
                                autoPlay = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            autoPlay = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(autoPlay))
                    {
                        newPlaylist.setCurrentIndex(autoPlay);
                    }
                }

                // The new list takes the service's playing, paused or stopped state, so the rows
                // show the same state as before the reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative indexes, which the adapter may report for a row being removed, are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row, so onContextItemSelected
     * reads the row back from getItemId. Groups 1 to 3 are ringtone, notification and alarm, 4 is
     * share and 6 is track info.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int where)
    {
        // A row outside the playlist gets an empty menu.
        if (playlist != null && playlist.isValidIndex(where))
        {
            AudioItem item = playlist.getItem(where);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; an empty row gets the
                // generic menu title.
                menu.add(6, where, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a phone radio, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, where, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, where, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, where, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, where, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the return from the write-settings screen started by requestWriteSettings with
     * request code 50, and passes every result on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        // The system screen gives no useful result code, so the grant is checked again directly.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // With the grant in place the ringtone flow goes on to the storage permission step
                // using the code and row saved before leaving.
                if (pendingRequestCode != -1 && pendingRequestType != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            }
            else
            {
                // Without the grant the pending ringtone request is dropped.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode,
                               resultCode,
                               data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes clicks from the transport controls and the shuffle and repeat indicators. Null views
     * and unknown ids do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands the activity's playlist to the service and starts it at the list's current
        // index, so pressing play also takes the service over from another playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();

                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop go to whatever the service is playing, whichever playlist it holds.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next move the service only when it plays this list. Otherwise they only
            // move the activity's current index and redraw the rows, without starting playback.
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                // Previous and next on the activity's list have no playback effect; the rows are
                // redrawn so the highlighted row follows the index.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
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
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes and confirms the new one with a toast.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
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
            // A missing playlist or repeat mode counts as OFF.
            RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast each time.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Runs the context-menu action for a row. The item id is the row index and the group id
     * selects the action; each handled group returns true even when its checks stop it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // An id of -1 carries no row, so the base class handles it.
        int menuInfo = menuItem.getItemId();

        if (menuInfo == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            case 1:
            {
                // Groups 1 to 3 start the ringtone flow only when their menu is enabled. On
                // devices that need the write-settings grant it is asked for first, and the
                // storage permission comes after it through onActivityResult.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, menuInfo);
                    }
                    else
                    {
                        requestWriteSettings(1, menuInfo);
                    }
                }

                return true;
            }

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, menuInfo);
                    }
                    else
                    {
                        requestWriteSettings(2, menuInfo);
                    }
                }

                return true;
            }

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, menuInfo);
                    }
                    else
                    {
                        requestWriteSettings(3, menuInfo);
                    }
                }

                return true;
            }

            case 4:
            {
                // Shares the row as plain text through the system chooser flow of ACTION_SEND.
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(menuInfo);

                        if (item != null)
                        {
                            String body = describeItem(item);

                            // A row that yields no description is shared as "listening to" the
                            // station name.
                            if (body.length() == 0)
                            {
                                body = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                return true;
            }

            // Downloads the row and asks for playback once the file is there. Only downloadable
            // items that are not live streams qualify.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuInfo);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from
                        // NotificationIds.next(), which keeps it apart from earlier ones with
                        // equal intents.
                        int reqCode = NotificationIds.next();

                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // The play intent names the playlist id, the manager's action prefix and
                        // the title, so the service can find the right list when the intent fires
                        // after the download.
                        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", menuInfo);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio158721_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE",
                                            title);
                        }

                        // A pending load intent for the playlist file goes along with the play
                        // intent, so the list can be reloaded when the stored intent fires.
                        Intent intent1 = Radio158721_PlaylistManager.createLoadIntent(this, "Radio158721_playlist.json");

                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                                 NotificationIds.next(),
                                                                 intent1,
                                                                 0));

                        // Flags 0 means an earlier PendingIntent with the same request code and
                        // equal intent would be reused as it is; the fresh codes above keep these
                        // apart.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                               reqCode,
                                                                               intent,
                                                                               0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the same uri and autoplay intent to the
                            // cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item.uri,
                                                               false,
                                                               true,
                                                               pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                                item.uri);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                startService(intent);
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

                return true;
            }

            // Same download as above, but without autoplay; the bound service only downloads when
            // the file is absent.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuInfo);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadIfAbsent(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       this.getApplicationContext(),
                                                       AudioCacheService.class);

                            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                            item.uri);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;
            }

            // Cancelling a download needs the bound cache service; without it the item does
            // nothing.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(menuInfo);

                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                return true;
            }

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
            {
                playTrack(menuInfo);

                getAnalyticsEventName();

                getActivityTitleForAnalytics();

                return true;
            }

            // Pause, and stop below, act only when the service plays this list and the row is its
            // current track; otherwise the item is silently ignored.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    boolean theSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuInfo);

                    if (theSame)
                    {
                        audioService.playerType = 3;

                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                return true;
            }

            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean theSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuInfo);

                    if (theSame)
                    {
                        audioService.playerType = 3;

                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                return true;
            }

            // Resets the row's stored progress to zero. For the current track the service's
            // position is reset as well; other rows change only in the cache service, and without
            // one nothing changes.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean refreshNeeded = false;
                    boolean theSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuInfo);

                    if (theSame)
                    {
                        audioService.playerType = 3;

                        audioService.setAutoStart(false);

                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(menuInfo), 0);
                        }

                        refreshNeeded = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(menuInfo), 0);
                        refreshNeeded = true;
                    }

                    if (refreshNeeded)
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

            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent when none is bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuInfo);

                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                                       null,
                                                       this.getApplicationContext(),
                                                       AudioCacheService.class);

                            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                            item.uri);
                            startService(intent);
                        }
                    }
                }

                return true;
            }

            // Track info records the row and opens the progress dialog; onPrepareDialog for that
            // dialog starts the fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuInfo);

                    if (item != null)
                    {
                        item.type.isLiveStream();

                        pendingTrackItem = item;

                        showDialog(3);
                    }
                }

                return true;
            }

            // Any other group is left to the base class.
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the controls and the list, restores dialog and menu state, reads the auto-play
     * request and then obtains the playlist, either directly from resources or through the
     * playlist manager. Binding and receivers wait for onStart, so a manager broadcast answering
     * the load is received only once the activity has started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158721_activity_title);

        // The radio control strip is inflated into the music_controls stub. NO_ID leaves the
        // inflated root with the id from its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();

            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and wired to onClick; updatePlayButtons looks them
        // up again if needed.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list view is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;

        // Only -1 is replaced, so a value set before onCreate is kept.
        if (accentColor == -1)
        {
            accentColor = StationNames.getDefaultId(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            // lastHtml is restored so a stream whose metadata came back empty is not fetched again
            // after rotation.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was running before recreation counts as showing track info, which makes
            // the playlist load below ask for a fresh copy.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title line is restored at once from the saved text.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // The auto-play row is read only on a fresh launch, so recreating the activity does
            // not start it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-playing the first row also requires a fresh launch that was not opened from a
        // notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist is either loaded through it or built here. When
        // it is already loading or expanding, its broadcast will deliver the list instead.
        if (!Radio158721_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from the saved JSON with a maximum age of 86400000
            // ms, which is 24 × 60 × 60 × 1000, one day. The age is 0 when track info is or was
            // showing.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158721_track_types, R.array.Radio158721_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Lists that need no expansion are built straight from the four resource arrays
                // with the same path, id and modes as expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio158721/radio_playlist_557379_504518_158721";
                expander = expander.fromResources(this,
                                                  R.array.Radio158721_track_files,
                                                  R.array.Radio158721_track_titles,
                                                  R.array.Radio158721_track_descriptions,
                                                  R.array.Radio158721_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();

                // The built list goes straight to the view; the auto-play step in
                // refreshPlaylistView waits until the service is connected.
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation these flags come from the saved state; on a fresh launch they are
            // worked out again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Radio158721_track_types,
                                                           R.array.Radio158721_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh spinner; since the menu does not exist yet,
            // the request is queued for onCreateOptionsMenu.
            if (Radio158721_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the layout's ad container; onDelayedAdLoad loads it again later.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);

        // Records the current rotation when a default display is available.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Creates two managed dialogs: id 2 shows track details and id 3 is the progress dialog shown
     * while they are fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                                                  null);
                return new android.support.v7.app.AlertDialog
                        .Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        // OK and cancel both clear the flag, so onPrepareDialog stops filling the
                        // dialog and a restart does not show it again.
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }


            // Indeterminate progress for the metadata fetch; onPrepareDialog starts the task each
            // time this dialog is shown.
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);

                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (currentTask != null)
                        {
                            // Cancelling stops the task and drops the pending item, so a recreated
                            // activity does not restart it.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;

                            // removeDialog discards the managed dialog instead of only hiding it,
                            // so it is not restored later.
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        // Unknown ids go to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh actions, and replays a
     * refresh spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share is always shown as an action with the share icon; otherwise it is
        // removed.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for playlists from the manager. Its MenuItem is kept so
        // the spinner can be swapped in and out later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without a refresh action the stored item is cleared, so spinner calls only record
            // their state.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class variant gets the inflater and false as the last argument, and its result
        // is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container when the base class triggers a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this,
                                contentAdLayout);
    }

    /**
     * Stops a running metadata fetch and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Anything this method leaves unhandled goes to the base class,
     * whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        int itemId = menuItem.getItemId();

        switch (itemId)
        {
            // Shuffle items set the mode silently; handled stays false, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);

                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }

            // The repeat items act only with a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            // This action always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Builds share text from the service's now-playing text, then from the playlist's
            // current row, and finally from the station name.
            case R.id.share:
            {
                String body = "";

                // The now-playing text is used unless it is empty or the no_track placeholder, and
                // a remote stream's uri is added after a space.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String stationName = audioService.getNowPlayingText();

                    if (stationName != null && stationName.length() > 0 && !stationName.equals(getString(R.string.no_track)))
                    {
                        body = getString(R.string.listening_to, stationName);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.isRemote())
                    {
                        if (body.length() > 0)
                        {
                            body += " ";
                        }

                        body += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a playing service, the playlist's current row is described instead,
                    // when it has one.
                    AudioItem item = playlist.getCurrentItem();

                    body = describeItem(item);
                }

                // Empty text falls back to "listening to" the station name.
                if (body.length() == 0)
                {
                    body = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                handled = true;
                break;
            }

            // Refresh saves the scroll position and state first, then rebuilds the list through
            // the manager and shows the spinner.
            case R.id.refresh:
            {
                savePlayerState();
                expandPlaylist();
                getAnalyticsEventName();

                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Stop sends the service's stop action and is always reported as handled.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        // Unhandled items get the base class's answer.
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuItem))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves scroll and playback state each time the activity leaves the foreground, and clears the
     * retaining flag set during configuration changes.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlayerState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: id 2 from the stored track fields, and
     * id 3 by starting the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Each optional field has a heading, a divider line and a text view, all shown
            // together with the text or hidden together when the text is empty.
            case 2:
            {
                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never created.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    String title;

                    // An empty title shows the track_has_no_title text.
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        title = trackTitle;
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // For live streams this row shows the server status lines built by showTrackInfo.
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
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
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Starts the fetch that fills the details dialog. Files and URL items are read for
            // tags, while live streams ask their server for status unless the last attempt for
            // that uri came back empty.
            case 3:
            {
                // No pending item, for example a progress dialog restored after its fetch already
                // finished, just removes the dialog.
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;

                    if (!item.type.isLiveStream())
                    {
                        pendingTrackItem = item;

                        // Tag results may arrive on a background thread, so they are posted to the
                        // main thread before the progress dialog is swapped for the details
                        // dialog.
                        TrackInfoCallback handler = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo tags)
                            {
                                if (Radio158721.this.handler != null)
                                {
                                    Radio158721.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            pendingTrackItem = null;
                                            currentTask = null;
                                            removeDialog(3);
                                            trackTitle = item.title;
                                            // With no tags, artist, album and year are empty and
                                            // their rows are hidden.
                                            trackArtist = (tags != null) ? tags.artist : "";
                                            trackAlbum = (tags != null) ? tags.album : "";
                                            trackYear = (tags != null) ? tags.year : "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets are read through a file descriptor; every other
                        // non-stream item is read from its uri by UrlMetadataTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(handler);

                            currentTask = task;

                            try
                            {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" and uri "song.mp3" open "audio/song.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    filename = audioFolder + "/" + filename;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(filename);

                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the details dialog is shown
                                // with only the title and description.
                                e.printStackTrace();

                                currentTask = null;
                                pendingTrackItem = null;

                                if (Radio158721.this.handler != null)
                                {
                                    Radio158721.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlMetadataTask task = new UrlMetadataTask(handler);

                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                    else
                    {
                        // A live stream whose last fetch came back empty skips the network and
                        // shows empty details at once.
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackItem = item;

                            MetadataFetchTask.ResultListener handler = new MetadataFetchTask.ResultListener()
                            {
                                @Override
                                public void onResult(final TrackInfo2 info)
                                {
                                    if (Radio158721.this.handler != null)
                                    {
                                        Radio158721.this.handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // A null result or the empty marker records the uri
                                                // in lastHtml, so the next request for that stream
                                                // is answered without a fetch.
                                                TrackInfo2 showInfo = TrackInfo2.empty();

                                                if (info != null && info != showInfo)
                                                {
                                                    showInfo = info;
                                                }
                                                else
                                                {
                                                    lastHtml = item.uri;
                                                }

                                                showTrackInfo(item, showInfo);
                                            }
                                        });

                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(handler);

                            currentTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the ringtone flow once storage access is granted. Codes 1 to 3 match the codes
     * passed by requestStoragePermission, and pendingRequestType holds the row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array, which comes back when the request was interrupted, or a
                // denial sets nothing.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * On return from the background, a playlist from the manager is brought up to date from the
     * manager's last status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // EXPANDED leads to another expansion and SAVED to a load of up to one day old; any
            // other status does nothing here.
            PlaylistStatus status = Radio158721_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }

        }
    }

    /**
     * The base class calls this to set the audio_main layout before onCreate looks up views.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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
     * Marks that the activity is going through a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and menu state under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is saved, so onPrepareDialog can start it again after
        // recreation.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the details dialog is showing;
        // otherwise the last stored value is kept and not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the service, ringtone and playlist-manager receivers on
     * the local broadcast manager and refreshes the display. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // Binding is skipped while a connection exists or is still being made; the START intent
        // with player type 3 is what the service receives when the bind creates it.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when onStop has released the previous one, so none is
        // registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives the playlist manager's load, save, expand and error results.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the connection callback this does nothing, since the service is still null or not
        // playing this playlist.
        updateNowPlaying();
    }

    /**
     * Saves the playlist, cancels background work, unbinds the service, unregisters the receivers
     * and resets the view state that onStart and the connection rebuild.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is itself saving or expanding, because that work
        // writes the file.
        if (playlistExpandable && !Radio158721_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // audioBinding counts as well, since bindService was already called even if the connection
        // has not arrived.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Receivers are set to null after unregistering, which lets onStart register fresh ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }

        // The time text is left visible, because the blinker may have stopped during its hidden
        // phase.
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so later calls look them up again; a null title view also makes
        // updateNowPlaying set the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner stops without a result; onRestart or onCreate may start it again.
        stopRefreshAnimation();
    }

    /**
     * Applies colours picked from the toolbar image. A background of -1 leaves the strip's colour
     * unchanged, and a body text colour of -1 makes applyToolbarTheme use the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The body text colour becomes the accent for the icons and text.
        applyToolbarTheme(bodyTextColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Updates the controls from the audio service's local broadcasts. Every broadcast is ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist())
            {
                return;
            }

            // State changes switch the buttons, blinking and progress display, and then redraw the
            // rows so their playing markers follow.
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a missing extra makes valueOf throw a
                // NullPointerException and an unknown name an IllegalArgumentException.
                PlaybackState state = PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the pause button and the new title, and resets progress to
                    // zero before playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // Playing restarts position polling through updateNowPlaying and stops any
                    // paused blinking.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);

                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayButtons(false);

                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }

                        break;

                    // Stopped resets progress and time, shows play and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // The adapter is redrawn for every state change, including ones not listed above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty now-playing text becomes the no_track text.
                String nowPlayingText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                {
                    // While stopped, new text blanks the title unless it already shows no_track,
                    // matching the Stopped handling above.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title text; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Takes in the playlist manager's results. A loaded or expanded list replaces the activity's
     * playlist and is synced to the service. A failed load falls back to expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistWasPlaying = false;

                // The service counts as playing this list when it has none or holds the same
                // playlist as the list about to be replaced.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playlistWasPlaying = true;
                }

                // Repeat always starts OFF on a reloaded list. Shuffle is read through
                // getPlaylistMode before playlist is replaced, so it keeps the old list's mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                // The manager keeps its result as a static current playlist; a null result leaves
                // everything unchanged.
                Playlist current = Radio158721_PlaylistManager.getCurrentPlaylist();

                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before the view refresh lets the service keep its current track and
                    // state in the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved again, so the JSON file holds it with the modes
                    // just applied.
                    savePlaylist();

                    // When the service had no list or this same playlist, it is handed the new
                    // object, even where syncServicePlaylist returned early.
                    if (playlistWasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isServicePlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that found no usable file falls back to rebuilding from resources.
                expandPlaylist();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except that no save is started, because the expansion
                // request already asked the manager to save.
                boolean playlistWasPlaying = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playlistWasPlaying = true;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist current = Radio158721_PlaylistManager.getCurrentPlaylist();

                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistWasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158721.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name; a null status is ignored, while an unknown
                // name makes valueOf throw.
                String statusString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error has a visible effect, ending the spinner.
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-item flags and states in line with the
     * files on disk and with what the service is playing. It returns whether any row needs a
     * redraw.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are checked; doInBackground reads it without a
         * null check.
         */
        Radio158721 activity;

        /**
         * Runs on a worker thread. Each loop checks isCancelled, so the cancel in onStop ends the
         * pass between items.
         */
        @Override
        protected Object doInBackground(Object[] args)
        {
            AudioItem currentItem;
            boolean refreshNeeded = false;

            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When caching is disabled, no file counts as valid, so every item marked cached
                // loses its flag and downloaded items drop back to NONE.
                boolean isValidNetworkState = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistWasPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no row matches it.
                    currentItem = playlistWasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String filename = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items the cache service already tracks are checked against
                            // disk.
                            if (activity.audioCacheService.isItemStored(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // An item marked cached keeps its flag only while its cached file
                                // exists. For example, a file deleted outside the app makes the
                                // flag false and the row is redrawn.
                                if (cacheItem.cached)
                                {
                                    boolean isValidCacheState = false;

                                    if (isValidNetworkState && activity.audioCacheService != null)
                                    {
                                        String streamFilename = cacheItem.fileName;
                                        if (streamFilename != null && streamFilename.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getCachedPath(streamFilename));
                                            isValidCacheState = file.exists();
                                        }
                                    }

                                    if (!isValidCacheState)
                                    {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED item whose file exists gets the cached flag;
                                    // one without a file goes back to NONE.
                                    boolean isValidCacheState = false;

                                    if (isValidNetworkState && activity.audioCacheService != null)
                                    {
                                        String streamFilename = cacheItem.fileName;
                                        if (streamFilename != null && streamFilename.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getCachedPath(streamFilename));
                                            isValidCacheState = file.exists();
                                        }
                                    }

                                    if (isValidCacheState)
                                    {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(filename, CacheState.NONE);
                                    }

                                    refreshNeeded = true;
                                }

                                CacheState state = cacheItem.state;

                                // With auto-download on, queued items that are downloadable and
                                // not live streams are fetched if absent.
                                if (autoDownloadEnabled && state == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    if (!playlistWasPlaying || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemState(filename, CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // The current track's state is taken from the service: STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused.
                            if (playlistWasPlaying && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(filename, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(filename, CacheState.PLAYING);
                                    }

                                    refreshNeeded = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(filename, CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; playback states are left
                    // as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String filename = item.uri;

                            if (activity.audioCacheService.isItemStored(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                if (cacheItem.cached)
                                {
                                    boolean isValidCacheState = false;

                                    if (isValidNetworkState && activity.audioCacheService != null)
                                    {
                                        String streamFilename = cacheItem.fileName;
                                        if (streamFilename != null && streamFilename.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getCachedPath(streamFilename));
                                            isValidCacheState = file.exists();
                                        }
                                    }

                                    if (!isValidCacheState)
                                    {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean isValidCacheState = false;

                                    if (isValidNetworkState && activity.audioCacheService != null)
                                    {
                                        String streamFilename = cacheItem.fileName;
                                        if (streamFilename != null && streamFilename.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getCachedPath(streamFilename));
                                            isValidCacheState = file.exists();
                                        }
                                    }

                                    if (isValidCacheState)
                                    {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(filename, CacheState.NONE);
                                    }

                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean result is passed to onPostExecute on the main thread.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the rows on the main thread when any state changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object resultObj)
        {
            Boolean refreshNeeded = (Boolean)resultObj;

            if (!isCancelled() && refreshNeeded && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
