/*
 * Shows one radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it action intents for play, pause, stop, previous and next. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved by Radio158723_PlaylistManager,
 * which answers through local broadcasts that PlaylistManagerReceiver turns into a new playlist
 * field and adapter contents. AudioServiceReceiver reacts to state, position, now-playing and
 * error broadcasts by updating the title, the elapsed-time text, the play and pause buttons and
 * the blinking timer. onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so bound-service state is only current between those two
 * calls. Context menu entries lead to track-info dialogs, sharing, cache downloads and deletions,
 * and setting a track as a ringtone, notification or alarm sound through a write-settings step,
 * then a storage-permission step, then SetRingtoneService.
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

public class Radio158723 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean logEnabled = true;

    /**
     * Keys for the saved-instance Bundle, written in onSaveInstanceState and read back in
     * onCreate; changing a key's string makes state saved under the old string come back as
     * defaults (null, false or 0). The GETTING_TRACK_INFO key holds the parcelable AudioItem whose
     * info was being fetched, not a flag.
     */
    private final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity's private SharedPreferences: savePlaybackState writes all three, and
     * updateAdapter reads LIST_INDEX back to restore the list's scroll position.
     */
    private final static String LIST_INDEX = "listIndex";
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it on every show. Showing DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch for
     * pendingItem, and the fetch result then shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three codes are both runtime-permission request codes and the values kept in
     * pendingRequestCode, so onRequestPermissionsResult can pick the sound type from the code
     * alone. REQUEST_CODE_WRITE_SETTINGS is used with startActivityForResult for the system
     * write-settings screen and comes back through onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * In every context menu entry the group id picks the action and the item id carries the
     * playlist position, so onContextItemSelected reads both from the MenuItem. These values share
     * numbers with the request codes above but are a separate namespace.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_STREAM = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_PAUSE = 15;
    private static final int CONTEXT_MENU_PAUSE_RUNNING = 16;
    private static final int CONTEXT_MENU_STOP_RUNNING = 17;
    private static final int CONTEXT_MENU_RESET_PLAYER = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * One helper shared by all instances; isParentReachable asks it whether a parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Vertical scroll offset of the track-info dialog's ScrollView, captured in
     * onSaveInstanceState and re-applied in onPrepareDialog so a rotated dialog keeps its place;
     * reset to 0 whenever a new track-info result is shown.
     */
    int trackInfoScrollY;
    /**
     * -1 means not yet set; onCreate replaces it with StationNames.getDefaultId, and the share
     * paths pass it to StationNames.getName to build a fallback text when a track has nothing to
     * describe.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Remember which sound type and which track position are waiting on a permission step, since
     * the dialog, settings-screen and permission callbacks arrive later without that context. -1
     * means nothing is pending; every completing, declining or cancelling path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info the progress dialog is fetching; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it. It is saved in the
     * Bundle, and a non-null value on restore stops auto play and forces a zero playlist age in
     * onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; result callbacks set it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Starting tint for the control icons and text; applyToolbarTheme overwrites iconTint from the
     * toolbar theme or a swatch colour, and resolvedIconTint holds the theme-adjusted variant of
     * it.
     */
    private int iconTint = -536870913;
    private int resolvedIconTint = -536870913;
    /**
     * serviceBound is true only while the player connection is live. bindRequested is set before
     * bindService so a second onStart does not bind again while a connection is still pending, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Decide which context menu entries are added and whether their actions run; as initialised
     * here only the share entry appears, and ringtone additionally needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOnActionBar = true;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * outlive an unbind; most callers check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Blink phase for the elapsed-time text: the timer shows the text when true and hides it when
     * false, then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs can be shown or removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * URL of the last live stream whose metadata fetch failed with a bad response or bad format;
     * hasNewBadHtml compares against it to skip refetching that URL. Volatile because it is
     * written from a fetch callback and read from the UI thread, and it is kept across recreation
     * in the Bundle.
     */
    volatile String lastBadHtml;
    private CacheLoader pendingLoader;
    private CacheSyncTask cacheTask;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none; it is
     * consumed once by whichever of onServiceConnected or updateAdapter first sees both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog should be visible; saved so a recreated activity knows to
     * refill the dialog, and cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Set only on a fresh launch that did not come from a notification; asks to play track 0 once
     * service and playlist are both available, then it is cleared whether or not playback started.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the playlist comes from Radio158723_PlaylistManager through load or expand rather
     * than being built directly from resource arrays; it also governs saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu has not been created yet or refresh is not
     * offered; updateRefreshState puts the progress spinner into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu sees it and applies the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * This screen's playlist; it can be swapped for the service's own instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver, so other code
     * should read the field rather than keep a copy.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Reconciles this screen with the bound player. The UI is refreshed first, then the playlists
     * are matched: a service without a playlist receives this one, and a service already on an
     * equivalent playlist lends its instance so the list shows its live index and state. A service
     * playing some other playlist is left untouched, and last any pending auto-play request is
     * carried out or dropped.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef is dereferenced with get(), so the service can come back null; the blocks
            // below check audioService before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Does nothing unless the service is playing this playlist, so it is harmless before
            // the playlist reconciliation below.
            refreshPlaybackUi();
            // onStop stops the blinking, so a service that is still paused on this playlist
            // restarts it here when the next onStart rebinds.
            if (audioService != null && isPlaybackActive()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Playlist not defined in AudioService yet. Set it now.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When the service holds a different playlist, this screen keeps its own, and
                    // isPlaybackActive stays false, so service broadcasts are ignored until the
                    // user plays from here.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Playing from this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter has to point at the adopted instance too, or the rows would
                        // keep showing the stale copy's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto play may start only if the service is stopped, or paused on a different
                // playlist; returning to a screen whose playlist is already paused or playing
                // never restarts it. Example: service paused on this playlist gives samePlaylist
                // true and mayPlay false, so autoPlayTrack 3 is dropped without playing.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    // Both requests are cleared even when mayPlay was false, so a later rebind
                    // after onStop and onStart cannot replay the track.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference, which is why callers
            // compare playlists and do not trust a non-null service alone.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: on connect it keeps the service from the binder, selects
     * the current cache data file and asks it to load this screen's cache file if that is not
     * cached yet; on disconnect it drops the flag and any pending loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158723_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible. blinkVisible starts
     * false, so the first tick after start hides the text, the next shows it, and so on until
     * stopBlinking forces it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it reports playing and copies the position into the
     * seek bar and the elapsed-time text. It reschedules itself only while playing, so the loop
     * ends by itself after pause or stop and must be posted again by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, and the text falls
                    // back to "0:00" instead of formatting -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on the time view instead of the seek bar.
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text. For example, title "Song", artist "Band" and year "1999" with no album
     * give "Song (Band, 1999)". A remote item gets a space and its URI appended. Without a title,
     * the URI alone is used. Non-empty text goes through the listening_to format; empty text
     * stays empty.
     */
    private String describeTrack(AudioItem audioItem)
    {
	StringBuilder builder = new StringBuilder();
        String description = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                builder.append(title);

                // Artist leads and is followed by album and year; with no artist the album leads;
                // with neither the year stands alone. Example: album "Live" and year "2001"
                // without artist give "Song (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Append additional attributes
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        // If album present, add it
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        // If year present, add it
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        // Artist not present, but year might be
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasYear) {
                        // Both artist and album are missing. Just use the year
                        builder.append(year);
                    }

                    builder.append(")");
                }

                description = builder.toString();
                // The URI is appended only for remote items, so a local asset name never ends up
                // in shared text.
                if (audioItem.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += audioItem.uri;
                }
            }
            else {
                // Without a title the URI becomes the whole description and no second copy is
                // appended, since the remote-suffix step above is skipped on this path.
                String cacheKey = audioItem.uri;
                if (cacheKey != null && cacheKey.length() > 0)
                    description = audioItem.uri;
            }
        }

        if (description.length() > 0)
            description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Second step of setting a sound: needs storage write permission. The code and position are
     * stored first so the asynchronous paths (rationale dialog, system prompt,
     * onRequestPermissionsResult) can still find them. If permission is already granted the sound
     * is set at once and the pending values are cleared; a request code other than the three sound
     * codes then does nothing.
     */
    private void requestSoundPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission
            (this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
        else
        {
            // The rationale dialog appears only when the platform says an explanation is due;
            // otherwise the system prompt is shown directly with the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK and Cancel share one listener, so the button id tells them apart, while back
                // or outside taps go to the cancel listener; every way out except OK clears the
                // pending request.
                showConfirmDialog
                    (getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id)
                        {
                            // The request code is read from the field at click time, so it is
                            // whatever request was stored last when the dialog was answered.
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // User wants to request permission
                                    ActivityCompat.requestPermissions
                                        (Radio158723.this,
                                         new String[]{android.Manifest.permission
                                                 .WRITE_EXTERNAL_STORAGE},
                                         pendingRequestCode);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    // User does not want to request permission
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                }
                                break;
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                }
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
                        pendingRequestArg = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before playTrack would
     * move the playlist index.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the row position and its
     * group id the action. The track-info entry and item title header appear only when the
     * position maps to an item; sound and share entries follow the allowed flags, and ringtone
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                         R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio158723_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Final step of the storage permission chain: on grant, sets the sound for the stored position
     * with the type picked by the request code. An empty result array means the prompt was
     * dismissed, which leaves the sound unset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, granted or not, including codes passed on to the base class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * The write-settings screen returns here; the permission is re-checked with canWriteSettings
     * instead of relying on resultCode. If it is now granted and a request is still stored, the
     * chain moves on to the storage step with the same code and position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                        requestSoundPermission(pendingRequestCode, pendingRequestArg);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            }
            default:
                break;
        }

        // The base class always sees the result as well, including the write-settings code handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons from the controls bar. Play hands this playlist to the service
     * and asks it to start at the playlist's current index; pause and stop just send their
     * actions; previous and next act on the service only while it plays this playlist.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist the play request asks for index 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
	        if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
	        if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
		}
            }
            else if (viewId == R.id.prev)
            {
                // When the service is on another playlist or none, previous and next only move
                // this playlist's current index and redraw the rows; no playback starts.
                if (isPlaybackActive())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaybackActive())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode
                            (Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode
                            (Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                switch ((playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode
                            (Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode
                            (Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode
                            (Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles the per-row entries built in onCreateItemContextMenu: the item id is the playlist
     * position and the group id chooses the action. Entries with id -1 or an unknown group go to
     * the base class; everything handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int contextMenuPosition = item.getItemId();

        if (contextMenuPosition == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId)
        {
            case CONTEXT_MENU_TRACK_INFO:
            {
                AudioItem audioItem = (playlist != null) ? playlist.getItem(contextMenuPosition)
                        : null;
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    // pendingItem is set first because showing this dialog is what makes
                    // onPrepareDialog start the fetch for it.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }
            case CONTEXT_MENU_RINGTONE:
            {
                // Each sound entry first needs the write-settings grant (automatic before API 23),
                // then storage permission; the write-settings path resumes in onActivityResult and
                // then continues with requestSoundPermission.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_CODE_RINGTONE, contextMenuPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, contextMenuPosition);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_CODE_NOTIFICATION_SOUND,
                                               contextMenuPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND,
                                                       contextMenuPosition);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_CODE_ALARM_SOUND, contextMenuPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND,
                                                       contextMenuPosition);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE:
            {
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextMenuPosition);
                        if (audioItem != null)
                        {
                            String audioTitle = describeTrack(audioItem);
                            // An item with neither title nor URI produces empty text, so the
                            // station name is wrapped in the same listening_to format instead.
                            if (audioTitle.length() == 0)
                            {
                                audioTitle = StationNames.getName(this, accentColor);
                                audioTitle = getString(R.string.listening_to, audioTitle);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, audioTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads a non-live, downloadable track and plays it when the download finishes.
            // The play request is wrapped in a PendingIntent handed to the cache, carrying the
            // track index, player type, playlist id, manager prefix, optional title and a second
            // PendingIntent that reloads the saved playlist JSON, so playback can start even if
            // this screen is gone.
            case CONTEXT_MENU_STREAM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes from NotificationIds keep these PendingIntents from
                        // matching earlier ones with the same action and component, which with
                        // flags 0 would hand back an old PendingIntent still holding its old
                        // extras.
                        int requestCode = NotificationIds.next();
                        String title = audioItem.title;

                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent
                            ("com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                             null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                                contextMenuPosition);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio158723_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio158723_PlaylistManager.createLoadIntent(this,
                                "Radio158723_playlist.json");
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise an explicit DOWNLOAD intent carries the URI, the autoplay
                            // flag and the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile
                                    (audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                // Tell service not to play right away, but autoplay after load.
                                Intent downloadIntent = new Intent
                                    ("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                     null,
                                     getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra
                                                    ("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                                     audioItem.uri);
                                downloadIntent.putExtra
                                                    ("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                                                     true);
                                downloadIntent.putExtra
                                                    ("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                                                     autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText
                                (this, R.string.error_unable_to_start_audio_service,
                                 Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same download as the stream entry but without autoplay; through the bound service it
            // only downloads when the file is absent.
            case CONTEXT_MENU_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        }
                        else
                        {
                            // Download in service...
                            Intent downloadIntent = new Intent
                                ("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                                 null,
                                 getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra
                                                ("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                                 audioItem.uri);
                            downloadIntent.putExtra
                                                ("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                                                 false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it this entry does
            // nothing.
            case CONTEXT_MENU_STOP:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuPosition);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both play entries play the row's track from this screen's playlist.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_PAUSE:
            {
                playTrack(contextMenuPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service is on this playlist and the row is its
            // current track, so a long-press on another row cannot pause unrelated playback.
            case CONTEXT_MENU_PAUSE_RUNNING:
            {
                if (audioService != null
                        && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(contextMenuPosition))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case CONTEXT_MENU_STOP_RUNNING:
            {
                if (audioService != null
                        && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(contextMenuPosition))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // On the current track of the active playlist, the service rewinds and the stored
            // progress is set to 0; on any other row only the stored progress is zeroed, and that
            // needs the cache service. The list is redrawn only when one of these happened.
            case CONTEXT_MENU_RESET_PLAYER:
            {
                if (audioService != null && playlist != null)
                {
                    boolean needsUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(contextMenuPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(contextMenuPosition), 0);
                        }
                        needsUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(contextMenuPosition), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached file for the row's URI, through the bound service or, when
            // unbound, through an explicit DELETE intent.
            case CONTEXT_MENU_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuPosition);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            // Delete from cache in service...
                            Intent deleteIntent = new Intent
                                ("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                                 null,
                                 getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

	return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158723_activity_title);

        // Replaces the stub with the radio controls layout; NO_ID leaves the inflated root with
        // its own id instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) stub.setVisibility(View.GONE);
        }

        // The buttons are looked up here and wired to onClick; the same null-guarded lookup
        // appears again in updatePlayPauseButtons.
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

        // The recycler view is dereferenced without a check, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean playerWasRunning = false;
        if (accentColor == -1)
            accentColor = StationNames.getDefaultId(this);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            // A non-null pendingItem means a track-info fetch was running when state was saved; it
            // then counts as playerWasRunning, which turns off start-up auto play and selects the
            // zero maximum age below.
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null)
                playerWasRunning = true;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum  = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist  = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear  = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription  = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText  = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Puts the restored status line back into the title view at once, before any service
            // broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(BUNDLE_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh creation; after recreation, such
            // as rotation, it is ignored so playback is not restarted.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnStart =
            (savedInstanceState == null) && !fromNotification && !playerWasRunning;

        // When the manager is idle the playlist is either loaded from its saved file (expandable)
        // or built now from resources. When it is already loading or expanding, no request is sent
        // and the playlist arrives later through PlaylistManagerReceiver.
        if (!Radio158723_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable
                (this,
                 R.array.Radio158723_track_types,
                 R.array.Radio158723_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A saved playlist may be up to one day old, unless track info is being restored.
                long maxAgeMillis = (!showingTrackInfo && !playerWasRunning)
                    ? 86400000L
                    : 0L;
                // Example: a fresh launch with no dialog being restored asks for a saved playlist
                // at most 86400000 ms (24 hours) old; restoring the track-info dialog or a pending
                // fetch asks with 0.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The resource-built playlist uses the same path, repeat mode and id (the class
                // name) as the skeleton in refreshPlaylist, so both ways of building it give the
                // same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158723/radio_playlist_557379_504518_158723";
                Playlist.PlaylistExpander resources = expander.fromResources
                     (this,
                      R.array.Radio158723_track_files,
                      R.array.Radio158723_track_titles,
                      R.array.Radio158723_track_descriptions,
                      R.array.Radio158723_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                // On first creation the playlist and service fields are both still null here, so
                // getShuffleMode returns SEQUENTIAL.
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                updateAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable
                    (this,
                     R.array.Radio158723_track_types,
                     R.array.Radio158723_track_files);
                // On recreation these flags come from the Bundle; only a fresh creation computes
                // them here.
                refreshNeeded = playlistExpandable;
            }
            // The menu does not exist yet, so this only sets progressPending and
            // onCreateOptionsMenu shows the spinner later.
            if (Radio158723_PlaylistManager.isExpanding(this))
                updateRefreshState();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd
            (this,
             (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService
                (Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme derive the icon colour from the toolbar theme; a swatch
        // colour arrives later through onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each dialog once; the Activity keeps it until removeDialog, and onPrepareDialog fills
     * it on every show. The track-info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its widgets.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both closing paths clear showingTrackInfo so a later recreation does not
                        // bring the dialog back.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // removes the dialog so the next show builds a new one; with no task running,
                // cancel leaves these fields untouched.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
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

    /**
     * The share item is forced into the action bar with its own icon. The refresh item stays only
     * when refreshNeeded; its reference is kept for the spinner and a spinner requested earlier is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnActionBar)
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

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                updateRefreshState();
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

        AdManager.loadContentAd
            (this,
             (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callback cannot show dialogs on a destroyed activity, and
     * drops the service reference; unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * handled decides whether the base class also gets the item. The shuffle entries leave it
     * false, so the base class sees them too, and the repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,  null);
                    break;
                }
            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,  null);
            	    break;
                }
            case R.id.repeat_mode_off:
                {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                }
            case R.id.repeat_mode_single:
                {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                }
            case R.id.repeat_mode_all:
                {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                }
            // Stop is consumed even when no service is bound.
            case R.id.stop:
                {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                }
            // Builds share text for what is playing. A service with a current track supplies its
            // now-playing text, with empty or no_track text counted as missing, plus the URI for
            // remote items; otherwise the local current item is described. Example: now playing
            // "Song" from a remote item gives listening_to("Song"), a space and the URI; with
            // nothing at all the station name is used.
            case R.id.share:
                {
                    Intent intent;
                    String currentTitleUri = "";
                    AudioItem audioItem = null;
                    if (audioService != null && audioService.hasCurrentTrack())
                    {
                        currentTitleUri = audioService.getNowPlayingText();
                        if (currentTitleUri == null
                                || currentTitleUri.length() == 0
                                || currentTitleUri.equals(getString(R.string.no_track)))
                        {
                            // Title is probably missing
                            currentTitleUri = "";
                        }
                        else {
                            // Title is valid
                            currentTitleUri = getString
                                (R.string.listening_to, currentTitleUri);
                        }

                        audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote())
                        {
                            if (currentTitleUri.length() > 0)
                                currentTitleUri += " ";
                            currentTitleUri += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Reached only when the service has no current track; describeTrack
                        // already applies the listening_to format.
                        currentTitleUri = describeTrack(playlist.getCurrentItem());
                    }

                    if (currentTitleUri.length() == 0)
                    {
                        // Title and/or URI are probably missing
                        currentTitleUri = StationNames.getName(this, accentColor);
                        currentTitleUri = getString(R.string.listening_to, currentTitleUri);
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTitleUri);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // Saves the list position before asking the manager to expand the playlist again; the
            // result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                {
                    savePlaybackState();
                    refreshPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                {
                    String toastMessage = getString(R.string.no_current_track);
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Persisting here, not in onStop, means the scroll position and current track survive even
        // if the process is killed once the activity is paused.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every show, including automatic re-shows after recreation. The track-info case
     * copies the stored fields into the dialog and hides empty sections; the progress case starts
     * the fetch for pendingItem and routes the result to showTrackInfo or a tag callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                // After recreation the dialog can be shown before showingTrackInfo is restored as
                // true; nothing is filled unless both the flag and the inflated view exist.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View headingView;
                    View lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // An empty title is replaced with a placeholder instead of hiding the
                        // title row.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Each optional section is a heading, a divider and a text view that are shown
                    // together when the value is non-empty and all set to GONE otherwise.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // before layout the scroll view has no content height to scroll into.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    // Live streams get server metadata from MetadataFetchTask, unless their URL is
                    // the one that failed last time, in which case empty info is shown at once.
                    // Other items get file tags from an asset descriptor or a URL.
                    if (audioItem.type.isLiveStream())
                    {
                        if (hasNewBadHtml(audioItem.uri))
                        {
                            // Remember this item for later
                            pendingItem = audioItem;
                            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                            {
                                @Override
                                public void onResult(TrackInfo2 trackInfo)
                                {
                                    // The result callback may run on a worker thread;
                                    // showTrackInfo posts the dialog work to the main handler.
                                    showTrackInfo(audioItem, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // A bad response (-1) or bad format (-3) is not asked again.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = url;
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        // The tag callback first removes the progress dialog, then lets
                        // fillTrackInfo set title and description and clear artist, album and
                        // year, and only afterwards writes the tag values, since fillTrackInfo
                        // would blank them. Null tags leave those three empty.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tags)
                            {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                fillTrackInfo(audioItem, null);
                                trackInfoArtist = (tags != null) ? tags.artist : "";
                                trackInfoAlbum = (tags != null) ? tags.album : "";
                                trackInfoYear = (tags != null) ? tags.year : "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try
                            {
                                // Example: playlist folder "radio" and URI "a.mp3" open the asset
                                // "radio/a.mp3"; with no folder, "a.mp3" is opened as is.
                                String fileName = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + audioItem.uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                // openFd throws when the asset is missing or cannot be opened as a
                                // descriptor (for example a compressed asset); the fetch is
                                // abandoned and the progress dialog removed.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                // Removal is posted, not done directly, because this code runs
                                // inside onPrepareDialog for the very dialog being removed.
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, for instance after recreation with no pending item,
                    // the progress dialog is removed right after it appears.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        boolean superResult = super.onPrepareOptionsMenu(menu);

        return superResult;
    }

    /**
     * On return from the background, an expandable playlist is refreshed: after an expansion the
     * manager is asked to expand again; after a save, the saved file is reloaded if it is at most
     * 24 × 60 × 60 × 1000 = 86400000 ms (one day) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio158723_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long expirationInterval = 24L * 60 * 60 * 1000;
                loadPlaylist(expirationInterval);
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
        // Marks that a non-configuration instance is being handed over; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The scroll offset is read from the live dialog only
     * while track info is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Written only while a fetch is pending, so a null pendingItem on restore means none was
        // running.
        if (pendingItem != null)
            state.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);

        state.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

        state.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(BUNDLE_PROGRESS_PENDING, progressPending);
        state.putBoolean(BUNDLE_NEED_REFRESH_ACTION, refreshNeeded);
        state.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Re-reads the player type, binds to AudioService with a START action intent, registers the
     * three local receivers and refreshes the controls. Each registration is guarded by its field,
     * so repeated onStart calls never register twice, and onStop nulls the fields again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Start Audio Service...
            Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the reply arrives in
            // playerConnection.onServiceConnected.
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter
                    ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter
                    ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter
                    ("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Uses whatever service reference is left from an earlier connection; onServiceConnected
        // refreshes again once the new binding is live.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes to the playlist
        // file never overlap from here.
        if (playlistExpandable && !Radio158723_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while the bind is still pending also works, which is why bindRequested alone
        // is enough to unbind.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        stopBlinking();

        // Dropped so the next lookups find fresh views; refreshPlaybackUi sets the title only
        // while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed and progressPending cleared; a refresh still running when the
        // activity returns finishes through PLAYLIST_EXPANDED, which hides the spinner again.
        hideRefreshProgress();
    }

    /**
     * bgColorId is used directly as a colour value for the controls bar background, with -1
     * meaning none; titleTextColorId then recolours the control icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColorId, int titleTextColorId)
    {
        if (bgColorId != -1) {
            toolbarColor = bgColorId;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleTextColorId);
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

    /**
     * -1 means derive the colour from the toolbar theme; if the theme attribute does not resolve,
     * iconTint keeps its previous value. The plain iconTint, not the adjusted resolvedIconTint, is
     * applied to play, pause and stop and to the title and time text.
     */
    private void applyToolbarTheme(int iconColor)
    {
        int adjustedIconColor = iconColor;

        if (adjustedIconColor == -1) {
            int themeResId = ThemeUtils.resolveAttr
                (this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                adjustedIconColor = ThemeUtils.getThemeColor
                    (ThemeUtils.getStyle(this, themeResId));
                iconTint = adjustedIconColor;
            }
        }
        else {
            iconTint = iconColor;
        }

        resolvedIconTint = iconTint;
        int themeResId = ThemeUtils.resolveAttr
            (this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            resolvedIconTint = ThemeUtils.adjustColor
                (ThemeUtils.getStyle(this, themeResId), iconTint);
        }

        ImageView view;
        TextView textView;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(iconTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconTint);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Hands a track to SetRingtoneService to become a ringtone, notification or alarm sound, once
     * permissions are in place. It needs mounted external storage, a valid position (a cleared
     * position of -1 fails with the could-not-get-item toast), a non-live item, and telephony for
     * the ringtone type; any failure produces a toast naming the sound type.
     */
    private void setAsSound(int position, int type)
    {
        // Check that external storage is available
        String state = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = (playlist.isValidIndex(position))
                    ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Can't set live stream
                        String soundTypeName = getSoundTypeName(type);
                        String unsupportedMessage = getString
                                (R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, unsupportedMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony())
                    {
                        // Make sure type is compatible with environment
                        if (type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText
                                    (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The service also receives the playlist folder so it can locate asset-backed
                    // items.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

	}
        else {
            String soundTypeName = getSoundTypeName(type);
            String unsupportedMessage = getString
                (R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, unsupportedMessage, Toast.LENGTH_LONG).show();
	}
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
     * queueing several toasts; empty or null messages are skipped.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves this playlist's current index, then asks the service to play that position. The item
     * is looked up through the adapter and nothing is sent if the position has no item, though the
     * index has already moved by then. If the service is not bound yet the play intent is also
     * used to bind; otherwise the controls are refreshed at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent
                    (audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached view makes refreshPlaybackUi look it up again and write the new
            // track's now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and compared against
     * the no_track string when playback stops.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type)
    {
	String typeName = null;

	switch (type)
        {
	    case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
	        break;
	    case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
	        break;
	    case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
	        break;
	    default:
                throw new IllegalArgumentException("Invalid type: " + type);
	}

	return typeName;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it to the
     * playlist JSON file afterwards. A skeleton playlist with path, modes and id is registered
     * first as the manager's current playlist, since the intent only carries resource ids and the
     * file name; the result arrives as PLAYLIST_EXPANDED, and the spinner is requested now.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent
            ("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.action.EXPAND",
             null, getApplicationContext(), Radio158723_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158723/radio_playlist_557379_504518_158723";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio158723_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio158723_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio158723_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio158723_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio158723_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                        "Radio158723_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        updateRefreshState();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll index (0 when none was saved). If the service is already bound, it also handles any
     * auto-play request in the same way as onServiceConnected, so whichever of the two first sees
     * both playlist and service consumes it.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter
                    (this, this, this, playlist, R.layout.audio_list_row_radio158723));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int index = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Example: the service stopped, or paused on another playlist, plays
                // autoPlayTrack; paused on this same playlist, nothing plays, but the request is
                // still cleared.
                boolean togglePlay = false;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    togglePlay = true;
                }
                else if (audioService.isPaused() && !samePlaylist)
                {
                    togglePlay = true;
                }
                if (togglePlay)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shared preferences for the audio screens, where the shuffle and repeat choices are stored.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Priority: this playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Asks the manager to load the saved playlist JSON if it is no older than maxAgeMillis;
     * success arrives as PLAYLIST_LOADED, and failure as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.action.LOAD",
                                   null, this, Radio158723_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                        "Radio158723_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; when none is fully visible, NO_POSITION
            // becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.action.SAVE",
                                   null, this, Radio158723_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
                        "Radio158723_playlist.json");
        // The manager reads the playlist from this static setter, since the SAVE intent carries
        // only the file name; it must be set before the service starts.
        Radio158723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service's playlist is equivalent to this screen's; it gates forwarding
     * controls to the service, showing the pause button and reacting to service broadcasts.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * The mode goes to both this playlist and the service's playlist, which can be different
     * objects, and its name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service gets the mode through its setter, the local playlist directly, and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * With the menu item available the spinner layout replaces it and nothing stays pending;
     * otherwise progressPending records the request for onCreateOptionsMenu.
     */
    private void updateRefreshState()
    {
        boolean pending = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Acts only when the time view exists, and forces it visible so a stop in the hidden phase
     * does not leave the time invisible.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped: looks up the seek bar if needed, zeroes it and shows "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Called from fetch callbacks, possibly off the main thread: the pending state is cleared at
     * once so a late cancel finds nothing to cancel, and the dialog changes are posted to the main
     * handler. The parameter shadows the field, so the runnable uses the captured item while the
     * field is already null.
     */
    private void showTrackInfo(final AudioItem pendingItem,
                               final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        this.pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(pendingItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by button id; back or outside
     * taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Looks the view up lazily and caches it; nothing is shown if the layout lacks it.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Exactly one of play and pause is shown. Example: the service is playing another screen's
     * playlist, so localPlaying is false and the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean localPlaying = playing && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (localPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (localPlaying) pauseButton.setVisibility(View.VISIBLE);
        else pauseButton.setVisibility(View.GONE);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without disturbing playback. If the
     * service's playlist differs from the playlist field (already set to newPlaylist by the
     * receivers) and is not equivalent to newPlaylist, the service keeps its own. Otherwise the
     * playing track is located in the new list, the service's playback state is copied over, and
     * the service receives newPlaylist; a service without a playlist receives it directly.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // Only follow the new playlist if the service plays an equivalent one
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the item it is
                    // playing; otherwise the item is searched for, first as an item and then by
                    // URI. Example: index 4 now holds another track and the playing track is found
                    // at 2, so 2 becomes current; if it is not found, -1 leaves the new list's
                    // index as it was.
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                                     audioService.getCurrentItem()))
                    {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null)
                        {
                            servicePlaylistIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (servicePlaylistIndex == -1)
                            {
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        }
                        else
                        {
                            servicePlaylistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(servicePlaylistIndex))
                    {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the controls only while the service plays this playlist: the title is filled when
     * no title view is cached yet, the time from the service position ("0:00" when unknown or no
     * track), and the once-a-second updater is started while playing.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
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
     * Fills the fields the track-info dialog reads. A null result, or the TrackInfo2.empty() value
     * compared by reference, gives just the item title; otherwise a blank line and the stream's
     * song title are added and a five-line status block is built. Artist, album and year are
     * always cleared here, so tag values must be written after this call.
     */
    private void fillTrackInfo(AudioItem pendingItem, TrackInfo2 trackInfo)
    {
        if (trackInfo == null || trackInfo == TrackInfo2.empty())
        {
            trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
        }
        else {
            String crlf = System.getProperty("line.separator");

            trackInfoTitle = pendingItem.title;
            // Example: item title "Station" and song "A - B" give "Station", a blank line, then "A
            // - B".
            if (trackInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle += crlf + crlf + trackInfo.getSongTitle();
            }

            StringBuilder builder = new StringBuilder();

            builder.append(getString((trackInfo.online != 0)
                                     ? R.string.metadata_status_online
                                     : R.string.metadata_status_offline));
            builder.append(crlf);
            builder.append(getString(R.string.metadata_current_listeners,
                                     trackInfo.currentListeners,
                                     trackInfo.uniqueListeners));
            builder.append(crlf);
            builder.append(getString(R.string.metadata_peak_listeners,
                                     trackInfo.peakListeners));
            builder.append(crlf);
            builder.append(getString(R.string.metadata_max_listeners,
                                     trackInfo.maxListeners));
            builder.append(crlf);
            builder.append(getString(R.string.metadata_bitrate,
                           trackInfo.bitrate));

            trackInfoShoutcast = builder.toString();
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = pendingItem.description;
    }

    /**
     * Without a telephony service the device is assumed to have telephony; otherwise any phone
     * type other than NONE counts.
     */
    private boolean hasTelephony()
    {
	TelephonyManager manager = (TelephonyManager) getSystemService
            (Context.TELEPHONY_SERVICE);

        return manager == null
            || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of setting a sound on API 23 and later: explains the need, then opens the system
     * write-settings screen for this package with REQUEST_CODE_WRITE_SETTINGS, after which
     * onActivityResult continues. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        final DialogInterface.OnClickListener listener
            = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // User wants to request permission
                            Intent intent = new Intent
                                (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:"
                                    + "com.fenvetor.radioadultcontemporary"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            // User does not want to request permission
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                        break;
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showConfirmDialog
                (getString(R.string.write_settings_permission_request),
                 listener, cancelListener);
    }

    /**
     * True only when the cache service is bound, the key is non-empty and the file at the path it
     * reports exists on disk.
     */
    private boolean hasCachedFile(String cacheKey)
    {
        boolean hasCachedFile = false;

        if (audioCacheService != null && cacheKey != null && cacheKey.length() > 0)
        {
            String cachePath = audioCacheService.getCachedPath(cacheKey);
            if (new File(cachePath).exists())
            {
                hasCachedFile = true;
            }
        }

        return hasCachedFile;
    }

    /**
     * True when uri differs from the last failed URL or no failure is recorded; a null uri gives
     * false. The volatile field is read once so both checks see the same value. Example:
     * lastBadHtml "u1" and uri "u1" give false, so no fetch is started.
     */
    private boolean hasNewBadHtml(final String uri2)
    {
        boolean hasNew = false;

        if (uri2 != null)
        {
            final String currentBadHtml = lastBadHtml;
            hasNew = (currentBadHtml == null || !uri2.equals(currentBadHtml));
        }

        return hasNew;
    }

    /**
     * Applies player broadcasts to the controls, ignoring all of them while the service plays
     * another playlist. STATE_CHANGED switches buttons, blinking and progress, POSITION_CHANGED
     * moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
            {
                // In case audio is already playing from another playlist
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra
                    ("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // any other name or on null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState)
                {
                    // Preparing shows pause at once and clears the progress, before the service
                    // reports Playing.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // When stopped, a real status line is blanked, while the no_track text is kept
                    // as it is.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                if (seekBar != null)
                {
                    int position = intent.getIntExtra
                        ("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra
                        ("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra
                    ("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, any new real text is
                // blanked instead, matching the Stopped handling above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra
                        ("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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

    /**
     * Turns manager results into this screen's playlist. LOADED and EXPANDED adopt the manager's
     * playlist, reset repeat to OFF, keep the shuffle mode, sync it with the service and show it;
     * LOADED also saves it and refreshes the controls. NOT_LOADED starts an expansion, and only an
     * expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist: true when the service has no playlist or an equivalent
                // one.
                boolean startPlaying = (audioService != null)
                    ? (audioService.getPlaylist() == null
                       || audioService.getPlaylist().isSamePlaylist(playlist))
                    : false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced too, so the shuffle mode chosen on the old
                // playlist carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Radio158723_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    updateAdapter();
                    // The loaded playlist is saved again right away, which writes the file back
                    // through the manager.
                    savePlaylist();
                    // Only an idle service or one on an equivalent playlist is switched to the new
                    // instance; otherwise syncPlaylist has already left it on its own.
                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                refreshPlaylist();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean startPlaying = (audioService != null)
                        ? (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))
                        : false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist2 = Radio158723_PlaylistManager.getCurrentPlaylist();

                if (playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    updateAdapter();
                    // No save here: the expand request already asked the manager to save after
                    // expanding.
                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158723.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String status = intent.getStringExtra
                    ("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws
                    // otherwise.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with files on disk and
     * with the player. It clears the stored flag when a file is gone, turns DOWNLOADED entries
     * into stored ones or resets them, queues downloads when auto-download is on, and marks the
     * playing track as PLAYING, STREAMING or PAUSED while stopping stale ones. The result says
     * whether anything changed, and onPostExecute then redraws the list; host must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio158723 host;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            if (host.playlist != null && host.audioCacheService != null)
            {
                boolean expectStorage = CacheSettings.isCacheEnabled();
                boolean expectStreaming = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null)
                {
                    // Playback states are only touched for the playlist the service is playing;
                    // for any other list no item counts as playing.
                    boolean isCurrentPlaylist
                        = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist
                        ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int count = host.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;

                            final boolean isItemPlaying =
                                !isCurrentPlaylist
                                ? false
                                : audioItem.isSameAs(playingItem);

                            // Tracks without a stored record are not reconciled, though the
                            // playing track still gets its state set below.
                            if (host.audioCacheService.isItemStored(url))
                            {
                                CacheItem storedItem = host.audioCacheService.getItem(url);

                                boolean hasStorage = false;

                                // Example: a track flagged as stored while caching is disabled has
                                // its flag cleared, even if the file still exists.
                                if (storedItem.cached)
                                {
                                    // User requested storage
                                    if (expectStorage && host.hasCachedFile(storedItem.fileName))
                                    {
                                        hasStorage = true;
                                    }
                                    if (!hasStorage)
                                    {
                                        // Internal state is incorrect
                                        host.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (storedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes a stored item when caching is on
                                    // and the file exists, and is reset to NONE otherwise; either
                                    // way the record changed.
                                    if (expectStorage && host.hasCachedFile(storedItem.fileName))
                                    {
                                        hasStorage = true;
                                        host.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemState
                                            (url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the snapshot read before the updates above,
                                // so an entry reset to NONE in this pass still counts as
                                // DOWNLOADED for the checks below.
                                CacheItem.CacheState state = storedItem.state;

                                if (expectStreaming && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        host.audioCacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record for any track the service is
                                    // not playing now is set to STOPPED.
                                    if (!isCurrentPlaylist || !isItemPlaying)
                                    {
                                        host.audioCacheService.setItemState
                                            (url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isCurrentPlaylist && isItemPlaying)
                            {
                                // The playing track is marked STREAMING or PLAYING according to
                                // the service, or PAUSED; a stopped service leaves its record as
                                // it is.
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                    {
                                        host.audioCacheService.setItemState
                                                (url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemState
                                                (url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (host.audioService.isPaused())
                                {
                                    host.audioCacheService.setItemState
                                        (url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Can only update internal storage flags
                    int count = host.playlist.size();
                    // Without the player only the stored-file flags can be checked; playback
                    // states are not touched.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (host.audioCacheService.isItemStored(url))
                            {
                                CacheItem storedItem = host.audioCacheService.getItem(url);

                                if (storedItem.cached)
                                {
                                    // User requested storage. Make sure is actually stored
                                    boolean hasStorage = false;
                                    if (expectStorage && host.hasCachedFile(storedItem.fileName))
                                    {
                                        hasStorage = true;
                                    }
                                    if (!hasStorage)
                                    {
                                        host.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (storedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (expectStorage && host.hasCachedFile(storedItem.fileName))
                                    {
                                        host.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemState
                                            (url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean update = (Boolean) result;

            // The list is redrawn only if the task was not cancelled, something changed and the
            // recycler view still exists.
            if (!isCancelled() && update
                    && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
