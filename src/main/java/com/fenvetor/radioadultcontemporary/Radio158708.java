/*
 * Drives a playlist screen for a radio station. It lists a Playlist in a RecyclerView and binds to
 * AudioService to play, pause, stop and step tracks. It mirrors the service's state in the
 * buttons, title and elapsed time through local broadcasts. The playlist is either built once from
 * resource arrays or, when expandable, loaded, expanded and saved by Radio158708_PlaylistManager;
 * those results arrive in PlaylistManagerReceiver and are reconciled with the service's playlist
 * by syncWithService. Row context menus share a track, fetch track details into the info* fields
 * shown in managed dialogs, set ringtones after the WRITE_SETTINGS and storage permission steps,
 * and drive AudioCacheService. Binding and receivers start in onStart and end in onStop, while
 * list position, dialog contents and a pending fetch survive recreation through preferences and
 * the instance bundle.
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

public class Radio158708 extends AndromoActivity implements View.OnClickListener
        , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //
    // Constants
    //

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; its onPrepareDialog starts the
     * metadata fetch, and the result replaces it with DIALOG_TRACK_INFO. Dialog ids and menu group
     * ids are separate id spaces, so DIALOG_TRACK_INFO sharing the value 2 with
     * NOTIFY_SET_NOTIFICATION does not clash.
     */
    private static final int DIALOG_TRACK_INFO_UNKNOWN = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettings.
     * onActivityResult matches it and resumes the pending ringtone request. The value is kept
     * apart from the permission request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups; the first three are also used as permission request codes
    private static final int NOTIFY_SET_RINGTONE = 1;
    private static final int NOTIFY_SET_NOTIFICATION = 2;
    private static final int NOTIFY_SET_ALARM = 3;
    private static final int NOTIFY_SHARE = 4;
    /**
     * Track info is tested before the switch in onContextItemSelected and always consumes the
     * event.
     */
    private static final int NOTIFY_TRACK_INFO = 6;

    /**
     * Group ids matched in onContextItemSelected. Every context entry carries the row position as
     * its item id, so the group alone selects the action.
     */
    private static final int PLAYLISTMENU_CACHE_AND_PLAY = 11;
    private static final int PLAYLISTMENU_CACHE = 12;
    private static final int PLAYLISTMENU_CACHE_CANCEL = 13;
    private static final int PLAYLISTMENU_PLAY = 14;
    private static final int PLAYLISTMENU_PLAY_SELECTED = 15;
    private static final int PLAYLISTMENU_PAUSE = 16;
    private static final int PLAYLISTMENU_STOP = 17;
    private static final int PLAYLISTMENU_RESET_CACHE = 18;
    private static final int PLAYLISTMENU_DELETE_FROM_CACHE = 19;

    /**
     * Bundle key for statusText. onCreate reads it back and, when it is non-null, pushes it into
     * the title view through setTrackTitle.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be navigated to.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    //
    // Private fields
    //

    private AudioServiceReceiver audioReceiver;
    /**
     * -1 until onCreate replaces it with StationNames.getDefaultId. Both share actions use that
     * station's name when no track text can be built.
     */
    int stationId = -1;
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so after onStop it
     * can still hold the old reference while unbound. Callers test it for null before use.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection when the cache service binds. When it is null, the cache context
     * actions fall back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * true from bindService until onStop.
     */
    private boolean serviceBound = false;
    /**
     * onStart binds only when both flags are false, which keeps a second bind from being issued
     * while one is already pending or active.
     */
    private boolean serviceBinding = false;

    /**
     * This screen's playlist. It is built from resources in onCreate, replaced by the playlist
     * manager broadcasts, or swapped for the service's own object in onServiceConnected. It stays
     * null until one of these runs, and most users test for null.
     */
    private Playlist playlist;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog. showTrackInfo or the
     * TrackInfoCallback write them just before showDialog(DIALOG_TRACK_INFO). They are saved in
     * the instance bundle, so a recreated dialog shows the same text. infoScrollY is the
     * description's vertical scroll offset, which is restored after layout.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The item whose details are being fetched. It is set from the track info context entry and
     * cleared by a result, a failed asset open, or a cancel. onSaveInstanceState stores it under
     * "GettingTrackInfo" only while it is non-null.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch task that is currently running. It is kept so that cancelling the progress dialog
     * and onDestroy can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Written from MetadataFetchTask's onError callback; volatile makes that write visible to the
     * thread that reads it next. It holds the uri of the last live stream whose fetch failed with
     * code -3 or -1. isNewHtml then rejects that uri, so the dialog shows empty details instead of
     * fetching again. It survives recreation under "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * True while DIALOG_TRACK_INFO is up. The dialog's OK button and cancel clear it.
     * onPrepareDialog fills the view only when it is true, and onSaveInstanceState saves the
     * scroll offset only when it is true.
     */
    boolean showingTrackInfo;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * No other code assigns these flags, so with these starting values only shareAllowed is true.
     * onCreateItemContextMenu therefore adds track info and share. The ringtone, notification and
     * alarm entries and their handlers act only when their flag is true.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * True when the playlist is managed by Radio158708_PlaylistManager through load, expand and
     * save requests. onRestart, onStop and the refresh action act only in that case. False means
     * the playlist was built once from the resource arrays in onCreate. The value is kept across
     * recreation.
     */
    private boolean playlistExpandable;

    // main view
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean shareMenuVisible = true;
    /**
     * The refresh menu item. Its action view is swapped for the refresh_progress layout while
     * expanding. It stays null until onCreateOptionsMenu keeps the item, and it is null again when
     * refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when an expand starts before the menu exists. onCreateOptionsMenu then starts the
     * animation. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh action stays in the options menu. It is true only for an expandable
     * playlist, and it is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    // audio player
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is saved under KEY_STATUS_TEXT and compared with
     * no_track to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Color for the play, pause and stop icons and for the title and time text. applyToolbarColor
     * replaces it from the toolbar swatch or theme, and then derives tintColor from it.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * One Toast, reused by showToast, so repeated shuffle or repeat taps replace the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The visibility the time view gets on the next blinkController tick. Each tick flips it.
     */
    private boolean blinking = false;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed once, by
     * refreshList or onServiceConnected, whichever first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Row index from the "AutoPlayTrack" extra on a fresh launch, or -1 for none. It takes
     * precedence over autoPlayOnStart and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    private boolean configChanging;
    /**
     * The ringtone request waiting on a permission step: the menu group code and, in
     * pendingRingtoneType, the playlist row that later reaches setRingtone as its index. A value
     * of -1 means nothing is pending. Every path that ends the request resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheLoader cacheLoader;
    /**
     * Cancelled and dropped in onStop. Its loop checks isCancelled on each item.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound = false;
    /**
     * Constructed while the activity is created on the main thread, so the Handler uses that
     * thread's looper. Runnables posted from task callbacks therefore show and remove dialogs on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate from the default display, or -1 when no display is
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text. Example: title "Song", year "1999", artist "Band" and no album give
     * "Song (1999, Band)", and a web link appends a space and the uri. With an empty title only
     * the uri is used, without details or link. A null item gives an empty desc. A non-empty desc
     * passes through listening_to; an empty one is returned as is.
     */
    private String describeItem(final AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            desc = item.title;
            if (desc == null || desc.length() <= 0)
            {
                desc = item.uri;
                if (desc == null || desc.length() <= 0)
                {
                    desc = "";
                }
            }
            else
            {
                final String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                final String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                final String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;

                if (hasYear || hasArtist || hasAlbum)
                {
                    // The details in brackets are the present fields among year, artist and album,
                    // in that order, joined by ", ". For example, no year, artist "Band" and album
                    // "Live" give "Song (Band, Live)".
                    String sep = desc + " (";
                    if (hasYear)
                    {
                        sep += year;
                        if (hasArtist)
                        {
                            sep += ", " + artist;
                        }
                        if (hasAlbum)
                        {
                            sep += ", " + album;
                        }
                    }
                    else if (hasArtist)
                    {
                        sep += artist;
                        if (hasAlbum)
                        {
                            sep += ", " + album;
                        }
                    }
                    else if (hasAlbum)
                    {
                        sep += album;
                    }
                    desc = sep + ")";
                }

                if (item.isRemote())
                {
                    if (desc.length() > 0)
                    {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Runs a ringtone request once external storage write permission is held. The pending fields
     * are stored first, because the rationale dialog and onRequestPermissionsResult finish the
     * request later from them. If the permission is missing, it shows the rationale dialog when
     * the system asks for one, or requests the permission directly with requestCode as the request
     * code. If the permission is held, setRingtone runs at once.
     */
    private void setRingtoneWithPermission(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Reads pendingRequestCode when the button is pressed
                                        // rather than capturing requestCode.
                                        // onRequestPermissionsResult then maps that code to a
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Radio158708.this
                                                , new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
                                                , pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Declining, or any button other than OK, drops the
                                        // pending request, so nothing stale is left for
                                        // onActivityResult or a later permission result.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this
                        , new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // The groups map to setRingtone types 1, 2 and RingtoneManager.TYPE_ALARM, which is 4;
            // these are exactly the values getRingtoneLabel accepts. Here type holds the playlist
            // row taken from the menu entry.
            switch (requestCode)
            {
                case NOTIFY_SET_RINGTONE:
                {
                    setRingtone(type, 1);   // ringtone
                    break;
                }
                case NOTIFY_SET_NOTIFICATION:
                {
                    setRingtone(type, 2);   // notification
                    break;
                }
                case NOTIFY_SET_ALARM:
                {
                    setRingtone(type, RingtoneManager.TYPE_ALARM);   // alarm
                    break;
                }
                default:
                {
                    break;
                }
            }
            // Cleared here because no dialog or permission result will follow this direct call.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the age limit. The outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR in
     * PlaylistManagerReceiver. NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.action.LOAD", null
                , this, Radio158708_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME"
                , "Radio158708_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS"
                , maxAgeMillis);

        startService(intent);
    }

    /**
     * Turns live-stream metadata into dialog fields. The task and pending item are cleared first,
     * so a save taken after this point stores no pending fetch and recreation does not start it
     * again. The dialog work is posted to handler, so it runs on the main thread after the fetch
     * callback returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 ti)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the details dialog opens, so the two
                    // are never shown together.
                    removeDialog(DIALOG_TRACK_INFO_UNKNOWN);
                    String desc;
                    String nl = System.getProperty("line.separator");
                    // TrackInfo2.empty() is compared by reference. The empty value passed after a
                    // skipped fetch or an asset failure yields just the item title, with no status
                    // lines.
                    if (ti == null || ti == TrackInfo2.empty())
                    {
                        infoTitle = item.title;
                        desc = "";
                    }
                    else
                    {
                        if (ti.getSongTitle().length() > 0)
                        {
                            // For example, item title "Station" and song title "Tune" give
                            // "Station", a blank line, then "Tune".
                            infoTitle = item.title + nl + nl + ti.getSongTitle();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }
                        // Builds five status lines, separated by the platform line separator:
                        // online or offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        desc = getString(ti.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners, ti.currentListeners
                                        , ti.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, ti.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, ti.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, ti.bitrate)
                        ;
                    }

                    infoShoutcast = desc;
                    // Artist, album and year are emptied, so onPrepareDialog hides those rows; the
                    // status block appears in the infoShoutcast row instead.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist, which may be
     * separate objects. It then stores the mode name under PLAYLIST_MODE with commit, which writes
     * synchronously. The options menu passes a null message, which skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's playlist is updated separately because after a load it may still be a
        // different object from this screen's.
        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null)
        {
            aPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Like setShuffleMode, but the service is told through setRepeatMode rather than by setting a
     * playlist field, and the key is REPEAT_MODE. The toggle button passes a message; the menu
     * entries pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead, so callers clear their pending state in both
     * places.
     */
    private void showDialog(String title, DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows one of play and pause and hides the other. A true argument counts only while the
     * service plays this screen's playlist, so playback of another playlist leaves play visible
     * here. Each button is looked up lazily and skipped if the layout lacks it.
     */
    private void setPlayControlsVisible(boolean isPlaying)
    {
        // The argument is narrowed here, so even callers that pass true, such as the Preparing
        // state, show play when another playlist is active.
        isPlaying = isPlaying && isCurrentPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastHtml. A null uri counts as not new,
     * and so does the uri of the last failed fetch, which sends the dialog straight to empty
     * details.
     */
    private boolean isNewHtml(final String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastHtml);
    }

    /**
     * Hands a loaded or expanded playlist to the audio service. When the service already holds a
     * playlist that is not isEqualTo this screen's, that playlist must have the same id, or nothing
     * is changed. The current index is kept while it still points at the service's current item.
     * Otherwise newPlaylist is searched by item, then by uri, and only a valid index is applied.
     * With no service playlist, the new one is set without copying state.
     */
    private void syncWithService(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                if (!current.isEqualTo(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // For example, the service's index points at row 2 but its current item is now
                    // row 5 of newPlaylist: the item lookup gives 5. If neither the item nor its
                    // uri is found, -1 fails isValidIndex, and newPlaylist keeps its own index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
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
                // The playback state is copied whenever the service already had a playlist,
                // including when that playlist equals this screen's and no index work was done.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the user to allow WRITE_SETTINGS for this package on the system settings screen. The
     * pending request is stored first, because the answer only returns in onActivityResult under
     * REQUEST_WRITE_SETTINGS, which then continues with setRingtoneWithPermission. Cancel, back or
     * any other button clears the pending fields.
     */
    private void requestWriteSettings(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }
                , new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The Toast is created once with empty text and then only re-texted. Null or empty messages
     * are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the swatch or theme color to the player controls. With SRC_IN the icons keep their
     * shape but take accentColor in place of their own colors, and the title and time text take
     * the same color.
     */
    @SuppressWarnings("deprecation")
    private void applyToolbarColor(int toolbarColor)
    {
        // -1 means no swatch color. The accent is then read from the toolbar theme style, and if
        // the theme has no toolbar_theme attribute, accentColor keeps its previous value.
        if (toolbarColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveAttr(this
                    , R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                toolbarColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, toolbarThemeId));
                accentColor = toolbarColor;
            }
        }
        else
        {
            accentColor = toolbarColor;
        }
        // tintColor starts as the accent and is adjusted against the toolbar style when one
        // exists.
        tintColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this
                , R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            tintColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, toolbarThemeId), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview = (TextView) findViewById(R.id.track_title);
        if (tview != null)
        {
            tview.setTextColor(accentColor);
        }
        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null)
        {
            tview.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * i is the playlist row; which is the ringtone type: 1, 2 or TYPE_ALARM. The checks run in
     * order: external storage mounted, a playlist, a valid row, not a live stream, and for type 1
     * also isWifiOnly(). Each failure shows a long toast and stops. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type, and reports back by broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(final int i, final int which)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            final Playlist p = playlist;
            if (p != null)
            {
                final AudioItem item = p.isValidIndex(i) ? p.getItem(i) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this
                                , getString(R.string.unable_to_set_live_stream
                                        , getRingtoneLabel(which))
                                , Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // isWifiOnly() is false only when a TelephonyManager exists and reports
                    // PHONE_TYPE_NONE, so that is the one case in which setting a ringtone is
                    // refused.
                    if (!isWifiOnly() && which == 1)
                    {
                        Toast.makeText(this
                                , R.string.unable_to_set_ringtone_on_wifi
                                , Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The type is passed on unchanged; the labels for the failure toasts above
                    // come from getRingtoneLabel.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER"
                            , p.folder);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE"
                            , which);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this
                            , R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(which))
                    , Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The time view is looked up lazily and cached; a layout without time_current makes this a
     * no-op.
     */
    private void setCurrentTime(final String str)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(str);
        }
    }

    /**
     * Plays a row through the service. The screen's cursor moves first and the row comes from the
     * adapter. Only when there is an item and a connected service is the playlist handed over and
     * a PLAY intent with TRACK_INDEX started. Otherwise only the cursor moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // Requires recyclerView, which onCreate sets; a missing adapter gives a null item, and
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this
                        , audioService.getClass());
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes updateControls fetch the now-playing text
                // again, because it only sets the title while that view is null.
                trackTitleView = null;
                // When not bound yet, the same intent is used to bind; onServiceConnected then
                // runs updateControls instead of the direct call below.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and restored
     * across recreation.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4, the values of RingtoneManager TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM, to their label strings. Any other value throws
     * IllegalArgumentException. The parameter is reused to hold the string resource id.
     */
    private String getRingtoneLabel(int which)
    {
        switch (which)
        {
            case 1:
            {
                which = R.string.ringtone;
                break;
            }
            case 2:
            {
                which = R.string.notification_sound;
                break;
            }
            case 4:
            {
                which = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: "+which);
            }
        }
        return getString(which);
    }

    /**
     * Lowercases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays inside the playlist manager service.
     * The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either stops
     * the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.action.EXPAND", null
                , getApplicationContext(), Radio158708_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158708/radio_playlist_557379_504518_158708";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // Publishes a playlist with the same path, source, modes and class-name id as the one
        // onCreate builds, before the service starts working on it.
        Radio158708_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four array resource ids let the service read files, titles, descriptions and types
        // itself. The file name and SAVE_AFTER_EXPANDING are sent along with them.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Radio158708_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Radio158708_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Radio158708_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Radio158708_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME"
                , "Radio158708_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                , true);

        startService(intent);

        // If the menu is not built yet, this only sets refreshProgressPending.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list: the first call creates the adapter and later calls swap its
     * playlist. It then restores the scroll row saved by saveListState and starts auto-play at
     * most once, when both the playlist and the service exist.
     */
    private void refreshList()
    {
        final RecyclerView listView = recyclerView;
        if (listView == null)
        {
            return;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        if (adapter == null)
        {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist
                    , R.layout.audio_list_row_radio158708));
        }
        else
        {
            adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preferences file, separate from the named file
        // returned by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts playback or resumes a paused track of this
            // playlist. For example, autoPlayTrack 3 with the service stopped plays row 3; with
            // the service playing, the value is simply dropped.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            // Cleared even when nothing started, but only once both playlist and service exist;
            // before that, onServiceConnected may still use it.
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity"
                , Context.MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from this screen's playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index, committing synchronously. Nothing is saved while there is no layout manager.
     * refreshList reads "listIndex" back.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                // Assume no first visible position just yet.
                firstVisiblePosition = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    final Playlist p = playlist;
                    if (p != null)
                    {
                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString("playerState", p.playbackState.name());
                        editor.putInt("currentTrack", p.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service or this screen's playlist is missing. Otherwise the playlists are
     * compared with isSamePlaylist.
     */
    private boolean isCurrentPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Below that, WRITE_SETTINGS is not a runtime
     * grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * True when there is no TelephonyManager, or when its phone type is anything other than
     * PHONE_TYPE_NONE. It gates the ringtone context entry and type 1 in setRingtone.
     */
    @SuppressWarnings("deprecation")
    private boolean isWifiOnly()
    {
        final TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh_progress layout as the refresh action's view. Before onCreateOptionsMenu
     * has found that item, refreshProgressPending is set instead, and the menu code starts the
     * animation later.
     */
    private void startRefreshAnimation()
    {
        boolean schedule;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            schedule = false;
        }
        else
        {
            schedule = true;
        }
        refreshProgressPending = schedule;
    }

    /**
     * Also clears the pending flag, so a menu created later does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /**
     * Refreshes the title, time and buttons only while the service plays this screen's playlist.
     * Otherwise it leaves the controls as they are.
     */
    private void updateControls()
    {
        if (audioService != null && isCurrentPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Position -1 means the service has no position yet, and it is shown as "0:00".
                final int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }
                // Starts the once-a-second ticks; progressRunnable reposts itself only while
                // playing. timeView is normally set by the setCurrentTime call just above.
                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            setPlayControlsVisible(audioService.isPlaying());
        }
    }

    /**
     * Publishes this screen's playlist as the manager's current playlist, then starts SAVE with
     * the same file name that load and expand use. PLAYLIST_SAVED is received but needs no action
     * here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.action.SAVE", null
                , this, Radio158708_PlaylistManager.class);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME"
                , "Radio158708_playlist.json");
        Radio158708_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action as its group id and the row position as its item id;
     * onContextItemSelected reads both back. An invalid position adds nothing at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        AudioItem item;
        final Playlist p = playlist;
        if (p != null && p.isValidIndex(position))
        {
            item = p.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(NOTIFY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Track info needs a non-null item. Every other entry needs its allowed flag, and the
            // ringtone entry also needs isWifiOnly() to be true.
            if (ringtoneAllowed && isWifiOnly())
            {
                menu.add(NOTIFY_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(NOTIFY_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(NOTIFY_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(NOTIFY_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio158708_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return point of the write-settings screen. Permission is checked again with canWriteSettings
     * rather than from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                // Granted with a request still pending continues to the storage permission step;
                // otherwise the pending request is dropped. Every request code also reaches super.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
            default:
            {
                break;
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
     * Handles the control buttons. Play, pause and stop need a connected service, and each does
     * nothing without one.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play)
        {
            // Play hands this screen's playlist to the service before starting it, so play resumes
            // this list even if the service held another.
            AudioService service = audioService;
            if (service != null)
            {
                service.setPlaylist(playlist);

                service.playerType = 3;
                final Intent intent = new Intent(service.getPlayAction(), null, this
                        , service.getClass());
                // The playlist cursor chooses the track; without a playlist, row 0 is sent.
                final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();

                return;
            }
        }
        else if (id == R.id.pause)
        {
            AudioService service = audioService;
            if (service != null)
            {
                Intent intent = new Intent(service.getPauseAction(), null, this
                        , service.getClass());
                startService(intent);

                return;
            }
        }
        else if (id == R.id.stop)
        {
            AudioService service = audioService;
            if (service != null)
            {
                Intent intent = new Intent(service.getStopAction(), null, this
                        , service.getClass());
                startService(intent);

                return;
            }
        }
        else if (id == R.id.prev)
        {
            // The service steps only while it plays this playlist, and isCurrentPlaying also
            // guarantees that audioService is non-null here.
            if (isCurrentPlaying())
            {
                AudioService service = audioService;
                Intent intent = new Intent(service.getPreviousAction(), null, this
                        , service.getClass());
                startService(intent);
            }
            else
            {
                // Otherwise only the local cursor moves and the list redraws its highlight; no
                // playback starts.
                final Playlist p = playlist;
                if (p != null)
                {
                    p.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this
                            , R.string.error_no_playlist
                            , Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaying())
            {
                AudioService service = audioService;
                final Intent intent = new Intent(service.getNextAction(), null, this
                        , service.getClass());
                startService(intent);
            }
            else
            {
                final Playlist p = playlist;
                if (p != null)
                {
                    p.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this
                            , R.string.error_no_playlist
                            , Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE
                        , getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
                        , getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. No playlist, or a
            // null mode, counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK
                            , getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
                            , getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF
                            , getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Decodes a row context entry: the item id is the row position and the group id is the action.
     * Most branches return true themselves; only PLAY, PLAY_SELECTED and a CACHE_AND_PLAY with a
     * valid PendingIntent break out to the lines after the switch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();
        // NO_POSITION (-1) marks entries that do not belong to a row, and they go to super.
        if (position == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        final int request = item.getGroupId();
        AudioItem aItem;
        Intent intent;
        // The item is stored and the progress dialog shown; onPrepareDialog for that dialog starts
        // the fetch, so the fetch also restarts if the dialog is recreated.
        if (request == NOTIFY_TRACK_INFO)
        {
            if (playlist != null)
            {
                aItem = playlist.getItem(position);
                if (aItem != null)
                {
                    aItem.type.isLiveStream();
                    pendingTrackItem = aItem;
                    showDialog(DIALOG_TRACK_INFO_UNKNOWN);
                }
            }
            return true;
        }
        switch (request)
        {
            // Ringtone, notification and alarm share one pattern: first WRITE_SETTINGS through the
            // settings screen if needed, then storage permission. The row position travels in the
            // type argument into pendingRingtoneType.
            case NOTIFY_SET_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(NOTIFY_SET_RINGTONE
                                , position);
                    }
                    else
                    {
                        requestWriteSettings(NOTIFY_SET_RINGTONE
                                , position);
                    }
                }
                return true;
            }
            case NOTIFY_SET_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(NOTIFY_SET_NOTIFICATION
                                , position);
                    }
                    else
                    {
                        requestWriteSettings(NOTIFY_SET_NOTIFICATION
                                , position);
                    }
                }
                return true;
            }
            case NOTIFY_SET_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(NOTIFY_SET_ALARM
                                , position);
                    }
                    else
                    {
                        requestWriteSettings(NOTIFY_SET_ALARM
                                , position);
                    }
                }
                return true;
            }
            case NOTIFY_SHARE:
            {
                if (shareAllowed)
                {
                    // Stays null on any error, so the share chooser only opens when a message was
                    // built.
                    intent = null;
                    if (playlist != null)
                    {
                        aItem = playlist.getItem(position);
                        if (aItem != null)
                        {
                            // describeItem wraps non-empty text in listening_to. The station name
                            // is used only if that result is empty.
                            String msg = describeItem(aItem);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to
                                        , StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this
                                    , R.string.error_could_not_get_selected_item
                                    , Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this
                                , R.string.error_no_playlist
                                , Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case PLAYLISTMENU_CACHE_AND_PLAY:
            {
                if (playlist != null)
                {
                    aItem = playlist.getItem(position);
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream())
                    {
                        // Builds a PLAY intent for this row that is passed to the download as its
                        // autoplay intent. The playlist id, the manager's action prefix and the
                        // title go with it, and so does a PendingIntent that loads this screen's
                        // playlist file.
                        int notificationId = NotificationIds.next();
                        final Playlist p = playlist;
                        final String title = aItem.title;
                        final Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null
                                , this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                        if (p != null)
                        {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX"
                                , Radio158708_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                        }
                        // Fresh values from NotificationIds.next() are used as request codes, so
                        // this PendingIntent and the play one do not match earlier ones;
                        // PendingIntents with equal intents and request codes are reused.
                        Intent loadPlaylist = Radio158708_PlaylistManager.createLoadIntent(
                                this, "Radio158708_playlist.json");
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT"
                                , PendingIntent.getService(this, NotificationIds.next(), loadPlaylist, 0));

                        // A null PendingIntent shows an error toast and consumes the event.
                        PendingIntent pendingPlay = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (pendingPlay != null)
                        {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            final AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(aItem.uri, false, true, pendingPlay);
                            }
                            else
                            {
                                intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null
                                        , this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI"
                                        , aItem.uri);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT"
                                        , pendingPlay);
                                startService(intent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case PLAYLISTMENU_CACHE:
            {
                // Caching ignores live streams and non-downloadable items. It uses the bound cache
                // service when there is one, and otherwise sends a DOWNLOAD intent with AUTOPLAY
                // false.
                if (playlist != null)
                {
                    aItem = playlist.getItem(position);
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream())
                    {
                        final AudioCacheService service = audioCacheService;
                        if (service != null)
                        {
                            service.downloadIfAbsent(aItem.uri);
                            return true;
                        }
                        intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null
                                , this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI"
                                , aItem.uri);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case PLAYLISTMENU_CACHE_CANCEL:
            {
                // Cancel works only through a bound cache service; without one, the event is still
                // consumed.
                if (playlist != null && audioCacheService != null)
                {
                    aItem = playlist.getItem(position);
                    if (aItem != null)
                    {
                        audioCacheService.cancelDownload(aItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case PLAYLISTMENU_PLAY:
            case PLAYLISTMENU_PLAY_SELECTED:
            {
                // Both play entries play the row directly through playTrack.
                playTrack(position);
                break;
            }
            case PLAYLISTMENU_PAUSE:
            {
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; for other rows the event is consumed without effect.
                AudioService service = audioService;
                if (service != null && playlist != null
                        && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    service.playerType = 3;
                    service.setAutoStart(false);
                    intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            case PLAYLISTMENU_STOP:
            {
                AudioService service = audioService;
                if (service != null && playlist != null
                        && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    service.playerType = 3;
                    service.setAutoStart(false);
                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            case PLAYLISTMENU_RESET_CACHE:
            {
                // Reset clears saved progress. For the current row it also resets the service's
                // position; for other rows it needs the cache service. The list redraws only when
                // something changed.
                AudioService service = audioService;
                if (service != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        service.playerType = 3;
                        service.setAutoStart(false);
                        service.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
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
            case PLAYLISTMENU_DELETE_FROM_CACHE:
            {
                // Delete uses the bound cache service when there is one, or else sends a DELETE
                // intent for the item's uri.
                if (playlist != null)
                {
                    aItem = playlist.getItem(position);
                    if (aItem != null)
                    {
                        final AudioCacheService service = audioCacheService;
                        if (service != null)
                        {
                            service.deleteCachedFile(aItem.uri);
                            return true;
                        }
                        intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null
                                , getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI"
                                , aItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Reached only from the branches that break out of the switch.
        eventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the screen: controls, list, restored state, then the playlist, either through a
     * manager request or directly from resources. Binding and receivers wait for onStart, so any
     * manager result is only received from then on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158708_activity_title);

        // Inflates radio_controls into the stub; View.NO_ID keeps the id of the inflated layout's
        // root instead of giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached here and reused by setPlayControlsVisible, and all three route to
        // onClick.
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

        // audio_main must contain R.id.recycler; playTrack, onClick and the receivers call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The field is still -1 on every new instance, so this always picks the default station
        // id.
        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        boolean showTrackInfo = false;
        // The keys match those written in onSaveInstanceState; a restored statusText is pushed
        // into the title view at once.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch pending at save time sets showTrackInfo, which changes the load age below.
            showTrackInfo = pendingTrackItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoStart = false;
        final Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoStart = intent.getBooleanExtra("fromNotification", false);
        }
        // Launches from a notification do not auto-play row 0.
        autoPlayOnStart =  savedInstanceState == null && !autoStart;

        // While the manager is busy with this playlist, no new request is sent; its result arrives
        // by broadcast once onStart registers the receiver.
        if (!Radio158708_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Radio158708_track_types
                    , R.array.Radio158708_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Passes 0 instead of 86400000 as the age limit when the track info dialog was
                // open or being fetched.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // A playlist that cannot be expanded is built right here from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158708/radio_playlist_557379_504518_158708";
                expander = expander.fromResources(this
                        , R.array.Radio158708_track_files
                        , R.array.Radio158708_track_titles
                        , R.array.Radio158708_track_descriptions
                        , R.array.Radio158708_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start, expandability is computed here; after recreation, the bundle's
            // value is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this
                        , R.array.Radio158708_track_types
                        , R.array.Radio158708_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expand already running shows the spinner, or marks it pending until the menu
            // exists.
            if (Radio158708_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Only the rotation is kept; a null display leaves lastRotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies swatch colors.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: each id is created once and reused by showDialog until removeDialog, and
     * onPrepareDialog refreshes its contents before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both OK and cancel clear the flag, so a later save does not record the
                        // dialog as open.
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }
            case DIALOG_TRACK_INFO_UNKNOWN:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and forgets the item.
                        // removeDialog discards this dialog, so the next request creates a fresh
                        // one. When no task is running, nothing is cleared.
                        TrackInfoTask t = trackInfoTask;
                        if (t != null)
                        {
                            t.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_UNKNOWN);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Builds the options menu: share is shown or removed, and refresh is kept only for an
     * expandable playlist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the action bar with its icon when shareMenuVisible, and removed
        // otherwise.
        if (shareMenuVisible)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Finding the refresh item here lets an animation that was requested before the menu
        // existed start now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running fetch with interruption and drops the pending item and the service
     * reference before the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        TrackInfoTask t = trackInfoTask;
        if (t != null)
        {
            t.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; unhandled items, and the shuffle entries, also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                AudioService service = audioService;
                if (service != null)
                {
                    final Intent intent = new Intent(service.getStopAction(), null, this
                            , service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                String msg = "";
                AudioService service = audioService;
                // The text is built from the service's now-playing text, skipping the no_track
                // placeholder, plus the uri of a remote current item. For example, now-playing
                // "Song" with a remote uri U gives listening_to("Song"), a space, then U.
                if (service != null && service.hasCurrentTrack())
                {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem track = service.getCurrentItem();
                    if (track != null && track.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += track.uri;
                    }
                }
                else
                {
                    // Without a service track, the playlist's current item is described, if there
                    // is one.
                    final Playlist p = playlist;
                    if (p != null && p.getCurrentIndex() != -1)
                    {
                        final AudioItem track2 = p.getCurrentItem();
                        msg = describeItem(track2);
                    }
                }
                // With nothing else to say, the station's name fills the message.
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll row is saved before expanding, so refreshList returns to it when the
                // rebuilt list arrives.
                saveListState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Both shuffle entries leave handled false, so super also receives the item after the
            // mode has changed.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // No track lookup is done; this entry always just shows a toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        // Returns what super returns for unhandled items.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();

        configChanging = false;
    }

    /**
     * DIALOG_TRACK_INFO is filled from the info* fields; DIALOG_TRACK_INFO_UNKNOWN starts a fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tview != null)
                    {
                        String val;
                        // An empty or missing title shows the track_has_no_title text.
                        if (infoTitle != null && infoTitle.length() > 0)
                        {
                            val = infoTitle;
                        }
                        else
                        {
                            val = getString(R.string.track_has_no_title);
                        }
                        tview.setText(val);
                    }

                    View vview = trackInfoView.findViewById(R.id.artist_heading);
                    View lview = trackInfoView.findViewById(R.id.artist_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // An empty value hides the row's heading, divider line and text together;
                    // artist, album, year, infoShoutcast and description all follow this rule.
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoArtist);
                            tview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.GONE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    vview = trackInfoView.findViewById(R.id.album_heading);
                    lview = trackInfoView.findViewById(R.id.album_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoAlbum);
                            tview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.GONE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    vview = trackInfoView.findViewById(R.id.year_heading);
                    lview = trackInfoView.findViewById(R.id.year_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoYear);
                            tview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.GONE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    vview = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lview = trackInfoView.findViewById(R.id.shoutcast_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // This row carries the listener and bitrate lines built by showTrackInfo.
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoShoutcast);
                            tview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.GONE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    vview = trackInfoView.findViewById(R.id.description_heading);
                    lview = trackInfoView.findViewById(R.id.description_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoDescription);
                            tview.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so it runs after the dialog has laid out the description;
                                // before layout, the scroll range can still be zero.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (vview != null)
                        {
                            vview.setVisibility(View.GONE);
                        }
                        if (lview != null)
                        {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_UNKNOWN:
            {
                // Picks a fetch by item kind: live streams use MetadataFetchTask, assets use
                // AssetInfoTask, and any other item uses UrlMetadataTask.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A uri that failed last time skips the network and goes straight to empty
                        // details.
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackItem = item;
                            final MetadataFetchTask.ResultListener m = new MetadataFetchTask.ResultListener()
                            {
                                @Override
                                public void onResult(final TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(final String url, final int code)
                                {
                                    // Only codes -3 and -1 record the uri; a network failure (-2)
                                    // is worth another try.
                                    if (code == -3 || code == -1)
                                    {
                                        lastHtml = url;
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(m);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            // showTrackInfo posts its work, so the progress dialog is removed and
                            // the details shown on a later main-loop pass.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        // Unlike showTrackInfo, this fills artist, album and year from the
                        // TrackInfo, using empty strings when it is null; it leaves the status row
                        // empty.
                        final TrackInfoCallback m = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_TRACK_INFO_UNKNOWN);
                                infoTitle = item.title;
                                infoArtist = (info != null) ? info.artist : "";
                                infoAlbum = (info != null) ? info.album : "";
                                infoYear = (info != null) ? info.year : "";
                                infoShoutcast = "";
                                infoDescription = item.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // The asset's descriptor is opened here and handed to the task.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(m);
                            trackInfoTask = task;
                            try
                            {
                                // Asset paths are relative to the playlist's folder when one
                                // is set. For example, folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3". playlist may still be null after recreation.
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, empty details are posted, which
                                // also removes the progress dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlMetadataTask task = new UrlMetadataTask(m);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_UNKNOWN);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by setRingtoneWithPermission. Codes 1 to 3 map
     * to ringtone types as there, with pendingRingtoneType as the row. An empty grantResults, as
     * after an interrupted request, counts as denied, and a denial ends with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[]
            , int[] grantResults)
    {
        switch (requestCode)
        {
            case NOTIFY_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, 1);   // ringtone
                }
                break;
            }
            case NOTIFY_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, 2);   // notification
                }
                break;
            }
            case NOTIFY_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);   // alarm
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including those passed to super, so one request never completes
        // twice.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Runs only when an expandable playlist returns from being stopped. An EXPANDED status expands
     * again, and SAVED loads the file with age limit 86400000. Other statuses do nothing, and the
     * ad refresh is tied to the same condition.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio158708_PlaylistManager.getStatus(this);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // do nothing
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set only when the system retains state for a configuration change; the superclass's retained
     * object is returned unchanged. onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        final AudioItem item = pendingTrackItem;
        if (item != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        // lastHtml is saved even when null; getString then restores null.
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's live ScrollView and written only while the
        // dialog is up; otherwise onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View vview = trackInfoView.findViewById(R.id.scrollview);
            if (vview != null)
            {
                infoScrollY = vview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",  refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds and registers everything that onStop undoes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The preferred player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless a bind is already done or in progress;
        // onServiceConnected sets audioService.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START"
                    , null, this, AudioService.class);
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is not already registered, on the local broadcast
        // manager, so only broadcasts sent inside this app arrive.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Uses any service reference kept from an earlier connection; on a first start it does
        // nothing, and onServiceConnected calls it again.
        updateControls();
    }

    /**
     * Ticks the position display once a second while the service plays. With a seek bar, both the
     * bar and the time update; otherwise only the time. It reposts itself only while isPlaying(),
     * so pausing or stopping ends the loop until updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            AudioService service = audioService;
            if (service != null)
            {
                SeekBar seek = seekBar;
                if (seek != null)
                {
                    final int position = service.getPosition();
                    if (position != -1)
                    {
                        seek.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // Position -1 is also given to the bar, while the time shows "0:00".
                        seek.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying())
                    {
                        seek.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    final int position = service.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying())
                    {
                        // This path relies on timeView, which the setCurrentTime call just above
                        // looks up.
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Undoes onStart: unbinds, unregisters receivers and stops the spinner. Broadcasts sent while
     * stopped are missed, and onStart's updateControls picks up the state again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            // The playlist is saved only when the manager is not already saving or expanding it.
            if (!Radio158708_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        CacheSyncTask t = cacheSyncTask;
        if (t != null)
        {
            t.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens after any bind that was started, and both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshProgressPending, so an expand still running does not show the
        // spinner again after restart.
        stopRefreshAnimation();
        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (blinkController != null && timeView != null)
        {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A first color of -1 leaves the controls background unchanged. The second color goes to
     * applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor1, final int toolbarColor2)
    {
        if (toolbarColor1 != -1)
        {
            toolbarColor = toolbarColor1;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarColor2);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // do nothing
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //
    // Event handlers/listeners
    //

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the AudioService from the binder's serviceRef and marks it bound; serviceBinding
        // stays set until onStop.
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            AudioService audioService = Radio158708.this.audioService;

            // A paused playback of this playlist starts the time view blinking.
            if (audioService != null && Radio158708.this.isCurrentPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                final BlinkTimer timer = Radio158708.this.blinkController;
                if (timer != null)
                {
                    timer.start();
                }
            }

            final Playlist p = Radio158708.this.playlist;
            if (p != null && audioService != null)
            {
                // A non-empty service playlist that is the same playlist replaces this screen's
                // object, so both share one cursor and state. A different non-empty one is left
                // alone. A missing or empty one receives this screen's playlist.
                Playlist bound = audioService.getPlaylist();
                if (bound != null && bound.size() != 0)
                {
                    if (playlist.isSamePlaylist(bound))
                    {
                        playlist = bound;
                        audioService.playerType = 3;
                        audioService.setAutoStart(getBlinkFlag());

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(bound);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(getBlinkFlag());
                }

                // Auto-play follows the same rule as refreshList, playing only when the service is
                // stopped or paused on another playlist. Here both flags are cleared once used.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist);
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canStart)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only serviceBound is cleared; serviceBinding stays set, so onStop still unbinds.
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Keeps the bound cache service and points it at its data files; a disconnect clears the
        // bound flag and the loader.
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158708_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the time display while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view between visible and invisible. Every stop call in this
        // screen is followed by setting the view VISIBLE.
        public final void run()
        {
            final TextView view = timeView;
            if (view != null)
            {
                view.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });

    private static boolean getBlinkFlag()
    {
        return false;
    }

    /** Receiver for audio service broadcasts. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reflects service broadcasts in the controls and list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service plays another screen's playlist, and before
            // the service connects.
            if (!isCurrentPlaying())
            {
                return;
            }
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing resets the time and seek bar, stops blinking and shows the
                    // service's now-playing title.
                    case Preparing:
                    {
                        AudioService service = audioService;
                        if (service != null)
                        {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        if (blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }
                    // Stopped looks up the seek bar lazily, resets the time and shows the play
                    // button.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayControlsVisible(false);
                        if (blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // For example, after "Song" stops the title is blanked, while a null or
                        // no_track title is left as it is.
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track)))
                        {
                            // show no track when nothing is playing
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        updateControls();
                        setPlayControlsVisible(true);
                        if (blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused shows play and starts the blink; Playing stops it again.
                    case Paused:
                    {
                        setPlayControlsVisible(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // The list is redrawn after every state change, so the rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A missing SEEK_POSITION extra counts as position 0.
            if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    final int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                final String nowPlayingText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text becomes the no_track placeholder. While the service is stopped and
                // the current title is not that placeholder, new text is replaced by a blank.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    title = nowPlayingText;
                    // For example, text "Song" arriving while stopped and showing "Old" sets an
                    // empty title.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track)))
                        {
                            // show no track when nothing is playing
                        }
                        else
                        {
                            title = "";
                        }
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // The error message replaces the title; a missing message leaves the title unchanged.
            if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
            {
                final String note = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (note != null)
                {
                    setTrackTitle(note);
                }
                return;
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                final AudioService service = audioService;
                // the service takes the loaded playlist if it has none or has the same one
                final boolean safeForService = service != null
                        && (service.getPlaylist() == null
                        || service.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF and shuffle is kept. getShuffleMode runs before the
                // playlist is replaced, so it reads the old playlist's mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Radio158708_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // Replacing the field before syncWithService lets that method compare the
                    // service's playlist with the new one.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();

                    savePlaylist();

                    // safeForService was computed against the previous playlist, before the
                    // replacement above.
                    if (safeForService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();

                    AudioService audioService = Radio158708.this.audioService;
                    if (audioService != null
                            && Radio158708.this.isCurrentPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        final BlinkTimer timer = Radio158708.this.blinkController;
                        if (timer != null)
                        {
                            timer.start();
                        }
                    }
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // the service takes the expanded playlist if it has none or has the same one
                final AudioService service = audioService;
                final boolean safeForPlayer = service != null
                        && (service.getPlaylist() == null
                        || service.getPlaylist().isSamePlaylist(playlist));
                // Same reset of modes as for a load; no save follows, because the expand request
                // asked the service to save afterwards.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Radio158708_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();

                    if (safeForPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was published.
                stopRefreshAnimation();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158708.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, which is to stop the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in the background and brings AudioCacheService's per-item records in line with the
     * cached files and the current playback. It returns whether anything changed, and
     * onPostExecute redraws the list only then, and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            final Playlist p = playlist;
            if (p != null && audioCacheService != null)
            {
                // synchronizeFlags keeps cached flags only while caching is enabled and the file
                // exists; cachePlayback allows automatic download of QUEUED items.
                final boolean synchronizeFlags = CacheSettings.isCacheEnabled();
                final boolean cachePlayback = CacheSettings.isAutoDownloadEnabled();

                AudioService service = audioService;
                if (service != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as the current track.
                    AudioItem trackItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    final int total = playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String mediaId = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(trackItem);
                            // Only items that the cache service already stores are reconciled.
                            if (audioCacheService.isItemStored(mediaId))
                            {
                                final CacheItem cacheItem = audioCacheService.getItem(mediaId);
                                if (cacheItem.cached)
                                {
                                    // A cached flag is cleared when caching is off or the file is
                                    // gone.
                                    if (!(synchronizeFlags && isCachedFile(cacheItem.fileName)))
                                    {
                                        audioCacheService.setItemFlag(mediaId, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (synchronizeFlags && isCachedFile(cacheItem.fileName))
                                    {
                                        // mark as cached
                                        audioCacheService.setItemFlag(mediaId, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemState(mediaId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item downloads only if auto download is on and the item
                                // is downloadable and not a live stream.
                                if (cachePlayback && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentTrack)
                                    {
                                        audioCacheService.setItemState(mediaId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes its live state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and unchanged
                            // otherwise.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (service.isPlaying())
                                {
                                    CacheItem.CacheState state;
                                    if (service.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setItemState(mediaId, state);
                                    changed = true;
                                }
                                else if (service.isPaused())
                                {
                                    audioCacheService.setItemState(mediaId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flags are reconciled, with the same rules
                    // as above; rows that need no change are skipped with continue.
                    final int total = playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String mediaId = item.uri;
                            if (audioCacheService.isItemStored(mediaId))
                            {
                                final CacheItem cacheItem = audioCacheService.getItem(mediaId);
                                if (cacheItem.cached)
                                {
                                    if (synchronizeFlags && isCachedFile(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(mediaId, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (synchronizeFlags && isCachedFile(cacheItem.fileName))
                                    {
                                        // mark as cached
                                        audioCacheService.setItemFlag(mediaId, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemState(mediaId, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            // Boxed as a Boolean for the untyped AsyncTask; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        /**
         * Skipped after cancellation, so a task cancelled in onStop never touches the list.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean ret = (Boolean) result;
            if (!isCancelled())
            {
                if (ret && recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            // empty
        }

        /**
         * Returns false without a cache service or with a null or empty name; otherwise checks
         * that the file exists at the cache path the service resolves for that name.
         */
        private boolean isCachedFile(final String fileName)
        {
            if (audioCacheService == null || fileName == null || fileName.length() <= 0)
            {
                return false;
            }
            String cachePath = audioCacheService.getCachedPath(fileName);
            return new File(cachePath).exists();
        }
    }
}
